/*
 * Final step of a barcode scan: after the frame has shrunk back from the camera rect, hides and
 * collapses the frame image, clears its drawable and stops decoding.
 */
package com.garvalio.activities;

import android.view.View;

import com.garvalio.BarcodeView;

class BarcodeImageCleaner implements Runnable {
  final BarcodeScanListener listener;

  BarcodeImageCleaner(BarcodeScanListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.starter.owner.barcodeImage.setVisibility(View.GONE);
    listener.starter.owner.barcodeImage.layout(0, 0, 0, 0);
    listener.starter.owner.barcodeImage.setImageResource(0);
    BarcodeView.getInstance().stopDecoding();
  }
}
