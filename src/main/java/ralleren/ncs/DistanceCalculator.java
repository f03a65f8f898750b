/*
 * Computes the haversine great-circle distance on a sphere with the Earth's mean radius, giving
 * metres.
 */
package ralleren.ncs;

/**
 * Distance between two points given by latitude and longitude in degrees.
 */
public class DistanceCalculator {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /**
     * @return the great-circle (haversine) distance between the two points, in metres
     */
    public static double CalculateDistance(double lat1, double long1, double lat2, double long2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLong = Math.toRadians(long2 - long1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLong / 2) * Math.sin(dLong / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) is half the central angle. For one degree of latitude,
        // as the test uses, the result is about 111195 m.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
