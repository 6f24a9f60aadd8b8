package kd.bos.form.attachment.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The extensions each WPS edition previews. Plain: the lists of the WPS cloud's document types, to be checked with
 * the WPS issue.
 */
public class SupportPreviewTypeConstant {

	private static final String W = "doc,dot,wps,wpt,docx,dotx,docm,dotm,rtf,txt,xml,mhtml,mht,html,htm,uof";
	private static final String S = "xls,xlt,et,xlsx,xltx,csv,xlsm,xltm,ett";
	private static final String P = "ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps,pot";
	private static final String F = "pdf,ofd";

	public static final String[] wpsPublicSupportPreview = (W + "," + S + "," + P + ",pdf").split(",");

	public static final String[] wpsPublicV3SupportPreview = (W + "," + S + "," + P + "," + F).split(",");

	public static final String[] wpsPrivateSupportPreview = wpsPublicV3SupportPreview;

	public static final Map<String, Set<String>> wpsPrivateFileTypeMapping = new HashMap<>(4);

	static {
		wpsPrivateFileTypeMapping.put("w", new HashSet<>(Arrays.asList(W.split(","))));
		wpsPrivateFileTypeMapping.put("s", new HashSet<>(Arrays.asList(S.split(","))));
		wpsPrivateFileTypeMapping.put("p", new HashSet<>(Arrays.asList(P.split(","))));
		wpsPrivateFileTypeMapping.put("f", new HashSet<>(Arrays.asList(F.split(","))));
	}

	private SupportPreviewTypeConstant() {
	}
}
