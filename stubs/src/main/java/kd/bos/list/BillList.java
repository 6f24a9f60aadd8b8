// Stand-in for the platform: the grid of a list, with the rows selected in it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }
}
