package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a finished print task: who printed which form, where its files lie (disk type "2" is the temp-file
 * cache, any other the attachment file service) and the generated files.
 */
public class PrtTaskResult {

	/**
	 * Package-private fields, filled by PrtTaskResultServiceHelper; outside the package they are
	 * read-only.
	 */
	String userId;
	String formId;
	String appId;
	String diskType;
	/**
	 * Never null; empty until the task's files are read.
	 */
	List<Attach> attach = new ArrayList<>();

	public String getUserId() {
		return userId;
	}

	public String getFormId() {
		return formId;
	}

	public String getAppId() {
		return appId;
	}

	public String getDiskType() {
		return diskType;
	}

	public List<Attach> getAttach() {
		return attach;
	}

	/**
	 * One generated file of a print task.
	 */
	public static class Attach {
		String attachId;
		String filePath;
		String fileName;

		public String getAttachId() {
			return attachId;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getFileName() {
			return fileName;
		}
	}
}
