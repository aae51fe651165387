// Stand-in for a beacon's GATT side (the device can't be had here). An own beacon of BeaconStandIn
// becomes connectable with Beacon.connectable(loginKey, firmwareVersion). Under Robolectric, a
// BluetoothDevice.connectGatt to its address makes a ShadowBluetoothGatt whose callback this
// stand-in takes (ShadowBluetoothDevice's connection interceptor). The phone's callback is then
// told what the beacon answers, on the beacon's own thread (as Android's binder thread would), in
// order: the connection (status 0, or none while the beacon doesn't advertise), service discovery,
// one write response per write, one descriptor response per descriptor write, reads, and the
// indications listed below, each carrying its own value.
//
// Service DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4, characteristics:
//   INDICATOR   EB459771-C9D6-4841-8748-DF477740AC0B  indicate, CCC descriptor 0x2902
//               (left out by setIndicator(false))
//   CONTROL     67A29537-CA4A-4536-ABEC-8B5C0A5B425B  write: an opcode, then its data
//   BULK_DATA   FC2BFB4C-BC72-4382-8DFC-91FE7D05C335  write
//   READ_WATER  9993F233-AC1E-4139-84C2-62DB29EA081C  read: 16 random bytes drawn per connection
//   PASSCODE    233E302C-8BD5-42C7-9868-2F8D67555051  write
// The key, milk, settings and status layouts are in BeaconCrypto.java. A write is answered with
// status 0, with 5 (GATT_INSUFFICIENT_AUTHENTICATION) before a login, or with 257 (GATT_FAILURE)
// when the beacon can't carry it out (wrong length or order, a MAC that doesn't verify, settings
// without a version, an image without a version). Indications go out only while the phone has them
// enabled (CCC 02 00).
//
// Login: the first CCC write of a connection that enables indications is answered, after its
//   descriptor response, by the indication [status, 00]: 00 logged in, 01 refused (refuseLogin).
//   In request mode (setRequestMode(true): lasso and data requests, which need no login) it gets
//   none, since the SDK's request command would take that indication for a reply.
//   Without an indicator: read READ_WATER, write to PASSCODE the milk of that water and the
//   beacon's passcode (empty); a wrong milk is answered with 5.
// CONTROL opcodes (after a login, but for 12):
//   00 + 13 bytes   line 1, the nativeCompositor block (layout in SdkNativeLibrary.java)
//   01 + 16 bytes   line 2, the proximity UUID
//   02 + 1 byte     line 3, the settings version's low byte: applies lines 1-3
//   04 i + 16 bytes settings text block i        03  settings text end: applies the text
//   05 / 06         status / encrypted status, indicated (16 bytes)
//   07 + 16 bytes   IV      08 i + 16 bytes cipher block i      09 + 16 bytes MAC: checks the MAC,
//                   decrypts and applies the settings, or keeps them for after the firmware update
//                   when 0A came first in the connection
//   0A 00           prepare future settings
//   0C i + 16 bytes firmware header block i
//   0B              prepare OTA: BULK_DATA then takes the firmware body, as packets [block index
//                   (2), up to 16 bytes] when header blocks came first (a packet out of turn is
//                   dropped and answered by the indication 0F 01 + the awaited index), else raw
//   0E, 0F, 10, 11  power on, erase block 0, erase block 1, erase pointer (in this order): then
//                   BULK_DATA takes the firmware raw
//   0D              GO_DFU: installs the image (header blocks + body). An image names its version in
//                   its leading text, up to the first ':', as the word after the last space (the
//                   seed's "STAND-IN FIRMWARE VT-100 1.1.0: ..."). Future settings are applied with
//                   it, and from then on the beacon advertises its encrypted status (BeaconStandIn).
//   12 F0 n + up to 17 bytes  a request of n bytes in parts; when whole it is answered by
//                   indications [reply length, up to 19 bytes]. A lasso request ([length - 1, 01,
//                   fields of length, type, value]) gets [length - 1, 01, response code (2A) "00",
//                   sequence (2C, 4 bytes, counting the redemptions), its reference id (26) if it
//                   had one]; any other request gets the data the beacon holds (up to 255 bytes).
// Settings applied by 03 or 09 are followed by the indication of the new encrypted status (16 bytes,
// the confirmation the SDK hands to the API).
// BULK_DATA outside a firmware update: the beacon's data. A connection's first data write starts it
// anew, unless the last connection was lost after writing data, whose data it then continues.
//
// What the beacon holds (getSettings, getSettingsVersion, getFirmwareVersion, getData) starts from
// its own-beacon frame and is shown in that frame as it changes. To play the error paths:
// refuseLogin, and dropConnectionAfter (the link is lost, with the given status, on a write after so
// many, for so many connections).
package standin.beacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BeaconGattStandIn {
	private static final UUID SERVICE = UUID.fromString("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4");
	private static final UUID INDICATOR = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
	private static final UUID CONTROL = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
	private static final UUID BULK_DATA = UUID.fromString("FC2BFB4C-BC72-4382-8DFC-91FE7D05C335");
	private static final UUID READ_WATER = UUID.fromString("9993F233-AC1E-4139-84C2-62DB29EA081C");
	private static final UUID PASSCODE = UUID.fromString("233E302C-8BD5-42C7-9868-2F8D67555051");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int LINE_1 = 0x00, LINE_2 = 0x01, LINE_3 = 0x02, SETTINGS_END = 0x03, SETTINGS_BLOCK = 0x04,
			STATUS = 0x05, ENCRYPTED_STATUS = 0x06, IV = 0x07, CIPHER_BLOCK = 0x08, MAC = 0x09, PREPARE_FUTURE = 0x0A,
			PREPARE_OTA = 0x0B, HEADER_BLOCK = 0x0C, GO_DFU = 0x0D, POWER_ON = 0x0E, ERASE_BLOCK_0 = 0x0F,
			ERASE_BLOCK_1 = 0x10, ERASE_POINTER = 0x11, REQUEST = 0x12;
	private static final int OK = BluetoothGatt.GATT_SUCCESS;
	private static final int REFUSED = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
	private static final int FAILED = BluetoothGatt.GATT_FAILURE;

	private final BeaconStandIn.Beacon beacon;
	private final byte[] key;
	private final SecureRandom random = new SecureRandom();
	private final ExecutorService radio;

	private final Map<String, String> settings = new LinkedHashMap<>();
	private String firmwareVersion;
	private byte[] data = new byte[0];
	private boolean dataContinues;
	private boolean reportsStatus;
	private int redemptions;

	private volatile boolean indicator = true;
	private volatile boolean requestMode;
	private volatile boolean refusesLogin;
	private int dropAfterWrites;
	private int dropsLeft;
	private int dropStatus;
	private volatile int connections;
	private volatile Link current;

	/** frame: the own beacon's AD structure (length, FF, 04 01, identifiers, address, version?). */
	BeaconGattStandIn(BeaconStandIn.Beacon beacon, byte[] frame, String loginKey, String firmwareVersion) {
		ByteBuffer f = ByteBuffer.wrap(frame);
		if (f.get(1) != (byte) 0xFF || f.getShort(2) != 0x0401) {
			throw new IllegalStateException("only an own beacon is connectable: " + beacon.getAddress());
		}
		this.beacon = beacon;
		this.key = BeaconCrypto.key(loginKey);
		this.firmwareVersion = firmwareVersion;
		settings.put("version", String.valueOf(frame.length == 33 ? f.getShort(31) & 0xFFFF : 0));
		settings.put("proximityUUID", new UUID(f.getLong(4), f.getLong(12)).toString().toUpperCase(Locale.US));
		settings.put("major", String.valueOf(f.getShort(20) & 0xFFFF));
		settings.put("minor", String.valueOf(f.getShort(22) & 0xFFFF));
		settings.put("measuredPowerAt1Meter", String.valueOf(f.get(24)));
		radio = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "beacon-gatt " + beacon.getAddress());
			t.setDaemon(true);
			return t;
		});
	}

	/** Refused, the login indication says 01 and the beacon answers its writes with 5. */
	public void refuseLogin(boolean refuse) {
		refusesLogin = refuse;
	}

	/** The next `times` connections are lost, with `status`, on the write after `writes` writes. */
	public synchronized void dropConnectionAfter(int writes, int times, int status) {
		dropAfterWrites = writes;
		dropsLeft = times;
		dropStatus = status;
	}

	/** Lasso and data requests: enabling indications gets no login indication. */
	public void setRequestMode(boolean on) {
		requestMode = on;
	}

	/** Without the indicator (from the next connection on) the phone logs in with water and passcode. */
	public void setIndicator(boolean offered) {
		indicator = offered;
	}

	public synchronized Map<String, String> getSettings() {
		return new LinkedHashMap<>(settings);
	}

	public synchronized int getSettingsVersion() {
		return intSetting("version");
	}

	public synchronized String getFirmwareVersion() {
		return firmwareVersion;
	}

	public synchronized byte[] getData() {
		return data.clone();
	}

	public boolean isConnected() {
		Link link = current;
		return link != null && link.up;
	}

	public int getConnectionCount() {
		return connections;
	}

	/** Takes the connections made to this device (BeaconStandIn calls it). */
	void attach(BluetoothDevice device) {
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setGattConnectionInterceptor(this::connect);
	}

	/** The encrypted status the beacon advertises, or null before a firmware update. */
	synchronized byte[] advertisedStatus() {
		return reportsStatus ? BeaconCrypto.encryptStatus(key, BeaconCrypto.status(intSetting("version"), firmwareVersion, random)) : null;
	}

	/** Runs inside connectGatt, on the phone's thread. */
	private void connect(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		Link link = new Link(gatt, shadowGatt.getGattCallback());
		shadowGatt.setGattCallback(link);
		shadowGatt.addDiscoverableService(link.service);
		if (beacon.isAdvertising()) {
			radio.execute(() -> shadowGatt.notifyConnection(beacon.getAddress()));
		}
	}

	private BluetoothGattService newService(byte[] water) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		if (indicator) {
			BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(INDICATOR,
					BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
			indicate.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(indicate);
		}
		for (UUID uuid : new UUID[] {CONTROL, BULK_DATA, PASSCODE}) {
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ_WATER, BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		read.setValue(water);
		service.addCharacteristic(read);
		return service;
	}

	/** One connection: the shadow calls it, and it tells the phone, from the beacon's thread. */
	private final class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback phone;
		final byte[] water = new byte[16];
		final BluetoothGattService service;
		volatile boolean up;
		// the session, used on the beacon's thread
		boolean loginAnswered, loggedIn, indicating, future, wroteData, indexed;
		int writes, eraseStep, nextBlock, requestLength;
		byte[] line1, line2, iv;
		final Map<Integer, byte[]> blocks = new TreeMap<>();
		final Map<Integer, byte[]> header = new TreeMap<>();
		Map<String, String> futureSettings;
		ByteArrayOutputStream body;
		ByteArrayOutputStream request;

		Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
			this.gatt = gatt;
			this.phone = phone;
			random.nextBytes(water);
			service = newService(water);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			radio.execute(() -> {
				if (newState == BluetoothProfile.STATE_CONNECTED && !up) {
					up = true;
					current = this;
					connections++;
					phone.onConnectionStateChange(gatt, status, newState);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED && up) {
					up = false;
					synchronized (BeaconGattStandIn.this) {
						dataContinues = false;
					}
					phone.onConnectionStateChange(gatt, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			radio.execute(() -> {
				if (up) {
					phone.onServicesDiscovered(gatt, status);
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			radio.execute(() -> {
				if (up) {
					phone.onCharacteristicRead(gatt, characteristic, value, status);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
			radio.execute(() -> written(characteristic, value));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			byte[] value = descriptor.getValue() == null ? new byte[0] : descriptor.getValue().clone();
			radio.execute(() -> {
				if (!up) {
					return;
				}
				indicating = value.length > 0 && (value[0] & 0x02) != 0;
				phone.onDescriptorWrite(gatt, descriptor, OK);
				if (indicating && !loginAnswered && !requestMode) {
					loginAnswered = true;
					loggedIn = !refusesLogin;
					indicate(new byte[] {(byte) (loggedIn ? 0 : 1), 0});
				}
			});
		}

		private void written(BluetoothGattCharacteristic characteristic, byte[] value) {
			if (!up) {
				return;
			}
			List<byte[]> indications = new ArrayList<>();
			int status;
			boolean lost;
			synchronized (BeaconGattStandIn.this) {
				writes++;
				lost = dropsLeft > 0 && writes > dropAfterWrites;
				if (lost) {
					dropsLeft--;
					dataContinues |= wroteData;
					status = dropStatus;
				} else {
					status = answer(characteristic.getUuid(), value, indications);
				}
			}
			if (lost) {
				up = false;
				Shadow.<ShadowBluetoothGatt>extract(gatt).notifyDisconnection(beacon.getAddress());
				phone.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
				return;
			}
			phone.onCharacteristicWrite(gatt, characteristic, status);
			indications.forEach(this::indicate);
		}

		private void indicate(byte[] value) {
			if (indicating) {
				BluetoothGattCharacteristic indication = new BluetoothGattCharacteristic(INDICATOR,
						BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
				indication.setValue(value);
				phone.onCharacteristicChanged(gatt, indication, value);
			}
		}

		/** The beacon's part: the write's status; indications to send after it go to out. */
		private int answer(UUID uuid, byte[] value, List<byte[]> out) {
			if (uuid.equals(PASSCODE)) {
				loggedIn = !refusesLogin && MessageDigest.isEqual(value, BeaconCrypto.milk(key, water, new byte[0]));
				return loggedIn ? OK : REFUSED;
			}
			boolean control = uuid.equals(CONTROL) && value.length > 0;
			if (control && (value[0] & 0xFF) == REQUEST) {
				return request(value, out);
			}
			if (!loggedIn) {
				return REFUSED;
			}
			if (uuid.equals(BULK_DATA)) {
				return bulk(value, out);
			}
			return control ? control(value, out) : FAILED;
		}

		private int control(byte[] value, List<byte[]> out) {
			int opcode = value[0] & 0xFF;
			int length = value.length - 1;
			byte[] payload = Arrays.copyOfRange(value, 1, value.length);
			switch (opcode) {
			case LINE_1:
				line1 = length == 13 ? payload : null;
				return line1 != null ? OK : FAILED;
			case LINE_2:
				line2 = length == 16 ? payload : null;
				return line2 != null ? OK : FAILED;
			case LINE_3:
				if (length != 1 || line1 == null || line2 == null) {
					return FAILED;
				}
				applyLines(value[1] & 0xFF);
				return OK;
			case SETTINGS_BLOCK:
			case CIPHER_BLOCK:
			case HEADER_BLOCK:
				if (length != 17) {
					return FAILED;
				}
				(opcode == HEADER_BLOCK ? header : blocks).put(value[1] & 0xFF, Arrays.copyOfRange(value, 2, 18));
				return OK;
			case SETTINGS_END:
				byte[] text = joined(blocks);
				return settle(text == null ? null : stripped(text), false, out);
			case STATUS:
			case ENCRYPTED_STATUS:
				byte[] status = BeaconCrypto.status(intSetting("version"), firmwareVersion, random);
				out.add(opcode == STATUS ? status : BeaconCrypto.encryptStatus(key, status));
				return OK;
			case IV:
				iv = length == 16 ? payload : null;
				blocks.clear();
				return iv != null ? OK : FAILED;
			case MAC:
				byte[] cipherText = joined(blocks);
				boolean sealed = length == 16 && iv != null && cipherText != null;
				return settle(sealed ? BeaconCrypto.open(key, iv, cipherText, payload) : null, future, out);
			case PREPARE_FUTURE:
				future = true;
				return OK;
			case PREPARE_OTA:
				body = new ByteArrayOutputStream();
				indexed = !header.isEmpty();
				nextBlock = 0;
				return OK;
			case GO_DFU:
				return install() ? OK : FAILED;
			case POWER_ON:
				eraseStep = 1;
				return OK;
			case ERASE_BLOCK_0:
			case ERASE_BLOCK_1:
			case ERASE_POINTER:
				if (eraseStep != opcode - ERASE_BLOCK_0 + 1) {
					return FAILED;
				}
				eraseStep = opcode == ERASE_POINTER ? 0 : eraseStep + 1;
				if (opcode == ERASE_POINTER) {
					body = new ByteArrayOutputStream();
					indexed = false;
				}
				return OK;
			default:
				return FAILED;
			}
		}

		/** Applies (or keeps for the firmware update) settings text; applied, the status follows. */
		private int settle(byte[] text, boolean keep, List<byte[]> out) {
			blocks.clear();
			Map<String, String> parsed = text == null ? null : parseSettings(text);
			if (parsed == null) {
				return FAILED;
			}
			if (keep) {
				futureSettings = parsed;
			} else {
				apply(parsed);
				out.add(BeaconCrypto.encryptStatus(key, BeaconCrypto.status(intSetting("version"), firmwareVersion, random)));
			}
			return OK;
		}

		private void applyLines(int version) {
			ByteBuffer line = ByteBuffer.wrap(line1);
			ByteBuffer uuid = ByteBuffer.wrap(line2);
			Map<String, String> lines = new LinkedHashMap<>();
			lines.put("loudnessLevel", String.valueOf(line.get() & 0xFF));
			lines.put("targetSpeedMs", String.valueOf(line.getShort() & 0xFFFF));
			lines.put("measuredPowerAt1Meter", String.valueOf(line.get()));
			lines.put("beaconMode", String.valueOf(line.get() & 0xFF));
			lines.put("major", String.valueOf(line.getShort() & 0xFFFF));
			lines.put("minor", String.valueOf(line.getShort() & 0xFFFF));
			lines.put("privacyDuration", String.valueOf(line.getShort() & 0xFFFF));
			lines.put("proximityUUID", new UUID(uuid.getLong(), uuid.getLong()).toString().toUpperCase(Locale.US));
			lines.put("version", String.valueOf(version));
			apply(lines);
		}

		private int bulk(byte[] value, List<byte[]> out) {
			if (body == null) {
				if (!wroteData && !dataContinues) {
					data = new byte[0];
				}
				wroteData = true;
				data = ByteBuffer.allocate(data.length + value.length).put(data).put(value).array();
			} else if (!indexed) {
				body.write(value, 0, value.length);
			} else if (value.length < 2) {
				out.add(new byte[] {0x0F, 0x02});
			} else if ((((value[0] & 0xFF) << 8) | (value[1] & 0xFF)) != (nextBlock & 0xFFFF)) {
				out.add(new byte[] {0x0F, 0x01, (byte) (nextBlock >> 8), (byte) nextBlock});
			} else {
				body.write(value, 2, value.length - 2);
				nextBlock++;
			}
			return OK;
		}

		private boolean install() {
			byte[] headerBytes = indexed ? joined(header) : new byte[0];
			if (body == null || headerBytes == null) {
				return false;
			}
			byte[] image = ByteBuffer.allocate(headerBytes.length + body.size()).put(headerBytes).put(body.toByteArray()).array();
			String version = imageVersion(image);
			if (version == null) {
				return false;
			}
			firmwareVersion = version;
			reportsStatus = true;
			if (futureSettings != null) {
				apply(futureSettings);
			}
			body = null;
			header.clear();
			futureSettings = null;
			future = false;
			return true;
		}

		private int request(byte[] value, List<byte[]> out) {
			if (value.length < 3) {
				return FAILED;
			}
			if (request == null) {
				request = new ByteArrayOutputStream();
				requestLength = value[2] & 0xFF;
			}
			request.write(value, 3, value.length - 3);
			if (request.size() >= requestLength) {
				byte[] reply = reply(Arrays.copyOf(request.toByteArray(), requestLength));
				request = null;
				int offset = 0;
				do {
					byte[] part = Arrays.copyOfRange(reply, offset, Math.min(offset + 19, reply.length));
					out.add(ByteBuffer.allocate(1 + part.length).put((byte) reply.length).put(part).array());
					offset += 19;
				} while (offset < reply.length);
			}
			return OK;
		}

		private byte[] reply(byte[] request) {
			if (request.length < 2 || (request[0] & 0xFF) != request.length - 1 || request[1] != 0x01) {
				return Arrays.copyOf(data, Math.min(data.length, 255));
			}
			ByteArrayOutputStream fields = new ByteArrayOutputStream();
			fields.write(new byte[] {3, 0x2A, '0', '0'}, 0, 4);
			fields.write(ByteBuffer.allocate(6).put((byte) 5).put((byte) 0x2C).putInt(++redemptions).array(), 0, 6);
			for (int offset = 2; offset + 1 < request.length; offset += (request[offset] & 0xFF) + 1) {
				int length = request[offset] & 0xFF;
				if (length < 1 || offset + 1 + length > request.length) {
					break;
				}
				if (request[offset + 1] == 0x26) {
					fields.write(request, offset, length + 1);
				}
			}
			return ByteBuffer.allocate(2 + fields.size()).put((byte) (fields.size() + 1)).put((byte) 0x01)
					.put(fields.toByteArray()).array();
		}
	}

	/** Merges settings and shows them in the own-beacon frame. */
	private void apply(Map<String, String> changed) {
		settings.putAll(changed);
		beacon.showOwnFrame(settings.get("proximityUUID"), intSetting("major"), intSetting("minor"),
				intSetting("measuredPowerAt1Meter"), intSetting("version"));
	}

	private int intSetting(String name) {
		return Integer.parseInt(settings.get(name));
	}

	/** "version=N;name=value;..." with a numeric version, else null. */
	private static Map<String, String> parseSettings(byte[] text) {
		Map<String, String> parsed = new LinkedHashMap<>();
		for (String pair : new String(text, StandardCharsets.US_ASCII).split(";")) {
			int eq = pair.indexOf('=');
			if (eq < 1) {
				return null;
			}
			parsed.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return parsed.getOrDefault("version", "").matches("\\d+") ? parsed : null;
	}

	/** Blocks 0..n-1 one after the other, or null when one is missing. */
	private static byte[] joined(Map<Integer, byte[]> blocks) {
		ByteBuffer joined = ByteBuffer.allocate(16 * blocks.size());
		for (int i = 0; i < blocks.size(); i++) {
			if (!blocks.containsKey(i)) {
				return null;
			}
			joined.put(blocks.get(i));
		}
		return joined.array();
	}

	private static byte[] stripped(byte[] text) {
		int end = text.length;
		while (end > 0 && text[end - 1] == 0) {
			end--;
		}
		return Arrays.copyOf(text, end);
	}

	private static String imageVersion(byte[] image) {
		String lead = new String(image, 0, Math.min(64, image.length), StandardCharsets.US_ASCII);
		int colon = lead.indexOf(':');
		String name = colon < 0 ? "" : lead.substring(0, colon).trim();
		String version = name.substring(name.lastIndexOf(' ') + 1);
		return version.isEmpty() ? null : version;
	}
}
