// Stand-in for the platform's business app service, over the tables bos_entityobject and bos_devportal_bizapp.
package kd.bos.devportal.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BizAppServiceImpl implements BizAppService {

    @Override
    public String getAppIdByFormNum(String formNumber) {
        DynamicObject form = ORM.create().queryOne("bos_entityobject", "bizappid", new QFilter[] {new QFilter("number", "=", formNumber)});
        Object appId = form == null ? null : form.getRawValue("bizappid");
        return appId == null ? null : appId.toString();
    }

    @Override
    public String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = ORM.create().queryOne("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("id");
    }
}
