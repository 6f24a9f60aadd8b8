// Stand-in for the platform's management centre helper: the apps switched off there (bos_devportal_bizapp.enable = '0').
package kd.bos.servicehelper.smc;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class ManageServiceHelper {

    private ManageServiceHelper() {
    }

    public static Set<String> getDisabledAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject app : ORM.create().query("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("enable", "=", "0")})) {
            ids.add(app.getString("id"));
        }
        return ids;
    }
}
