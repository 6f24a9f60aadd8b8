// Stand-in for the platform's ISV service: the current ISV is the one of the host's settings isv.id and isv.name
// (read at each call, so a System property switches it).
package kd.bos.isv;

import kd.bos.host.HostSettings;

public final class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(HostSettings.get("isv.id", ""), HostSettings.get("isv.name", ""));
    }
}
