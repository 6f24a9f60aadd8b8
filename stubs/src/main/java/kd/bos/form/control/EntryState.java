// Stand-in for the platform: the client state of a grid: its focused row.
package kd.bos.form.control;

public class EntryState {

    private final AbstractGrid grid;
    private int focusRow;

    EntryState(AbstractGrid grid) {
        this.grid = grid;
    }

    public int getFocusRow() {
        return focusRow;
    }

    void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public void selectRow(int row) {
        focusRow = row;
        grid.print("select row " + row);
    }
}
