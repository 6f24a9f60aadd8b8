/*
 * Holds one watermark's settings as plain mutable fields, kept as strings and boxed values so that
 * any of them can be null when unset. Only the type decides isVisible, and cloneObj gives a
 * field-by-field copy that can be changed without touching the original.
 */
package kd.bos.form.watermark;

import java.io.Serializable;

/**
 * The settings of one watermark: its type (0 none, 1 text, 2 picture, 3 picture over text, 4 picture beside text,
 * 5 from a plug-in), the text type, text, picture and drawing options, and whether previews and downloads carry it.
 */
public class WaterMark implements Serializable {

	/**
	 * Fixes the serialized form's identity, so copies written before a field change still read
	 * back while this stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as text, not a number, so callers compare it as a string, as isVisible does.
	 */
	private String type;
	private String textType;
	private String text;
	private String picture;
	private String fontSize;
	private String color;
	/**
	 * Boxed, so an unset opacity is null rather than zero and callers must check for it before
	 * unboxing.
	 */
	private Integer globalAlpha;
	private String level;
	private String objectId;
	private String plugin;
	/**
	 * Boolean, not boolean: null means not set, so these two flags each have three states.
	 */
	private Boolean addPreviewWatermark;
	private Boolean addDownloadWatermark;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTextType() {
		return textType;
	}

	public void setTextType(String textType) {
		this.textType = textType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Integer getGlobalAlpha() {
		return globalAlpha;
	}

	public void setGlobalAlpha(Integer globalAlpha) {
		this.globalAlpha = globalAlpha;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public Boolean getAddPreviewWatermark() {
		return addPreviewWatermark;
	}

	public void setAddPreviewWatermark(Boolean addPreviewWatermark) {
		this.addPreviewWatermark = addPreviewWatermark;
	}

	public Boolean getAddDownloadWatermark() {
		return addDownloadWatermark;
	}

	public void setAddDownloadWatermark(Boolean addDownloadWatermark) {
		this.addDownloadWatermark = addDownloadWatermark;
	}

	/**
	 * A mark is shown unless its type is blank or "0".
	 */
	public boolean isVisible() {
		// Only the check for blank trims: a padded value such as " 0 " is not equal to the
		// constant and so counts as visible.
		return type != null && !type.trim().isEmpty() && !WaterMarkCache.TYPE_INVISIBLE.equals(type);
	}

	/**
	 * Every field is a String, Integer or Boolean, all immutable, so sharing the references gives
	 * a copy whose later setter calls never affect this object.
	 */
	public WaterMark cloneObj() {
		WaterMark copy = new WaterMark();
		copy.type = type;
		copy.textType = textType;
		copy.text = text;
		copy.picture = picture;
		copy.fontSize = fontSize;
		copy.color = color;
		copy.globalAlpha = globalAlpha;
		copy.level = level;
		copy.objectId = objectId;
		copy.plugin = plugin;
		copy.addPreviewWatermark = addPreviewWatermark;
		copy.addDownloadWatermark = addDownloadWatermark;
		return copy;
	}
}
