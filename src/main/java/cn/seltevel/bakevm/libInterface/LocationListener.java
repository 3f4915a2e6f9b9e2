package cn.seltevel.bakevm.libInterface;

import cn.seltevel.bakevm.pojo.LatLng;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.lang.ref.SoftReference;

public class LocationListener implements AMapLocationListener {

    /**
     * A soft reference so this listener does not keep the view alive for the location client.
     */
    SoftReference<ViewUpgrade> mViewUpgrade;

    public LocationListener(ViewUpgrade viewUpgrade) {
        mViewUpgrade = new SoftReference<>(viewUpgrade);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // get() is called twice, so the referent can be cleared between the check and the call;
        // read it once into a local.
        if (mViewUpgrade.get() != null) {
            // The fix is passed on without checking its error code, so a failed fix sends its
            // default coordinates.
            LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            mViewUpgrade.get().onReceive(latLng);
        }
    }

    public interface ViewUpgrade {
        void onReceive(LatLng latLng);
    }
}
