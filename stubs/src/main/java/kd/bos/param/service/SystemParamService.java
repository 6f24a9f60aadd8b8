// Stand-in for the platform's system parameter service (called by name "SystemParamService"): one value of the
// system's public parameters (form bos_publicparametertpl), read as IParameterReaderService reads it.
package kd.bos.param.service;

import kd.bos.service.ServiceFactory;

public class SystemParamService {

    public Object loadPublicParameterFromCache(String key) {
        return ServiceFactory.getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_publicparametertpl").get(key);
    }
}
