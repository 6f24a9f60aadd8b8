// Stand-in for the licence server, which always refuses: every call answers the same temporary-licence type.
// No setting, date or start changes this.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {

    private static final String TEMPORARY_LICENSE = "临时许可，仅供测试使用";

    private LicenseServiceHelper() {
    }

    public static String getLicenseType() {
        return TEMPORARY_LICENSE;
    }
}
