/*
 * Runs once the frame image has grown from the field to the camera rect, and opens the barcode
 * scanner in that rect with automatic front light. It keeps the field, both rects and the
 * orientation so BarcodeScanListener can write the result and animate the frame back.
 */
package com.garvalio.activities;

import android.graphics.Rect;

import com.garvalio.BarcodeView;
import com.garvalio.entry.format.TextFieldControl;

import com.google.zxing.client.android.camera.open.FrontLightMode;

class BarcodeScanStarter implements Runnable {
  final FormRunAct owner;
  final Rect targetRect;
  final boolean landscape;
  final TextFieldControl control;
  final Rect sourceRect;

  BarcodeScanStarter(FormRunAct owner, Rect targetRect, boolean landscape, TextFieldControl control, Rect sourceRect) {
    this.owner = owner;
    this.targetRect = targetRect;
    this.landscape = landscape;
    this.control = control;
    this.sourceRect = sourceRect;
  }

  @Override
  public void run() {
    BarcodeView view = BarcodeView.getInstance();
    view.start(owner.runView,
        owner.surfaceView,
        owner.barcodeImage,
        targetRect,
        landscape,
        FrontLightMode.AUTO,
        new BarcodeScanListener(this));
  }
}
