package com.cyvotor.igo.javaclient.matek;

import android.location.Location;

/**
 * Stores an area as an origo (central point) and a radius. Due to the fact that a geographical area
 * is inherently spherical, a metric could not be defined as a simple distance function.
 * In this light the radius is considered more of an estimate than a very strong metric.
 * <p>
 * The structure allows the addition of a new point to the area, extending the radius if required.
 * <p>
 * This simple geographical area aims to act as a a tool upon which linear or grouping algorithms could
 * use to group near by locations together.
 */
public class GeoArea {
    private float[] metric_origo;
    private static double metric_R=6.3661977236758135E06;
    private float maxDistance;
    private Location origo;

    /**
     * Constructor, which sets the geographical area origo.
     */
    public GeoArea(Location origo) {
        this.origo = origo;
        if (this.origo != null) {
            metric_origo = getMetricLocation(this.origo);
        }
        maxDistance = 0;
    }

    /**
     * Extends the area if required.
     * If no origo is set yet, the given location becomes the origo.
     */
    public void extend(Location p) {
        if (origo == null) {
            origo = p;
            if (origo != null) {
                metric_origo = getMetricLocation(this.origo);
            }
        } else if (p != null) {
            //Get metric distance
            float[] metric=getMetricLocation(p);
            maxDistance = Math.max(maxDistance,metricLocationDiff(metric,metric_origo));
        }

    }

    /**Computes the difference between two metric coordinates*/
    public static float metricLocationDiff(float[] a, float[] b){
        var dx=a[0]-b[0];
        var dy=a[1]-b[1];
        var dz=a[2]-b[2];
        return (float) Math.sqrt(dx*dx+dy*dy+dz*dz);
    }

    /**
     * Returns the metric radius of the area
     */
    public double metricRadius() {
        return maxDistance;
    }

    /**
     * This function transforms the {@link android.location.Location Location} coordinate to metric coordinates on a sphere.
     * Also, the altitude count relative to the earth radius
     * @param p the location to transform
     * @return the x, y, z metric coordinates
     */
    public static float[] getMetricLocation(Location p){

        var r=metric_R+p.getAltitude();

        var theta=p.getLatitude()*Math.PI/180.;
        var r_cos_theta=r*Math.cos(theta);

        var z=r*Math.sin(theta);

        var phi=p.getLongitude()*Math.PI/180.;

        var x=r_cos_theta  *  Math.cos(phi);
        var y=r_cos_theta  *  Math.sin(phi);

        return new float[]{(float)x,(float)y,(float)z};
    }
}
