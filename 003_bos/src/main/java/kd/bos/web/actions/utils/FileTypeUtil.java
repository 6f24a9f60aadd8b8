package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tells a file's real type from its first bytes (magic numbers) and compares it with the extension of its name.
 */
public class FileTypeUtil {

	public static final String ERROR_FILE = "errorfile.errorfile";

	/**
	 * Covers the longest signature read, the RIFF/WEBP check up to byte 11.
	 */
	private static final int HEAD_SIZE = 16;

	/** The types told by their magic numbers, each with the extensions that such content may carry. */
	private static final Map<String, List<String>> FAMILIES = new LinkedHashMap<>();

	static {
		FAMILIES.put("pdf", Arrays.asList("pdf", "ai"));
		FAMILIES.put("png", Arrays.asList("png"));
		FAMILIES.put("jpg", Arrays.asList("jpg", "jpeg", "jpe", "jfif"));
		FAMILIES.put("gif", Arrays.asList("gif"));
		FAMILIES.put("bmp", Arrays.asList("bmp", "dib"));
		FAMILIES.put("tif", Arrays.asList("tif", "tiff"));
		FAMILIES.put("webp", Arrays.asList("webp"));
		FAMILIES.put("zip", Arrays.asList("zip", "docx", "xlsx", "pptx", "docm", "xlsm", "pptm", "dotx", "xltx",
				"potx", "ppsx", "jar", "war", "apk", "ipa", "ofd", "odt", "ods", "odp", "vsdx", "xps", "epub", "et",
				"wps", "dps"));
		FAMILIES.put("doc", Arrays.asList("doc", "xls", "ppt", "dot", "xlt", "pot", "pps", "wps", "et", "dps", "msg",
				"vsd", "mpp", "pub", "msi"));
		FAMILIES.put("rar", Arrays.asList("rar"));
		FAMILIES.put("7z", Arrays.asList("7z"));
		FAMILIES.put("gz", Arrays.asList("gz", "tgz"));
		FAMILIES.put("exe", Arrays.asList("exe", "dll", "com", "sys", "scr", "ocx", "cpl", "drv", "efi"));
		FAMILIES.put("elf", Arrays.asList("elf", "so", "o"));
	}

	private FileTypeUtil() {
	}

	/**
	 * The name to check the upload rules on. It is the name itself when the content fits its extension, or when
	 * neither has a known type; ERROR_FILE when the extension is of a known type that the content is not; the name
	 * with the content's extension when only the content is of a known type (an executable named .txt becomes .exe).
	 * The stream is read from a mark and reset.
	 */
	public static String getFileRealName(String fileName, BufferedInputStream in) throws IOException {
		byte[] head = new byte[HEAD_SIZE];
		// Mark before reading and reset after, so the caller still reads the upload from its first
		// byte.
		in.mark(HEAD_SIZE);
		int len = in.readNBytes(head, 0, HEAD_SIZE);
		in.reset();
		// An empty stream keeps its name, since no type can be told from it.
		if (len == 0) {
			return fileName;
		}
		// A name without a dot takes the whole name as its extension.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
		String real = detect(Arrays.copyOf(head, len));
		String declared = null;
		for (Map.Entry<String, List<String>> family : FAMILIES.entrySet()) {
			// wps, et and dps sit in both zip and doc. The first family listed wins unless the
			// content names another holding the extension, so a .wps with doc content is declared
			// doc.
			if (family.getValue().contains(ext) && (declared == null || family.getKey().equals(real))) {
				declared = family.getKey();
			}
		}
		if (real == null) {
			// Content matching no signature under a known extension is refused: a .png of unknown
			// bytes becomes ERROR_FILE.
			return declared == null ? fileName : ERROR_FILE;
		}
		if (real.equals(declared)) {
			return fileName;
		}
		// An unknown extension takes the content's: "a.txt" holding MZ bytes becomes "a.exe", and
		// "a" becomes "exe".
		return declared != null ? ERROR_FILE : fileName.substring(0, fileName.lastIndexOf('.') + 1) + real;
	}

	/** The rest of the stream in memory, so that it can be read again and again. */
	public static ByteArrayOutputStream cloneInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out;
	}

	private static String detect(byte[] h) {
		String ascii = new String(h, StandardCharsets.ISO_8859_1);
		if (ascii.startsWith("%PDF")) {
			return "pdf";
		}
		if (startsWith(h, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) {
			return "png";
		}
		if (startsWith(h, 0xFF, 0xD8, 0xFF)) {
			return "jpg";
		}
		if (ascii.startsWith("GIF87a") || ascii.startsWith("GIF89a")) {
			return "gif";
		}
		// The four reserved bytes 6 to 9 must be zero, so text that merely starts with "BM" is not
		// taken for a bitmap.
		if (ascii.startsWith("BM") && h.length >= 10 && h[6] == 0 && h[7] == 0 && h[8] == 0 && h[9] == 0) {
			return "bmp";
		}
		// TIFF in little-endian (II) and big-endian (MM) byte order.
		if (startsWith(h, 'I', 'I', 0x2A, 0) || startsWith(h, 'M', 'M', 0, 0x2A)) {
			return "tif";
		}
		if (ascii.startsWith("RIFF") && ascii.length() >= 12 && "WEBP".equals(ascii.substring(8, 12))) {
			return "webp";
		}
		// The local file header or the end record of an empty archive. Office, OpenDocument and
		// Java archives all share them, hence the long zip family.
		if (startsWith(h, 'P', 'K', 3, 4) || startsWith(h, 'P', 'K', 5, 6)) {
			return "zip";
		}
		if (startsWith(h, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1)) {
			return "doc";
		}
		if (ascii.startsWith("Rar!")) {
			return "rar";
		}
		if (startsWith(h, '7', 'z', 0xBC, 0xAF, 0x27, 0x1C)) {
			return "7z";
		}
		if (startsWith(h, 0x1F, 0x8B)) {
			return "gz";
		}
		// The first match wins, so the short MZ check comes after the longer signatures.
		if (ascii.startsWith("MZ")) {
			return "exe";
		}
		return startsWith(h, 0x7F, 'E', 'L', 'F') ? "elf" : null;
	}

	private static boolean startsWith(byte[] head, int... magic) {
		if (head.length < magic.length) {
			return false;
		}
		for (int i = 0; i < magic.length; i++) {
			// Masked with 0xFF because Java bytes are signed: 0x89 reads as -119.
			if ((head[i] & 0xFF) != magic[i]) {
				return false;
			}
		}
		return true;
	}
}
