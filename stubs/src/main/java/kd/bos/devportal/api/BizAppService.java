// Stand-in for the platform: the developer portal's business app service.
package kd.bos.devportal.api;

public interface BizAppService {
    String getAppIdByFormNum(String formNumber);

    String getAppIdByAppNumber(String appNumber);
}
