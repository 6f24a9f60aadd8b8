// Stand-in for the platform: whom to tell (the plug-in) when a confirm box is answered.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.plugin = plugin;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
