/*
 * Shows the thumbnail parameters of a picture control in an entry grid and can return them to the
 * designer. On new data, rows come from the "ThumbnailsParam" list inside the custom param
 * "context". When context passes its checks, the confirm and row buttons are hidden and both
 * fields disabled. Cancel closes the dialog. Confirm validates every row first, then returns the
 * list with the calling item's identifiers, and shows an error notice if validation fails.
 */
package kd.bos.designer.property.picture;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 图片控件属性的 图片缩略图参数配置插件
 */
public class ThumbnailsParamPlugin extends AbstractFormPlugin {

	private static final String KEY_BUTTON_CANCEL = "btncancel";
	private static final String KEY_THUMBNAILSPARAM_ENTRY = "thumbnailsparam";
	private static final String KEY_SCALE = "scale";
	private static final String KEY_THUMBNAILSTAG = "thumbnailstag";
	private static final String KEY_BUTTON_CONFIRM = "btnconfirm";
	private static final String KEY_BUTTON_ADDROW = "advconbaritemap";
	private static final String KEY_BUTTON_DELETEROW = "advconbaritemap1";

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		List<List<Map<String, Object>>> context = this.getView()
				.getFormShowParameter().getCustomParam("context");
		if (context == null || context.isEmpty() || context.get(0) == null || context.get(0).isEmpty()) {
			return;
		}
		// Only the first map of the first list in context is read; its "ThumbnailsParam" list
		// yields one entry row per element, row i taking "scale" and "thumbnailsTag" of element i.
		List<Map<String, Object>> params = (List<Map<String, Object>>) context.get(0).get(0).get("ThumbnailsParam");
		if (params != null && !params.isEmpty()) {
			this.getModel().batchCreateNewEntryRow(KEY_THUMBNAILSPARAM_ENTRY, params.size());
			for (int i = 0; i < params.size(); i++) {
				Map<String, Object> param = params.get(i);
				getModel().setValue(KEY_SCALE, param.get(KEY_SCALE), i);
				getModel().setValue(KEY_THUMBNAILSTAG, param.get("thumbnailsTag"), i);
			}
		}

		// Reached whenever context passed the checks above, even with no params: confirm, add-row
		// and delete-row are hidden and both fields disabled for all rows (-1). An empty context
		// returns early and leaves them editable.
		this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_CONFIRM, KEY_BUTTON_ADDROW, KEY_BUTTON_DELETEROW);
        FieldEdit scaleFieldEdit = this.getControl(KEY_SCALE);
        FieldEdit tagFieldEdit = this.getControl(KEY_THUMBNAILSTAG);
        scaleFieldEdit.setEnable("",false,-1);
        tagFieldEdit.setEnable("",false,-1);
	}

	@Override
	public void initialize() {
		this.addClickListeners(KEY_BUTTON_CANCEL, KEY_BUTTON_CONFIRM);
	}

	@Override
	public void click(EventObject evt) {
		Button button = (Button) evt.getSource();
		String key = button.getKey();
		if (KEY_BUTTON_CONFIRM.equals(key)) {
			if (inputValidate()) {
				returnDataToDesigner();
				getView().close();
			}else {
				this.getView().showErrorNotification(ResManager.loadKDString("【缩放比例】值无效,【缩略图标识】不能重复，且只能为字母数字和下划线",
						"ThumbnailsParamPlugin_0", "bos-designer-plugin", new Object[0]));
			}
		} else if (KEY_BUTTON_CANCEL.equals(key)) {
			getView().close();
		}
	}

	/**
	 * 数据校验，
	 * 
	 * 缩放比例（0，1]缩略图标识字母数字_
	 */
	private boolean inputValidate() {
		Set<String> tagRecord = new HashSet<>(16);
		// Per row, scale must lie in (0, 1], so 0.5 and 1 pass while 0 and 1.5 fail, and the tag
		// must be non-blank and made only of letters, digits and underscore; the first bad row
		// returns false.
		for (int i = 0; i < getModel().getEntryRowCount(KEY_THUMBNAILSPARAM_ENTRY); i++) {

			BigDecimal scale = (BigDecimal) (getModel().getValue(KEY_SCALE, i));
			String thumbnailsTag = (String) getModel().getValue(KEY_THUMBNAILSTAG, i);
			if (scale.compareTo(BigDecimal.ONE) > 0 || scale.compareTo(BigDecimal.ZERO) <= 0
					|| StringUtils.isBlank(thumbnailsTag) || !thumbnailsTag.matches("[A-Za-z_0-9]*")) {
				return false;
			}
			tagRecord.add(thumbnailsTag);
		}
		// Duplicates are caught through the set size: tags "small" and "small" give a set of 1
		// against 2 rows, hence false. With zero rows the result is true.
		return tagRecord.size() == getModel().getEntryRowCount(KEY_THUMBNAILSPARAM_ENTRY);
	}

	/**
	 * 返回所有的缩略图参数
	 */
	@SuppressWarnings("unchecked")
	private void returnDataToDesigner() {
		List<ThumbnailsParameter> thumbnailsParams = new ArrayList<>(10);
		Map<String, Object> param = new HashMap<>(16);
		for (int i = 0; i < getModel().getEntryRowCount(KEY_THUMBNAILSPARAM_ENTRY); i++) {
			ThumbnailsParameter thumbnailsParameter = new ThumbnailsParameter();
			// Both values are stored as strings, so a BigDecimal scale of 0.50 becomes "0.50".
			thumbnailsParameter.setThumbnailsTag(getModel().getValue(KEY_THUMBNAILSTAG, i).toString());
			thumbnailsParameter.setScale(getModel().getValue(KEY_SCALE, i).toString());
			thumbnailsParams.add(thumbnailsParameter);
		}
		// itemId, metaType and propertyName from the show parameter go back unchanged, with the
		// list under "value".
		param.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
		param.put("metaType",
				getView().getFormShowParameter().getCustomParams().get("metaType"));
		param.put("propertyName",
				getView().getFormShowParameter().getCustomParams().get("propertyName"));
		param.put("value", thumbnailsParams);
		getView().returnDataToParent(param);
	}
}
