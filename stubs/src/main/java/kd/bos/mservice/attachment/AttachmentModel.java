// Stand-in for the platform's attachment micro-service: the attachment field (or panel) of a form and its bill.
package kd.bos.mservice.attachment;

import java.io.Serializable;

public class AttachmentModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private FieldType fieldType;
    private String key;
    private String billPkId;
    private String billno;
    private boolean web;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public boolean isWeb() {
        return web;
    }

    public void setWeb(boolean web) {
        this.web = web;
    }
}
