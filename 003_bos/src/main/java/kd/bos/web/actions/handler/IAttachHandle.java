package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * Resolves the stored path that an attachment request asks for, checking that the user may reach it.
 */
public interface IAttachHandle {

	String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException;

	/**
	 * The path as an attachment path: refused (KDException "Invalid Path!") when it climbs out of its folder.
	 */
	default String dealPath(String path) {
		// Handlers share the attach-store check unless they override it, and then they decide
		// their own refusals.
		return FilePathUtil.dealPath(path, "attach");
	}
}
