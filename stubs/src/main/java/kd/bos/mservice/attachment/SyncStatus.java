// Stand-in for the platform's attachment micro-service: the state of a bill-file mapping row.
package kd.bos.mservice.attachment;

public enum SyncStatus {
    Success("1");

    private final String value;

    SyncStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
