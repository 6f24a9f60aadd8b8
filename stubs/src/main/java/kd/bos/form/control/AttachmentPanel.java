// Stand-in for the platform: the attachment panel.
package kd.bos.form.control;

import kd.bos.mservice.svc.attach.IAttachmentPanel;

public class AttachmentPanel extends UploadControl implements IAttachmentPanel {
}
