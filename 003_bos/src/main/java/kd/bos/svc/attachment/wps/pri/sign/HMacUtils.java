package kd.bos.svc.attachment.wps.pri.sign;

/**
 * The HMAC of the private WPS server's requests. Plain: to be written with the WPS issue.
 */
public class HMacUtils {

	private HMacUtils() {
	}

	public static String HMACSHA256(String data, String key) throws Exception {
		throw new UnsupportedOperationException("the WPS request signature is not joined yet");
	}
}
