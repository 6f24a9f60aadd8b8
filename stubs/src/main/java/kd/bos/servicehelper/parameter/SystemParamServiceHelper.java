// Stand-in for the platform's parameter helper. An app's parameters are the rows of t_bas_publicparameter whose
// fformid is the app id; the tenant's custom parameters are those of fformid "bos_customparameter". Values as texts.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    private static Map<String, String> rows(String formId) {
        return DB.query(DBRoute.base, "SELECT fkey, fvalue FROM t_bas_publicparameter WHERE fformid = ?", new Object[] {formId}, rs -> {
            Map<String, String> params = new HashMap<>();
            while (rs.next()) {
                params.put(rs.getString(1), rs.getString(2));
            }
            return params;
        });
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return rows("bos_customparameter");
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return rows(param.getAppId()).get(key);
    }
}
