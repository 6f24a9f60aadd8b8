// Stand-in for the platform: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Save
}
