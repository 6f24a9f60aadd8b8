package kd.bos.attachment.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;

/**
 * Answers the file errors that a user is meant to read: no permission, an invalid or spent path, a missing file and a
 * refused security check, each as {status: "error", description, errorCode}.
 */
public class AttachExceptionHandler {

	/**
	 * Matched exactly against the error code; any other code is left to the caller.
	 */
	private static final List<String> ANSWERED = Arrays.asList("NO Permission!", "Invalid Path!", "File NotFound",
			"CHECK_FILE_ERROR");

	private AttachExceptionHandler() {
	}

	/**
	 * True when the error is one of those and has been answered; false leaves it to the caller.
	 */
	public static boolean dealException(KDException e, HttpServletResponse response) throws IOException {
		// An exception without an error code is never answered here.
		if (e.getErrorCode() == null || !ANSWERED.contains(e.getErrorCode().getCode())) {
			return false;
		}
		Map<String, Object> result = new HashMap<>(4);
		result.put("status", "error");
		result.put("errorCode", e.getErrorCode().getCode());
		// The message of the error code is what the user reads.
		result.put("description", e.getErrorCode().getMessage());
		ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
		return true;
	}
}
