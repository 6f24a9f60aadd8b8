// Stand-in for the platform: the operation a request runs (app, form, operation), kept per thread.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;
    private String formId;
    private String formName;
    private String opKey;
    private String opMethod;

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
