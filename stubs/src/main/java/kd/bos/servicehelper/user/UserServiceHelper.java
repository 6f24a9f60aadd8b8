// Stand-in for the platform's user helper, over the table bos_user.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** {id, name} of each user found. */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject user : ORM.create().query("bos_user", "id,name", new QFilter[] {new QFilter("id", "in", userIds)})) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", user.getLong("id"));
            info.put("name", user.getLocaleString("name").getLocaleValue());
            result.add(info);
        }
        return result;
    }
}
