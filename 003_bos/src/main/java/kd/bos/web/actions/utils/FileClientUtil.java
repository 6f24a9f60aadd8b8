/*
 * Tells whether a file request comes from a mobile client by matching its User-Agent header
 * against four signs.
 */
package kd.bos.web.actions.utils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells the client of a file request by its User-Agent.
 */
public class FileClientUtil {

	private static final String[] MOBILE_SIGNS = {"android", "iphone", "ipad", "mobile"};

	private FileClientUtil() {
	}

	public static boolean checkAgentIsMobile(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		if (agent == null) {
			return false;
		}
		// Lowercased so that "iPhone" or "Android" match the lowercase signs.
		agent = agent.toLowerCase(Locale.ENGLISH);
		for (String sign : MOBILE_SIGNS) {
			if (agent.contains(sign)) {
				return true;
			}
		}
		return false;
	}
}
