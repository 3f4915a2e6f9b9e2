/*
 * A friend relation carried between screens through a Parcel. It holds the relation's ids and
 * state plus the other party's name, sex, birthday and position. The parcel constructor and
 * writeToParcel use the same nine-field order.
 */
package cn.seltevel.bakevm.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A relation row of List/Goods: guid is the relation's own id, AccountID the requester,
 * GoodsID the other party, enabled 0 = pending, 1 = accepted; the rest describes the other party.
 */
public class Friend implements Parcelable {

    private int guid;
    private int AccountID;
    private int GoodsID;
    /**
     * Kept as an int rather than a boolean, so it parcels with writeInt and readInt.
     */
    private int enabled;
    private String nickname;
    private boolean sex;
    private String birthday;
    private double latitude;
    private double longitude;

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly: three ids, enabled, nickname, the sex byte,
     * birthday, then latitude and longitude.
     */
    protected Friend(Parcel in) {
        guid = in.readInt();
        AccountID = in.readInt();
        GoodsID = in.readInt();
        enabled = in.readInt();
        nickname = in.readString();
        // sex travels as one byte, 1 for true and 0 for false.
        sex = in.readByte() != 0;
        birthday = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(guid);
        dest.writeInt(AccountID);
        dest.writeInt(GoodsID);
        dest.writeInt(enabled);
        dest.writeString(nickname);
        dest.writeByte((byte) (sex ? 1 : 0));
        dest.writeString(birthday);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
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

    public int getGoodsID() {
        return GoodsID;
    }

    public int getEnabled() {
        return enabled;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
