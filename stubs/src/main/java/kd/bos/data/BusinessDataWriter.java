// Stand-in for the platform's data writer: saves and deletes entities through the ORM stand-in.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] rows = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            rows[i] = (DynamicObject) objs[i];
        }
        return ORM.create().save(rows);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        ORM.create().delete(type.getName(), pks);
    }
}
