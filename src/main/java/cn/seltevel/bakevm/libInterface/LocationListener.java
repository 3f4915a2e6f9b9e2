/*
 * Receives AMap location updates and, for a successful fix, passes its latitude and longitude as a
 * LatLng to a ViewUpgrade callback. The callback is held through a SoftReference, so this listener
 * does not keep the receiver alive. Once the garbage collector has reclaimed the receiver, updates
 * are dropped.
 */
package cn.seltevel.bakevm.libInterface;

import cn.seltevel.bakevm.pojo.LatLng;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.lang.ref.SoftReference;

public class LocationListener implements AMapLocationListener {

    SoftReference<ViewUpgrade> mViewUpgrade;

    public LocationListener(ViewUpgrade viewUpgrade) {
        mViewUpgrade = new SoftReference<>(viewUpgrade);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // The referent is read once, and a failed fix (error code not 0) is not passed on.
        ViewUpgrade viewUpgrade = mViewUpgrade.get();
        if (viewUpgrade != null && aMapLocation.getErrorCode() == 0) {
            LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            viewUpgrade.onReceive(latLng);
        }
    }

    public interface ViewUpgrade {
        void onReceive(LatLng latLng);
    }
}
