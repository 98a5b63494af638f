package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.ImageUtils;
import com.garvalio.views.SizePicView;

import java.io.File;

/**
 * Crops a picture to the aspect "com.picrop.scale" (width / height). The cropped JPEG is written to
 * the internal file "com.picrop.filename", whose name goes back in the launching intent, so the
 * target width and height go back too.
 */
public class SizePictureAct extends Activity {

    private SizePicView sizePicView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.size_picture);

        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra("com.picrop.uri");
        float scale = intent.getFloatExtra("com.picrop.scale", 1f);
        sizePicView = (SizePicView) findViewById(ViewIds.pic_view);
        // The sizing must be set before the bitmap, which lays out the frame with its aspect.
        sizePicView.setSizing(scale, intent.getStringExtra("com.picrop.filename"), scale);

        File file = uri == null ? null : ImageUtils.getFileFromUri(getContentResolver(), uri);
        Bitmap bitmap = null;
        int rotation = 0;
        if (file != null) {
            rotation = Math.max(0, ImageUtils.getExifOrientation(getContentResolver(), uri));
            // Only the screen's worth of pixels is loaded; the save decodes the crop from the file.
            FormRenderer renderer = FormRenderer.getInstance();
            bitmap = ImageUtils.loadImageWithCallback(file, renderer.getScreenWidth(), renderer.getScreenHeight(), rotation, null);
        }
        if (bitmap == null) {
            Toast.makeText(this, "Unable to load the picture", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        sizePicView.setBackground(bitmap, file, rotation);
    }

    /**
     * Called by SizePicView once the cropped picture is written.
     */
    public void onBackgroundSaved(String fileName) {
        setResult(RESULT_OK, getIntent().putExtra("com.picrop.filename", fileName));
        finish();
    }

    public void onTitlebarActionClick(View v) {
        sizePicView.saveBackground();
    }

    public void onTitlebarBackClick(View v) {
        finish();
    }
}
