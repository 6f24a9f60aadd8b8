/*
 * Form plugin for editing a card entry of carousel pictures. Clicks on the image control or the
 * carousel control open a multi-file upload, and the upload callback appends one entry row per
 * returned URL. Preview and delete buttons act on the focused row. Setting a row's picture
 * property to null also deletes that row, through propertyChanged.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.servicehelper.ConfigServiceHelper;
import kd.bos.upload.UploadOption;
import kd.bos.url.UrlService;

/**
 * desc:web轮播图片设置
 */
public class CarsouelBasePlugin extends AbstractFormPlugin implements UploadListener, IDataModelChangeListener,
        RowClickEventListener {

    private static final String IMAGEAP = "imageap";
    private static final String ENTRYENTITY = "entryentity";
    private static Log log = LogFactory.getLog(CarsouelBasePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Click, upload, data-change and row-click listeners are all registered here, without
        // calling the superclass method.
        this.addClickListeners(new String[]{IMAGEAP});
        IImage image = (IImage) this.getControl(IMAGEAP);
        image.addUploadListener(this);
        this.getModel().addDataModelChangeListener(this);
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);

        this.addClickListeners(new String[]{"buttonpreview", "buttondelete", "carouselfigureap"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Fires only for picture properties whose first change sets the value to null, and removes
        // the row at that change's index.
        if (e.getProperty() instanceof IPictureProp && e.getChangeSet().length > 0
                && e.getChangeSet()[0].getNewValue() == null) {
            this.getModel().deleteEntryRow(ENTRYENTITY, e.getChangeSet()[0].getRowIndex());
        }
    }

    public void click(EventObject evt) {
        // Any clicked control other than the preview and delete buttons, such as imageap or
        // carouselfigureap, falls through to the upload dialog.
        if (evt.getSource() instanceof Control && ((Control) evt.getSource()).getKey().equals("buttonpreview")) {
            AbstractGrid grid = this.getView().getControl(ENTRYENTITY);
            int rowIndex = grid.getEntryState().getFocusRow();
            Object url = this.getModel().getValue("picturefield", rowIndex);
            // A row with no picture is ignored, so previewing an empty row does nothing.
            if (StringUtils.isNotBlank(url)) {
                String[] urls = {getPreUrl((String) url)};
                // The picture viewer gets a one-element array of the authenticated image URL.
                this.getView().showPictureView(urls, 1);
            }
        } else if (evt.getSource() instanceof Control && ((Control) evt.getSource()).getKey().equals("buttondelete")) {
            AbstractGrid grid = this.getView().getControl(ENTRYENTITY);
            int rowIndex = grid.getEntryState().getFocusRow();
            this.getModel().deleteEntryRow(ENTRYENTITY, rowIndex);
        } else {
            // Both lower- and upper-case png/jpg suffixes are listed. The files are posted to
            // image/uploadImage.do and the results come back through upload().
            UploadOption option = new UploadOption();
            option.setMultiple(true);
            option.setTitle(ResManager.loadKDString("上传图片", "CarsouelBasePlugin_0", "bos-picture", new Object[0]));
            option.setSuffix(".png,.jpg,.JPG,.PNG");
            option.setUrl("image/uploadImage.do");
            this.getView().showUpload(option, IMAGEAP);
        }

    }

    private String getPreUrl(String path) {
        return UrlService.getCheckAuthImageUrl(path);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] values = evt.getUrls();
        // URLs are concatenated only to test whether any entry has a non-null url. E.g. two
        // entries both without url give length 0, so a warning is logged and no rows are added.
        StringBuilder urlParam = new StringBuilder();
        for (Object value : values) {

            Map<String, String> valueMap = (Map<String, String>) value;
            String url = valueMap.get("url") == null ? "" : valueMap.get("url");
            urlParam.append(url);
        }
        if (urlParam.length() == 0) {
            log.warn("CarsouelBase url is blank");
            return;
        }
        // Placeholder empty rows are cleared before counting, so new pictures follow the real
        // rows.
        this.getModel().forceClearNoDataRow();
        // 按上传数量追加分录行
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY);
        // New rows start after the existing ones: with 3 rows and 2 uploads, rows 3 and 4 receive
        // the URLs.
        int index = doc.size();
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, values.length);
        // 设置图片上传值
        for (int i = 0; i < values.length; i++) {
            Map<String, String> value = (Map) values[i];
            // Each returned entry fills its own row, so an entry without url leaves its row's
            // picture null.
            this.getModel().setValue("picturefield", value.get("url"), index + i);
        }
    }

    private String getSuffix() {
        // Reads the global "imageServer.tcpUrl" setting and converts it with toString.
        return ConfigServiceHelper.getGlobalConfiguration("imageServer.tcpUrl").toString();
    }
}
