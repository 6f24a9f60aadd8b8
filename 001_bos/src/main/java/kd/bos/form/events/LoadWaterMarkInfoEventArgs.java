/*
 * An event object that a plug-in fills through setWaterMark; getWaterMark returns null until then,
 * and the source is whatever the constructor receives.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.watermark.WaterMark;

/**
 * Carries the watermark that a custom watermark plug-in sets.
 */
public class LoadWaterMarkInfoEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private WaterMark waterMark;

	public LoadWaterMarkInfoEventArgs(Object source) {
		super(source);
	}

	public WaterMark getWaterMark() {
		return waterMark;
	}

	public void setWaterMark(WaterMark waterMark) {
		this.waterMark = waterMark;
	}
}
