// Stand-in for the platform: what the metadata cache knows of a business app.
package kd.bos.entity;

public class AppInfo {

    private final String cloudId;

    public AppInfo(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudId() {
        return cloudId;
    }
}
