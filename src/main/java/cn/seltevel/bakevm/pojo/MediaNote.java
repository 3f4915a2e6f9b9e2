package cn.seltevel.bakevm.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture message, sent as the JSON text of a Note's data: miniType 1 = uploaded picture
 * (fileName on the server), 3 = local picture (fileName is its path); size in bytes.
 */
public class MediaNote implements Parcelable {

    private String fileName;
    private int miniType;
    /**
     * Written with writeLong and read with readLong, so sizes above 2 GB survive the parcel.
     */
    private long size;

    /**
     * The empty constructor is used by Gson and for building a message before it is sent.
     */
    public MediaNote() {
    }

    public static final Creator<MediaNote> CREATOR = new Creator<MediaNote>() {
        @Override
        public MediaNote createFromParcel(Parcel in) {
            return new MediaNote(in);
        }

        @Override
        public MediaNote[] newArray(int size) {
            return new MediaNote[size];
        }
    };

    /**
     * The read order must match writeToParcel: fileName, miniType, then size.
     */
    protected MediaNote(Parcel in) {
        fileName = in.readString();
        miniType = in.readInt();
        size = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeInt(miniType);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getMiniType() {
        return miniType;
    }

    public void setMiniType(int miniType) {
        this.miniType = miniType;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
