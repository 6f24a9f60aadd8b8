// Stand-in for the platform's parameter helper service.
package kd.bos.param.service;

public interface IParameterHelperService {

    /** The org whose parameters hold for the whole tenant. */
    long getParamRootOrgId();
}
