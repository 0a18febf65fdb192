/*
 * Holds one stream's index, title, ID and user name, and implements Parcelable so that instances
 * can be written to and rebuilt from an Android Parcel.
 */
package com.zego.biz;

import android.os.Parcel;
import android.os.Parcelable;

public class BizStream implements Parcelable {

    public long index;
    public String title;
    public String streamID;
    public String userName;

    public BizStream() {

    }

    /**
     * Reads a long and then three strings, the same order writeToParcel writes them in; changing
     * one side alone misaligns every field.
     */
    public BizStream(Parcel in) {
        this.index = in.readLong();
        this.title = in.readString();
        this.streamID = in.readString();
        this.userName = in.readString();

    }

    /**
     * Android looks up this public static field by name to rebuild instances, and arrays of them,
     * from a Parcel.
     */
    public static final Parcelable.Creator<BizStream> CREATOR = new Parcelable.Creator<BizStream>() {
        @Override
        public BizStream createFromParcel(Parcel in) {
            return new BizStream(in);
        }

        @Override
        public BizStream[] newArray(int size) {
            return new BizStream[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(index);
        parcel.writeString(title);
        parcel.writeString(streamID);
        parcel.writeString(userName);
    }
}
