/*
 * Maps image file paths to generated ids stored in `t_bas_imagefilepathmapping`, and XORs image
 * bytes for files whose names carry the `kdimg` prefix. `save` records a real path and returns an
 * id with its extension. `getRealPath` later turns such an id, or a thumbnail name built from it,
 * back into the stored path. When the attachment center is enabled, `getRealPath` delegates to
 * `ImageManageService` and `save` returns the path unchanged. `encode` and `decode` apply the same
 * byte transform, which undoes itself.
 */
package kd.bos.service.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.ImageManageService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.AttachFileService;

public class ImageFilePathService implements FileServiceExt {
	
	/**
	 * Parameter name shared by the lookup in `getRealPath` and the insert in `save`.
	 */
	public static final String FFILEID = ":FFILEID";
	private static Log log = LogFactory.getLog(ImageFilePathService.class);
	//对图片流加解密时使用的密钥
	private static int SECRETKEY = 611;
	/**
	 * Used only by `getRealPath` while the attachment center is enabled.
	 */
	private static AttachManageService managerService = new ImageManageService();
	/**
	 * 创建fileId
	 */
	private String createAttId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public String getRealPath(String pathOrId) {
		if(AttachFileService.enableAttachmentCenter()) {
			return managerService.getAttachPath(pathOrId);
		}
		// Paths that still contain a directory are returned as is; only bare ids reach the mapping
		// lookup.
		if (StringUtils.isBlank(pathOrId) || !checkEncryptPath(pathOrId)) {
			return pathOrId;
		}
		String sql = "select fpath from t_bas_imagefilepathmapping where FFILEID = ? ";
		SqlParameter[] params = new SqlParameter[1];
		// 放缩图
		if(pathOrId.contains("_thumbnails_")) {
			String[] pathOrIdArr = pathOrId.split("_thumbnails_");
			String uuidOrPath = pathOrIdArr[0].replace("/", "");
			params[0] = new SqlParameter(FFILEID, java.sql.Types.VARCHAR, uuidOrPath);
			String realPath = DB.query(DBRoute.base, sql, params, rs -> {
				String path = null;
				// When several rows match, the loop keeps the `fpath` of the last row read.
				while(rs.next()) {
					 path = rs.getString("fpath");
				}
				return path;
			});
			if (StringUtils.isNotBlank(realPath)) {
				realPath = realPath.substring(0,realPath.lastIndexOf("."));
				return realPath + "_thumbnails_" + pathOrIdArr[1];
			}else {
				return pathOrId;
			}
		}
		String fileId = pathOrId;
		try {
			// The id is URL-decoded, cut to the text after its last slash, and stripped of its
			// extension, so `abc.png` is looked up as `abc`.
			fileId = URLDecoder.decode(pathOrId,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		}
		int lastIndex = fileId.lastIndexOf("/");
		if(lastIndex > -1 && fileId.length() > (lastIndex + 1) ) {
			fileId = fileId.substring(lastIndex+1);
		}
		if (fileId.contains(".")) {
			fileId = fileId.substring(0, fileId.lastIndexOf("."));
		}
		params[0] = new SqlParameter(FFILEID, java.sql.Types.VARCHAR, fileId);
		String realPath = DB.query(DBRoute.base, sql, params, rs -> {
			String path = null;
			while(rs.next()) {
				 path = rs.getString("fpath");
			}
			return path;
		});
		if (StringUtils.isBlank(realPath)) {
			return pathOrId;
		}

		return realPath;
	}

	public InputStream checkFile(InputStream inputStream, String name) {
		// Passes the stream through unchanged; no check is applied here.
		return inputStream;
	}

	public String save(String path) {
		if(AttachFileService.enableAttachmentCenter()) {
			return path;
		}
		// Without path encryption enabled, no mapping row is written and the caller keeps the real
		// path.
		if (!imageEncryptPath()) {
			return path;
		}
		String attId = createAttId();
		List<Object[]> params = new ArrayList<>();
		SqlParameter[] value = new SqlParameter[3];
		long id = DB.genLongId("t_bas_imagefilepathmapping");
		value[0] = new SqlParameter(":FID", java.sql.Types.BIGINT, id);
		value[1] = new SqlParameter(FFILEID, java.sql.Types.VARCHAR, attId);
		value[2] = new SqlParameter(":FPATH", java.sql.Types.NCLOB, path);
		params.add(value);
		String sql = "INSERT INTO t_bas_imagefilepathmapping(FID,FFILEID,FPATH) VALUES (?, ?, ?)";
		try {
			// Runs the insert in a new transaction of its own. Failures are logged and rethrown to
			// the caller.
			try (TXHandle h = TX.requiresNew()) {
				DB.executeBatch(DBRoute.basedata, sql, params);

			}

		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		// Keeps the extension only when the last dot lies in the file name. For example,
		// `/a/b/pic.png` returns `<id>.png`, while `/a.b/pic` returns just `<id>`.
		if (path.lastIndexOf(".") > path.lastIndexOf("/")) {
			attId = attId + path.substring(path.lastIndexOf("."));
		}
		return attId;
	}

	private boolean imageEncryptPath() {
		IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
		return service.isImageEncrptyPath();

	}

	/**
	 * 对文件流进行加密
	 * 
	 * @param originalPath
	 *            原始路径
	 * @param in
	 *            原输入流
	 * @return 加密后输入流
	 */
	public InputStream encode(String originalPath, InputStream in) {
		String fileName = originalPath.substring(StringUtils.lastIndexOf(originalPath, "/") + 1);
		// Applies the transform only when the file name starts with `kdimg` or the whole path ends
		// with it; any other stream is returned untouched.
		if (!fileName.startsWith("kdimg") && !originalPath.endsWith("kdimg")) {
			return in;
		}
		try {
			return XORCode(in);
		} catch (Exception e) {
			log.error(e);
			// 若加密错误，返回原始流
			return in;
		}
	}

	/**
	 * 对文件流进行解密
	 * 
	 * @param originalPath
	 *            原始路径
	 * @param in
	 *            原输入流
	 * @return 解密后输入流
	 */
	public InputStream decode(String originalPath, InputStream in) {
		String fileName = originalPath.substring(StringUtils.lastIndexOf(originalPath, "/") + 1);
		// Same test and transform as `encode`, because XOR with one key reverses itself.
		if (!fileName.startsWith("kdimg") && !originalPath.endsWith("kdimg")) {
			return in;
		}
		try {
			return XORCode(in);
		} catch (Exception e) {
			log.error(e);
			// 若解密错误，返回原始流
			return in;
		}
	}

	/**
	 * 按字节与密钥异或处理输入流内容
	 */
	private static InputStream XORCode(InputStream in) throws Exception {
		// Buffers the whole stream in memory one byte at a time. `write(int)` keeps only the low
		// eight bits of each XOR result. The source stream is closed before the buffered copy is
		// returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int data;
		while ((data = in.read()) != -1) {
			out.write(data ^ SECRETKEY);
		}

		ByteArrayInputStream resultIn = new ByteArrayInputStream(out.toByteArray());
		in.close();
		out.close();
		return resultIn;
	}

	/**
	 * 检查是否需要解密
	 */
	private Boolean checkEncryptPath(String path) {
		// Returns true when nothing but a bare name remains after the leading slashes are
		// stripped. For example, `/abc.png` gives true and `/pic/a.png` gives false.
		String resultPath = path;
		while (resultPath.startsWith("/")) {
			resultPath = resultPath.replaceFirst("/", "");
		}
		return !resultPath.contains("/");
	}

}
