/*
 * Registers the watermark SDK module, naming kd.bos.form.plugin as its included package.
 */
package kd.bos.svc.watermark;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.svc.watermark", desc = "水印模块", includePackages = {"kd.bos.form.plugin"})
public class WaterMarkModule implements Module {
}
