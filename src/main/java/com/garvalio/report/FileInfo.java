/*
 * Carries a file's name, absolute path, a caller-supplied size and its last-modified time across
 * Android Parcels, writing and reading them back in the same order.
 */
package com.garvalio.report;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class FileInfo implements Parcelable {
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
    public final String name;
    public final String path;
    public final long size;
    public final long lastModified;

    /**
     * size is taken from the caller rather than from the file, and lastModified is 0 when the file
     * is missing or unreadable.
     */
    public FileInfo(File file, long size) {
        String path;
        this.name = file.getName();
        path = file.getAbsolutePath();
        this.path = path;
        this.size = size;
        this.lastModified = file.lastModified();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        out.writeString(this.path);
        out.writeLong(this.size);
        out.writeLong(this.lastModified);
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one order without
     * the other corrupts every later field.
     */
    protected FileInfo(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        this.size = in.readLong();
        this.lastModified = in.readLong();
    }
}
