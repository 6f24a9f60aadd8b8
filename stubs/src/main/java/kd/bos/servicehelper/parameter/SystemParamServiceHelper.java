// Stand-in for the platform's parameter helper. An app's parameters are the rows of t_bas_publicparameter whose
// fformid is the app id; the tenant's custom parameters are those of fformid "bos_customparameter". Values as texts.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.param.ParameterReader;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return ParameterReader.texts("bos_customparameter");
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return ParameterReader.texts(param.getAppId()).get(key);
    }
}
