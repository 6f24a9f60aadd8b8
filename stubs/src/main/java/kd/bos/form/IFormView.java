// Stand-in for the platform: the server side of an open form, as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

public interface IFormView {
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int duration);

    void showErrorNotification(String msg);

    void showErrMessage(String errMsg, String title);

    void showMessage(String msg);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void close();

    void returnDataToParent(Object data);

    void showUpload(UploadOption option, String actionId);

    void showPictureView(String[] urls, int index);

    void showFieldTip(FieldTip tip);

    void updateView();

    void updateView(String key);

    void openUrl(String url);
}
