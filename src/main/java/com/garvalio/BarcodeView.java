/*
 * Singleton that runs a live barcode scan and shows each scanned region in an ImageView. start
 * stores the views and framing rectangle, creates the CameraManager, and opens the camera either
 * at once or from surfaceCreated. Each camera frame reaches decodeFrame through
 * decodeMessageCallback. decodeFrame crops a centred region the size of the framing rectangle,
 * converts it with native routines to ARGB and binary data, and may rotate it. It then posts the
 * bitmap to the preview and decodes it with MultiFormatReader, sending decode_succeeded or
 * decode_failed to the CaptureHandler. Decoded text goes to the ResultTextListener, and
 * stopDecoding tears down the handler, light manager, camera and views.
 */
package com.garvalio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvalio.decode.CaptureHandler;
import com.garvalio.decode.ScanDecoder;
import com.garvalio.views.FormRunControlView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.DecodeHandler;
import com.google.zxing.client.android.DecodeThread;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.camera.open.FrontLightMode;

import java.io.IOException;
import java.util.Collections;

public class BarcodeView implements CaptureHandler.ResultListener
{
    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and JVM
     * class initialization makes that construction happen once.
     */
    private static class SingletonHolder
    {
        public static final BarcodeView instance = new BarcodeView();
    }

    public static BarcodeView getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Receives the decoded text with carriage returns removed; called from onDecodeSucceeded
     * through showResultText.
     */
    public interface ResultTextListener
    {
        public void onResultText(CharSequence resultText);
    }

    private SurfaceView surfaceView;
    /**
     * Keeps repeated surfaceCreated callbacks from opening the camera twice; start resets it to
     * false.
     */
    private boolean surfaceInitialized;
    private ImageView previewImage;
    private ResultTextListener resultListener;
    private FormRunControlView controlView;
    /**
     * Screen area whose size bounds the cropped frame and whose position and size place
     * previewImage.
     */
    private Rect framingRect;
    /**
     * When true, the extracted data is rotated with width and height swapped, and openDriver
     * receives 90 instead of 0.
     */
    private boolean rotated;
    private AmbientLightManager ambientLightManager;
    private CameraManager cameraManager;
    /**
     * Null between start and camera open, and after stopDecoding; decodeFrame drops its results
     * while it is null.
     */
    private CaptureHandler handler;
    private DecodeThread decodeThread;

    private FrontLightMode lightMode;
    /**
     * Result buffered by sendResult while no handler exists.
     */
    private Result lastResult;
    private MultiFormatReader reader;

    /**
     * Field initializers run before this body whatever their textual position, so
     * resultPointCallback is already set when it goes into the hints map; that map's only hint is
     * NEED_RESULT_POINT_CALLBACK.
     */
    public BarcodeView()
    {
        reader = new MultiFormatReader();
        reader.setHints(Collections.singletonMap(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback));
    }

    private ResultPointCallback resultPointCallback = new ResultPointCallback()
    {
        @Override
        public void foundPossibleResultPoint(ResultPoint resultPoint)
        {
        }
    };

    /**
     * Frame bytes and their width and height arrive here from decodeMessageCallback (message.obj,
     * arg1, arg2).
     */
    private void decodeFrame(byte[] data, int dataWidth, int dataHeight)
    {
        int frameTop = framingRect.top;
        int frameWidth = framingRect.width();
        int frameLeft = framingRect.left;
        int frameHeight = framingRect.height();

        // Factors only shrink, never enlarge. Frame 800x600 on data 640x480 gives 0.8 and 0.8, so
        // the crop is 640x480; the min keeps the aspect ratio and fits both sides.
        float heightFactor = frameHeight > dataHeight ? dataHeight / (float)frameHeight : 1;
        float widthFactor = frameWidth > dataWidth ? dataWidth / (float)frameWidth : 1;
        float scalingFactor = Math.min(heightFactor, widthFactor);

        int scaledFrameWidth = (int)(frameWidth * scalingFactor);
        int scaledFrameHeight = (int)(frameHeight * scalingFactor);

        // The crop is centred in the camera data. A 300x200 frame in 640x480 data starts at left
        // 170 and top 140.
        int croppedLeft = (dataWidth - scaledFrameWidth) / 2;
        int croppedTop = (dataHeight - scaledFrameHeight) / 2;
        int croppedWidth = scaledFrameWidth;
        int croppedHeight = scaledFrameHeight;

        // One ARGB int and one binary byte per cropped pixel.
        int extractedImageSize = croppedWidth * croppedHeight;
        int[] extractedPixels = new int[extractedImageSize];
        byte[] extractedData = new byte[extractedImageSize];

        // Extract the portion of interest
        convertYUVToArgbAndBinary(data, extractedPixels, extractedData, dataWidth, dataHeight, croppedLeft, croppedTop, croppedWidth, croppedHeight);

        if (rotated)
        {
            byte[] rotatedData = new byte[extractedImageSize];
            rotateByteData(extractedData, rotatedData, croppedWidth, croppedHeight);
            extractedData = rotatedData;

            int[] rotatedArgbData = new int[extractedImageSize];
            rotateIntData(extractedPixels, rotatedArgbData, croppedWidth, croppedHeight);
            extractedPixels = rotatedArgbData;
            // Later steps must use the rotated dimensions, so width and height are swapped after
            // both arrays are rotated.
            int swap = croppedWidth;
            croppedWidth = croppedHeight;
            croppedHeight = swap;
        }

        // Construct the bitmap, used for user display
        final Bitmap bitmap = Bitmap.createBitmap(extractedPixels, 0, croppedWidth, croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888);

        // Packs 32 pixels per int, rounded up. A width of 300 gives (300+31)/32 = 10 ints per row,
        // and the last 20 bits are padding.
        int bitValuesRowLength = (croppedWidth + 31) / 32;
        int imageBitValueCount = bitValuesRowLength * croppedHeight;
        int[] bitValues = new int[imageBitValueCount];
        convertSourceToBitValues(extractedData, bitValues, bitValuesRowLength, croppedWidth, croppedHeight);

        BinaryBitmap source = new BinaryBitmap(ScanDecoder.create(bitValues, croppedWidth, croppedHeight));
        // Taken after extraction, so the logged time covers the preview post and the decode only.
        long start = System.currentTimeMillis();
        previewImage.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable runs later on the view's thread, when stopDecoding may already have
                // cleared previewImage.
                if (previewImage != null)
                {
                    previewImage.setImageBitmap(bitmap);
                }
            }
        });


        Result result = null;
        // A ReaderException leaves result null, which sends decode_failed below. reset in finally
        // runs after success and failure alike, so every frame starts with fresh reader state.
        try
        {
            result = reader.decodeWithState(source);
        } catch (ReaderException ignored)
        {
            // No barcode in this frame; reported as a failed decode below
        } finally
        {
            reader.reset();
        }

        // When handler is null, as after stopDecoding, the outcome is dropped and no message is
        // sent.
        if (result != null)
        {
            Log.d("SF", "Found barcode in " + (System.currentTimeMillis() - start) + " ms");
            if (handler != null)
            {
                Message message = Message.obtain(handler, R.id.decode_succeeded, result);
                message.sendToTarget();
            }
        } else
        {
            if (handler != null)
            {
                Message message = Message.obtain(handler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }

    /**
     * Loads the native routines declared below when BarcodeView is initialized; if the library
     * cannot be loaded, initialization fails with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("FlipPixels");
    }

    private static native void convertSourceToBitValues(byte[] source, int[] dest, int bytesPerRow, int width, int height);

    private static native void convertYUVToArgbAndBinary(byte[] source, int[] argbDest, byte[] binaryDest, int sourceWidth, int sourceHeight, int left, int top, int width, int height);

    private static native void rotateByteData(byte[] src, byte[] dst, int srcWidth, int srcHeight);
    public static native void rotateIntData(int[] src, int[] dst, int srcWidth, int srcHeight);

    /**
     * Works only while previewImage is set, between start and stopDecoding.
     */
    private Context getContext()
    {
        return previewImage.getContext();
    }

    private Activity getActivity()
    {
        // The cast requires previewImage to have an Activity as its context; otherwise it throws
        // ClassCastException.
        return (Activity) getContext();
    }


    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // A null holder is only logged here; initCamera2 then rejects it with
            // IllegalStateException.
            if (holder == null)
            {
                Log.e("SF", "*** WARNING *** surfaceCreated() gave us a null surface!");
            }
            // Opens the camera on the first surfaceCreated after start only; start resets the
            // flag.
            if (!surfaceInitialized)
            {
                surfaceInitialized = true;
                initCamera2(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {

        }
    };

    /**
     * Requires start to have set cameraManager, framingRect, rotated and lightMode. A second call
     * while the camera is open returns early with a warning.
     */
    private void initCamera2(SurfaceHolder holder)
    {
        if (holder == null)
        {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen())
        {
            Log.w("SF", "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try
        {
            cameraManager.setManualFramingRect(framingRect.width(), framingRect.height());
            cameraManager.openDriver(getActivity(), holder, rotated ? 90 : 0, lightMode);

            // start sets handler to null, so each start builds a new DecodeThread and
            // CaptureHandler here.
            if (handler == null)
            {
                decodeThread = new DecodeThread(decodeMessageCallback);
                handler = new CaptureHandler(getActivity(), this, decodeThread, cameraManager);
            }
            // handler is now set, so this sends any buffered lastResult once as decode_succeeded
            // and clears the buffer.
            sendResult(null, null);
        } catch (IOException ioe)
        {
            Log.w("SF", ioe);
            showCameraError();
        } catch (RuntimeException e)
        {
            Log.w("SF", "Unexpected error initializing camera", e);
            showCameraError();
        }
    }

    private void showCameraError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getString(R.string.app_name));
        builder.setMessage(getContext().getString(R.string.msg_camera_framework_bug));
        // The OK button and cancelling both go to a FinishListener for the activity.
        builder.setPositiveButton(R.string.button_ok, new FinishListener(getActivity()));
        builder.setOnCancelListener(new FinishListener(getActivity()));
        builder.show();
    }

    @Override
    public void onDecodeSucceeded(Result result, Bitmap barcode, float scaleFactor)
    {
        // A null bitmap means there is no image to mark, so only the text is reported.
        boolean fromLiveScan = barcode != null;
        if (fromLiveScan)
        {
            drawResultPoints(barcode, scaleFactor, result);
        }
        showResultText(result);
    }

    @Override
    public void onPreviewStarted()
    {
    }

    /**
     * Scales points by scaleFactor: point (200, 100) at 0.5 is drawn at (100, 50). Two points draw
     * one 4-pixel line. Four UPC_A or EAN_13 points draw two lines with the default stroke width,
     * which is a hairline. Any other count draws 10-pixel dots and skips null points.
     */
    private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult)
    {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0)
        {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(getContext().getResources().getColor(R.color.result_points));
            if (points.length == 2)
            {
                paint.setStrokeWidth(4.0f);
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4 && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13))
            {
                // Special case -- draw two lines
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
                drawResultLine(canvas, paint, points[2], points[3], scaleFactor);
            } else
            {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points)
                {
                    if (point != null)
                    {
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
                    }
                }
            }
        }
    }

    private static void drawResultLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor)
    {
        if (a != null && b != null)
        {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    /**
     * "A\r\nB" becomes "A\nB". This relies on start having set resultListener.
     */
    private void showResultText(Result rawResult)
    {
        String displayContents = rawResult.getText();
        displayContents = displayContents.replace("\r", "");
        resultListener.onResultText(displayContents);
    }

    public Rect getFramingRect()
    {
        return framingRect;
    }

    /**
     * With no handler, the given result is buffered, and even null overwrites the buffer. With a
     * handler, a non-null result replaces the buffer, the buffered result is sent as
     * decode_succeeded, and the buffer is cleared. So a result R buffered earlier is sent exactly
     * once by the first later call.
     */
    private void sendResult(Bitmap barcode, Result result)
    {
        if (handler == null)
        {
            lastResult = result;
        } else
        {
            if (result != null)
            {
                lastResult = result;
            }
            if (lastResult != null)
            {
                Message message = Message.obtain(handler, R.id.decode_succeeded, lastResult);
                handler.sendMessage(message);
            }
            lastResult = null;
        }
    }

    private DecodeHandler.Callback decodeMessageCallback = new DecodeHandler.Callback()
    {
        @Override
        public void decode(Message message)
        {
            decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
        }
    };

    /**
     * previewImage is non-null only from start until stopDecoding.
     */
    public boolean isOpen()
    {
        return previewImage != null;
    }

    /**
     * Order matters: previewImage must be set before getContext at CameraManager creation, and
     * framingRect, rotated and lightMode must be set before the camera opens.
     */
    public void start(FormRunControlView controlView, SurfaceView parent, ImageView previewImage, Rect framingRect, boolean rotated, FrontLightMode lightMode, ResultTextListener listener)
    {
        this.controlView = controlView;
        // Turned back on in stopDecoding.
        controlView.setReadOnly(true);
        this.surfaceView = parent;
        this.previewImage = previewImage;
        previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Sizes and positions the preview image to match the framing rectangle.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(framingRect.width(), framingRect.height());
        layoutParams.leftMargin = framingRect.left;
        layoutParams.topMargin = framingRect.top;

        this.previewImage.setLayoutParams(layoutParams);
        this.framingRect = framingRect;
        this.rotated = rotated;
        this.resultListener = listener;

        cameraManager = new CameraManager(getContext());

        this.lightMode = lightMode;

        handler = null;
        surfaceInitialized = false;

        SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
        // While the surface is still being created, opening waits for surfaceCreated; otherwise
        // the camera opens at once.
        if (surfaceHolder.isCreating())
        {
            surfaceHolder.addCallback(surfaceCallback);
        } else
        {
            initCamera2(surfaceHolder);
        }

        ambientLightManager = new AmbientLightManager(getContext());
        ambientLightManager.start(cameraManager);

    }

    /**
     * Does nothing unless isOpen, so a repeated call is harmless. Quitting and nulling the handler
     * first makes decodeFrame drop any later outcomes before the camera closes.
     */
    public void stopDecoding()
    {
        if (isOpen())
        {
            if (handler != null)
            {
                handler.quit();
                handler = null;
            }
            if (ambientLightManager != null)
            {
                ambientLightManager.stop();
                ambientLightManager = null;
            }
            if (cameraManager != null)
            {
                cameraManager.closeDriver();
                cameraManager = null;
            }
            // The callback is removed whether or not surfaceCreated has opened the camera.
            {
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                surfaceHolder.removeCallback(surfaceCallback);
            }
            previewImage = null;
            surfaceView = null;
            resultListener = null;
            controlView.setReadOnly(false);
            controlView = null;
        }
    }
}
