package kd.bos.svc.attachment.preview;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * The _w_signature of a WPS cloud (v1) link: the _w_ parameters sorted by name, each written as name=value without a
 * separator, then _w_secretkey=secret; HMAC-SHA1 of that under the secret, Base64, URL-encoded.
 */
public class WpsPerviewSignture {

	private WpsPerviewSignture() {
	}

	public static String getSignature(Map<String, String> params, String appSecret) {
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			// Only _w_ parameters count, and an existing _w_signature is left out, so a signed
			// parameter map can be signed again.
			if (e.getKey().startsWith("_w_") && !"_w_signature".equals(e.getKey())) {
				// With no separator, {_w_b=2, _w_a=1} and secret s give
				// "_w_a=1_w_b=2_w_secretkey=s". TreeMap sorts by case-sensitive String order.
				content.append(e.getKey()).append('=').append(e.getValue());
			}
		}
		content.append("_w_secretkey=").append(appSecret);
		byte[] digest = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, appSecret).hmac(content.toString());
		// Base64's '+', '/' and '=' are percent-encoded, so the value can go straight into a
		// query.
		return URLEncoder.encode(Base64.getEncoder().encodeToString(digest), StandardCharsets.UTF_8);
	}
}
