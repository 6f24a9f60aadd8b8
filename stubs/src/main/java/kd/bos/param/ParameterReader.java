// Stand-in for the platform's parameter reader: the system's public parameters (form bos_publicparametertpl) as the
// texts stored in t_bas_publicparameter.
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class ParameterReader {

    private ParameterReader() {
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        return new HashMap<>(texts("bos_publicparametertpl"));
    }

    /** The stored texts of a parameter form's rows in t_bas_publicparameter, by key. */
    public static Map<String, String> texts(String formId) {
        return DB.query(DBRoute.base, "SELECT fkey, fvalue FROM t_bas_publicparameter WHERE fformid = ?",
                new Object[] {formId}, rs -> {
                    Map<String, String> params = new HashMap<>();
                    while (rs.next()) {
                        params.put(rs.getString(1), rs.getString(2));
                    }
                    return params;
                });
    }
}
