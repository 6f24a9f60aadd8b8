// Stand-in for the platform: the form micro-service.
package kd.bos.mservice.form;

public interface FormService {
    /** The app a form belongs to. */
    String getAppId(String formId);
}
