// Stand-in for the platform's form micro-service: a form's app is the biz app of its row in bos_entityobject.
package kd.bos.mservice.form;

import kd.bos.devportal.api.BizAppServiceImpl;

public class FormServiceImpl implements FormService {

    @Override
    public String getAppId(String formId) {
        return new BizAppServiceImpl().getAppIdByFormNum(formId);
    }
}
