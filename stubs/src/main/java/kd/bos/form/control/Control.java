// Stand-in for the platform: a control of a form, found by its key. What it sends to the client is printed by its
// view; a click goes to the listeners registered on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

    protected String key;
    protected FormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(FormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        add(clickListeners, listener);
    }

    /** As the client's click: beforeClick to each listener, then click unless one cancelled. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            print("click cancelled");
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    /** A line of what this control sent to the client. */
    protected void print(String what) {
        view.print(getClass().getSimpleName() + " " + key + ": " + what);
    }

    /** The state shown by the host's "show" command, empty when there is none to show. */
    public String getState() {
        return "";
    }

    /** Adds a listener once. */
    protected static <T> void add(List<T> listeners, T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
