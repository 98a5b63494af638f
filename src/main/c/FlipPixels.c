/* libFlipPixels: the native methods of com.garvalio.BarcodeView (see its decodeFrame). */
#include <jni.h>

/* Crops the luminance (Y) plane of an NV21 frame to width x height at left, top; writes each pixel
   as opaque ARGB grey and as a binary byte, 1 where it is darker than the crop's mean, else 0. */
JNIEXPORT void JNICALL Java_com_garvalio_BarcodeView_convertYUVToArgbAndBinary(JNIEnv *env, jclass cls,
        jbyteArray source, jintArray argbDest, jbyteArray binaryDest, jint sourceWidth, jint sourceHeight,
        jint left, jint top, jint width, jint height)
{
    jbyte *yuv = (*env)->GetPrimitiveArrayCritical(env, source, NULL);
    jint *argb = (*env)->GetPrimitiveArrayCritical(env, argbDest, NULL);
    jbyte *binary = (*env)->GetPrimitiveArrayCritical(env, binaryDest, NULL);
    long sum = 0;
    for (int y = 0; y < height; y++) {
        unsigned char *row = (unsigned char *) yuv + (long) (top + y) * sourceWidth + left;
        for (int x = 0; x < width; x++) {
            jint grey = row[x];
            argb[y * width + x] = (jint) (0xFF000000u | grey << 16 | grey << 8 | grey);
            sum += grey;
        }
    }
    long count = (long) width * height;
    jint threshold = count > 0 ? (jint) (sum / count) : 0;
    for (long i = 0; i < count; i++) {
        binary[i] = (argb[i] & 0xFF) < threshold;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, binaryDest, binary, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, argbDest, argb, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, source, yuv, JNI_ABORT);
}

/* Turns srcWidth x srcHeight pixels 90 degrees clockwise into dst, which is srcHeight wide. */
JNIEXPORT void JNICALL Java_com_garvalio_BarcodeView_rotateByteData(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint srcWidth, jint srcHeight)
{
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    for (int y = 0; y < srcHeight; y++)
        for (int x = 0; x < srcWidth; x++)
            d[x * srcHeight + srcHeight - 1 - y] = s[y * srcWidth + x];
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_garvalio_BarcodeView_rotateIntData(JNIEnv *env, jclass cls,
        jintArray src, jintArray dst, jint srcWidth, jint srcHeight)
{
    jint *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jint *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    for (int y = 0; y < srcHeight; y++)
        for (int x = 0; x < srcWidth; x++)
            d[x * srcHeight + srcHeight - 1 - y] = s[y * srcWidth + x];
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

/* Packs one bit a pixel (set for a binary byte of 1, that is black), bit x % 32 of int x / 32 of the
   row, bytesPerRow ints a row (the layout of ZXing's BitMatrix). */
JNIEXPORT void JNICALL Java_com_garvalio_BarcodeView_convertSourceToBitValues(JNIEnv *env, jclass cls,
        jbyteArray source, jintArray dest, jint bytesPerRow, jint width, jint height)
{
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, source, NULL);
    jint *d = (*env)->GetPrimitiveArrayCritical(env, dest, NULL);
    for (int y = 0; y < height; y++) {
        for (int k = 0; k < bytesPerRow; k++) d[y * bytesPerRow + k] = 0;
        for (int x = 0; x < width; x++)
            if (s[y * width + x]) d[y * bytesPerRow + x / 32] |= (jint) (1u << (x & 31));
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dest, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, source, s, JNI_ABORT);
}
