// Stand-in for CameraManager of ZXing's Barcode Scanner app (on no registry), not a port: it drives
// android.hardware.Camera directly.
package com.google.zxing.client.android.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.camera.open.FrontLightMode;

import java.io.IOException;
import java.util.List;

public final class CameraManager {
    private Camera camera;
    private boolean previewing;
    private int framingWidth, framingHeight;
    private int previewWidth, previewHeight;
    private FrontLightMode lightMode;
    private Handler previewHandler;
    private int previewMessage;

    // Hands the next preview frame to the handler asked for by requestPreviewFrame(): obj = data, arg1/arg2 = size.
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = previewHandler;
            previewHandler = null;
            if (handler != null) {
                handler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
            }
        }
    };

    public CameraManager(Context context) {
        // This stand-in needs no context: it opens the camera with its defaults.
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public boolean isOpen() { return camera != null; }

    /**
     * Opens the back camera if needed, shows the preview on holder turned by rotationDegrees, takes
     * the smallest preview size that covers the framing size, and sets the torch for lightMode (AUTO
     * leaves it to AmbientLightManager).
     */
    public void openDriver(Activity activity, SurfaceHolder holder, int rotationDegrees, FrontLightMode lightMode) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
        }
        this.lightMode = lightMode;
        camera.setPreviewDisplay(holder);
        camera.setDisplayOrientation(rotationDegrees);
        Camera.Parameters parameters = camera.getParameters();
        boolean turned = rotationDegrees % 180 != 0;
        int needWidth = turned ? framingHeight : framingWidth;
        int needHeight = turned ? framingWidth : framingHeight;
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width >= needWidth && size.height >= needHeight
                        && (best == null || size.width * size.height < best.width * best.height)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
        if (lightMode != FrontLightMode.AUTO) {
            torch(lightMode == FrontLightMode.ON);
        }
    }

    /** The next frame goes to handler as a message with what = message. */
    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** The size the preview frames should cover. */
    public void setManualFramingRect(int width, int height) {
        framingWidth = width;
        framingHeight = height;
    }

    /** As asked for by the ambient light manager: acts only in AUTO mode. */
    public void setTorch(boolean on) {
        if (lightMode == FrontLightMode.AUTO) torch(on);
    }

    private void torch(boolean on) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode) && !mode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }
}
