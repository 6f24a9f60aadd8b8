// Stand-in for the platform: the attachment panel, which uploads files.
package kd.bos.mservice.svc.attach;

import kd.bos.form.control.events.UploadListener;

public interface IAttachmentPanel {
    void addUploadListener(UploadListener listener);
}
