// Stand-in for the platform's attachment micro-service: the operations on attachments (value stored in the op log).
package kd.bos.mservice.attachment;

public enum AttachmentOpType {
    Upload("1"), Download("2"), Delete("3"), Rename("4"), Mark("5"), Preview("6"), DownloadFromUrl("7");

    private final String value;

    AttachmentOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
