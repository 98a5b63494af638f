/*
 * Takes decoded barcode text and writes it into the field that started the scan. It then animates
 * the gray frame from the camera rect back to the field, ending with BarcodeImageCleaner.
 */
package com.garvalio.activities;

import com.garvalio.BarcodeView;
import com.garvalio.DrawableIds;

class BarcodeScanListener implements BarcodeView.ResultTextListener {
  final BarcodeScanStarter starter;

  BarcodeScanListener(BarcodeScanStarter starter) {
    this.starter = starter;
  }

  @Override
  public void onResultText(CharSequence text) {
    starter.control.setValue(text.toString());
    starter.owner.barcodeImage.setImageResource(DrawableIds.rect_gray);
    starter.owner.runView.animateFocusRect(starter.owner.barcodeImage, starter.targetRect, starter.sourceRect, new BarcodeImageCleaner(this));
  }
}
