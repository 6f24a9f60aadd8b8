// Stand-in for the platform: the view of a list. Its rows are read from the listed entity with the filters and the
// order that the plug-ins give in setFilter; the user selects rows by their primary keys.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final String listFields;
    private final List<QFilter> extraFilters = new ArrayList<>();
    private DynamicObjectCollection rows;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** A list of the entity's rows, showing listFields (comma separated, "id" first). */
    public ListView(FormShowParameter showParameter, String entity, String listFields, MainEntityType dataType,
            Consumer<String> out) {
        super(showParameter, entity, dataType, out);
        this.listFields = listFields == null ? "id" : listFields;
    }

    @Override
    protected void afterCreateData() {
        refresh();
    }

    @Override
    protected void runOperation(String key) {
        super.runOperation(key);
        if ("refresh".equals(key)) {
            refresh();
        }
    }

    /** Filters added to the plug-ins' own (a tree list's node filter). */
    protected void setExtraFilters(List<QFilter> filters) {
        extraFilters.clear();
        extraFilters.addAll(filters);
    }

    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(extraFilters);
        rows = ORM.create().queryFlat(getEntity(), listFields, filters.toArray(new QFilter[0]), e.getOrderBy());
        print("list " + getEntity() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            print("  " + row);
        }
    }

    /** Selects the rows with these primary keys. */
    public void select(List<String> pks) {
        selectedRows = new ListSelectedRowCollection();
        for (String pk : pks) {
            for (DynamicObject row : rows) {
                if (pk.equals(String.valueOf(row.getPkValue()))) {
                    ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
                    selected.setNumber(text(row, "number", "fnumber"));
                    selected.setName(text(row, "name", "fname"));
                    selectedRows.add(selected);
                }
            }
        }
        print("selected " + selectedRows);
    }

    private static String text(DynamicObject row, String... fields) {
        for (String f : fields) {
            if (row.containsProperty(f)) {
                return row.getString(f);
            }
        }
        return null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The row selected last, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }
}
