// Stand-in for the platform's business data service: loads and saves whole entities through the ORM stand-in.
// The "FromCache" variants read the database each time.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.create().load(type.getName(), pks);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.create().loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        // The selectFields argument is ignored in this stub, so the whole entity loads, whereas
        // the platform's helper loads only the listed fields.
        return ORM.create().loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entityName, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, selectFields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return byPk(ORM.create().query(entityName, selectFields, filters, orderBy).toArray(new DynamicObject[0]));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(ORM.create().load(entityName, pks));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        // The selectFields argument is ignored here as well, so the whole entity loads rather than
        // only the listed fields.
        return ORM.create().loadSingle(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        return ORM.create().save(objs);
    }
}
