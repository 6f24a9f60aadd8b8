// Stand-in for the platform: a toolbar; item clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        add(listeners, listener);
    }

    public void fireItemClick(String itemKey) {
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
