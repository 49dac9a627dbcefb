/*
 * Tests one position against one circular geofence, entirely inside the constructor, and keeps
 * every intermediate value in final fields. The distance from the geofence centre is widened on
 * both sides by a multiple of the combined accuracy, with separate multipliers for ingress and
 * egress. Ingress holds when the whole widened ingress interval lies inside the radius or its
 * lower end falls below zero. Egress holds when the lower end of the egress interval lies beyond
 * the radius. Getters expose these results, and getType encodes them with the codes
 * GeofenceTransition uses.
 */
package app.geofence.model;

import app.geo.GeoUtils;
import app.location.event.LocationData;

import java.io.Serializable;

public class GeofenceEvent implements Serializable {
    private final GeofenceData geofence;
    private final LocationData position;
    private final double sigma0;
    private final double sigma1;
    private final double nSigmaIngress;
    private final double nSigmaEgress;
    private final double distanceCenter;
    private final double distanceMinIngress;
    private final double distanceMaxIngress;
    private final double distanceMinEgress;
    private final double distanceMaxEgress;
    private final boolean ingress;
    private final boolean egress;
    private final double distance;

    public GeofenceEvent(GeofenceData geofence, LocationData position, double nSigmaIngress, double nSigmaEgress) {
        this.geofence = geofence;
        this.position = position;
        double radius = geofence.getRadius();
        double latitudeM = geofence.getLatitude();
        double longitudeM = geofence.getLongitude();
        double sigma0 = geofence.getAccuracy();
        double latitude = position.getLatitude();
        double longitude = position.getLongitude();
        double sigma1 = position.getAccuracy();
        double distanceCenter = GeoUtils.distance(latitudeM, longitudeM, latitude, longitude);
        // combined uncertainty of the geofence and the position
        double sigmaTotal = Math.sqrt((sigma0 * sigma0) + (sigma1 * sigma1));
        // The constructor arguments are multipliers. The fields nSigmaIngress and nSigmaEgress
        // store the resulting margins, not the multipliers.
        double nSigmaIngressV = nSigmaIngress * sigmaTotal;
        double nSigmaEgressV = sigmaTotal * nSigmaEgress;
        double distanceMinIngress = distanceCenter - nSigmaIngressV;
        double distanceMaxIngress = distanceCenter + nSigmaIngressV;
        double distanceMinEgress = distanceCenter - nSigmaEgressV;
        double distanceMaxEgress = distanceCenter + nSigmaEgressV;
        // For example, with radius 100, distanceCenter 50, sigma0 3 and sigma1 4, sigmaTotal is 5.
        // An ingress multiplier of 2 gives a margin of 10, so the maximum is 60, which is below
        // 100: the test is ingress and distance is 40. With radius 10, centre distance 8 and
        // margin 10, the maximum is 18, which fails the first clause, but the minimum is -2, so it
        // is still ingress.
        boolean ingress = (distanceMaxIngress < radius) || (distanceMinIngress < 0.0d);
        // For example, with radius 100, centre distance 130 and an egress margin of 15, the
        // minimum is 115: the test is egress and distance is 15.
        boolean egress = distanceMinEgress > radius;
        double distance = 0.0d;
        // Ingress is checked first, so it decides distance even if egress were also set. Ingress
        // reached only through the below-zero clause leaves distance at 0.
        if (ingress) {
            if (distanceMaxIngress < radius) {
                distance = radius - distanceMaxIngress;
            }
        } else if (egress) {
            distance = distanceMinEgress - radius;
        }
        this.sigma0 = sigma0;
        this.sigma1 = sigma1;
        this.nSigmaIngress = nSigmaIngressV;
        this.nSigmaEgress = nSigmaEgressV;
        this.distanceCenter = distanceCenter;
        this.distanceMinIngress = distanceMinIngress;
        this.distanceMaxIngress = distanceMaxIngress;
        this.distanceMinEgress = distanceMinEgress;
        this.distanceMaxEgress = distanceMaxEgress;
        this.ingress = ingress;
        this.egress = egress;
        this.distance = distance;
    }

    public GeofenceData getGeofence() {
        return geofence;
    }

    public double getDistance() {
        return this.distance;
    }

    public double getDistanceCenter() {
        return this.distanceCenter;
    }

    public double getSigma0() {
        return this.sigma0;
    }

    public double getSigma1() {
        return this.sigma1;
    }

    public double getNSigmaIngress() {
        return this.nSigmaIngress;
    }

    public double getNSigmaEgress() {
        return this.nSigmaEgress;
    }

    public boolean isIngress() {
        return this.ingress;
    }

    public boolean isEgress() {
        return this.egress;
    }

    /** The combined uncertainty of the geofence and the position. */
    public double getAccuracy() {
        // Recomputes the same value as sigmaTotal in the constructor, from the stored sigmas.
        return Math.sqrt((this.sigma0 * this.sigma0) + (this.sigma1 * this.sigma1));
    }

    /** The lowest combined uncertainty there can be: the geofence's own. */
    public double getBestAccuracy() {
        return this.sigma0;
    }

    /** The timestamp of the tested position. */
    public long getTime() {
        return this.position.getTimestampValue();
    }

    /** 1 for ingress, 2 for egress (the codes of DraradexGeofenceEventEnum), 0 for neither. */
    public int getType() {
        // These codes match GeofenceTransition, where 0 is INGRESS_EGRESS, so passing the result
        // to fromValue never throws.
        return this.ingress ? 1 : (this.egress ? 2 : 0);
    }

    @Override
    public String toString() {
        return "ModelGeofenceBreachData{geofence=" + this.geofence + ", position=" + this.position + ", sigma0=" + this.sigma0 + ", sigma1=" + this.sigma1 + ", nSigmaIngress=" + this.nSigmaIngress + ", nSigmaEgress=" + this.nSigmaEgress + ", distanceCenter=" + this.distanceCenter + ", distanceMinIngress=" + this.distanceMinIngress + ", distanceMaxIngress=" + this.distanceMaxIngress + ", distanceMinEgress=" + this.distanceMinEgress + ", distanceMaxEgress=" + this.distanceMaxEgress + ", ingress=" + this.ingress + ", egress=" + this.egress + ", distance=" + this.distance + ", time=" + 0 + ", speed=" + 0.0d + '}';
    }
}
