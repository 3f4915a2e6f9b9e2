/*
 * A chat message that can move between screens in a Parcel. Server fields and the local-only hiden
 * flag and attached MediaNote are all written and read in one fixed order. Setters cover the
 * fields the app fills when it composes or hides a message locally.
 */
package cn.seltevel.bakevm.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message: AccountID sends to GoodsID; data is the text or a MediaNote's JSON;
 * createtime is "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC). hiden (1 = hidden) and mediaNote are local.
 */
public class Note implements Parcelable {

    private int guid;
    private int AccountID;
    private int GoodsID;
    private String data;
    private String createtime;
    private boolean robot;
    /**
     * An int flag rather than a boolean; any value other than 1 counts as shown.
     */
    private int hiden;
    private MediaNote mediaNote;

    public Note() {
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * Reads the eight fields in the same order writeToParcel writes them, with robot as one byte.
     */
    protected Note(Parcel in) {
        guid = in.readInt();
        AccountID = in.readInt();
        GoodsID = in.readInt();
        data = in.readString();
        createtime = in.readString();
        robot = in.readByte() != 0;
        hiden = in.readInt();
        // The MediaNote class loader is needed to rebuild the nested parcelable. A note written
        // with no mediaNote reads back as null.
        mediaNote = in.readParcelable(MediaNote.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(guid);
        dest.writeInt(AccountID);
        dest.writeInt(GoodsID);
        dest.writeString(data);
        dest.writeString(createtime);
        dest.writeByte((byte) (robot ? 1 : 0));
        dest.writeInt(hiden);
        // writeParcelable accepts null, so text notes without a picture parcel fine.
        dest.writeParcelable(mediaNote, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getGuid() {
        return guid;
    }

    public int getAccountID() {
        return AccountID;
    }

    public void setAccountID(int accountID) {
        AccountID = accountID;
    }

    public int getGoodsID() {
        return GoodsID;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public boolean isRobot() {
        return robot;
    }

    public int getHiden() {
        return hiden;
    }

    public void setHiden(int hiden) {
        this.hiden = hiden;
    }

    public void setMediaNote(MediaNote mediaNote) {
        this.mediaNote = mediaNote;
    }
}
