/*
 * Carries the request code, result code and data Intent of an activity result so they can travel
 * inside a Parcel. The two-argument constructor supplies Activity.RESULT_OK, and the Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.garvalio.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds an activity result: the request code, the result code and the data.
 */
public class ActivityResult implements Parcelable {
    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    /**
     * The result code defaults to Activity.RESULT_OK.
     */
    public ActivityResult(int requestCode, Intent data) {
        this(requestCode, Activity.RESULT_OK, data);
    }

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public Intent getData() {
        return data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    protected ActivityResult(Parcel in) {
        // Reads in the order writeToParcel writes: result code, request code, then the Intent.
        // Changing one order without the other would swap the two codes.
        resultCode = in.readInt();
        requestCode = in.readInt();
        // The Intent class loader is passed so the nested Intent can be recreated from the parcel.
        data = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel in) {
            return new ActivityResult(in);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeInt(requestCode);
        dest.writeParcelable(data, flags);
    }
}
