// Stand-in for the platform's attachment micro-service: where an attachment is held (panel: bos_attachment, field:
// bd_attachment, url: a link to a stored file).
package kd.bos.mservice.attachment;

public enum AttachmentType {
    attachmentpanel("1"), attachmentfield("2"), attachmenturl("3");

    private final String value;

    AttachmentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a value or of a name; null when there is none. */
    public static AttachmentType getTypeByValue(String value) {
        for (AttachmentType t : values()) {
            if (t.value.equals(value) || t.name().equals(value)) {
                return t;
            }
        }
        return null;
    }
}
