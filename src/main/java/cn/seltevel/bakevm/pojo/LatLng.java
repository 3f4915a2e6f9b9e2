/*
 * A latitude/longitude pair that serves as the app's Location and can be passed through a Parcel.
 * The fields are public, and the Location getters simply return them.
 */
package cn.seltevel.bakevm.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.seltevel.bakevm.iinterface.Location;

/**
 * A position in degrees; 0,0 means "no location".
 */
public class LatLng implements Parcelable, Location {

    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
        @Override
        public LatLng createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readDouble becomes latitude,
            // matching the write order below.
            return new LatLng(in.readDouble(), in.readDouble());
        }

        @Override
        public LatLng[] newArray(int size) {
            return new LatLng[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Used for logging and debugging only; nothing parses this text.
        return "LatLng{latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
