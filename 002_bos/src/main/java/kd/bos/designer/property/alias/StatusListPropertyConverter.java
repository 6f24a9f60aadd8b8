package kd.bos.designer.property.alias;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The alias that the designer's property grid shows for a status list: the status names in list order, joined
 * with commas (e.g. "创建,审核中,已审核").
 */
public class StatusListPropertyConverter {

    private static final String STATUS_NAME = "statusname";

    public Object convert(List<Map<String, Object>> statusList) {
        StringJoiner alias = new StringJoiner(",");
        // A null list gives an empty alias.
        if (statusList == null) {
            return alias.toString();
        }
        for (Map<String, Object> item : statusList) {
            Object name = item.get(STATUS_NAME);
            // A localized name gives its value for the current locale.
            if (name instanceof LocaleString) {
                name = ((LocaleString) name).getLocaleValue();
            }
            // Null names are skipped, leaving no empty slot between commas.
            if (name != null) {
                alias.add(name.toString());
            }
        }
        return alias.toString();
    }
}
