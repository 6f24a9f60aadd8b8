// Stand-in for the platform: a grid showing the rows of an entry; row clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {

    private final EntryState entryState = new EntryState(this);
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryState getEntryState() {
        return entryState;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        add(rowClickListeners, listener);
    }

    /** As the client's (double) click on a row: the row gets the focus, then the listeners are told. */
    public void fireRowClick(int row, boolean twice) {
        entryState.setFocusRow(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            if (twice) {
                l.entryRowDoubleClick(new RowClickEvent(this, row));
            } else {
                l.entryRowClick(new RowClickEvent(this, row));
            }
        }
    }

    @Override
    public String getState() {
        return "focus row " + entryState.getFocusRow();
    }
}
