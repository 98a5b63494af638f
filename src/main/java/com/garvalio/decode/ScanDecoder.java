package com.garvalio.decode;

import d.a.a.g;

/**
 * Rows are read from the pixel array through the decoder built here, never from the blank source.
 */
public class ScanDecoder extends d.a.a.b_2 {

	private d.a.a.r.b_2 decoder;
	
	private ScanDecoder(g blankFrameSource, int[] pixels) {
        super(blankFrameSource);
        decoder = new d.a.a.r.b_2(e(), c(), pixels);
	}
	
	public static ScanDecoder create(int[] pixels, int width, int height) {
		BlankFrameSource blankSource = new BlankFrameSource(width, height);
		ScanDecoder decoder = new ScanDecoder(blankSource, pixels);
		return decoder;
	}
	
	@Override
	public d.a.a.r.b_2 a() {
		return decoder;	
	}
	
    @Override
    public d.a.a.r.a b(int y, d.a.a.r.a row) {
        // Each row request is delegated to the pixel-backed decoder.
        return decoder.g(y, row);
    }
    
    public static class BlankFrameSource extends g {

		public BlankFrameSource(int width, int height) {
			super(width, height);
		}

		@Override
		public byte[] b(int y, byte[] matrix) {
			return new byte[0];
		}
	}
}
