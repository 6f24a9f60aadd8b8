package kd.bos.svc.attachment.preview;

import java.util.Map;

/**
 * The signature of a WPS cloud link. Plain: to be written with the WPS issue.
 */
public class WpsPerviewSignture {

	private WpsPerviewSignture() {
	}

	public static String getSignature(Map<String, String> params, String appSecret) {
		throw new UnsupportedOperationException("the WPS link signature is not joined yet");
	}
}
