// Stand-in for the platform: the data model of an open form, over one data entity of the form's type (fields of the
// head, and a collection property per entry). A changed value is told to the listeners (the form's plug-ins first).
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Keeps one data entity of the main type, which createNewData replaces. A head field is read and
 * written on that entity directly. An entry field is found by searching each entry's item type and
 * addressed by row; without a row it uses the row set by setEntryCurrentRowIndex, or row 0 when
 * none is set. setValue converts the value with convert and does nothing when the converted value
 * equals the stored one. Otherwise it marks the data changed and, while no beginInit is open,
 * passes one PropertyChangedArgs to a copy of the listener list. Adding or deleting rows renumbers
 * any "seq" field and notifies no listener, and loadFrom and loadValues bypass setValue
 * altogether.
 */
public class FormDataModel implements IDataModel {

    private final MainEntityType type;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initLevel;
    private boolean dataChanged;

    public FormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** New data: every field at its default, every entry empty. */
    public void createNewData() {
        data = new DynamicObject(type);
        dataChanged = false;
    }

    /** Takes the fields that a stored entity shares with the form, without telling the listeners. */
    public void loadFrom(DynamicObject stored) {
        createNewData();
        for (IDataEntityProperty p : type.getProperties()) {
            if (stored.containsProperty(p.getName()) && ((DynamicProperty) p).getItemType() == null) {
                data.set(p.getName(), convert(p, stored.get(p.getName())));
            }
        }
    }

    /** Takes the saved values of the form's fields (a parameter form's), without telling the listeners. */
    public void loadValues(Map<String, Object> values) {
        values.forEach((key, value) -> {
            IDataEntityProperty p = type.getProperty(key);
            if (p != null) {
                data.set(key, convert(p, value));
            }
        });
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, currentRows.getOrDefault(entry, 0));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : currentRows.getOrDefault(entry, 0));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = data;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
            }
            target = rows.get(row);
        }
        IDataEntityProperty property = target.getDataEntityType().getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        Object newValue = convert(property, value);
        if (Objects.equals(target.get(key), newValue)) {
            return;
        }
        target.set(key, newValue);
        dataChanged = true;
        if (initLevel == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, newValue)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    /** The value as the field's type holds it: text, int, long, decimal, boolean or date (yyyy-MM-dd); a referenced
     *  entity gives its id unless the field holds entities. */
    public static Object convert(IDataEntityProperty property, Object value) {
        Class<?> t = property.getPropertyType();
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject && !t.isInstance(value)) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || t == String.class || t == Object.class || t.isInstance(value)) {
            return value == null || t != String.class ? value : value.toString();
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (t == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s);
        }
        if (t == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s);
        }
        if (t == BigDecimal.class) {
            return new BigDecimal(s);
        }
        if (t == Boolean.class) {
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        if (t == Date.class) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + s, e);
            }
        }
        return value;
    }

    /** The entry that holds the field, or null for a field of the head. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item != null && item.getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        numberRows(rows);
        dataChanged = true;
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            numberRows(rows);
            dataChanged = true;
        }
    }

    /** An entry with a "seq" field numbers its rows from 1, as the platform's entries do. */
    private static void numberRows(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void forceClearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).getItemType() != null) {
                getEntryEntity(p.getName()).removeIf(FormDataModel::isEmptyRow);
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            boolean empty = v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || (v instanceof Number && ((Number) v).doubleValue() == 0);
            if (!empty) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }
}
