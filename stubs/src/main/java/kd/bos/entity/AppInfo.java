// Stand-in for the platform: what the metadata cache knows of a business app.
package kd.bos.entity;

public class AppInfo {

    private final String id;
    private final String number;
    private final String name;
    private final String cloudId;

    public AppInfo(String id, String number, String name, String cloudId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCloudId() {
        return cloudId;
    }
}
