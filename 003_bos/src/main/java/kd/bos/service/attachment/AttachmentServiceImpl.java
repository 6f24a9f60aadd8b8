package kd.bos.service.attachment;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.watermark.WaterMark;
import kd.bos.form.watermark.WaterMarkCache;
import kd.bos.mservice.attachment.IAttachmentService;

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
}
