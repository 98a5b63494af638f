package com.garvalio.entry;

import com.garvalio.data.GroupAccess;
import com.garvalio.o.param.BitmapCallback;

/**
 * The crop choice of a picture command, bound to the group the command runs in.
 */
public class PictureSource {
    public final GroupAccess groupAccess;
    public final BitmapCallback crop;

    public PictureSource(GroupAccess groupAccess, BitmapCallback crop) {
        this.groupAccess = groupAccess;
        this.crop = crop;
    }
}
