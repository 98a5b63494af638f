// Stands for com.google.zxing.common.BitMatrix (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.r.b_2: ctor(width, height, bits) with rows of (width+31)/32 ints, LSB first (BitMatrix's own
// layout; its constructor taking the array is private, so the rows are copied), g = getRow.
package d.a.a.r;

public final class b_2 {
    public final com.google.zxing.common.BitMatrix matrix;

    public b_2(int width, int height, int[] bits) {
        matrix = new com.google.zxing.common.BitMatrix(width, height);
        int rowSize = (width + 31) / 32;
        com.google.zxing.common.BitArray row = new com.google.zxing.common.BitArray(width);
        for (int y = 0; y < height; y++) {
            row.clear();
            for (int k = 0; k < rowSize; k++) row.setBulk(k * 32, bits[y * rowSize + k]);
            matrix.setRow(y, row);
        }
    }

    public a g(int y, a row) { return new a(matrix.getRow(y, row == null ? null : row.bits)); }
}
