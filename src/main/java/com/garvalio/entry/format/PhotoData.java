/*
 * Holds the state of one picture field: the image URI, the target width and height, the rotation
 * and scale choice, and the folder where new photos are saved. Camera capture and resizing both go
 * through one cache file, tempImages/tempFile.jpg. requestCameraPicture empties that file and has
 * the camera app write into it. copyAndResize copies the current image into it and opens
 * SizePictureAct on it. saveToGallery copies it to a new file in the picture folder and points
 * imageUri there. loadBitmap decodes imageUri at the field's size, and Parcelable support lets the
 * whole state be passed between activities.
 */
package com.garvalio.entry.format;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.activities.SizePictureAct;
import com.garvalio.common.FileIntentHelper;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.SailUtils;
import com.garvalio.forms.views.PictureFieldView;
import com.garvalio.o.param.BitmapCallback;
import com.garvalio.o.param.PictureCropParam;
import com.garvalio.o.param.PictureRotateParam;
import com.garvalio.rx.LoggingSingleSubscriber;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;

import java.io.File;

public class PhotoData implements Parcelable {
    private Uri imageUri;
    private String label;
    private String fieldName;
    private String  pictureDir;
    private int width;
    private int height;
    private int orientation = -1; // -1: read from EXIF, -2: no rotation
    private BitmapCallback pictureScale;

    /**
     * Copies name, size and picture folder from the field view; a null or empty folder falls back
     * to the camera directory, so pictureDir is never empty after this constructor.
     */
    public PhotoData( PictureFieldView field) {
        fieldName = field.getName();
        width = field.getWidth();
        height = field.getHeight();
        pictureDir = field.getPictureDir();
        if ( TextUtils.isEmpty(pictureDir))  {
            pictureDir = ImageUtils.getCameraDirectory().getAbsolutePath();
        }
    }

    /**
     * Asks the system media scanner to index the saved file so it shows up in gallery apps;
     * passing null as the MIME types lets the scanner infer the type from the file, and the
     * completion listener ignores the result.
     */
    private void scanMedia( Context context, File file ) {
        MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        };
        final String path = file.getPath();
        MediaScannerConnection.scanFile( context, new String[] { path }, null, onScanCompletedListener );
    }

    /**
     * Returns the shared temp path with any earlier content deleted, so a new capture or copy
     * never shows a stale image; the delete result is ignored because the file may not exist yet.
     */
    private File resetTempFile( Context context) {
        final File file = getTempFile(context);
        file.delete();
        return file;
    }

    /**
     * Always resolves to the same cache path; mkdir creates only the tempImages folder, since the
     * cache directory it sits in is provided by the system.
     */
    private File getTempFile(Context context) {
        File imageDir = new File(context.getCacheDir(), "tempImages");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        return new File(imageDir, "tempFile.jpg");
    }

    /**
     * copy temp file into the picture directory
     */
    public boolean saveToGallery(Context context) {
        // Reads the temp file without resetting it, so a capture or resize must have filled it
        // first; uniqueFile picks an unused IMG...jpg name in the picture folder.
        final File tempFile = getTempFile(context);
        File picture_dir = new File(pictureDir);
        File saveName = SailUtils.uniqueFile(picture_dir, "IMG", "jpg");
        boolean result = SailUtils.copyFile(tempFile, saveName);
        // imageUri and the media scan change only after a successful copy; on failure the field
        // keeps its previous image.
        if (result) {
            imageUri = Uri.fromFile(saveName);
            scanMedia(context, saveName);
        }
        return result;
    }

    /**
     * Copy picture to temp file, for resizing
     */
    public void copyAndResize(Activity activity, int requestId) {
        // imageUri must already point at a picture that the content resolver can map to a file
        // path; the copy into the freshly emptied temp file is what SizePictureAct then edits.
        File tempFile = resetTempFile(activity);
        String imagePath = ImageUtils.getFilePath(activity.getContentResolver(), imageUri);
        File imageFile = new File(imagePath);
        SailUtils.copyFile(imageFile, tempFile);
        startSizeActivity(activity, requestId);
    }


    /**
     * Sends the temp file URI plus the target size to the resizer; the filename extra matches the
     * name used by getTempFile.
     */
    public void startSizeActivity(Activity activity, int requestId) {
            Intent intent = new Intent(activity, SizePictureAct.class);
            final File tempFile = getTempFile(activity);
            final Uri tempFileUri = Uri.fromFile(tempFile);
            intent.putExtra("com.picrop.uri", tempFileUri);
            int width = getWidth();
            int height = getHeight();
            // The float cast keeps the fraction: width 640 and height 480 give a ratio of 1.333,
            // where integer division would give 1.
            intent.putExtra("com.picrop.scale", width / (float) height);
            intent.putExtra("com.picrop.width", width);
            intent.putExtra("com.picrop.height", height);
            intent.putExtra("com.picrop.filename", "tempFile.jpg");
            activity.startActivityForResult(intent, requestId);
    }

    public Bitmap loadBitmap(ContentResolver contentResolver) {
        int paintOrientation;
        // A stored orientation from setOrientation wins; otherwise the EXIF tag of the image is
        // read, and a value of -2 forces drawing with no rotation (0).
        if (orientation == -2) {
            paintOrientation = 0;
        } else if ( orientation == -1 ) {
            // unknown, was not set
            paintOrientation = ImageUtils.getExifOrientation(contentResolver, imageUri);
        } else {
            paintOrientation = orientation;
        }
        File file = ImageUtils.getFileFromUri(contentResolver, imageUri);
        // Returns null when the URI cannot be resolved to a local file, so callers must handle a
        // missing bitmap.
        if (file != null) {
            return ImageUtils.loadImageWithCallback(file, width, height, paintOrientation, pictureScale);
        } else {
            return null;
        }
    }

    public String getName() {
        return fieldName;
    }

    public int getHeight() {
        return height;
    }

    public Uri getUri() {
        return imageUri;
    }

    public int getWidth() {
        return width;
    }

    public void setPictureScale(PictureCropParam pictureScale) {
        // Keeps only the chosen callback, not the param object; this is what gets written to the
        // parcel.
        this.pictureScale = pictureScale.getSelected();
    }

    public void setUri( Uri uri ) {
        imageUri = uri;
    }

    public void setOrientation(PictureRotateParam rotateParam) {
        orientation = rotateParam.getOrientation();
    }

    /**
     * Start capture of camera app
     */
    public void requestCameraPicture(final BasePermissionActivity activity, final int requestCode) {
        // Requests the camera permission first and asks for storage write permission only if the
        // camera was granted; a refusal short-circuits to false so the second dialog never
        // appears.
        activity.requestPermission(Manifest.permission.CAMERA, ResourceIds.picture_needs_camera)
                .flatMap((aBoolean) -> {
                    if ( aBoolean ) {
                        return activity.requestWriteStoragePermission(ResourceIds.picture_writes);
                    } else {
                        return Single.just(false);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingSingleSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // Nothing happens when either permission is refused; otherwise the temp
                        // file is emptied before the camera app is asked to write into it through
                        // the URI from FileIntentHelper.
                        if ( aBoolean ) {
                            final File file = resetTempFile(activity);
                            Uri uri = FileIntentHelper.INSTANCE.getFileUri(activity, file);
                            ImageUtils.startCameraCapture(activity, uri, requestCode);
                        }
                    }
                });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly; adding
        // or moving a field means changing both.
        dest.writeParcelable(this.imageUri, flags);
        dest.writeString(this.label);
        dest.writeString(this.fieldName);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.orientation);
        // A null callback is stored as -1; other values are stored as enum ordinals, so reordering
        // BitmapCallback constants changes what parceled data decodes to.
        dest.writeInt(this.pictureScale == null ? -1 : this.pictureScale.ordinal());
        dest.writeString(this.pictureDir);
    }

    protected PhotoData(Parcel in) {
        this.imageUri = in.readParcelable(Uri.class.getClassLoader());
        this.label = in.readString();
        this.fieldName = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.orientation = in.readInt();
        int tmpPictureScale = in.readInt();
        // Rebuilds the callback from its ordinal, mapping -1 back to null.
        this.pictureScale = tmpPictureScale == -1 ? null : BitmapCallback.values()[tmpPictureScale];
        this.pictureDir = in.readString();
    }

    /**
     * Lets Android rebuild PhotoData objects from a Parcel, for example from intent extras or
     * saved state.
     */
    public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel source) {
            return new PhotoData(source);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };
}
