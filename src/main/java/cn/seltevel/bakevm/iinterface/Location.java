/*
 * Source of a latitude and longitude, both as doubles.
 */
package cn.seltevel.bakevm.iinterface;

public interface Location {
    double getLatitude();
    double getLongitude();
}
