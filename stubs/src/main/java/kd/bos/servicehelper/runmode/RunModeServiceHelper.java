// Stand-in for the platform's run-mode helper: entities hidden in this run mode are listed in the setting
// runmode.entityblacklist (comma separated, empty by default) and are filtered out on the given field.
package kd.bos.servicehelper.runmode;

import java.util.Arrays;

import kd.bos.host.HostSettings;
import kd.bos.orm.query.QFilter;

public final class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String field) {
        String blacklist = HostSettings.get("runmode.entityblacklist", "").trim();
        if (blacklist.isEmpty()) {
            return filters;
        }
        QFilter[] result = Arrays.copyOf(filters, filters.length + 1);
        result[filters.length] = new QFilter(field, "not in", Arrays.asList(blacklist.split("\\s*,\\s*")));
        return result;
    }
}
