// Stand-in for the platform: the base of the designer's property editor plug-ins.
package kd.bos.designer.property;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {
}
