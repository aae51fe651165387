/*
 * Builds Eddystone advertisements with BeaconStandIn, runs their bytes through ScanRecord and then
 * ScanDataParser.parseServiceData, and checks the string values the result map holds under the
 * BCBeaconUpdates keys. One test reads each frame type in turn: UID, URL and telemetry. The
 * telemetry test also passes a hand-made service-data map whose frame the parser answers with
 * null. Every value in the map is text, so even numbers are compared as strings.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import standin.beacon.BeaconStandIn;

/**
 * The Eddystone formats as the SDK's scan path decodes them (ValteNorSDKService's scanner
 * callback): the SDK's ScanRecord splits the record and its service data goes to ScanDataParser;
 * the keys are those onDeviceScanned and BCBeaconUpdates read. (iBeacon manufacturer data goes to
 * the native library's stand-in; BeaconManagerTest ranges it.)
 */
@RunWith(RobolectricTestRunner.class)
public class AdDataDecodingTest {
    private static final String ADDRESS = "C4:7A:11:20:00:09";

    private static ScanRecord received(BeaconStandIn.Beacon beacon) {
        return new ScanRecord(null, UUID.randomUUID(), new Date(), null, -60, beacon.getScanRecordBytes());
    }

    private static Map eddystone(BeaconStandIn.Beacon beacon) {
        // Chains the two steps the scan path takes: getServiceData on the split record, then
        // parseServiceData on that map.
        return ScanDataParser.parseServiceData(received(beacon).getServiceData());
    }

    @Test
    public void eddystoneUidGivesTheUpperCaseUidTheCloudRecordCarries() {
        Map ad = eddystone(new BeaconStandIn().addEddystoneUid(ADDRESS, "8b1d4e7a2c9f0e3b5a61", "0000000000ff", -20));
        assertEquals(BCBeaconUpdates.BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY, ad.get("BC_AD_DATA_TYPE_KEY"));
        // The 20 hex digits of the namespace and the 12 of the instance are joined and upper-cased
        // into 32 digits. The tx power comes back as the decimal string of -20.
        assertEquals("8B1D4E7A2C9F0E3B5A610000000000FF", ad.get(BCBeaconUpdates.BC_AD_DATA_EDDYSTONE_UID_STRING_KEY));
        assertEquals("-20", ad.get(BCBeaconUpdates.BC_AD_DATA_TX_POWER_LEVEL_KEY));
    }

    @Test
    public void eddystoneUrlExpandsItsSchemeAndSuffixes() {
        Map ad = eddystone(new BeaconStandIn().addEddystoneUrl(ADDRESS, "https://www.harbour.org/guide.html", -20));
        assertEquals(BCBeaconUpdates.BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY, ad.get("BC_AD_DATA_TYPE_KEY"));
        assertEquals("https://www.harbour.org/guide.html", ad.get(BCBeaconUpdates.BC_AD_DATA_EDDYSTONE_URL_STRING_KEY));
        // The full URL is rebuilt from its encoded form, and the scheme is reported separately as
        // a code string. The second URL has no www prefix, and it checks that a shorter form also
        // comes back unchanged.
        assertEquals("1", ad.get(BCBeaconUpdates.BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY));
        assertEquals("http://x.com", eddystone(new BeaconStandIn().addEddystoneUrl(ADDRESS, "http://x.com", -20))
                .get(BCBeaconUpdates.BC_AD_DATA_EDDYSTONE_URL_STRING_KEY));
    }

    @Test
    public void eddystoneTelemetryGivesVoltsDegreesAndSecondsAndAnUnknownFrameNothing() {
        Map ad = eddystone(new BeaconStandIn().addEddystoneTlm(ADDRESS, 2950, -3.5, 70000, 4294967295L));
        assertEquals(BCBeaconUpdates.BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY, ad.get("BC_AD_DATA_TYPE_KEY"));
        // Each reading is formatted as text. 2950 becomes 2.950 with three decimals, -3.5 becomes
        // -3.50 with two, and the advertising count 70000 stays whole.
        assertEquals("2.950", ad.get(BCBeaconUpdates.BC_AD_DATA_BATTERY_VOLTAGE_KEY));
        assertEquals("-3.50", ad.get(BCBeaconUpdates.BC_AD_DATA_TEMP_KEY));
        assertEquals("70000", ad.get(BCBeaconUpdates.BC_AD_DATA_AD_COUNT_KEY));
        // The last argument is the largest unsigned 32-bit value. The expected uptime is that
        // value divided by ten with the fraction dropped: 4294967295 / 10 = 429496729. That result
        // only comes out if the four bytes are read as unsigned.
        assertEquals("429496729", ad.get(BCBeaconUpdates.BC_AD_DATA_UPTIME_IN_SECONDS_KEY));

        // This map is built by hand and skips ScanRecord. Its first byte selects a frame the
        // parser has no decoding for, so the whole result is null rather than an empty map.
        byte[] eid = {0x30, -20, 1, 2, 3, 4, 5, 6, 7, 8};
        assertNull(ScanDataParser.parseServiceData(Map.of(android.os.ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB"), eid)));
    }
}
