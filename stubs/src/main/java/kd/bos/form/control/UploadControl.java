// Stand-in for the platform: a control that takes uploaded files (picture control, attachment panel).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public abstract class UploadControl extends Control {

    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        add(listeners, listener);
    }

    /** As the client after an upload (or a removal): the listeners get the files as maps of url, name and uid. */
    public void fireUpload(Object[] urls, boolean removed) {
        for (UploadListener l : new ArrayList<>(listeners)) {
            if (removed) {
                l.remove(new UploadEvent(this, urls));
            } else {
                l.upload(new UploadEvent(this, urls));
            }
        }
    }
}
