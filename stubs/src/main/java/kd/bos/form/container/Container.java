// Stand-in for the platform: a panel of controls; controls added at run time become controls of the form.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;

public class Container extends Control {

    public void addControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            view.addControl(String.valueOf(item.get("key")), new Control());
        }
        print("add controls " + SerializationUtils.toJsonString(items));
    }
}
