package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a print task: who printed which form, where its files lie (disk type "2" is the temp-file cache,
 * any other the attachment file service) and the generated files.
 */
public class PrtTaskResult {

	private String taskId;
	private String userId;
	private String formId;
	private String appId;
	private String diskType;
	private String status;
	private List<Attach> attach = new ArrayList<>();

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDiskType() {
		return diskType;
	}

	public void setDiskType(String diskType) {
		this.diskType = diskType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<Attach> getAttach() {
		return attach;
	}

	public void setAttach(List<Attach> attach) {
		this.attach = attach;
	}

	/**
	 * One generated file of a print task.
	 */
	public static class Attach {
		private String attachId;
		private String filePath;
		private String fileName;

		public String getAttachId() {
			return attachId;
		}

		public void setAttachId(String attachId) {
			this.attachId = attachId;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
	}
}
