package kd.bos.service.attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.watermark.WaterMark;
import kd.bos.form.watermark.WaterMarkCache;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * The attachment service behind IAttachmentService.
 */
public class AttachmentServiceImpl implements IAttachmentService {

	/**
	 * The form's watermark from WaterMarkCache, with the keys WaterMarkKit reads: fontSize and globalAlpha in camel
	 * case, the preview and download switches in lower case. Empty when the form shows no mark.
	 */
	@Override
	public Map<String, Object> getAttachmentWaterMark(String formNumber) {
		Map<String, Object> map = new HashMap<>(16);
		WaterMark waterMark = WaterMarkCache.loadFromCache(formNumber);
		if (waterMark == null) {
			// An empty map, not null, when the form has no watermark.
			return map;
		}
		map.put("type", waterMark.getType());
		map.put("visible", waterMark.isVisible());
		map.put("text", waterMark.getText());
		map.put("picture", waterMark.getPicture());
		map.put("fontSize", waterMark.getFontSize());
		map.put("globalAlpha", waterMark.getGlobalAlpha());
		map.put("color", waterMark.getColor());
		map.put("addpreviewwatermark", waterMark.getAddPreviewWatermark());
		map.put("adddownloadwatermark", waterMark.getAddDownloadWatermark());
		return map;
	}

	/**
	 * The upload rules: the extensions forbidden by the system parameter forbidfiletype and by the file service's
	 * blacklist, and those allowed by the system parameter whitelist and the file service's allow list (none given:
	 * every extension not forbidden). Fresh lists on each call.
	 */
	@Override
	public Map<String, List<String>> getAttSetting() {
		Map<String, Object> params = publicParameters("bos_publicparametertpl");
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		Map<String, List<String>> setting = new HashMap<>(2);
		setting.put("forbidfiletype", merge(params.get("forbidfiletype"), fileService.getForbiddenExtensions()));
		setting.put("whitelist", merge(params.get("whitelist"), fileService.getAllowExtensions()));
		return setting;
	}

	private static List<String> merge(Object param, List<String> more) {
		Set<String> exts = new LinkedHashSet<>();
		// The parameter may come as a list or as comma-separated text.
		List<?> values = param instanceof List ? (List<?>) param
				: param == null ? new ArrayList<>() : Arrays.asList(param.toString().split(","));
		for (Object value : values) {
			exts.add(String.valueOf(value));
		}
		// Parameter values come first, then the file service's, each in their own order.
		exts.addAll(more);
		List<String> result = new ArrayList<>(exts.size());
		for (String ext : exts) {
			// E.g. " .DOC" becomes "doc"; entries that are blank after this are dropped.
			String e = ext.trim().replace(".", "").toLowerCase(Locale.ENGLISH);
			if (!e.isEmpty()) {
				result.add(e);
			}
		}
		return result;
	}

	private static Map<String, Object> publicParameters(String formNumber) {
		return ServiceSvcFactory.getService(IParameterReaderService.class).loadPublicParameterFromCache(formNumber);
	}

	/** Whether new attachments get paths that do not show their names (tenant property attachment.path.encrypt). */
	@Override
	public boolean isEncrptyPath() {
		// Off unless the tenant sets the property.
		return SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "attachment.path.encrypt", false);
	}

	/** As isEncrptyPath, for images (tenant property image.path.encrypt). */
	@Override
	public boolean isImageEncrptyPath() {
		return SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "image.path.encrypt", false);
	}

	/**
	 * Whether files are checked against the permissions of the bills that refer to them: the file security parameter
	 * attpermission once it is saved, else the System property check.file.permission (default true).
	 */
	@Override
	public boolean checkFilePermission() {
		Map<String, Object> security = publicParameters("bos_filesecurityparam");
		// An empty map means the security parameter was never saved.
		if (security.isEmpty()) {
			return Boolean.parseBoolean(System.getProperty("check.file.permission", "true"));
		}
		// A saved parameter without attpermission reads as false.
		return Boolean.parseBoolean(String.valueOf(security.get("attpermission")));
	}

	/**
	 * {path, fileName} of an attachment of an attachment panel (bos_attachment) or an attachment field
	 * (bd_attachment); KDException "File NotFound" when there is none.
	 */
	@Override
	public Map<String, Object> getAttachmentInfoById(AttachmentType type, String id) {
		DynamicObject row = null;
		String path = null;
		String name = null;
		// Any other type finds no row and so ends in File NotFound.
		if (type == AttachmentType.attachmentpanel) {
			row = BusinessDataServiceHelper.loadSingle("bos_attachment", "ffileid,fattachmentname",
					new QFilter[] {new QFilter("id", "=", Long.parseLong(id))});
			path = row == null ? null : row.getString("ffileid");
			name = row == null ? null : row.getString("fattachmentname");
		} else if (type == AttachmentType.attachmentfield) {
			row = BusinessDataServiceHelper.loadSingle("bd_attachment", "url,name",
					new QFilter[] {new QFilter("id", "=", Long.parseLong(id))});
			path = row == null ? null : row.getString("url");
			name = row == null ? null : row.getString("name");
		}
		// A row with a blank path counts as missing too.
		if (StringUtils.isBlank(path)) {
			throw new KDException(new ErrorCode("File NotFound", "no attachment " + type + " " + id));
		}
		Map<String, Object> info = new HashMap<>(2);
		info.put("path", path);
		// May be null.
		info.put("fileName", name);
		return info;
	}
}
