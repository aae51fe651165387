// The beacon security layouts that the cloud API stand-in (standin/api/CloudApiStandIn.java) and the
// beacon GATT stand-in (BeaconGattStandIn.java beside this file) share, kept in this one place. They
// are this project's own, made up for the stand-ins:
//   key       first 16 bytes of SHA-256(the beacon's loginKey, UTF-8)
//   milk      first 16 bytes of HMAC-SHA256(key, water + passcode): the answer to the passcode login
//   settings  the text "version=N;name=value;..." (US-ASCII). Sealed (for beacons without the
//             unencrypted-settings feature) it is IV (16, random) + AES-128/CTR(key, IV, the text
//             NUL-padded to whole 16-byte blocks, the blocks the SDK writes) + first 16 bytes of
//             HMAC-SHA256(key, IV + cipher text)
//   status    16 bytes: settings version (2, big-endian) | firmware version (3: the first three
//             numbers of its dotted form, one byte each) | 11 random bytes. The encrypted status is
//             AES-128/ECB(key, status), one block.
package standin.beacon;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BeaconCrypto {
	private BeaconCrypto() {}

	public static byte[] key(String loginKey) {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(loginKey.getBytes(StandardCharsets.UTF_8)), 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] milk(byte[] key, byte[] water, byte[] passcode) {
		return Arrays.copyOf(hmac(key, water, passcode), 16);
	}

	/** IV(16) + AES/CTR cipher text of the NUL-padded text + MAC(16). */
	public static byte[] seal(byte[] key, byte[] text, SecureRandom random) {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		byte[] body = ctr(key, iv, Arrays.copyOf(text, (text.length + 15) / 16 * 16));
		return ByteBuffer.allocate(32 + body.length).put(iv).put(body).put(Arrays.copyOf(hmac(key, iv, body), 16)).array();
	}

	/** The text (NUL padding dropped) when the MAC verifies, else null. */
	public static byte[] open(byte[] key, byte[] iv, byte[] body, byte[] mac) {
		if (!MessageDigest.isEqual(Arrays.copyOf(hmac(key, iv, body), 16), mac)) {
			return null;
		}
		byte[] text = ctr(key, iv, body);
		int end = text.length;
		while (end > 0 && text[end - 1] == 0) {
			end--;
		}
		return Arrays.copyOf(text, end);
	}

	public static byte[] status(int settingsVersion, String firmwareVersion, SecureRandom random) {
		ByteBuffer status = ByteBuffer.allocate(16).putShort((short) settingsVersion);
		String[] numbers = firmwareVersion == null ? new String[0] : firmwareVersion.split("\\.");
		for (int i = 0; i < 3; i++) {
			status.put((byte) (i < numbers.length && numbers[i].matches("\\d+") ? Integer.parseInt(numbers[i]) : 0));
		}
		byte[] nonce = new byte[11];
		random.nextBytes(nonce);
		return status.put(nonce).array();
	}

	public static byte[] encryptStatus(byte[] key, byte[] status) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(status);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decryptStatus(byte[] key, byte[] encryptedStatus) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(encryptedStatus);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] ctr(byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, byte[]... parts) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			for (byte[] part : parts) {
				mac.update(part);
			}
			return mac.doFinal();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
