/*
 * Static image helpers for three jobs: resolving a content Uri to a file path and a rotation,
 * decoding and rotating bitmaps when memory is short, and launching the camera. Path lookup tries
 * the Uri's document id against the media provider before falling back to the Uri's own path, and
 * getExifOrientation reuses that lookup before reading the provider's orientation column. The
 * decoders catch out-of-memory failures and retry at a smaller size, and they return null when no
 * image can be produced. The only state shared between calls is the log tag and the debug switch.
 */
package com.garvalio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.o.param.BitmapCallback;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxObjectItem;

import rx.Single;
import rx.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {

  private static String TAG = "SF";
  /**
   * Defaults to false; when set it turns on the extra decode and rotation log lines.
   */
  private static boolean DEBUG;

  /**
   * Prefers DCIM/Camera when it exists under external storage, otherwise returns the Pictures
   * directory without checking that it exists.
   */
  public static File getCameraDirectory() {
    if (SailUtils.externalFileExists("DCIM/Camera")) {
      return SailUtils.externalDir("DCIM/Camera");
    } else {
      return SailUtils.externalDir("Pictures");
    }
  }

  /**
   * Builds the picture-directory choices for a list box and checks the entry equal to value. A
   * null or empty value checks the first DCIM/Camera or Pictures entry added below, and at least
   * one item ends up checked whenever the list is non-empty.
   */
  public static List<ListBoxObjectItem<String>> getImageDirectories(Context mContext, String value) {
    List<ListBoxObjectItem<String>> items = new ArrayList<ListBoxObjectItem<String>>();
    File dir = null;
    String baseDir = null;
    // Before KitKat only the shared public Pictures directory is offered; from KitKat on, each
    // non-null per-app external Pictures directory is listed, one per storage volume.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      if (dir != null) {
        baseDir = dir.getAbsolutePath();
        items.add(new ListBoxObjectItem<String>(baseDir, baseDir, baseDir.equals(value), false));
      }
    } else {
      File[] dirs = mContext.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
      for (File dir1 : dirs) {
        if (dir1 != null) {
          // The first non-null directory becomes baseDir, which the later DCIM and Pictures
          // entries are compared against so it is not listed twice; only baseDir takes part in
          // that comparison.
          if (baseDir == null) {
            baseDir = dir1.getAbsolutePath();
            items.add(new ListBoxObjectItem<String>(baseDir, baseDir, baseDir.equals(value), false));
          } else {
            String path = dir1.getAbsolutePath();
            items.add(new ListBoxObjectItem<String>(path, path, path.equals(value), false));
          }
        }
      }
    }
    // the preferred directory comes first and is checked when no value is set
    if (SailUtils.externalFileExists("DCIM/Camera")) {
      // With DCIM/Camera present it is listed before Pictures and it gets the default check for an
      // empty value; the else branch reverses that order.
      dir = SailUtils.externalDir("DCIM/Camera");
      if (dir != null) {
        final String path = dir.getAbsolutePath();
        if (!path.equals(baseDir)) { // skip a directory that is already listed
          items.add(new ListBoxObjectItem<String>(path, path, TextUtils.isEmpty(value) || path.equals(value), false));
        }
        dir = SailUtils.externalDir("Pictures");
        if (dir != null) {
          final String otherPath = dir.getAbsolutePath();
          if (!otherPath.equals(baseDir)) {
            items.add(new ListBoxObjectItem<String>(otherPath, otherPath, otherPath.equals(value), false));
          }
        }
      }
    } else {
      dir = SailUtils.externalDir("Pictures");
      if (dir != null) {
        final String path = dir.getAbsolutePath();
        if (!path.equals(baseDir)) { // skip a directory that is already listed
          items.add(new ListBoxObjectItem<String>(path, path, TextUtils.isEmpty(value) || path.equals(value), false));
        }
        dir = SailUtils.externalDir("DCIM/Camera");
        if (dir != null) {
          final String otherPath = dir.getAbsolutePath();
          if (!otherPath.equals(baseDir)) {
            items.add(new ListBoxObjectItem<String>(otherPath, otherPath, otherPath.equals(value), false));
          }
        }
      }
    }
    // Picks the last item already checked, or the first item if none is checked; for A unchecked,
    // B checked and C unchecked, the loop takes A and then B, and B stays. Items checked earlier
    // are left checked.
    ListBoxItem check = null;
    for (ListBoxItem item : items) {
      if (check == null || item.isChecked()) {
        check = item;
      }
    }
    if (check != null) {
      check.setChecked(true);
    }
    return items;
  }

  /**
   * Returns null when no path could be resolved; the File is not checked for existence.
   */
  public static File getFileFromUri(ContentResolver contentResolver, Uri imageUri) {
    File mediaFile = null;
    final String filePath = getFilePath(contentResolver, imageUri);
    if (!TextUtils.isEmpty(filePath)) {
      mediaFile = new File(filePath);
    }
    return mediaFile;
  }

  /**
   * Resolution order is the DATA column, then DISPLAY_NAME, then the Uri's path component, each
   * tried only when the previous result is null or empty; the DISPLAY_NAME step can yield a bare
   * file name rather than a full path.
   */
  public static String getFilePath(ContentResolver resolver, Uri imageUri) {
    final String docId = extractDocumentId(imageUri);
    // For a document Uri the lookup uses its extracted id against the media tables; otherwise the
    // Uri itself is queried.
    String filePath = queryMediaColumn(resolver, imageUri, new String[] { MediaStore.MediaColumns.DATA }, docId);
    if (TextUtils.isEmpty(filePath)) {
      filePath = queryMediaColumn(resolver, imageUri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, docId);
      if (TextUtils.isEmpty(filePath)) {
        filePath = imageUri.getPath();
      }
    }
    return filePath;
  }

  public static byte[] toPngBytes(Bitmap bitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument of 100 has no effect on the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    final byte[] bytes = stream.toByteArray();
    try {
      stream.close();
    } catch (IOException io) {
      // byte array never throws
    }
    return bytes;
  }

  /**
   * Get the id part of a document Uri's "type:id" document id.
   *
   * @param uri The Uri to inspect.
   * @return the id, or null if the Uri has none
   */
  @SuppressLint("NewApi")
  private static String extractDocumentId(Uri uri) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return null;
    }
    try {
      String docId = DocumentsContract.getDocumentId(uri);
      if (!TextUtils.isEmpty(docId)) {
        // For a document id such as image:42 the split gives image and 42, and 42 is returned; an
        // id with no colon or with more than one colon yields null.
        final String[] split = docId.split(":");
        if (split.length == 2) {
          return split[1];
        }
      }
    } catch (IllegalArgumentException e) {
      // not a document Uri
    }
    return null;
  }

  private static String queryMediaColumn(
      ContentResolver resolver,
      Uri uri,
      String[] columnArray,
      String docId) {
    String filePath = null;

    // Without a document id the caller's Uri is queried directly; with one, the internal images
    // table is searched first and the external table only if that finds nothing.
    if (TextUtils.isEmpty(docId)) {
      filePath = queryString(resolver, uri, columnArray, null);
    } else {
      filePath = queryString(resolver, MediaStore.Images.Media.INTERNAL_CONTENT_URI, columnArray, docId);
      if (TextUtils.isEmpty(filePath)) {
        filePath = queryString(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnArray, docId);
      }
    }
    return filePath;
  }

  /**
   * Returns the first column of the first row as a string, or null when the cursor is null or
   * empty or the provider throws one of the two caught exceptions; the finally block closes the
   * cursor on every path.
   */
  private static String queryString(ContentResolver resolver, Uri uri, String[] columnArray, String docId) {
    String filePath = null;
    Cursor cursor = null;
    try {
      if (TextUtils.isEmpty(docId)) {
        cursor = resolver.query(uri, columnArray, null, null, null);
      } else {
        cursor = resolver.query(uri, columnArray, ImageColumns._ID + "=?", new String[] { docId }, null);
      }
      if (cursor != null && cursor.moveToFirst()) {
        filePath = cursor.getString(0);
      }
    } catch (SecurityException se) {
      // the provider denied access
    } catch (IllegalArgumentException ie) {
      // the provider rejected the query
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return filePath;
  }

  /**
   * Determine the image's orientation from its EXIF data, falling back to the media provider
   *
   * @param cr       the ContentResolver to query against
   * @param imageUri the image to get the orientation for
   * @return The orientation, or -1 if it could not be determined
   */
  public static int getExifOrientation(ContentResolver cr, Uri imageUri) {
    // Tries three sources in order, each only while the result is still -1: EXIF read from the
    // Uri's raw path, EXIF read from the path resolved through the media provider, then the
    // provider's ORIENTATION column. A readable file with a missing or unparseable tag gives -1,
    // while one with an undefined tag gives 0 and stops the fallback.
    int orientation = exifRotationFromUri(imageUri);
    if (orientation == -1) {
      String filePath = getFilePath(cr, imageUri);
      if (!TextUtils.isEmpty(filePath)) {
        orientation = readExifRotation(filePath);
      }
    }
    if (orientation == -1) {
      String[] columnArray = new String[] { ImageColumns.ORIENTATION };
      Cursor cursor = null;
      final String docId = extractDocumentId(imageUri);
      try {
        if (TextUtils.isEmpty(docId)) {
          cursor = cr.query(imageUri, columnArray, null, null, null);
        } else {
          // Document Uris are looked up by id in the external images table only, unlike
          // queryMediaColumn, which also tries the internal table.
          cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnArray, ImageColumns._ID + "=?", new String[] { docId }, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
          orientation = cursor.getInt(0);
        }
      } catch (SecurityException se) {
        // the provider denied access
      } catch (IllegalArgumentException ie) {
        // the provider rejected the query
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return orientation;
  }

  /**
   * Returns 0, 90, 180 or 270 degrees, or -1 when the file cannot be read or the tag is missing; a
   * null attribute makes Integer.parseInt throw NumberFormatException, which the second catch
   * handles.
   */
  private static int readExifRotation(String filePath) {
    int rot;
    try {
      // Attempt to read EXIF data from file
      ExifInterface exifReader = new ExifInterface(filePath);
      rot = Integer.parseInt(exifReader.getAttribute(ExifInterface.TAG_ORIENTATION));
    } catch (IOException e) {
      Log.d(TAG, "Throw IOException " + e.getMessage());
      return -1;
    } catch (NumberFormatException ne) {
      Log.d(TAG, "Throw NumberFormatException " + ne.getMessage());
      return -1;
    }
    return getRotationAngle(rot);
  }

  /**
   * Maps EXIF orientation codes to degrees; the flipped and transposed codes fall to the default
   * and become 0, as undefined and unknown values do.
   */
  private static int getRotationAngle(int rot) {
    switch (rot) {
      case ExifInterface.ORIENTATION_UNDEFINED:
      default:
      case ExifInterface.ORIENTATION_NORMAL:
        rot = 0;
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        rot = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rot = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rot = 270;
        break;
    }
    return rot;
  }

  /**
   * Reads EXIF directly from the Uri's path component, which names a real file only for file-style
   * Uris.
   */
  private static int exifRotationFromUri(Uri imageUri) {
    return readExifRotation(imageUri.getPath());
  }

  /**
   * Decoding runs lazily on each subscription, on the computation scheduler, and emits PNG bytes;
   * a missing or undecodable file reaches the subscriber through onError as an
   * IllegalArgumentException.
   */
  public static Single<byte[]> loadImageAsync(Context mContext, String imagePath) {
    return Single.fromCallable(() -> {
      final Bitmap bitmap = decodeInternalFile(mContext, imagePath, 1);
      if (bitmap == null) {
        throw new IllegalArgumentException(String.format("Image %s Not Found", imagePath));
      }
      return toPngBytes(bitmap);
    }).subscribeOn(Schedulers.computation());
  }

  /**
   * Decodes a file from the app's private storage at the given sample size and doubles it after
   * each OutOfMemoryError: 1, 2, 4 and so on up to 64, after which the call with 128 returns null.
   * A missing file also returns null.
   */
  public static Bitmap decodeInternalFile(Context mContext, final String targetFile, int scale) {
    if (scale >= 128) {
      // too small to show
      return null;
    }
    Bitmap bitmap;
    FileInputStream stream = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    Rect rect = new Rect();
    // A sample size of n keeps about one pixel in n along each side, so each retry cuts memory use
    // to about a quarter.
    options.inSampleSize = scale;

    try {
      if (DEBUG) {
        Log.d(TAG, "decodeStreamRetry scale=" + scale);
      }
      stream = mContext.openFileInput(targetFile);
      bitmap = BitmapFactory.decodeStream(stream, rect, options);
    } catch (FileNotFoundException e) {
      return null;
    } catch(OutOfMemoryError memory) {
      if (DEBUG) {
        Log.d(TAG, "decodeStreamRetry OOM");
      }
      // Each level closes its own stream in finally after the retry returns, so no level leaves
      // its stream open.
      return decodeInternalFile(mContext, targetFile, scale * 2);
    } finally {
      if (stream != null) try {
        stream.close();
      } catch (IOException io) {
        // ignore close failure
      }
    }
    return bitmap;
  }

  /**
   * Returns null for null input, for bytes BitmapFactory cannot decode, and on OutOfMemoryError,
   * without retrying at a smaller size.
   */
  public static Bitmap decodeBitmapFromBytes(byte[] imageBytes) {
    if (imageBytes != null) {
      Rect rect = new Rect();
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
      try {
        return BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes), rect, options);
      } catch (OutOfMemoryError e) {
        Log.d(TAG, "getDrawable OutOfMemory " + e.getMessage());
        return null;
      }
    }
    return null;
  }

  /**
   * Decodes in two passes: a bounds-only pass reads the image dimensions, then a real decode uses
   * a sample size taken from the smaller of the two ratios, so neither decoded side is smaller
   * than requested unless the image itself is. On OutOfMemoryError it halves the request and tries
   * again; once either requested side is 1 or less it returns null.
   */
  private static Bitmap decodeScaled(int width, int height, final String path, int attempt) {
    if (attempt >= 20 || width <= 1 || height <= 1) {
      // too small to show
      return null;
    }
    // Load the size of the image
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    int bitmapWidth = options.outWidth;
    int bitmapHeight = options.outHeight;
    // Example: a 4000 x 3000 image requested at 1000 x 1000 gives min(4, 3) = 3; a request larger
    // than the image gives 0, which the decoder treats like 1.
    int scale = Math.min(bitmapWidth / width, bitmapHeight / height);
    options.inJustDecodeBounds = false;
    options.inSampleSize = scale;
    options.inPurgeable = true;
    try {
      return BitmapFactory.decodeFile(path, options);
    } catch(OutOfMemoryError memory) {
      // Halving the request raises the sample size on the next pass: the 4000 x 3000 image asked
      // at 500 x 500 gives min(8, 6) = 6 instead of 3.
      return decodeScaled(width / 2, height / 2, path, attempt);
    }
  }

  /**
   * Returns null when the file's canonical path cannot be resolved or decoding fails; otherwise
   * the rotated bitmap goes to scaleCallback, and its result is returned as is.
   */
  public static Bitmap loadImageWithCallback(File mediaFile, int width, int height, int rotation,
      BitmapCallback scaleCallback) {
    Bitmap bitmap = null;
    try {
      bitmap = loadScaledRotated(mediaFile, width, height, rotation);
    } catch (IOException io) {
      SailUtils.logError(TAG, io);
      return null;
    }
    if (scaleCallback != null && bitmap != null) {
      bitmap = scaleCallback.scale(bitmap, width, height);
    }
    return bitmap;
  }

  /**
   * If rotation runs out of memory, the decoded bitmap is recycled and the whole load repeats at
   * two thirds of the requested size, so 900 x 600 becomes 600 x 400. This repeats until rotation
   * succeeds or decodeScaled gives up and returns null.
   */
  private static Bitmap loadScaledRotated(File cameraFile, int reqWidth, int reqHeight,
      int rotation) throws IOException {
    Bitmap bitmap = decodeScaled(reqWidth, reqHeight, cameraFile.getCanonicalPath(), 1);
    if (bitmap != null && rotation != 0) {
      try {
        if (DEBUG) {
          Log.d(TAG, "loadScaleAndRotate");
        }
        bitmap = rotateBitmap(rotation, bitmap);
      } catch (OutOfMemoryError oome) {
        int scaledWidth = reqWidth * 2 / 3;
        int scaledHeight = reqHeight * 2 / 3;
        if (DEBUG)
          Log.d(TAG, "Out of Memory on rotate. Rescaling: " + reqWidth + " to " + scaledWidth + " & " + reqHeight + " to " + scaledHeight);
        bitmap.recycle();
        return loadScaledRotated(cameraFile, scaledWidth, scaledHeight, rotation);
      }
    }
    return bitmap;
  }

  /**
   * Returns a bitmap rotated by the given degrees with filtering; at 90 or 270 degrees its width
   * and height are swapped. The source bitmap is not recycled here.
   */
  public static Bitmap rotateBitmap(int rotationTransform, Bitmap bitmap) {
    Matrix matrix = new Matrix();
    matrix.postRotate(rotationTransform);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /**
   * Launches an image-capture activity that writes to mediaFileUri and returns true once it
   * starts; a null Uri, or no activity to handle the intent, shows a toast and returns false. The
   * application object must be a ScannerView, or the cast for the toast throws ClassCastException.
   */
  public static boolean startCameraCapture(Activity mContext, Uri mediaFileUri, int requestCode) {
    if (mediaFileUri == null) {
      ((ScannerView) mContext.getApplication()).showToast(ResourceIds.failedToCreatePhotoFile, Toast.LENGTH_LONG);
      return false;
    }
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
    // Grants read and write access on the output Uri to the package of each matching capture
    // activity, so whichever one handles the intent can write the photo there.
    List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo resolveInfo : resInfoList) {
      String packageName = resolveInfo.activityInfo.packageName;
      mContext.grantUriPermission(packageName, mediaFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    try {
      // The result arrives later in the activity's onActivityResult under requestCode.
      mContext.startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException ex) {
      ((ScannerView)mContext.getApplication()).showToast(ResourceIds.failedToStartCamera, Toast.LENGTH_LONG);
      return false;
    }
    return true;
  }
}
