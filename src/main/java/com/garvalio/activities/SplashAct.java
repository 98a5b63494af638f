package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FormRenderer;
import com.garvalio.views.SplashView;

/**
 * About, intro and what's-new panel. MainAct reads no result from it; a tap or back closes it.
 */
public class SplashAct extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.splash);
        Intent intent = getIntent();
        int[] bullets = intent.getIntArrayExtra("bullets");

        SplashView splashView = (SplashView) findViewById(ViewIds.splashview);
        // SplashView caps the description at this height and measures only once, so it is set
        // before the first layout: the screen less the two margins it keeps for the header.
        FormRenderer renderer = FormRenderer.getInstance();
        splashView.setMaxHeight(renderer.getScreenHeight() - renderer.getPdfLayoutMargin() * 2);
        // Release notes (update) skip the word reveal; only they come with bullets.
        splashView.setContent(intent.getStringExtra("com.garvalio.version"),
                intent.getIntArrayExtra("header"),
                bullets,
                intent.getIntArrayExtra("footer"),
                intent.getBooleanExtra("com.garvalio.update", false),
                bullets != null);
    }

    public void onSplashClick(View view) {
        finish();
    }
}
