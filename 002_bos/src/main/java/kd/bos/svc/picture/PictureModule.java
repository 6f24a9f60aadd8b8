package kd.bos.svc.picture;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 描述模块的一些信息，如模块包含了哪些 api。
 */
@SdkModule(
    name = "kd.bos.svc.picture",
    desc = "图片模块",
    includePackages = {"kd.bos.web.actions" }
)
public class PictureModule implements Module{
}
