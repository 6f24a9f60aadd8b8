// Stand-in for the platform: a data entity whose fields are those of its type. A reference field holds the id that
// was read and gives the referenced entity when asked; "a.b" follows field a to field b.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        IDataEntityProperty property = dataEntityType.getProperty(name);
        if (property != null) {
            return valueOf(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && dataEntityType.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("entity " + dataEntityType.getName() + " has no field " + name);
    }

    private Object valueOf(IDataEntityProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        if (!(property instanceof DynamicProperty)) {
            return value;
        }
        DynamicProperty dp = (DynamicProperty) property;
        if (dp.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            value = ORM.create().loadSingle(dp.getRefEntity(), value);
            values.put(name, value);
        } else if (dp.getItemType() != null && value == null) {
            value = new DynamicObjectCollection(dp.getItemType(), this);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        if (dataEntityType.getProperty(name) == null) {
            throw new IllegalArgumentException("entity " + dataEntityType.getName() + " has no field " + name);
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return dataEntityType.getProperty(name) != null;
    }

    /** The value as it was read, without following a reference. */
    public Object getRawValue(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public Object getPkValue() {
        return dataEntityType.getProperty("id") == null ? null : values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
