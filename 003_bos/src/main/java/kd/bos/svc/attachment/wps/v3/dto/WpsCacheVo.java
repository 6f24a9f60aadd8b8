/*
 * Bundles the four parts of a WPS v3 callback answer for one file (its info, download URL, the
 * user's rights and the watermark) so they can be cached together; each part is null until set.
 */
package kd.bos.svc.attachment.wps.v3.dto;

import kd.bos.svc.attachment.wps.pri.dto.Watermark;

/**
 * What the WPS v3 callbacks answer for a file, kept in the cache.
 */
public class WpsCacheVo {

	private FileInfoVo fileInfoVo;
	private FileDownLoadVo url;
	private PermissionVo permissionVo;
	private Watermark watermark;

	public WpsCacheVo() {
	}

	public FileInfoVo getFileInfoVo() {
		return fileInfoVo;
	}

	public void setFileInfoVo(FileInfoVo fileInfoVo) {
		this.fileInfoVo = fileInfoVo;
	}

	public FileDownLoadVo getUrl() {
		return url;
	}

	public void setUrl(FileDownLoadVo url) {
		this.url = url;
	}

	public PermissionVo getPermissionVo() {
		return permissionVo;
	}

	public void setPermissionVo(PermissionVo permissionVo) {
		this.permissionVo = permissionVo;
	}

	public Watermark getWatermark() {
		return watermark;
	}

	public void setWatermark(Watermark watermark) {
		this.watermark = watermark;
	}
}
