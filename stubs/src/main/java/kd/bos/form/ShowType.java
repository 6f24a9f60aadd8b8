// Stand-in for the platform: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    Default, Modal
}
