package kd.bos.svc.attachment.wps.pri.sign;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * The HMAC of the private WPS server's requests (WPS-4): HMAC-SHA256 of the data under the key, in lower-case hex.
 */
public class HMacUtils {

	private HMacUtils() {
	}

	/**
	 * The key is taken as UTF-8 bytes. The 32-byte digest comes out as 64 hex characters.
	 */
	public static String HMACSHA256(String data, String key) throws Exception {
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(data);
	}
}
