package com.garvalio.decode;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

/**
 * Rows are read from the pixel array through the matrix built here, never from the blank source.
 */
public class ScanDecoder extends Binarizer {

	private BitMatrix matrix;
	
	private ScanDecoder(LuminanceSource blankFrameSource, int[] pixels) {
        super(blankFrameSource);
        // pixels holds rows of (width+31)/32 ints, LSB first, as BitMatrix keeps them; its
        // constructor taking such an array is private, so the rows are copied in.
        matrix = new BitMatrix(getWidth(), getHeight());
        int rowSize = (getWidth() + 31) / 32;
        BitArray row = new BitArray(getWidth());
        for (int y = 0; y < getHeight(); y++) {
            for (int k = 0; k < rowSize; k++) {
                row.setBulk(k * 32, pixels[y * rowSize + k]);
            }
            matrix.setRow(y, row);
        }
	}
	
	public static ScanDecoder create(int[] pixels, int width, int height) {
		return new ScanDecoder(new BlankFrameSource(width, height), pixels);
	}
	
	@Override
	public BitMatrix getBlackMatrix() {
		return matrix;	
	}
	
    @Override
    public BitArray getBlackRow(int y, BitArray row) {
        // Each row request is delegated to the pixel-backed matrix.
        return matrix.getRow(y, row);
    }

    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        return new HybridBinarizer(source);
    }
    
    public static class BlankFrameSource extends LuminanceSource {

		public BlankFrameSource(int width, int height) {
			super(width, height);
		}

		@Override
		public byte[] getRow(int y, byte[] row) {
			return new byte[0];
		}

		@Override
		public byte[] getMatrix() {
			return new byte[getWidth() * getHeight()];
		}
	}
}
