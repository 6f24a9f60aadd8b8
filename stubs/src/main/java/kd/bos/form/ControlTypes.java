// Stand-in for the platform: turns a form configuration's JSON text back into its object.
package kd.bos.form;

import kd.bos.dataentity.serialization.SerializationUtils;

public final class ControlTypes {

    private ControlTypes() {
    }

    public static Object fromJsonStringToObj(String json) {
        return SerializationUtils.fromJsonString(json, FormConfig.class);
    }
}
