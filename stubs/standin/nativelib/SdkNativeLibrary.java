// Stand-in for the SDK's native library valtenor_sdk (libvaltenor_sdk.so, not in this project). The
// shim valtenor_sdk.c beside this file is built into target/native and hands each native method of
// ValteNorSDKService and SecurityUtils to a static method here. It decodes none of the SDK's own
// advertisement formats and makes no licence token. Its byte layouts are this project's own:
//
// nativeEncrypt / nativeDecrypt: AES-GCM under a 256-bit key drawn at random for the process.
//   Encrypted value = 12-byte nonce, then ciphertext and 16-byte tag. Decrypt gives null for any
//   value not encrypted in this process, so a dated licence token from elsewhere is always refused.
//
// nativeMagic(manufacturerData, key): manufacturerData as the SDK's ScanRecord hands it (starting
//   with the two company id bytes, low byte first). The key is not used. Result: a mutable map of
//   String values, or null for any other data.
//   Apple iBeacon (public layout), 25 bytes or more:
//     0-1 company id 4C 00 | 2 type 02 | 3 length 15 | 4-19 proximity UUID | 20-21 major (big-endian)
//     | 22-23 minor (big-endian) | 24 measured power at 1 m (signed)
//     -> BC_AD_DATA_TYPE_KEY = BC_AD_DATA_TYPE_APPLE_IBEACON_KEY, BC_AD_DATA_PROXIMITY_UUID_STRING_KEY
//        (upper-case, with dashes), BC_AD_DATA_MAJOR_KEY, BC_AD_DATA_MINOR_KEY,
//        BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY (decimal strings).
//   Stand-in own-beacon frame (advertised by standin/beacon/BeaconStandIn.java), 29 or 31 bytes:
//     0-1 company id 04 01 (260, low byte first: the id the SDK's scan filter names) | 2-17 proximity UUID | 18-19 major |
//     20-21 minor | 22 measured power at 1 m (signed) | 23-28 Bluetooth address, first byte first |
//     29-30 settings version (optional, big-endian)
//     -> BC_AD_DATA_TYPE_KEY = BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY, the four iBeacon keys above,
//        BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY ("AA:BB:CC:DD:EE:FF") and, when present,
//        BC_AD_DATA_SETTINGS_VERSION_KEY (decimal string).
//   Stand-in new-born frame (an own beacon not yet set up), 8 bytes:
//     0-1 company id 04 01 | 2-7 Bluetooth address, first byte first
//     -> BC_AD_DATA_TYPE_KEY = BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY, BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY.
//   Stand-in status frame (advertised by BeaconStandIn after a firmware update), 18 bytes:
//     0-1 company id 04 01 | 2-17 the beacon's encrypted status
//     -> BC_AD_DATA_TYPE_KEY = BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY (the SDK's spelling),
//        BC_AD_DATA_ENCRYPTED_STATUS_KEY (32 upper-case hex digits).
//
// nativeTransform(water, passcode, iv), the local passcode login: AES-128-CBC without padding of the
//   16-byte water block under the 16-byte passcode block as key and the 16-byte iv; result 16 bytes
//   (the caller writes the first 8 to the passcode characteristic). Other lengths: null.
// nativeConverter(milk, extra), the server-side passcode login: the bytes to write to the passcode
//   characteristic are the server's milk followed by extra (the caller passes none). Null unless
//   milk is a non-empty byte[] and extra a byte[].
// nativeCompositor(loudness, targetSpeedMs, measuredPower, beaconMode, major, minor, n3, n4), the
//   advertising settings block written after opcode VERSION_LINE_1 (the caller passes the privacy
//   duration in minutes as n3 and 10000 as n4). 13 bytes, numbers big-endian, ints as their low
//   16 bits:
//     0 loudness | 1-2 target speed ms | 3 measured power at 1 m | 4 beacon mode id | 5-6 major |
//     7-8 minor | 9-10 n3 | 11-12 n4
//
// nativeStartRunning / nativeStopRunning do nothing and stay in the shim.
package standin.nativelib;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SdkNativeLibrary {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final SecretKey PROCESS_KEY = newProcessKey();

	private SdkNativeLibrary() {}

	private static SecretKey newProcessKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, RANDOM);
			return generator.generateKey();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encrypt(byte[] plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] nonce = new byte[12];
			RANDOM.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, PROCESS_KEY, new GCMParameterSpec(128, nonce));
			return ByteBuffer.allocate(12 + cipher.getOutputSize(plain.length)).put(nonce).put(cipher.doFinal(plain)).array();
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] decrypt(byte[] sealed) {
		if (sealed == null || sealed.length < 12 + 16) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, PROCESS_KEY, new GCMParameterSpec(128, sealed, 0, 12));
			return cipher.doFinal(sealed, 12, sealed.length - 12);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object magic(Object manufacturerData, Object key) {
		if (!(manufacturerData instanceof byte[])) {
			return null;
		}
		ByteBuffer data = ByteBuffer.wrap((byte[]) manufacturerData);
		int length = data.remaining();
		Map<String, String> adData = new HashMap<>();
		if (length >= 25 && data.getShort(0) == 0x4C00 && data.get(2) == 0x02 && data.get(3) == 0x15) {
			adData.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY");
			putIBeaconIdentifiers(adData, data.position(4));
		} else if ((length == 29 || length == 31) && data.getShort(0) == (short) 0x0401) {
			adData.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY");
			putIBeaconIdentifiers(adData, data.position(2));
			StringBuilder address = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				address.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", data.get() & 0xFF));
			}
			adData.put("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY", address.toString());
			if (length == 31) {
				adData.put("BC_AD_DATA_SETTINGS_VERSION_KEY", String.valueOf(data.getShort() & 0xFFFF));
			}
		} else if (length == 8 && data.getShort(0) == (short) 0x0401) {
			adData.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY");
			StringBuilder address = new StringBuilder();
			for (int i = 2; i < 8; i++) {
				address.append(i == 2 ? "" : ":").append(String.format(Locale.US, "%02X", data.get(i) & 0xFF));
			}
			adData.put("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY", address.toString());
		} else if (length == 18 && data.getShort(0) == (short) 0x0401) {
			adData.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");
			StringBuilder status = new StringBuilder();
			for (int i = 2; i < 18; i++) {
				status.append(String.format(Locale.US, "%02X", data.get(i) & 0xFF));
			}
			adData.put("BC_AD_DATA_ENCRYPTED_STATUS_KEY", status.toString());
		} else {
			return null;
		}
		return adData;
	}

	/** Reads proximity UUID, major, minor and measured power from the buffer's position on. */
	private static void putIBeaconIdentifiers(Map<String, String> adData, ByteBuffer data) {
		UUID uuid = new UUID(data.getLong(), data.getLong());
		adData.put("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY", uuid.toString().toUpperCase(Locale.US));
		adData.put("BC_AD_DATA_MAJOR_KEY", String.valueOf(data.getShort() & 0xFFFF));
		adData.put("BC_AD_DATA_MINOR_KEY", String.valueOf(data.getShort() & 0xFFFF));
		adData.put("BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY", String.valueOf(data.get()));
	}

	public static byte[] transform(byte[] water, byte[] passcode, byte[] iv) {
		if (water == null || passcode == null || iv == null || water.length != 16 || passcode.length != 16 || iv.length != 16) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passcode, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(water);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object converter(Object milk, Object extra) {
		if (!(milk instanceof byte[]) || ((byte[]) milk).length == 0 || !(extra instanceof byte[])) {
			return null;
		}
		byte[] first = (byte[]) milk;
		byte[] second = (byte[]) extra;
		return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
	}

	public static Object compositor(byte loudness, int targetSpeedMs, byte measuredPower, byte beaconMode, int major, int minor,
			int n3, int n4) {
		return ByteBuffer.allocate(13).put(loudness).putShort((short) targetSpeedMs).put(measuredPower).put(beaconMode)
				.putShort((short) major).putShort((short) minor).putShort((short) n3).putShort((short) n4).array();
	}
}
