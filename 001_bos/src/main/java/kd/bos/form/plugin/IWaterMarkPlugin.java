/*
 * Hook that lets a form plugin supply a watermark; by default it does nothing.
 */
package kd.bos.form.plugin;

import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IWaterMarkPlugin {
	
	default void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e) {

	}
}
