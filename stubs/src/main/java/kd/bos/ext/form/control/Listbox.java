// Stand-in for the platform: a list box; an item click goes to its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        add(listeners, listener);
    }

    public void addItems(List<ListboxItem> items) {
        print("items " + SerializationUtils.toJsonString(items));
    }

    public void fireListboxClick(String itemId) {
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}
