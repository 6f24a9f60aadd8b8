/*
 * Backs the form for creating, viewing and editing one picture resource: it locks fields by
 * operation status, rebuilds the category path and checks it, and composes the stored URL furl0
 * from path, file name and format. Choosing a category fires propertyChanged, which calls setPath
 * to write fpath. Writing fpath fires propertyChanged again, and that call checks the path's
 * characters and shows a field tip. Before an operation runs, beforeDoOperation checks the path
 * again, cancels the operation if it is invalid, and then writes furl0.
 */
package kd.bos.designer.property.picture;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.picture.common.PictureResourceKit;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.upload.UploadOption;

/**
 * 图片编辑插件。
 **/
public class PictureResourcePlugin extends AbstractFormPlugin implements ClickListener {

	// 基础属性
	private static final String BTN_UPLOAD = "btnupload";
	private static final String FPATH = "fpath";
	private static final String FURL_0 = "furl0";
	private static final String CATEGORY_ID = "categoryid";
	private static final String FNAME = "fname";
	private static final String BOS_PICTURE = "bos-picture";

	@Override
	public void initialize() {
		String[] btnKeys = new String[] { "btncancel", BTN_UPLOAD, "btnok", FPATH };
		addClickListeners(btnKeys);
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		String currentIsv = ISVService.getISVInfo().getId();
		// The path field is locked only when the current ISV id is non-blank and differs, ignoring
		// case, from the one literal it is compared with; a blank id leaves the field editable.
		if(StringUtils.isNotBlank(currentIsv) && !"kingdee".equalsIgnoreCase(currentIsv)) {
			getView().setEnable(false, new String[] { FPATH });
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		OperationStatus status = parameter.getStatus();
		Object fullPath = this.getModel().getValue(FURL_0);
		// The file name shown is the last path segment without its extension when it has one dot, so
		// "/images/a/logo.png" gives "logo" and the extension comes back from fformat when saving; a
		// name with more dots, "logo.v2.png", is shown whole and saved as it is.
		if(StringUtils.isNotBlank(fullPath)) {
			String fileName = StringUtils.substringAfterLast(fullPath.toString(), "/");
			if(fileName.indexOf('.') == fileName.lastIndexOf('.'))
				fileName = StringUtils.substringBefore(fileName, ".");
			this.getModel().setValue("ffilename", fileName);
		}
		// The URL field is locked in every branch, since beforeDoOperation always rebuilds it from
		// the path, the file name and the format.
		if (status == OperationStatus.VIEW) {
			// 查看
			this.getView().setEnable(false,
					new String[] { CATEGORY_ID, "ftag", FURL_0, "fnumber", FNAME });
		} else if (status == OperationStatus.EDIT) {
			// 编辑
			this.getView().setEnable(false, new String[] { CATEGORY_ID, FURL_0 });
		} else if (status == OperationStatus.ADDNEW) {
			// 新增
			this.getView().setEnable(false, new String[] { FURL_0 });
		} else {
			// 其他状态
			this.getView().setEnable(false,
					new String[] { CATEGORY_ID, FPATH, "ftag", FURL_0, "fnumber", FNAME });
		}
		// The ISV id is written into the model on every bind, so the current ISV is stored with
		// the record.
		String currentIsv = ISVService.getISVInfo().getId();
		this.getModel().setValue("isv", currentIsv);
		String name = "";
		// The selector passes "id" for an existing picture and null for a new one. The name is
		// reloaded in the current locale, and the zh_CN value is used when that locale's value is
		// empty.
		Object id = this.getView().getFormShowParameter().getCustomParam("id");
		if(!ObjectUtils.isEmpty(id)) {
			DynamicObject pictureInfo = BusinessDataServiceHelper.loadSingle(id, "ide_pictureresediter", "fname");
			if (pictureInfo != null) {
				Object fname = pictureInfo.get("fname");
				if(fname != null) {
					name = ((OrmLocaleValue)fname).getLocaleValue();
					if(StringUtils.isEmpty(name))
						name = ((OrmLocaleValue)fname).getLocaleValue_zh_CN();
					this.getModel().setValue(FNAME, name);
				}
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Closing the form skips the unsaved-change check, so closing never asks the user to
		// confirm.
		e.setCheckDataChange(false);
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		// 处理相关的点击事件
		switch (btn.getKey().toLowerCase()) {
		case BTN_UPLOAD: {
			UploadOption opt = new UploadOption();
			opt.setMultiple(true);
			opt.setTitle(ResManager.loadKDString("上传图片", "PictureResourcePlugin_0", "bos-designer-plugin", new Object[0]));
			opt.setSuffix(".png");
			// The upload dialog reports back under the button key as its action id, which is
			// separate from the "edit" action handled in closedCallBack.
			this.getView().showUpload(opt, BTN_UPLOAD);
			break;
		}
		case "btncancel": {
			this.getView().close();
			break;
		}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// Only the "edit" action is handled. A non-null return becomes the new fpath, which then
		// runs the path check in propertyChanged.
		if ("edit".equals(actionId)) {
			Object path = event.getReturnData();
			if (path != null) {
				this.getModel().setValue(FPATH, path);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// A null path becomes the text "null" and goes through both checks. The two checks run
		// independently, so a bad path can show both the field tip and the notification, and
		// either one cancels the operation.
		String categoryPath = String.valueOf(this.getView().getModel().getValue(FPATH));
		FieldTip fieldTip = this.genFieldTip(FPATH);
		if (!PictureResourceKit.checkPathValidity(categoryPath)) {
			this.getView().showFieldTip(fieldTip);
			args.setCancel(true);
		}
		if(!PictureResourceKit.checkPathCategoryValidity(categoryPath)) {
			// 路径错误时提示分类路径格式不符合规范，请根据静态资源git仓库地址填写，路径规范：/icons/...、/images/...、/kingdee/领域标识/images/...
			this.getView().showTipNotification(ResManager.loadKDString("路径错误时提示分类路径格式不符合规范，请根据静态资源git仓库地址填写，路径规范：/icons/...、/images/...、/kingdee/领域标识/images/...", "ImageAction_5", BOS_PICTURE, new Object[0]));
			args.setCancel(true);
		}
		
		// furl0 is rebuilt even when the operation was just cancelled. A file name that already
		// has a dot is used as it is; otherwise ".format" is appended. For example, "/images/a/" +
		// "logo" + "png" gives "/images/a/logo.png". The join assumes the path ends with "/", as
		// setPath always produces.
		Object path = this.getModel().getValue(FPATH);
		Object fileName = this.getModel().getValue("ffilename");
		Object format = this.getModel().getValue("fformat");
		Object fullPath;
		if(fileName.toString().contains(".")) {
			fullPath = path.toString() + fileName.toString();
		}else {
			fullPath = path.toString() + fileName.toString() + "." + format;
		}
		this.getModel().setValue(FURL_0, fullPath);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		boolean isCategoryChanged = e.getProperty().getName().equals(CATEGORY_ID);
		boolean isPath = e.getProperty().getName().equals(FPATH);
		// A newly selected category unlocks and clears the URL and derives the path. Clearing the
		// category locks the URL and clears it, but leaves fpath as it was.
		if (isCategoryChanged) {
			if (e.getChangeSet()[0].getNewValue() != null) {
				this.getView().setEnable(true, new String[] { FURL_0 });
				this.getModel().setValue(FURL_0, "");
				this.setPath();
			} else {
				this.getView().setEnable(false, new String[] { FURL_0 });
				this.getModel().setValue(FURL_0, "");
			}
		}
		if (isPath) {
			String categoryPath = String.valueOf(this.getView().getModel().getValue(FPATH));
			FieldTip fieldTip = this.genFieldTip(FPATH);
			if (!PictureResourceKit.checkPathValidity(categoryPath)) {
				this.getView().showFieldTip(fieldTip);
			}
			else {
				fieldTip.setSuccess(true);
				this.getView().showFieldTip(fieldTip);
			}
		}
	}
	
	/**
     * 图片格式检查提示类。
     */
	private FieldTip genFieldTip(String fieldKey) {
		// The tip starts as a failure; callers set success to true when the path passes.
		FieldTip fieldTip = new FieldTip();
        fieldTip.setTip(ResManager.loadKDString("仅支持英文字符、数字、-、_、空格和/", "ImageAction_4", BOS_PICTURE, new Object[0]));
        fieldTip.setFieldKey(fieldKey);
        fieldTip.setTipsType(FieldTip.FieldTipsTypes.others);
        fieldTip.setLevel(FieldTip.FieldTipsLevel.Info);
        fieldTip.setSuccess(false);
        return fieldTip;
	}
	
	private void setPath() {
		DynamicObject category = (DynamicObject)this.getModel().getValue(CATEGORY_ID);
		// setPath is called only after a non-null category is chosen. It loads the category by
		// primary key and maps its long number to a path with a leading and a trailing slash:
		// "images.a" becomes "/images/a/".
		DynamicObject categoryObj = BusinessDataServiceHelper.loadSingle(category.getPkValue(), "bos_resourcecategory");
		String longNumber = (String) categoryObj.get("longnumber");
		String path = "/" + longNumber.replace(".", "/") + "/";
		this.getModel().setValue(FPATH, path);
	}
}
