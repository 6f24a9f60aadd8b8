package kd.bos.svc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local staging of files that are zipped for a download: a fresh folder under the temp folder, the files written
 * into it (or a sub folder), then one zip of them.
 */
public class FileHandlerUtil {

	private FileHandlerUtil() {
	}

	public static File createSaveDir(String name) throws IOException {
		// Each call gets a fresh folder named by 32 hex characters, so concurrent downloads with
		// the same name do not meet.
		File dir = new File(System.getProperty("java.io.tmpdir"), name + File.separator + UUID.randomUUID().toString().replace("-", ""));
		Files.createDirectories(dir.toPath());
		return dir;
	}

	/**
	 * Writes the stream to saveDir/subDir/fileName and closes it. With rename, a name already written there gets a
	 * number ("a(1).txt"); without, it is overwritten.
	 */
	public static void flushToLocal(String fileName, String subDir, InputStream in, File saveDir, boolean rename) throws IOException {
		File dir = new File(saveDir, subDir);
		Files.createDirectories(dir.toPath());
		// Only the last name part is kept, so "x/a.txt" is written as a.txt inside dir.
		String name = new File(fileName).getName();
		File file = new File(dir, name);
		// A leading dot is not an extension: "a.txt" becomes "a(1).txt", but ".env" becomes
		// ".env(1)".
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		// Counts up to the first free name: a(1), a(2), and so on.
		for (int i = 1; rename && file.exists(); i++) {
			file = new File(dir, name.substring(0, dot) + "(" + i + ")" + name.substring(dot));
		}
		// The caller's stream is closed here as well, also when writing fails.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			input.transferTo(out);
		}
	}

	/**
	 * Zips the files of saveDir/subDir into saveDir/zipName and answers the zip's path; deleteSource drops the files
	 * zipped.
	 */
	public static String createZipForLocal(String zipName, String subDir, File saveDir, boolean deleteSource) throws IOException {
		File zip = new File(saveDir, new File(zipName).getName());
		// Sub folders and the zip itself are left out; with an empty subDir, the zip lies among
		// the files.
		File[] files = new File(saveDir, subDir).listFiles(f -> f.isFile() && !f.equals(zip));
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), StandardCharsets.UTF_8)) {
			// A missing folder gives an empty zip.
			for (File file : files == null ? new File[0] : files) {
				// Entries are flat, by file name only, with UTF-8 names.
				out.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), out);
				out.closeEntry();
				if (deleteSource) {
					// Each source is deleted right after it is copied; the delete's result is not
					// checked.
					file.delete();
				}
			}
		}
		return zip.getAbsolutePath();
	}
}
