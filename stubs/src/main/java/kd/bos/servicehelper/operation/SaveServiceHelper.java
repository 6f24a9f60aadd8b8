// Stand-in for the platform's save service: writes entities through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        return ORM.create().save(objs);
    }

    public static void update(DynamicObject[] objs) {
        ORM.create().save(objs);
    }
}
