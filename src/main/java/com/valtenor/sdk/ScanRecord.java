/*
 * Holds one Bluetooth LE advertisement: the device, UUID, name and signal strength given at
 * construction. It decodes the raw advertising bytes into service data, manufacturer data,
 * transmit power and an advertised name. The constructor runs parse, so the decoded fields are
 * filled before the object is returned. getDisplayName prefers the advertised name and falls back
 * to the name passed in.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class ScanRecord {
    private BluetoothDevice device;
    private UUID uuid;
    private String deviceName;
    private int rssi;
    private byte[] rawBytes;

    private Map serviceData;
    private String parsedName;
    private int txPower = Integer.MIN_VALUE;

    private byte[] manufacturerData;

    public ScanRecord(BluetoothDevice device, UUID uuid, Date lastAdvertised, String deviceName, int rssi, byte[] rawBytes) {
        this.device = device;
        this.uuid = uuid;
        this.deviceName = deviceName;
        this.rssi = rssi;
        this.rawBytes = rawBytes;
        this.serviceData = new HashMap();
        this.manufacturerData = null;
        parse();
    }

    /**
     * Throws when from plus count runs past the array or when count is negative; parse relies on
     * its catch for those cases.
     */
    private byte[] copyRange(byte[] original, int from, int count) {
        byte[] range = new byte[count];
        System.arraycopy(original, from, range, 0, count);
        return range;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public int getRssi() {
        return this.rssi;
    }

    public byte[] getRawBytes() {
        return this.rawBytes;
    }

    public Map getServiceData() {
        return serviceData;
    }

    public String getDisplayName() {
        if (StringUtils.isBlank(this.parsedName)) {
            return this.deviceName;
        }

        return this.parsedName;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    // walks the advertising data structures (length, type, data)
    public void parse() {
        if (rawBytes == null) return;
        int currentPos = 0;
        try {
            // Each structure is a length byte counting the type byte plus the data, then the type,
            // then the data. For the bytes 02 01 06, the length 2 drops to a data length of 1
            // after the decrement, type 0x01 is read, and currentPos then skips the one data byte.
            while (currentPos < rawBytes.length) {
                // len
                int length = rawBytes[currentPos++] & 0xFF;
                // A zero length ends parsing, which also covers zero padding after the last
                // structure.
                if (length == 0) {
                    return;
                }
                length--;
                // type
                int type = rawBytes[currentPos++] & 0xFF;

                switch (type) {
                    case 0x16: {
                        // first two bytes of the service data are the service id
                        byte[] serviceIdBytes = copyRange(rawBytes, currentPos, 2);
                        ParcelUuid serviceId = BaseBleScanner.parcelUuidFromBytes(serviceIdBytes);
                        // The data after the two id bytes is length minus 2 bytes long. Data
                        // shorter than two bytes makes the count negative and ends parsing through
                        // the catch.
                        byte[] serviceDataBytes = copyRange(rawBytes, currentPos + 2, length - 2);
                        this.serviceData.put(serviceId, serviceDataBytes);
                    }
                    break;

                    case 0x01: {
                        byte flags = rawBytes[currentPos];
                    }
                    break;

                    case 0xFF: {
                        byte companyID2 = rawBytes[currentPos + 1];
                        byte companyID1 = rawBytes[currentPos];

                        // The copy includes the two company id bytes at its start.
                        this.manufacturerData = copyRange(rawBytes, currentPos, length);
                    }

                    break;

                    case 0x0a:
                        // The byte is sign-extended, so 0xC5 yields -59. txPower stays
                        // Integer.MIN_VALUE when no such structure appears.
                        txPower = rawBytes[currentPos];
                        break;
                    case 0x08:
                    case 0x09: {
                        // names of length 15 starting with "BC" are cut to 9 characters
                        int nameLength = length;
                        if ((length == 15) && (rawBytes[currentPos] == 'B') && (rawBytes[currentPos + 1] == 'C')) {
                            nameLength = 9;
                        }
                        // The bytes are decoded with the platform default charset, and a later
                        // name structure overwrites an earlier one.
                        parsedName = new String(rawBytes, currentPos, nameLength);
                    }

                    break;
                }
                currentPos += length;
            }
        } catch (Exception ex) {
            // A structure whose length runs past the array ends up here, and whatever was decoded
            // before it is kept.
            BCLog.Log.e("BCScanRecord", "unable to parse scan record: %s", Arrays.toString(rawBytes));
        }
    }

    @Override
    public String toString() {
        // Requires a non-null device, because its address is read directly.
        return String.format("%s, %s, %d, %s", getDisplayName(), device.getAddress(), getRssi(), HexUtils.toHexString(getRawBytes()));
    }
}
