/*
 * Holds one record of thirteen fields, with Lombok generating getters and setters, and lets
 * Android pass it between components as a Parcel. writeToParcel and the Parcel constructor must
 * handle the fields in the same order and with the same types, because a Parcel is read back by
 * position and not by name.
 */
package cn.seltevel.bakevm.service.bean;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GoodsBean implements Parcelable {

    private int guid;
    private String sname;
    private int artype;
    private int lifecycle;
    private int ScenesID;
    private double longitude;
    private double latitude;
    private int ActionID;
    private int AccountID;
    private int ProductID;
    private long createtime;
    private String description;
    private int status;


    /**
     * Android looks up this static CREATOR to rebuild instances: createFromParcel delegates to the
     * Parcel constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<GoodsBean> CREATOR = new Creator<GoodsBean>() {
        @Override
        public GoodsBean createFromParcel(Parcel in) {
            return new GoodsBean(in);
        }

        @Override
        public GoodsBean[] newArray(int size) {
            return new GoodsBean[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with the Parcel constructor. Swapping longitude and
        // latitude on only one side would silently swap the coordinates.
        dest.writeInt(this.guid);
        dest.writeString(this.sname);
        dest.writeInt(this.artype);
        dest.writeInt(this.lifecycle);
        dest.writeInt(this.ScenesID);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeInt(this.ActionID);
        dest.writeInt(this.AccountID);
        dest.writeInt(this.ProductID);
        dest.writeLong(this.createtime);
        dest.writeString(this.description);
        dest.writeInt(this.status);
    }

    /**
     * The no-argument constructor leaves every field at zero or null, for callers that fill it
     * through the setters.
     */
    public GoodsBean(){
    }

    protected GoodsBean(Parcel in) {
        this.guid = in.readInt();
        this.sname = in.readString();
        this.artype = in.readInt();
        this.lifecycle = in.readInt();
        this.ScenesID = in.readInt();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.ActionID = in.readInt();
        this.AccountID = in.readInt();
        this.ProductID = in.readInt();
        this.createtime = in.readLong();
        this.description = in.readString();
        this.status = in.readInt();
    }
}
