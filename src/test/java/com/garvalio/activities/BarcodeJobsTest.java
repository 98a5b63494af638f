package com.garvalio.activities;

import static com.garvalio.activities.FormEntryJobsTest.field;
import static com.garvalio.activities.FormEntryJobsTest.formXml;
import static com.garvalio.activities.FormEntryJobsTest.loadForm;
import static com.garvalio.activities.ListJobsTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garvalio.BarcodeView;
import com.garvalio.ViewIds;
import com.garvalio.data.GroupContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeJobsTest {

  /** An NV21 frame, white with a QR code of text in the middle; the chroma planes stay neutral. */
  static byte[] frameWithQrCode(String text, int width, int height, int size) throws Exception {
    byte[] frame = new byte[width * height * 3 / 2];
    Arrays.fill(frame, (byte) 128);
    Arrays.fill(frame, 0, width * height, (byte) 235);
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
    for (int y = 0; y < code.getHeight(); y++)
      for (int x = 0; x < code.getWidth(); x++)
        if (code.get(x, y)) frame[(top + y) * width + left + x] = 16;
    return frame;
  }

  /** Runs the main looper frame by frame, drawing the screen as a display would (the entry screen animates in its draw pass), until done holds. */
  static void frames(Activity act, BooleanSupplier done) {
    View screen = act.getWindow().getDecorView();
    Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      screen.draw(canvas);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  /** Job 22: the barcode button of a field opens the camera preview; a frame with a QR code fills the field; back saves it and closes the screen. */
  @Test
  public void scannedQrCodeFillsTheFieldAndBackClosesTheScreen() throws Exception {
    String formGuid = UUID.randomUUID().toString();
    GroupContext ctx = new GroupContext(Robolectric.buildActivity(Activity.class).setup().get(), FormManageJobsTest.newGroup("Scan"));
    loadForm(ctx, formXml(formGuid, field("Code", "text", 10, 1048576, ""), "")); // 1048576: barcode flag
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    FormRunAct run = Robolectric.buildActivity(FormRunAct.class, FormRunAct.createNoRecordIntent(ctx, formGuid, false, FormRunAct.NO_GUID)).setup().get();
    ViewGroup page = run.findViewById(ViewIds.FormRunViewEven);
    ImageButton scan = null;
    EditText code = null;
    for (int i = 0; i < page.getChildCount(); i++) {
      if (page.getChildAt(i) instanceof ImageButton) scan = (ImageButton) page.getChildAt(i);
      if (page.getChildAt(i) instanceof EditText) code = (EditText) page.getChildAt(i);
    }
    scan.performClick();
    frames(run, () -> BarcodeView.getInstance().isOpen());

    // The preview frame the camera hands to the decode thread (NV21, the camera's preview size).
    Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(BarcodeView.getInstance(), "cameraManager"), "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();
    Rect framing = BarcodeView.getInstance().getFramingRect();
    int codeSize = Math.min(Math.min(framing.width(), framing.height()), Math.min(size.width, size.height)) * 3 / 4;
    shadowOf(camera).invokePreviewCallback(frameWithQrCode("GARVALIO-4711", size.width, size.height, codeSize));
    EditText field = code;
    frames(run, () -> field.getText().toString().equals("GARVALIO-4711") && !BarcodeView.getInstance().isOpen());

    EntryScreenJobsTest.idle(); // the field's background work after the scan, which may open a popup
    ((com.garvalio.common.PopupViewLayout) run.findViewById(ViewIds.popupviewlayout)).dismissAll(); // as a first back key does
    run.onBackPressed(); // the scanned value is a change: back asks to save it
    frames(run, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.ok) != null);
    ShadowDialog.getLatestDialog().findViewById(ViewIds.ok).performClick();
    await(run::isFinishing);
  }
}
