/*
 * Computes the distance between two latitude and longitude pairs.
 */
package cn.seltevel.bakevm.util;

public class CountUtil {

    /**
     * Mean earth radius in metres; the result scales linearly with it.
     */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * Great-circle (haversine) distance in metres between two positions given in degrees.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Two points one degree of latitude apart give 2 × 6371000 × 0.008727 ≈ 111195 metres.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }
}
