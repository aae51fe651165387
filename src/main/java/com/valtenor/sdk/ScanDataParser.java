package com.valtenor.sdk;

import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Decodes Eddystone service data (service UUID 0xFEAA) into the ad data map that
 * BeaconManagerInternal.onDeviceScanned reads. Frames: UID 0x00 (Tx power, 10-byte namespace,
 * 6-byte instance), URL 0x10 (Tx power, scheme byte, encoded URL) and TLM 0x20 (version, battery
 * mV, temperature in 8.8 fixed point, advertisement count, uptime in 0.1 s), all big-endian.
 * Values are strings, as in the rest of the ad data.
 */
class ScanDataParser {
    private static final ParcelUuid EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * Returns null when there is no Eddystone entry or its frame is unknown or too short.
     */
    public static Map parseServiceData(Map serviceData) {
        byte[] data = (byte[]) serviceData.get(EDDYSTONE_SERVICE_UUID);
        if (data == null || data.length < 2) {
            return null;
        }

        Map result = new HashMap();
        switch (data[0] & 0xFF) {
            case 0x00:
                if (data.length < 18) {
                    return null;
                }
                byte[] uid = new byte[16];
                System.arraycopy(data, 2, uid, 0, 16);
                result.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY");
                result.put("BC_AD_DATA_TX_POWER_LEVEL_KEY", String.valueOf(data[1]));
                result.put("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY", HexUtils.toHexString(uid, false));
                return result;

            case 0x10:
                if (data.length < 3 || (data[2] & 0xFF) >= URL_SCHEMES.length) {
                    return null;
                }
                StringBuilder url = new StringBuilder(URL_SCHEMES[data[2] & 0xFF]);
                for (int i = 3; i < data.length; i++) {
                    int c = data[i] & 0xFF;
                    if (c < URL_EXPANSIONS.length) {
                        url.append(URL_EXPANSIONS[c]);
                    } else {
                        url.append((char) c);
                    }
                }
                result.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY");
                result.put("BC_AD_DATA_TX_POWER_LEVEL_KEY", String.valueOf(data[1]));
                result.put("BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY", String.valueOf(data[2] & 0xFF));
                result.put("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY", url.toString());
                return result;

            case 0x20:
                if (data.length < 14 || data[1] != 0x00) {
                    return null;
                }
                int millivolts = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                // Signed 8.8 fixed point: 0x1480 is 20.5 degrees C.
                float degrees = ((short) (((data[4] & 0xFF) << 8) | (data[5] & 0xFF))) / 256.0f;
                long adCount = readUnsignedInt(data, 6);
                long tenthsOfSeconds = readUnsignedInt(data, 10);
                result.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY");
                result.put("BC_AD_DATA_BATTERY_VOLTAGE_KEY", String.format(Locale.US, "%.3f", millivolts / 1000.0f));
                result.put("BC_AD_DATA_TEMP_KEY", String.format(Locale.US, "%.2f", degrees));
                result.put("BC_AD_DATA_AD_COUNT_KEY", String.valueOf(adCount));
                result.put("BC_AD_DATA_UPTIME_IN_SECONDS_KEY", String.valueOf(tenthsOfSeconds / 10));
                return result;

            default:
                return null;
        }
    }

    private static long readUnsignedInt(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
