package com.garvalio.decode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvalio.ViewIds;

import com.google.zxing.Result;
import com.google.zxing.client.android.DecodeThread;
import com.google.zxing.client.android.camera.CameraManager;

/**
 * This class handles all the messaging which goes on between the main UI thread
 * and the other threads that are created in the app. These communications are 
 * handled via messages where one activity communicates back and forth with the 
 * handler to request that a certain task be accomplished.  The more state of the  
 * handler is managed here.
 */
public final class CaptureHandler extends Handler {

    public interface ResultListener {

        // Indicate the preview video is running
        void onPreviewStarted();

        /**
         * A valid barcode has been found, so give an indication of success and
         * show the results.
         *
         * @param rawResult   The contents of the barcode.
         */
        void onDecodeSucceeded(Result rawResult, Bitmap barcode, float scaleFactor);
    }

    private final ResultListener callback;
    private final Activity activity;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private State state;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    public CaptureHandler(Activity activity, ResultListener resultCallback, DecodeThread decodeThread, CameraManager cameraManager) {
    	this.activity = activity;
    	this.callback = resultCallback;
        this.decodeThread = decodeThread;
        this.decodeThread.start();
        // Starting in SUCCESS lets the restart call below pass its state check and begin the first
        // preview.
        this.state = State.SUCCESS;
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
	public void handleMessage(Message message) {
    	
        if (message.what == ViewIds.restart_preview) {
        	restartPreviewAndDecode();
        }
        
        if (message.what == ViewIds.decode_succeeded) {
        	state = State.SUCCESS;
            Bundle bundle = message.getData();
            Bitmap barcode = null;
            float scaleFactor = 1.0f;
            if (bundle != null) {
                byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
                if (compressedBitmap != null) {
                    barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
                    // BitmapFactory returns an immutable bitmap, so this copy gives the listener a
                    // mutable ARGB_8888 one.
                    barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
                }
                // A bundle without this key yields 0, not the 1.0 default set above.
                scaleFactor = bundle.getFloat("barcode_scaled_factor");
            }
            if(callback != null) {
            	callback.onDecodeSucceeded((Result) message.obj, barcode, scaleFactor);
            }
        }
        
        if (message.what == ViewIds.decode_failed) {// We're decoding as fast as possible, so when one decode fails, start another.
        	state = State.PREVIEW;
        	// With no listener, no further frame is requested, so decoding stops here.
        	if(callback != null) {
        		cameraManager.requestPreviewFrame(decodeThread.getHandler(), ViewIds.decode);
        	}
        }
        
        if(message.what == ViewIds.return_scan_result) {
        	activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
            activity.finish();
        }
    }

    public void quit() {
        // Since restarts only act from SUCCESS, a restart_preview message arriving after quit does
        // nothing.
        state = State.DONE;
        cameraManager.stopPreview();
        if(callback != null) {
	        Message quit = Message.obtain(decodeThread.getHandler(), ViewIds.quit);
	        quit.sendToTarget();
	        try {
	            // Waits at most 500 ms for the decode thread to finish, and an interrupt only ends
	            // the wait early.
	            decodeThread.join(500L);
	        } catch (InterruptedException e) {
	            // continue
	        }
        }
        // Drops results already queued so none reach the listener after quit.
        removeMessages(ViewIds.decode_succeeded);
        removeMessages(ViewIds.decode_failed);
    }

    private void restartPreviewAndDecode() {
        // Acting only from SUCCESS keeps repeated restarts during PREVIEW from requesting a second
        // decode.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            if(callback != null) {
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), ViewIds.decode);
            	callback.onPreviewStarted();
            }
        }
    }
}
