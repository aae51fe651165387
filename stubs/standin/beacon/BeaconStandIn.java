// Stand-in for beacon devices (the advertising side). Under Robolectric it plays one or more
// beacons: each round of advertise() builds every advertising beacon's scan record from its fields,
// parses it with Android's own ScanRecord parser and hands a ScanResult (the beacon's Bluetooth
// address and its current RSSI) to each active scan that Robolectric's ShadowBluetoothLeScanner
// records for BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner(), when that scan has no
// filters or one of its ScanFilters matches, as Android's BLE stack would. No scan, or Bluetooth off,
// delivers nothing. A stopped beacon is not delivered until it is started again.
// An own beacon made connectable (Beacon.connectable) also has a GATT side, BeaconGattStandIn beside
// this file: its advertisement then shows the settings the GATT side holds, and once a firmware
// update has run it also advertises a status frame (a second ScanResult each round).
//
// Scan records: flags 02 01 06, then the advertisement's AD structures (numbers big-endian unless
// said otherwise):
//   Apple iBeacon (public layout): 1A FF | 4C 00 (company id, low byte first) | 02 15 | proximity
//     UUID (16) | major (2) | minor (2) | measured power at 1 m (signed).
//   Eddystone (public layouts): 03 03 AA FE (complete list of 16-bit service UUIDs: 0xFEAA) and
//     the service data structure: length | 16 | AA FE | the frame:
//     UID  00 | Tx power at 0 m (signed) | namespace (10) | instance (6) | 00 00 (reserved)
//     URL  10 | Tx power at 0 m (signed) | scheme (00 http://www. 01 https://www. 02 http://
//          03 https://) | the rest of the URL, with 00-0D for .com/ .org/ .edu/ .net/ .info/ .biz/
//          .gov/ .com .org .edu .net .info .biz .gov
//     TLM  20 | 00 (version) | battery mV (2) | temperature °C (signed 8.8 fixed point) |
//          advertisement count (4) | time since power-up in 0.1 s (4)
//   The stand-in's own beacon frame (the SDK's own beacon type; the layout that
//     standin/nativelib/SdkNativeLibrary.java decodes): length | FF | 04 01 (company id 260) |
//     proximity UUID (16) | major (2) | minor (2) | measured power at 1 m (signed) | Bluetooth
//     address (6, first byte first) | settings version (2, only when given).
//   The stand-in's new-born frame (an own beacon not yet set up; SdkNativeLibrary decodes it too):
//     09 FF | 04 01 | Bluetooth address (6, first byte first).
//   The stand-in's status frame (SdkNativeLibrary decodes it too): 13 FF | 04 01 | the encrypted
//     status (16, the layout in BeaconCrypto.java).
package standin.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class BeaconStandIn {
	private static final byte[] FLAGS = {0x02, 0x01, 0x06};
	private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
	private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
			".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

	private final List<Beacon> beacons = new ArrayList<>();

	/** One beacon: its address, its RSSI as the phone sees it, and its one advertisement. */
	public static final class Beacon {
		private final String address;
		private volatile byte[] advertisement;
		private volatile int rssi = -60;
		private volatile boolean advertising = true;
		private volatile BeaconGattStandIn gatt;

		private Beacon(String address, byte[] advertisement) {
			this.address = address;
			this.advertisement = advertisement;
		}

		public String getAddress() {
			return address;
		}

		public Beacon setRssi(int rssi) {
			this.rssi = rssi;
			return this;
		}

		/** Stops advertising: advertise() no longer delivers this beacon. */
		public void stop() {
			advertising = false;
		}

		public void start() {
			advertising = true;
		}

		/** The scan record bytes: flags, then the advertisement's AD structures. */
		public byte[] getScanRecordBytes() {
			return scanRecord(advertisement);
		}

		/**
		 * Gives this own beacon its GATT side (a beacon of another type has none): it holds the
		 * loginKey's key (BeaconCrypto) and runs the given firmware version. Call it once.
		 */
		public BeaconGattStandIn connectable(String loginKey, String firmwareVersion) {
			gatt = new BeaconGattStandIn(this, advertisement, loginKey, firmwareVersion);
			gatt.attach(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
			return gatt;
		}

		/** The GATT side's new settings, shown in the own-beacon frame. */
		void showOwnFrame(String proximityUuid, int major, int minor, int measuredPower, int settingsVersion) {
			advertisement = ownBeaconFrame(address, proximityUuid, major, minor, measuredPower, settingsVersion);
		}

		boolean isAdvertising() {
			return advertising;
		}
	}

	public Beacon addIBeacon(String address, String proximityUuid, int major, int minor, int measuredPower) {
		ByteBuffer data = ByteBuffer.allocate(25).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15);
		putIdentifiers(data, proximityUuid, major, minor, measuredPower);
		return add(address, adStructure(0xFF, data.array()));
	}

	/** The SDK's own beacon type, in the stand-in's own frame; settingsVersion null leaves it out. */
	public Beacon addOwnBeacon(String address, String proximityUuid, int major, int minor, int measuredPower,
			Integer settingsVersion) {
		return add(address, ownBeaconFrame(address, proximityUuid, major, minor, measuredPower, settingsVersion));
	}

	private static byte[] ownBeaconFrame(String address, String proximityUuid, int major, int minor, int measuredPower,
			Integer settingsVersion) {
		ByteBuffer data = ByteBuffer.allocate(settingsVersion == null ? 29 : 31).put((byte) 0x04).put((byte) 0x01);
		putIdentifiers(data, proximityUuid, major, minor, measuredPower);
		data.put(hexToBytes(address.replace(":", "")));
		if (settingsVersion != null) {
			data.putShort((short) (int) settingsVersion);
		}
		return adStructure(0xFF, data.array());
	}

	/** The SDK's own beacon type before it is set up, in the stand-in's new-born frame. */
	public Beacon addNewbornBeacon(String address) {
		return add(address, adStructure(0xFF, ByteBuffer.allocate(8).put((byte) 0x04).put((byte) 0x01)
				.put(hexToBytes(address.replace(":", ""))).array()));
	}

	/** namespace: 20 hex digits, instance: 12 hex digits. */
	public Beacon addEddystoneUid(String address, String namespace, String instance, int txPowerAt0m) {
		ByteBuffer frame = ByteBuffer.allocate(20).put((byte) 0x00).put((byte) txPowerAt0m).put(hexToBytes(namespace))
				.put(hexToBytes(instance)).putShort((short) 0);
		return addEddystone(address, frame.array());
	}

	/** url must start with one of the four schemes http://www., https://www., http://, https://. */
	public Beacon addEddystoneUrl(String address, String url, int txPowerAt0m) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x10);
		frame.write(txPowerAt0m);
		int scheme = 0;
		while (scheme < URL_SCHEMES.length && !url.startsWith(URL_SCHEMES[scheme])) {
			scheme++;
		}
		if (scheme == URL_SCHEMES.length) {
			throw new IllegalArgumentException("no Eddystone URL scheme: " + url);
		}
		frame.write(scheme);
		for (int i = URL_SCHEMES[scheme].length(); i < url.length(); ) {
			int expansion = 0;
			while (expansion < URL_EXPANSIONS.length && !url.startsWith(URL_EXPANSIONS[expansion], i)) {
				expansion++;
			}
			if (expansion < URL_EXPANSIONS.length) {
				frame.write(expansion);
				i += URL_EXPANSIONS[expansion].length();
			} else {
				frame.write(url.charAt(i++));
			}
		}
		return addEddystone(address, frame.toByteArray());
	}

	public Beacon addEddystoneTlm(String address, int batteryMillivolts, double temperatureCelsius, long advertisementCount,
			long tenthsOfSecondSincePowerUp) {
		ByteBuffer frame = ByteBuffer.allocate(14).put((byte) 0x20).put((byte) 0x00).putShort((short) batteryMillivolts)
				.putShort((short) Math.round(temperatureCelsius * 256)).putInt((int) advertisementCount)
				.putInt((int) tenthsOfSecondSincePowerUp);
		return addEddystone(address, frame.array());
	}

	/**
	 * One round of advertising, as a scan window would see it: each advertising beacon once, to
	 * each active scan whose filters let it through. Returns the number of results delivered.
	 */
	public int advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
		if (scanner == null) {
			return 0;
		}
		ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
		List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(shadowScanner.getActiveScans());
		int delivered = 0;
		for (Beacon beacon : new ArrayList<>(beacons)) {
			if (!beacon.advertising) {
				continue;
			}
			BluetoothDevice device = adapter.getRemoteDevice(beacon.address);
			List<byte[]> records = new ArrayList<>();
			records.add(beacon.getScanRecordBytes());
			if (beacon.gatt != null) {
				beacon.gatt.attach(device);
			}
			byte[] status = beacon.gatt == null ? null : beacon.gatt.advertisedStatus();
			if (status != null) {
				records.add(scanRecord(adStructure(0xFF, ByteBuffer.allocate(18).put((byte) 0x04).put((byte) 0x01).put(status).array())));
			}
			for (byte[] record : records) {
				ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), beacon.rssi, SystemClock.elapsedRealtimeNanos());
				for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
					if (scan.scanCallback() != null && passes(scan.scanFilters(), result)) {
						scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
						delivered++;
					}
				}
			}
		}
		return delivered;
	}

	/** No filters let every result through; otherwise one matching filter is enough. */
	private static boolean passes(List<ScanFilter> filters, ScanResult result) {
		if (filters == null || filters.isEmpty()) {
			return true;
		}
		for (ScanFilter filter : filters) {
			if (filter.matches(result)) {
				return true;
			}
		}
		return false;
	}

	private Beacon add(String address, byte[] advertisement) {
		Beacon beacon = new Beacon(address, advertisement);
		beacons.add(beacon);
		return beacon;
	}

	private Beacon addEddystone(String address, byte[] frame) {
		byte[] serviceData = ByteBuffer.allocate(2 + frame.length).put((byte) 0xAA).put((byte) 0xFE).put(frame).array();
		byte[] serviceUuids = adStructure(0x03, new byte[] {(byte) 0xAA, (byte) 0xFE});
		byte[] serviceDataStructure = adStructure(0x16, serviceData);
		return add(address, ByteBuffer.allocate(serviceUuids.length + serviceDataStructure.length).put(serviceUuids)
				.put(serviceDataStructure).array());
	}

	private static void putIdentifiers(ByteBuffer data, String proximityUuid, int major, int minor, int measuredPower) {
		UUID uuid = UUID.fromString(proximityUuid);
		data.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).putShort((short) major)
				.putShort((short) minor).put((byte) measuredPower);
	}

	private static byte[] scanRecord(byte[] advertisement) {
		return ByteBuffer.allocate(FLAGS.length + advertisement.length).put(FLAGS).put(advertisement).array();
	}

	/** length (type + data), type, data */
	private static byte[] adStructure(int type, byte[] data) {
		return ByteBuffer.allocate(2 + data.length).put((byte) (1 + data.length)).put((byte) type).put(data).array();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
