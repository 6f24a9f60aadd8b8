// Stand-in for the platform: the editor of a field (the control of the field's key).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    /** Enables or locks the editor in one row of its entry (-1: every row). */
    public void setEnable(String pageId, boolean enable, int row) {
        // Only prints the change here, while the platform enables or locks the editor on the page.
        print((enable ? "enabled" : "disabled") + (row < 0 ? " in every row" : " in row " + row));
    }
}
