// Stand-in for the platform: a text in several languages, keyed by locale id (zh_CN, en_US...).
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    private static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    private static String currentLocale() {
        return RequestContext.get().getLang().name();
    }

    public String getLocaleValue() {
        String value = get(currentLocale());
        return value != null ? value : get(ZH_CN);
    }

    public void setLocaleValue(String value) {
        put(currentLocale(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
