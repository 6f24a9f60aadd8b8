/*
 * Wraps another FileService and keeps an attachment record for each stored file in an
 * AttachManageService. Calls that take a path first resolve it through that service, falling back
 * to the given path, then delegate. On upload it builds an AttachInfo per item and can add an MD5
 * digest. It uploads through the target, stores the returned paths in the records and saves them.
 * Any failure deletes the files already stored and rethrows as AttachFileException, and the items
 * are closed in every case. Upload returns storage paths, or attachment numbers when path mapping
 * is enabled. Batch downloads rewrite every URL in the request tree before delegating.
 */
package kd.bos.service.attachment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.manage.AttachIdentify;
import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.ImageManageService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.ServiceFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;

public class AttachFileService implements FileService {
	/**
	 * 300 MiB (300 × 1024 × 1024): digest buffering stays in memory up to this size, then spills
	 * to a temp file.
	 */
	private int MAX_MEM_SIZE = 314572800;
	protected FileService targetService;
	protected AttachManageService attachManageService;
	private static final Log log = LogFactory.getLog(AttachFileService.class);
	private static final String ENABLE_ATTACHMENT_CENTER = "enable_attachment_center";

	protected static IAttachmentService attachmentService;

	static {
		// Looked up once per class load and shared by all instances; it supplies the
		// encrypted-path flags read by isEnablePathMapping.
		attachmentService = ServiceFactory.getService(IAttachmentService.class);

		// Creates the temp directory if missing, because getTempFile places digest buffers there.
		File file = new File(System.getProperty("java.io.tmpdir"));
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Any value other than exactly "false", including an unset property, enables the attachment
	 * center.
	 */
	public static boolean enableAttachmentCenter() {
		String enabled = System.getProperty(ENABLE_ATTACHMENT_CENTER);
		if ("false".equals(enabled)) {
			return false;
		}
		return true;
	}

	public AttachFileService(FileService targetService, AttachManageService attachManageService) {
		this.targetService = targetService;
		this.attachManageService = attachManageService;
	}

	public FileService getTargetService() {
		return targetService;
	}

	@Override
	public String upload(FileItem fileItem) {
		// Wraps the single item in an array so it goes through the same digest and rollback path
		// as a batch, then returns the only element.
		FileItem[] fileItems = new FileItem[1];
		fileItems[0] = fileItem;
		return upload(fileItems).get(0);
	}

	@Override
	public List<String> upload(FileItem[] fileItems) {
		// Both lists stay null until their step succeeds; the rollback deletes files only if paths
		// were returned.
		List<String> attachNos = null;
		List<String> paths = null;
		boolean isNewFileItem = false;

		List<AttachInfo> attachInfos = new ArrayList<>(fileItems.length);
		try {
			for (int i = 0; i < fileItems.length; ++i) {
				FileItem fileItem = fileItems[i];
				AttachInfo attachInfo = createAttach(fileItem);
				// The single-space placeholder matches the one createAttach sets, and is stored
				// when no digest is computed.
				String digest = " ";
				if (fileItem instanceof FileItemExt) {
					if (!isNewFileItem) {
						isNewFileItem = true;
					}
					FileItemExt fileItemExt = (FileItemExt) fileItem;
					if (fileItemExt.isComputeDigest()) {
						DigestResult digestResult = computeDigest(fileItem);
						digest = digestResult.digest;
						// computeDigest may return a copy reading from buffered content, because
						// the original stream has been consumed. Replacing the array slot makes
						// the target upload and the finally block use the copy.
						fileItems[i] = digestResult.fileItem;
						fileItem = digestResult.fileItem;
					}
				}
				// Size comes from available() on the stream that will be uploaded, read before the
				// upload consumes it.
				attachInfo.setSize(fileItem.getInputStream().available());
				attachInfo.setIdentify(digest);
				attachInfos.add(attachInfo);
			}

			// The target must return one path per item in array order; the loop below assigns them
			// by index.
			paths = this.targetService.upload(fileItems);

			for (int i = 0; i < fileItems.length; ++i) {
				attachInfos.get(i).setPath(paths.get(i));
			}
			attachNos = this.attachManageService.saveAttach(attachInfos);
		} catch (Throwable throwable) {
			if (paths != null) {
				for (String path : paths) {
					try {
						this.targetService.delete(path);
					} catch (Exception ignore) {
						log.error(ignore);
					}
				}
			}
			throw new AttachFileException(throwable);
		} finally {
			// Runs on success and failure, closing every item, including copies made for digests.
			for (FileItem fileItem : fileItems) {
				fileItem.close();
			}
		}
		// Extensions are collected in upload order so the image-style return list pairs each
		// attachment number with its extension.
		List<String> fileExts = attachInfos.stream().map(attachInfo -> attachInfo.getExt())
				.collect(Collectors.toList());
		return getReturnUpload(attachNos, paths, fileExts);
	}

	@Override
	public String compressPicUpload(FileItem fileItem, long capacity) {
		String path = null;

		AttachInfo attachInfo = createAttach(fileItem);
		String attachNo;
		try {
			attachInfo.setSize(fileItem.getInputStream().available());
			path = this.targetService.compressPicUpload(fileItem, capacity);

			attachInfo.setPath(path);
			attachNo = this.attachManageService.saveAttach(attachInfo);
		} catch (Throwable throwable) {
			try {
				// A blank path means the target upload never returned, so there is no stored file
				// to delete.
				if (StringUtils.isNotBlank(path)) {
					this.targetService.delete(path);
				}
			} catch (Exception ignore) {
				log.error(ignore);
			}

			throw new AttachFileException(throwable);
		} finally {
			fileItem.close();
		}
		return getReturnUpload(attachNo, path, attachInfo.getExt());
	}

	@Override
	public void download(String path, OutputStream out, String userAgent) {
		// getFilePath resolves an attachment number or path to the stored path, and returns the
		// input unchanged when no record is found.
		String attachPath = getFilePath(path);

		this.targetService.download(attachPath, out, userAgent);
	}

	@Override
	public void download(String path, HttpServletResponse servletResponse, String userAgent) {
		String attachPath = getFilePath(path);

		this.targetService.download(attachPath, servletResponse, userAgent);
	}

	@Override
	public Map<String, Object> download(String path, String userAgent, String ext) {
		String attachPath = getFilePath(path);
		return this.targetService.download(attachPath, userAgent, ext);
	}

	@Override
	public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
		String attachPath = getFilePath(path);

		return this.targetService.download(attachPath, header, resHeader);
	}

	@Override
	public InputStream getInputStream(String path) {
		String attachPath = getFilePath(path);

		return this.targetService.getInputStream(attachPath);
	}

	@Override
	public void delete(String path) {
		// The record is removed first. The stored file at the returned path is deleted only when
		// the reported count is 0 or 1; a higher count leaves the file in place.
		AttachIdentify attachIdentify = this.attachManageService.removeAttach(path);

		if (attachIdentify.getCount() <= 1)
			this.targetService.delete(attachIdentify.getPath());
	}

	@Override
	public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
		// Rewrites the request's URLs in place before delegating. Rewrite errors are only logged,
		// so the download still runs with whatever was rewritten.
		handleBatchDownloadRequest(request);
		this.targetService.batchDownload(request, out, userAgent);
	}

	@Override
	public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
		handleBatchDownloadRequest(request);
		this.targetService.batchDownload(request, servletResponse, userAgent);
	}

	@Override
	public List<String> getForbiddenExtensions() {
		return this.targetService.getForbiddenExtensions();
	}

	@Override
	public List<String> getAllowExtensions() {
		return this.targetService.getAllowExtensions();
	}

	@Override
	public int getMaxUploadSize() {
		return this.targetService.getMaxUploadSize();
	}

	@Override
	public String getTicket() {
		return this.targetService.getTicket();
	}

	@Override
	public boolean exists(String path) {
		String attachPath = getFilePath(path);

		return this.targetService.exists(attachPath);
	}

	@Override
	public Map<String, Object> preview(String fileName, String path, String userAgent) {
		String attachPath = getFilePath(path);

		return this.targetService.preview(fileName, attachPath, userAgent);
	}

	@Override
	public void removePreview(String id) {
		id = getFilePath(id);

		this.targetService.removePreview(id);
	}

	@Override
	public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
		String attachPath = getFilePath(path);

		return this.targetService.previewFromCache(fileName, attachPath, userAgent, cacheIn);
	}

	@Override
	public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
		String attachPath = getFilePath(path);

		return this.targetService.previewWPS(fileName, attachPath, userAgent, config);
	}

	@Override
	public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
			Map<String, String> config) {
		path = getFilePath(path);
		return this.targetService.previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
	}

	@Override
	public void deletePreviewCacheWps(String url, Map<String, String> config) {
		url = getFilePath(url);

		this.targetService.deletePreviewCacheWps(url, config);
	}

	/**
	 * Not part of the interface; it resolves the path and calls the same target method as
	 * deletePreviewCacheWps.
	 */
	public void deletePreviewWps(String path, Map<String, String> config) {
		path = getFilePath(path);
		this.targetService.deletePreviewCacheWps(path, config);
	}

	/**
	 * The extension is the text after the last dot of the item path, e.g. "docs/report.pdf" gives
	 * "pdf". With no dot, lastIndexOf returns -1 and the whole path becomes the extension.
	 */
	private AttachInfo createAttach(FileItem fileItem) {
		AttachInfo attachInfo = new AttachInfo();
		String path = fileItem.getPath();
		String fileExt = path.substring(path.lastIndexOf(".") + 1);
		attachInfo.setName(fileItem.getFileName());
		attachInfo.setExt(fileExt);
		attachInfo.setPath(fileItem.getPath());
		attachInfo.setBizAppId(fileItem.getAppId());
		attachInfo.setIdentify(" ");
		if (fileItem instanceof FileItemExt) {
			FileItemExt fileItemExt = (FileItemExt) fileItem;
			attachInfo.setSource(fileItemExt.getSource().getCode());
			attachInfo.setOrgId(fileItemExt.getOrgId());
		} else {
			attachInfo.setSource(FileSource.Unknown.getCode());
		}
		return attachInfo;
	}

	private String getFilePath(String path) {
		String attachPath = this.attachManageService.getAttachPath(path);
		if (attachPath == null) {
			attachPath = path;
		}
		return attachPath;
	}

	/**
	 * True only when the target's extension is FilePathService with encrypted paths on, or is the
	 * image path service (matched by class name) with image encrypted paths on.
	 */
	private boolean isEnablePathMapping() {
		FileServiceExt fileServiceExt = this.targetService.getFileServiceExt();
		if (fileServiceExt == null)
			return false;
		if (fileServiceExt instanceof FilePathService) {
			return attachmentService.isEncrptyPath();
		}
		if ("kd.bos.service.image.ImageFilePathService".equals(fileServiceExt.getClass().getName())) {
			return attachmentService.isImageEncrptyPath();
		}
		return false;
	}

	/**
	 * Example with mapping enabled and an ImageManageService: attachNo "123" and ext "png" return
	 * "123.png".
	 */
	private String getReturnUpload(String attachNo, String attachPath, String fileExt) {
		if (!isEnablePathMapping()) {
			return attachPath;
		}
		if (this.attachManageService instanceof ImageManageService) {
			return attachNo + "." + fileExt;
		}
		return attachNo;
	}

	private List<String> getReturnUpload(List<String> attachNos, List<String> attachPaths, List<String> fileExts) {
		if (!isEnablePathMapping()) {
			return attachPaths;
		}
		if (this.attachManageService instanceof ImageManageService) {
			List<String> returnUpload = new ArrayList<>(attachNos.size());
			for (int i = 0; i < attachNos.size(); ++i) {
				returnUpload.add(attachNos.get(i) + "." + fileExts.get(i));
			}
			return returnUpload;
		}

		return attachNos;
	}

	// 计算文件MD5摘要；流不支持mark时先缓存内容，再生成新的文件项
	private DigestResult computeDigest(FileItem fileItem) throws IOException {
		InputStream inputStream = fileItem.getInputStream();
		String digest;
		if (inputStream.markSupported()) {
			// Marking with Integer.MAX_VALUE lets reset replay the whole stream after md5Hex reads
			// it to the end, so the same item can still be uploaded.
			inputStream.mark(Integer.MAX_VALUE);
			digest = DigestUtils.md5Hex(inputStream);
			inputStream.reset();
		} else {
			MessageDigest messageDigest = DigestUtils.getMd5Digest();
			byte[] buffer = new byte[1024];
			// Bytes are kept in memory until they exceed MAX_MEM_SIZE, then written to a new
			// uniquely named temp file.
			DeferredFileOutputStream deferredFileOutputStream = new DeferredFileOutputStream(this.MAX_MEM_SIZE,
					getTempFile());
			int len;
			try {
				while ((len = inputStream.read(buffer)) > -1) {
					messageDigest.update(buffer, 0, len);
					deferredFileOutputStream.write(buffer, 0, len);
				}
				deferredFileOutputStream.flush();
			} catch (IOException e) {
				// On a read error the buffer is closed and its temp file deleted before
				// rethrowing.
				deferredFileOutputStream.close();
				deferredFileOutputStream.getFile().delete();
				throw e;
			}
			// The original item is closed because its stream is exhausted; the replacement reads
			// the buffered bytes.
			fileItem.close();
			if (deferredFileOutputStream.isInMemory()) {
				fileItem = copyFileItem(fileItem, new ByteArrayInputStream(deferredFileOutputStream.getData()));
			} else {
				fileItem = copyFileItem(fileItem, new FileInputStream(deferredFileOutputStream.getFile()));

				// The spilled temp file is registered on the new item as its temp file.
				fileItem.setTempFiles(new File[] { deferredFileOutputStream.getFile() });
			}
			// The digest covers exactly the bytes written to the buffer, so it matches the content
			// the copy will upload.
			digest = Hex.encodeHexString(messageDigest.digest());
			deferredFileOutputStream.close();
		}
		return new DigestResult(digest, fileItem);
	}

	/**
	 * Builds a new item over the given stream and copies the metadata that upload and createAttach
	 * read, keeping the FileItemExt type so digest, source and orgId survive.
	 */
	private FileItem copyFileItem(FileItem fileItem, InputStream inputStream) {

		FileItem copy;
		if (fileItem instanceof FileItemExt) {
			FileItemExt copyExt = new FileItemExt(fileItem.getFileName(), fileItem.getPath(), inputStream);
			copy = copyExt;
			FileItemExt fileItemExt = (FileItemExt) fileItem;
			copyExt.setComputeDigest(fileItemExt.isComputeDigest());
			copyExt.setSource(fileItemExt.getSource());
			copyExt.setOrgId(fileItemExt.getOrgId());
		} else {
			copy = new FileItem(fileItem.getFileName(), fileItem.getPath(), inputStream);
		}
		copy.setCreateNewFileWhenExists(fileItem.isCreateNewFileWhenExists());
		copy.setAppId(fileItem.getAppId());
		copy.setFId(fileItem.getFId());
		copy.setType(fileItem.getType());
		copy.setPageId(fileItem.getPageId());

		return copy;
	}

	private static class DigestResult {
		private String digest;
		private FileItem fileItem;

		public DigestResult(String digest, FileItem fileItem) {
			this.digest = digest;
			this.fileItem = fileItem;
		}
	}

	private static File getTempFile() {
		// Produces names like "updigest_" plus 32 hex characters plus ".tmp"; the random UUID
		// keeps concurrent uploads from sharing a file.
		String tempFileName = String.format("updigest_%s.tmp",
				UUID.randomUUID().toString().replace("-", ""));
		return new File(System.getProperty("java.io.tmpdir"), tempFileName);
	}

	private void handleBatchDownloadRequest(BatchDownloadRequest request) {
		try {
			BatchDownloadRequest.Dir[] dirs = request.getDirs();
			BatchDownloadRequest.File[] files = request.getFiles();
			handleBatchDirs(dirs);
			handleBatchFiles(files);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Walks the directory tree depth-first, rewriting each directory's files before descending
	 * into its children; null entries are skipped.
	 */
	private void handleBatchDirs(BatchDownloadRequest.Dir[] dirs) {
		if ((dirs == null) || (dirs.length < 1)) {
			return;
		}

		for (BatchDownloadRequest.Dir dir : dirs) {
			if (dir != null) {
				BatchDownloadRequest.Dir[] childDirs = dir.getDirs();
				BatchDownloadRequest.File[] files = dir.getFiles();
				handleBatchFiles(files);
				handleBatchDirs(childDirs);
			}
		}
	}

	private void handleBatchFiles(BatchDownloadRequest.File[] files) {
		if ((files == null) || (files.length < 1)) {
			return;
		}

		for (BatchDownloadRequest.File file : files)
			if (file != null) {
				String path = file.getUrl();
				// Unknown URLs stay as they are because getFilePath falls back to its input.
				String realFilePath = getFilePath(path);
				file.setUrl(realFilePath);
			}
	}
}
