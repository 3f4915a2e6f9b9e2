/*
 * A topic robot's id and nickname, parcelable so it can travel between screens.
 */
package cn.seltevel.bakevm.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A topic robot as List/Account (acter 65536) lists it.
 */
public class AIInfo implements Parcelable {

    private int guid;
    private String nickname;

    public static final Creator<AIInfo> CREATOR = new Creator<AIInfo>() {
        @Override
        public AIInfo createFromParcel(Parcel in) {
            return new AIInfo(in);
        }

        @Override
        public AIInfo[] newArray(int size) {
            return new AIInfo[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one side without the
     * other mixes up the fields.
     */
    protected AIInfo(Parcel in) {
        guid = in.readInt();
        nickname = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(guid);
        dest.writeString(nickname);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getGuid() {
        return guid;
    }

    public String getNickname() {
        return nickname;
    }
}
