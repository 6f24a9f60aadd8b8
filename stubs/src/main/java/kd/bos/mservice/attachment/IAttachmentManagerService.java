// Stand-in for the platform: the attachment manager micro-service interface; its implementation is this project's
// own (kd.bos.service.attachment.AttachmentManagerService).
package kd.bos.mservice.attachment;

import java.util.List;
import java.util.Map;

public interface IAttachmentManagerService {

    List<Map<String, Object>> loadServiceList();

    List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos);

    Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);

    void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);

    List<AttachmentInfo> packageAttachmentInfo(List<Map<String, Object>> attachs, AttachmentModel attachmentModel);

    void syncWriteFileBillMapping(List<AttachmentInfo> infos);
}
