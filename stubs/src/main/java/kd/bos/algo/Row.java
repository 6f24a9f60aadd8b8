// Stand-in for the platform's algo engine: one row of a data set.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : values.getLong(field);
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : values.getInt(field);
    }

    public Boolean getBoolean(String field) {
        Object v = values.get(field);
        return v == null ? null : values.getBoolean(field);
    }
}
