// Stand-in for the front light mode enum of ZXing's Barcode Scanner app (on no registry), not a port:
// the mode the camera is opened with (ON, AUTO, OFF as in the scanner app; the app passes AUTO).
package com.google.zxing.client.android.camera.open;

public enum FrontLightMode { ON, AUTO, OFF }
