package kd.bos.service.attachment;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The callbacks of the third-party preview servers (WPS file info, OnlyOffice save).
 * Plain: written for the WPS/OnlyOffice issue.
 */
public class PreviewCallBackService {

	private PreviewCallBackService() {
	}

	public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new UnsupportedOperationException("the WPS file info callback is not joined yet");
	}

	public static void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
		throw new UnsupportedOperationException("the OnlyOffice save callback is not joined yet");
	}
}
