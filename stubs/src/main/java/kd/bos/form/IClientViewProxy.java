// Stand-in for the platform: calls that go to the client side of a form.
package kd.bos.form;

import kd.bos.form.control.EntryState;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    EntryState getEntryState(String key);
}
