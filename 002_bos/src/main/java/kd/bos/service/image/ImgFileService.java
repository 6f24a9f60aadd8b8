/*
 * Wraps the image file service from `FileServiceFactory` and forwards every call to it. Paths for
 * `exists`, `delete` and the single-path `download` methods first pass through
 * `handleRequestPath`, so thumbnail names are translated by `ImageManageService`. Upload results
 * get the item's extension appended via `getReturnUpload`. `dealPath` adds a further
 * `getAttachPath` lookup for paths that `isFilePath` rejects. All other calls, including
 * `getInputStream`, pass through unchanged.
 */
package kd.bos.service.image;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.manage.ImageManageService;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.web.actions.utils.FilePathUtil;

public class ImgFileService implements FileService {

	private FileService targetService;
	private ImageManageService manageService = new ImageManageService();

	public ImgFileService() {
		this.targetService = FileServiceFactory.getImageFileService();

	}

	private String getReturnUpload(FileItem fileItem, String upload) {
		String path = fileItem.getPath();
		// The suffix is taken from the item path only when its last dot follows its last slash.
		// For example, item path `/p/a.png` with result `abc` returns `abc.png`, while a result
		// already containing `.png` is returned as is.
		String suffix = path.lastIndexOf(".") > path.lastIndexOf("/") ? path.substring(path.lastIndexOf(".")) : "";
		if (!upload.contains(suffix)) {
			return upload + suffix;
		}
		return upload;
	}

	public String dealPath(String path) {
		// Normalizes with `FilePathUtil` first, then applies the thumbnail mapping before the
		// final `getAttachPath` lookup.
		path = FilePathUtil.dealPathParam(path);
		path = handleRequestPath(path);
		if (manageService.isFilePath(path)) {
			return path;
		}
		return manageService.getAttachPath(path);
	}

	private String handleRequestPath(String path) {
		// Paths accepted by `isFilePath` skip the thumbnail translation.
		if (manageService.isFilePath(path)) {
			return path;
		}
		// 路径中包含 _thumbnails_ 时，通过管理服务转换缩略图路径
		if (path.contains("_thumbnails_")) {
			path = manageService.getThumbnailPathByOri(path);
		}
		return path;
	}

	@Override
	public String compressPicUpload(FileItem fileItem, long capacity) {
		String upload = targetService.compressPicUpload(fileItem, capacity);
		return getReturnUpload(fileItem, upload);

	}

	@Override
	public void download(String path, OutputStream out, String userAgent) {
		path = handleRequestPath(path);
		targetService.download(path, out, userAgent);

	}

	@Override
	public boolean exists(String path) {
		path = handleRequestPath(path);
		return targetService.exists(path);
	}

	@Override
	public void download(String path, HttpServletResponse servletResponse, String userAgent) {
		path = handleRequestPath(path);
		targetService.download(path, servletResponse, userAgent);

	}


	@Override
	public Map<String, Object> download(String path, String userAgent, String ext) {
		path = handleRequestPath(path);
		return targetService.download(path, userAgent, ext);
	}

	@Override
	public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
		path = handleRequestPath(path);
		return targetService.download(path, header, resHeader);

	}

	@Override
	public InputStream getInputStream(String path) {
		// Unlike the download methods, the path is passed through without `handleRequestPath`.
		return targetService.getInputStream(path);
	}

	@Override
	public String upload(FileItem fileItem) {
		
		String upload = targetService.upload(fileItem);
		return getReturnUpload(fileItem, upload);

	}

	@Override
	public List<String> upload(FileItem[] fileItems) {
		// Results are paired with items by index, so the target must return at least one entry per
		// item, in the same order.
		List<String> uploads = targetService.upload(fileItems);
		List<String> returns = new ArrayList<>(uploads.size());
		for (int i = 0; i < fileItems.length; i++) {
			returns.add(getReturnUpload(fileItems[i], uploads.get(i)));
		}
		return returns;
	}

	@Override
	public void delete(String path) {
		// Deletes at the translated path, so a thumbnail name removes the file that the management
		// service maps it to.
		path = handleRequestPath(path);
		targetService.delete(path);

	}

	@Override
	public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
		// Batch download requests are forwarded with no path translation.
		targetService.batchDownload(request, out, userAgent);
	}

	@Override
	public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
		targetService.batchDownload(request, servletResponse, userAgent);
	}

	@Override
	public List<String> getForbiddenExtensions() {
		return targetService.getForbiddenExtensions();
	}

	@Override
	public List<String> getAllowExtensions() {
		return targetService.getAllowExtensions();
	}

	@Override
	public int getMaxUploadSize() {
		return targetService.getMaxUploadSize();
	}

	@Override
	public String getTicket() {
		return targetService.getTicket();
	}

	@Override
	public Map<String, Object> preview(String fileName, String path, String userAgent) {
		// Preview, WPS and cache calls below forward their arguments unchanged.
		return targetService.preview(fileName, path, userAgent);
	}

	@Override
	public void removePreview(String id) {
		targetService.removePreview(id);
	}

	@Override
	public Map<String, Object> previewFromCache(String cachePath, String oriName, String userType,
			InputStream fileStream) {
		return targetService.previewFromCache(cachePath, oriName, userType, fileStream);
	}

	// wps预览接口实现
	@Override
	public Map<String, Object> previewWPS(String cachePath, String oriName, String userType,
			Map<String, String> mapFile) {
		return targetService.previewWPS(cachePath, oriName, userType, mapFile);
	}

	@Override
	public Map<String, Object> previewFromCacheWPS(String cachePath, String oriName, String userType,
			InputStream fileStream, Map<String, String> mapFile) {
		return targetService.previewFromCacheWPS(cachePath, oriName, userType, fileStream, mapFile);
	}

	@Override
	public void deletePreviewCacheWps(String url, Map<String, String> options) {
		targetService.deletePreviewCacheWps(url, options);
	}

	@Override
	public void deletePreviewWps(String previewPDFPath, Map<String, String> mapFile){
		targetService.deletePreviewWps(previewPDFPath, mapFile);
	}
    
}
