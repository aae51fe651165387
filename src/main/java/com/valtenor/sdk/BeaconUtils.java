/*
 * Static helpers for beacon ranging: one shared matcher per beacon format, signal strength to
 * distance and distance to proximity band, advertisement type lookup from a numeric code, a
 * colon-joined key builder, and iBeacon-style region matching where unset region fields act as
 * wildcards. Apart from the three matcher fields, the helpers keep no state.
 */
package com.valtenor.sdk;

class BeaconUtils {
    /**
     * Shared matcher instances with no fields of their own, so callers reuse them instead of
     * creating new ones.
     */
    public static BeaconMatcher uuidMatcher = new UuidMatcher();
    public static BeaconMatcher eddystoneMatcher = new EddystoneMatcher();
    public static BeaconMatcher identifierMatcher = new IdentifierMatcher();

    /**
     * Computes distance = 10^((rssi - txPower) / -20). For rssi -79 and txPower -59 this gives
     * 10^1 = 10, and equal values give 1.
     */
    public static double rssiToDistance(int rssi, int txPower) {
        return Math.pow(10, ((float)rssi-txPower)/(-10 * 2));
    }

    /**
     * Zero or negative distances fall through to unknown; for example, 1.2 lands in near.
     */
    public static BCBeacon.BCProximity distanceToProximity(double distance) {
        // More than 0 ... immediate
        if (distance > 0 && distance < 0.5)
            return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;

            // Between 0.5 and 3 ... close
        else if (distance >= 0.5 && distance < 3.0)
            return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;

            // More than 3 ... far
        else if (distance > 3.0)
            return BCBeacon.BCProximity.BC_PROXIMITY_FAR;

        else
            return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * Compares the code with each enum value in turn. Any code that matches none yields the
     * unknown type.
     */
    public static BCBeaconUpdates.BCBeaconAdType adTypeFromCode(int typeCode) {
        if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_1.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_1;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_2.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_2;
        } else if (typeCode == BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_ENCRYPED_STATUS.getValue()) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_ENCRYPED_STATUS;
        } else {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        }
    }

    /**
     * For uuid, 1, 2 this gives uuid:1:2. A minor without a major is dropped, and a blank prox
     * returns null whatever the numbers are.
     */
    public static String buildKey(String prox, Integer major, Integer minor) {
        if (!StringUtils.isBlank(prox)) {
            if (major != null && minor != null) {
                return prox + ":" + major + ":" + minor;
            } else if (major != null) {
                return prox + ":" + major;
            } else {
                return "" + prox;
            }
        } else {
            return null;
        }
    }

    /**
     * Each region field that is set must equal the beacon's value. A blank region UUID or a null
     * major or minor accepts any beacon value, and UUIDs are compared ignoring case.
     */
    static boolean matchesRegion(BCBeacon beacon, BCBeaconRegion region) {
        if (!StringUtils.isBlank(region.getProximityUUIDString())) {
            if (StringUtils.isBlank(beacon.getProximityUUIDString()) ||
                    !beacon.getProximityUUIDString().equalsIgnoreCase(region.getProximityUUIDString())) {
                return false;
            }
        }

        if (region.getMajor() != null) {
            // Integer.equals compares values, so equal boxed numbers match even when they are
            // different objects.
            if (beacon.getMajor() == null || !beacon.getMajor().equals(region.getMajor())) {
                return false;
            }
        }

        if (region.getMinor() != null) {
            if (beacon.getMinor() == null || !beacon.getMinor().equals(region.getMinor())) {
                return false;
            }
        }

        return true;
    }

}
