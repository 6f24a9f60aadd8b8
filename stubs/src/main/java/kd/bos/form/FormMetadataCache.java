// Stand-in for the platform's form metadata cache: a form's configuration from its row in bos_entityobject.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        DynamicObject form = ORM.create().queryOne("bos_entityobject", "*", new QFilter[] {new QFilter("number", "=", formId)});
        if (form == null) {
            throw new IllegalArgumentException("no form " + formId);
        }
        FormConfig config = new FormConfig();
        config.setEntityTypeId(form.getString("number"));
        config.setCaption(new LocaleString(form.getString("name")));
        DynamicObject app = form.getDynamicObject("bizappid");
        if (app != null) {
            config.setAppId(app.getString("id"));
            config.setBizAppNumber(app.getString("number"));
        }
        return config;
    }
}
