/*
 * Holds one package's fields behind getters and setters and flattens them into a Parcel.
 * readFromParcel fills an existing object back in the same order (name, url, size, desc), since a
 * Parcel carries no field names; any change of order on one side must be made on the other.
 */
package com.jalrarel.app.fota.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A package that can be downloaded: its name, url, size and description.
 */
public class ClientDownloadItem implements Parcelable {
    private String name;
    private String url;
    private int size;
    private String desc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Strings may be null here; the Parcel keeps null apart from an empty string.
        out.writeString(name);
        out.writeString(url);
        out.writeInt(size);
        out.writeString(desc);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them.
     */
    public void readFromParcel(Parcel in) {
        name = in.readString();
        url = in.readString();
        size = in.readInt();
        desc = in.readString();
    }
}
