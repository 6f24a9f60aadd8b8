// Stand-in for the platform's query filter: field, compare operator and value, joined with or.
// A field "a.b" follows the reference field a to field b of the referenced entity.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The SQL condition on the entity's table; the values are added to params in order. */
    public String toSql(DynamicObjectType type, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(condition(type, property, params));
        for (Object[] nest : nests) {
            sql.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSql(type, params));
        }
        return sql.append(')').toString();
    }

    private String condition(DynamicObjectType type, String field, List<Object> params) {
        int dot = field.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = type.getProperty(field.substring(0, dot).trim());
            if (head instanceof DynamicProperty && ((DynamicProperty) head).getRefEntity() != null) {
                String ref = ((DynamicProperty) head).getRefEntity();
                return head.getName() + " IN (SELECT id FROM " + ref + " WHERE "
                        + condition(EntityMetadataCache.getDataEntityType(ref), field.substring(dot + 1), params) + ")";
            }
        }
        String column = field.trim();
        switch (cp) {
            case "in":
            case "not in":
                List<Object> items = items(value);
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                params.addAll(items);
                return column + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(",", java.util.Collections.nCopies(items.size(), "?")) + ")";
            case "is null":
                return column + " IS NULL";
            case "is not null":
                return column + " IS NOT NULL";
            case "=":
                if (value == null) {
                    return column + " IS NULL";
                }
                params.add(value);
                return column + " = ?";
            case "!=":
            case "<>":
                if (value == null) {
                    return column + " IS NOT NULL";
                }
                params.add(value);
                return column + " <> ?";
            case "like":
            case "not like":
            case ">":
            case ">=":
            case "<":
            case "<=":
                params.add(value);
                return column + " " + cp.toUpperCase(Locale.ROOT) + " ?";
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        List<Object> list = new ArrayList<>();
        if (value != null) {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
