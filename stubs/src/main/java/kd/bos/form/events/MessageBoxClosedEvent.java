// Stand-in for the platform: a confirm box was answered.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, MessageBoxResult result) {
        super(source);
        this.result = result;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
