// Stand-in for the platform's attachment micro-service: the kind of control that holds an attachment.
package kd.bos.mservice.attachment;

public enum FieldType {
    Single("0"), AttachmentPanel("1"), AttachmentEdit("2");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
