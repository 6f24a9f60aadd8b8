// Stand-in for the platform's ORM over the H2 database: an entity is the table of the same name, a field its column,
// "id" the key. Entities are read whole; a query's field list decides only the shape of flat rows and data sets.
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM " + entityName + where(type, filters, params)
                + (orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY " + orderBy);
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> read(type, rs));
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadSingle(String entityName, Object pk) {
        return queryOne(entityName, "*", new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject[] load(String entityName, Object[] pks) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject obj : query(entityName, "*", new QFilter[] {new QFilter("id", "in", pks)})) {
            byId.put(String.valueOf(obj.getPkValue()), obj);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = byId.get(String.valueOf(pk));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Flat rows holding exactly the listed fields ("*" for all columns); a reference field gives its id. */
    public DynamicObjectCollection queryFlat(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection full = query(entityName, selectFields, filters, orderBy);
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : full.getDynamicObjectType().getProperties()) {
                fields.add(new String[] {p.getName(), p.getName()});
            }
        } else {
            for (String f : selectFields.split(",")) {
                String[] parts = f.trim().split("(?i)\\s+as\\s+");
                fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        DynamicObjectType flat = new DynamicObjectType(entityName);
        for (String[] f : fields) {
            IDataEntityProperty p = full.getDynamicObjectType().getProperty(f[0]);
            flat.addProperty(f[1], p == null ? Object.class : p.getPropertyType());
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(flat, null);
        for (DynamicObject obj : full) {
            DynamicObject row = new DynamicObject(flat);
            for (String[] f : fields) {
                row.set(f[1], f[0].contains(".") ? obj.get(f[0]) : obj.getRawValue(f[0]));
            }
            rows.add(row);
        }
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(queryFlat(entityName, selectFields, filters, orderBy));
    }

    /** Inserts new entities (a missing id is generated) and updates those already stored; answers their ids. */
    public Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = saveOne(objs[i]);
        }
        return pks;
    }

    private Object saveOne(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        MainEntityType table = EntityMetadataCache.getDataEntityType(entity);
        Object pk = obj.getPkValue();
        boolean newKey = pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty();
        boolean exists = !newKey && loadSingle(entity, pk) != null;
        if (newKey) {
            IDataEntityProperty idProp = table.getProperty("id");
            long id = DB.genLongId(entity);
            pk = idProp != null && idProp.getPropertyType() == String.class ? String.valueOf(id) : (Object) id;
            obj.set("id", pk);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : table.getProperties()) {
            if ("id".equals(p.getName()) || !obj.containsProperty(p.getName()) || ((DynamicProperty) p).getItemType() != null) {
                continue;
            }
            Object value = toColumnValue(obj.getRawValue(p.getName()));
            if (((DynamicProperty) p).getRefEntity() != null && value != null && "0".equals(value.toString())) {
                value = null; // a reference to id 0 is an empty reference
            }
            if (value == null && !exists) {
                continue;
            }
            columns.add(p.getName());
            values.add(value);
        }
        if (exists) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(entity).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            values.add(pk);
            DB.update(DBRoute.base, sql.append(" WHERE id = ?").toString(), values.toArray());
        } else {
            columns.add(0, "id");
            values.add(0, pk);
            String sql = "INSERT INTO " + entity + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
            DB.update(DBRoute.base, sql, values.toArray());
        }
        return pk;
    }

    private static Object toColumnValue(Object value) {
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    public void delete(String entityName, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return;
        }
        List<Object> params = new ArrayList<>();
        String cond = new QFilter("id", "in", Arrays.asList(pks)).toSql(EntityMetadataCache.getDataEntityType(entityName), params);
        DB.update(DBRoute.base, "DELETE FROM " + entityName + " WHERE " + cond, params.toArray());
    }

    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(f.toSql(type, params));
                }
            }
        }
        return sql.toString();
    }

    private static DynamicObjectCollection read(MainEntityType type, ResultSet rs) throws Exception {
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String name = EntityMetadataCache.fieldName(md.getColumnLabel(i));
                IDataEntityProperty p = type.getProperty(name);
                Object value = rs.getObject(i);
                if (value == null && p instanceof DynamicProperty) {
                    value = ((DynamicProperty) p).getDefaultValue();
                } else if (p != null && p.getPropertyType() == LocaleString.class && value != null) {
                    value = new OrmLocaleValue(value.toString());
                } else if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
                    value = new java.util.Date(((java.util.Date) value).getTime());
                } else if (value instanceof java.time.temporal.Temporal) {
                    value = rs.getTimestamp(i) == null ? null : new java.util.Date(rs.getTimestamp(i).getTime());
                }
                obj.set(name, value);
            }
            rows.add(obj);
        }
        return rows;
    }
}
