/*
 * Edits an upload option map: whether multiple files are allowed, the accepted suffix, size and
 * count limits, the upload Url, temp storage, and whether pictures are compressed.
 * afterCreateNewData copies the "value" parameter into the model, using false or 0 for missing
 * flags and limits, and drops any query string from Url. On OK, getUploadConfig reads the model
 * back and rebuilds Url with tempstorage, uncompresspic and suffix query parameters in that order.
 * returnDefValue then returns the map to the parent and closes the form.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class UploadConfigEditPlugin extends AbstractPropertyPlugin {
	public static final String KEY_MULTIPLE = "Multiple";
	public static final String KEY_SUFFIX = "Suffix";
	public static final String KEY_LIMITSIZE = "LimitSize";
	public static final String KEY_LIMITCOUNT = "LimitCount";
	public static final String KEY_URL = "Url";
	public static final String KEY_TEMPSTORAGE = "TempStorage";
	public static final String KEY_UNCOMPRESSPIC = "UnCompresspic";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> value = getView().getFormShowParameter().getCustomParam("value");
		// Without a "value" parameter, the model keeps its own defaults.
		if (value == null) {
			return;
		}
		IDataModel model = getModel();
		model.setValue("Multiple", value.getOrDefault("Multiple", false));
		model.setValue("Suffix", value.get("Suffix"));
		model.setValue("LimitSize", value.getOrDefault("LimitSize", 0));
		model.setValue("LimitCount", value.getOrDefault("LimitCount", 0));
		Object url = value.get("Url");
		if (StringUtils.isNotBlank(url) && url.toString().contains("?")) {
			// The split pattern escapes "?", so only the text before the first question mark is
			// kept for editing.
			url = url.toString().split("\\?")[0];
		}
		model.setValue("Url", url);
		model.setValue("TempStorage", value.getOrDefault("TempStorage", false));
		model.setValue("UnCompresspic", value.getOrDefault("UnCompresspic", false));
	}

	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equalsIgnoreCase("btnok")) {
			returnDefValue();
		}
	}

	private void returnDefValue() {
		Map<String, Object> para = new HashMap();
		para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
		para.put("value", getUploadConfig());

		// The parameter map is returned directly here, not wrapped in a list.
		getView().returnDataToParent(para);
		getView().close();
	}

	private Object getUploadConfig() {
		Map<String, Object> option = new HashMap(16);
		IDataModel model = getModel();
		String suffix = (String) model.getValue("Suffix");
		option.put("Multiple", model.getValue("Multiple"));
		option.put("Suffix", suffix);
		option.put("LimitSize", model.getValue("LimitSize"));
		option.put("LimitCount", model.getValue("LimitCount"));
		String url = (String) model.getValue("Url");
		// The cast assumes a Boolean value is always present.
		boolean isTempStorage = ((Boolean) model.getValue("TempStorage")).booleanValue();
		boolean uncompresspic = ((Boolean) model.getValue("UnCompresspic")).booleanValue();

		// hasParam records whether a "?" has already been written, so later parameters are joined
		// with "&". For example, Url "/up" with temp storage on, uncompress off and suffix "jpg"
		// becomes "/up?tempstorage=true&suffix=jpg".
		boolean hasParam = false;
		if (isTempStorage) {
			option.put("Url", url.split("\\?")[0] + "?tempstorage=" + isTempStorage);
			hasParam = true;
		} else {
			option.put("Url", url.split("\\?")[0]);
		}
		if (uncompresspic) {
			option.put("Url", option.get("Url")
					+ (hasParam ? "&uncompresspic=" + uncompresspic : "?uncompresspic=" + uncompresspic));
			hasParam = true;
		}
		if (StringUtils.isNotBlank(suffix)) {
			option.put("Url",
					option.get("Url") + (hasParam ? "&suffix=" + suffix : "?suffix=" + suffix));
		}

		option.put("TempStorage", Boolean.valueOf(isTempStorage));
		option.put("UnCompresspic", Boolean.valueOf(uncompresspic));
		// The "_Type_" tag marks the map as an UploadOption.
		option.put("_Type_", "UploadOption");
		return option;
	}
}
