// Stand-in for the platform: the picture control, which uploads pictures.
package kd.bos.mservice.svc.picture;

import kd.bos.form.control.events.UploadListener;

public interface IImage {
    void addUploadListener(UploadListener listener);
}
