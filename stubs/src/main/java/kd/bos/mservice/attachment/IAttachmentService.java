// Stand-in for the platform: the attachment micro-service interface; its implementation is this project's own
// (kd.bos.service.attachment.AttachmentServiceImpl), and it is also called by method name.
package kd.bos.mservice.attachment;

import java.util.List;
import java.util.Map;

public interface IAttachmentService {

    /** The watermark of a form's attachments, as the map that WaterMarkKit reads. */
    Map<String, Object> getAttachmentWaterMark(String formNumber);

    /** {forbidfiletype: [ext...], whitelist: [ext...]} */
    Map<String, List<String>> getAttSetting();

    boolean isEncrptyPath();

    boolean isImageEncrptyPath();

    boolean checkFilePermission();

    /** {path, fileName} of an attachment of a panel or a field. */
    Map<String, Object> getAttachmentInfoById(AttachmentType type, String id);
}
