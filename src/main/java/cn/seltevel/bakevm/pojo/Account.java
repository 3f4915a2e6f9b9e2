/*
 * Carries a user account between screens through a Parcel. The parcel constructor and
 * writeToParcel walk the same ten fields in the same order. Only guid and robot can be changed
 * after creation.
 */
package cn.seltevel.bakevm.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user account as the server sends it; sex true = male, birthday "yyyy-MM-dd", a 0,0
 * position means "no location". AccountID is only set inside a match (the match's recipient).
 */
public class Account implements Parcelable {

    private int guid;
    private String nickname;
    private boolean sex;
    private String birthday;
    private String favorite;
    private String description;
    private double latitude;
    private double longitude;
    private boolean robot;
    private int AccountID;

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    /**
     * The read order must match writeToParcel field for field. Adding a field means inserting it
     * at the same spot on both sides.
     */
    protected Account(Parcel in) {
        guid = in.readInt();
        nickname = in.readString();
        // Parcel has no boolean primitive here, so sex and robot travel as one byte each: 1 for
        // true, 0 for false.
        sex = in.readByte() != 0;
        birthday = in.readString();
        favorite = in.readString();
        description = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        robot = in.readByte() != 0;
        // AccountID is written last and read last, after the two flags.
        AccountID = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(guid);
        dest.writeString(nickname);
        dest.writeByte((byte) (sex ? 1 : 0));
        dest.writeString(birthday);
        dest.writeString(favorite);
        dest.writeString(description);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (robot ? 1 : 0));
        dest.writeInt(AccountID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getGuid() {
        return guid;
    }

    public void setGuid(int guid) {
        this.guid = guid;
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

    public String getFavorite() {
        return favorite;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isRobot() {
        return robot;
    }

    public void setRobot(boolean robot) {
        this.robot = robot;
    }

    public int getAccountID() {
        return AccountID;
    }
}
