// Stand-in for the platform's ISV service helper: hands on to the ISV service stand-in.
package kd.bos.servicehelper;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

public final class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
