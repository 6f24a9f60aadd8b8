// Stand-in for the platform: a label whose text the server sets.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        print("text " + text);
    }

    @Override
    public String getState() {
        return text == null ? "" : "text " + text;
    }
}
