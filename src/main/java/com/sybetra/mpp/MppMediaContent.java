/*
 * Gson-mapped media item whose data arrives as a Base64 string and is decoded to bytes only when
 * read.
 */
package com.sybetra.mpp;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

/**
 * One rendition of an asset: its MIME type, size and Base64 data.
 */
public class MppMediaContent {

    @SerializedName("type")
    private String type;

    @SerializedName("data")
    private String data;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    public String getType() {
        return type;
    }

    public byte[] getData() {
        // Decodes on every call, returning a new array each time; malformed Base64 makes
        // Base64.decode throw IllegalArgumentException.
        return Base64.decode(data, Base64.DEFAULT);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "MppMediaContent[" + type + " " + width + "x" + height + "]";
    }
}
