/*
 * Migrates user avatar files in a list view via two toolbar buttons. Both buttons run the same
 * pass over the selected `bos_user` records, or over all of them when nothing is selected. For
 * each stored picture path that is not an http URL, the pass checks the file and reuploads it
 * under a new name. It then saves the new path on the user and deletes the old file. `checkImage`
 * and `getFileServerUrl` fetch each file over HTTP from the file server named in system
 * properties, to decide whether it still decodes as an image.
 */
package kd.bos.form.plugin;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class UserPicListPlugin extends AbstractListPlugin {

    /**
     * Resource project passed to `ResManager` for the two success messages that report a count.
     */
    public static final String BOS_PICTURE = "bos-picture";
    private static Log log = LogFactory.getLog(UserPicListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the `toolbarap` toolbar never reach `itemClick`, so
        // neither migration can run.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("encryptall".equals(itemKey)) {
            DynamicObject[] userCol;
            // A non-empty selection loads full user objects by primary key. An empty selection
            // loads every `bos_user` record with only `picturefield`, which is the only property
            // this pass reads and writes.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (CollectionUtils.isNotEmpty(selectedRows)) {
                Object[] pkIds = selectedRows.getPrimaryKeyValues();
                MainEntityType userEntityType = EntityMetadataCache.getDataEntityType("bos_user");
                userCol = BusinessDataServiceHelper.load(pkIds, userEntityType);
            }
            else {
                userCol = BusinessDataServiceHelper.load("bos_user", "picturefield", null);
            }
            if (userCol.length == 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("暂无需要加密的人员头像。", "UserPicListPlugin_0", "bos-form-business"));
                return;
            }
            FileService imageService = FileServiceFactory.getImageFileService();
            // The three lists grow in step: each qualifying user adds one upload item, one changed
            // user and one old path to delete.
            List<FileItem> fileItemList = new ArrayList<>(10);
            List<DynamicObject> updateUserList = new ArrayList<>(10);
            List<String> deletePicList = new ArrayList<>(10);
            for (DynamicObject userObj : userCol) {
                String picturefield = userObj.getString("picturefield");
                if (picturefield.contains("kdimg")) {
                    System.out.println();
                }
                // Blank values and absolute http URLs are left untouched; only paths relative to
                // the image file service are migrated.
                if (StringUtils.isNotBlank(picturefield) && !picturefield.startsWith("http")) {
                    // Strips version query markers and forces a single leading slash. For example,
                    // `pic/a.png?v=1.0` becomes `/pic/a.png`, and a stored `/pic/a.png` first
                    // becomes `//pic/a.png` and is then collapsed by the loop.
                    picturefield = "/" + picturefield.replaceAll("\\?v=1.0", "").replaceAll("&v=1.0", "");
                    while (picturefield.startsWith("//")) {
                        picturefield = picturefield.replace("//", "/");
                    }
                    // 图片存在且可正常读取（未加密），则转换成kdimg路径
                    if (imageService.exists(picturefield) && checkImage(picturefield)) {
                        // Qualifies only when the file exists and `checkImage` can decode it as an
                        // image over HTTP. The old path is queued for deletion once the new copy
                        // is saved.
                        deletePicList.add(picturefield);
                        String fileName = picturefield.substring(picturefield.lastIndexOf("/") + 1);

                        // Keeps the directory and extension but replaces the name with `kdimg`
                        // plus a short UUID. For example, `/pic/a.png` becomes
                        // `/pic/kdimgXXXX.png`, and `/a.png` gives an empty prefix and
                        // `/kdimgXXXX.png`. The `kdimg` prefix is what `encode` and `decode` in
                        // the image path service test for.
                        String pathPrefix = picturefield.substring(0, StringUtils.lastIndexOf(picturefield, "/"));
                        String pathFileName = picturefield.substring(StringUtils.lastIndexOf(picturefield, "/") + 1);
                        String ext = pathFileName.substring(StringUtils.lastIndexOf(pathFileName, "."));
                        pathFileName = Uuid8.generateShortUuid() + ext;
                        String kdImgPath = pathPrefix + "/kdimg" + pathFileName;
                        String pictureFullUrl = getFileServerUrl(picturefield);

                        // Reads the bytes from the file server URL first; if opening that
                        // connection throws, falls back to the image file service's own stream for
                        // the same path.
                        InputStream in;
                        try {
                            URL url = new URL(pictureFullUrl);
                            in = url.openConnection().getInputStream();
                        }
                        catch (Exception e) {
                            log.error("获取文件流错误 ： " + e);
                            in = imageService.getInputStream(picturefield);
                        }
                        // The item keeps the original file name but targets the new path, so the
                        // upload writes a second copy rather than renaming.
                        FileItem item = new FileItem(fileName, kdImgPath, in);
                        fileItemList.add(item);
                        userObj.set("picturefield", kdImgPath);
                        updateUserList.add(userObj);
                        log.error("找到需要加密的图片url ： " + pictureFullUrl);

                    }
                }
            }
            if (fileItemList.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("暂无需要加密的人员头像。", "UserPicListPlugin_0", "bos-form-business"));
                return;
            }
            // Order matters: upload all new files, close their streams, save the users' new paths,
            // and only then delete the originals. An exception in upload or save therefore leaves
            // the original files in place.
            FileItem[] fileItems = fileItemList.toArray(new FileItem[fileItemList.size()]);
            // 上传文件
            imageService.upload(fileItems);
            // Streams stay open until the batch upload has read them and are closed afterwards,
            // whichever way each was opened.
            fileItemList.forEach(item -> closeStream(item.getInputStream()));
            // 更新数据
            SaveServiceHelper.update(updateUserList.toArray(new DynamicObject[updateUserList.size()]));
            // 删除原图片
            for (String deletePicPath : deletePicList) {
                imageService.delete(deletePicPath);
            }
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("加密成功，加密条数：%s", "UserPicListPlugin_1", BOS_PICTURE), fileItemList.size()));
            // Refreshes the list so the changed picture paths show.
            this.getView().updateView();
        }
        else if ("reuploadall".equals(itemKey)) {
            DynamicObject[] userCol;
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (CollectionUtils.isNotEmpty(selectedRows)) {
                Object[] pkIds = selectedRows.getPrimaryKeyValues();
                MainEntityType userEntityType = EntityMetadataCache.getDataEntityType("bos_user");
                userCol = BusinessDataServiceHelper.load(pkIds, userEntityType);
            }
            else {
                userCol = BusinessDataServiceHelper.load("bos_user", "picturefield", null);
            }
            if (userCol.length == 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("暂无需要重新上传的人员加密头像。", "UserPicListPlugin_3", "bos-form-business"));
                return;
            }
            FileService imageService = FileServiceFactory.getImageFileService();
            List<FileItem> fileItemList = new ArrayList<>(10);
            List<DynamicObject> updateUserList = new ArrayList<>(10);
            List<String> deletePicList = new ArrayList<>(10);
            for (DynamicObject userObj : userCol) {
                String picturefield = userObj.getString("picturefield");
                if (StringUtils.isNotBlank(picturefield) && !picturefield.startsWith("http")) {
                    picturefield = "/" + picturefield.replaceAll("\\?v=1.0", "").replaceAll("&v=1.0", "");
                    while (picturefield.startsWith("//")) {
                        picturefield = picturefield.replace("//", "/");
                    }
                    // Opposite test to the first branch: the file is present but `checkImage`
                    // returns false.
                    if (imageService.exists(picturefield) && !checkImage(picturefield)) {
                        deletePicList.add(picturefield);
                        String fileName = picturefield.substring(picturefield.lastIndexOf("/") + 1);

                        String pathPrefix = picturefield.substring(0, StringUtils.lastIndexOf(picturefield, "/"));
                        String pathFileName = picturefield.substring(StringUtils.lastIndexOf(picturefield, "/") + 1);
                        String ext = pathFileName.substring(StringUtils.lastIndexOf(pathFileName, "."));
                        // For example, `/pic/kdimgXXXX.png` becomes `/pic/YYYY.png`; the leading
                        // slash is added here because `pathPrefix` drops it.
                        pathFileName = "/" + Uuid8.generateShortUuid() + ext;
                        String kdImgPath = pathPrefix + pathFileName;
                        // Reads only through the image file service, not over HTTP.
                        FileItem item = new FileItem(fileName, kdImgPath, imageService.getInputStream(picturefield));
                        fileItemList.add(item);
                        userObj.set("picturefield", kdImgPath);
                        updateUserList.add(userObj);
                        log.error("找到需要重新上传的图片url ： " + getFileServerUrl(picturefield));
                    }
                }
            }
            if (fileItemList.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("暂无需要重新上传的人员加密头像。", "UserPicListPlugin_3", "bos-form-business"));
                return;
            }
            FileItem[] fileItems = fileItemList.toArray(new FileItem[fileItemList.size()]);
            imageService.upload(fileItems);
            fileItemList.forEach(item -> closeStream(item.getInputStream()));
            SaveServiceHelper.update(updateUserList.toArray(new DynamicObject[updateUserList.size()]));
            for (String deletePicPath : deletePicList) {
                imageService.delete(deletePicPath);
            }
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("重新上传成功，成功条数：%s", "UserPicListPlugin_2", BOS_PICTURE), fileItemList.size()));
            this.getView().updateView();
        }
    }

    /**
     * Returns true only when `ImageIO` finds a reader that decodes the bytes fetched from the file
     * server. A null image or any `IOException`, including a malformed URL, gives false. The
     * stream is closed in every case.
     */
    private boolean checkImage(String pictureUrl) {
        InputStream imageInputStream = null;
        try {
            String pictureFullUrl = getFileServerUrl(pictureUrl);
            URL url = new URL(pictureFullUrl);
            imageInputStream = url.openConnection().getInputStream();
            Image image = ImageIO.read(imageInputStream);
            return image != null;
        }
        catch (IOException ex) {
            // unreadable, treat as not an image
            return false;
        }
        finally {
            closeStream(imageInputStream);
        }
    }

    /**
     * Null streams are ignored, and close failures are only logged so cleanup never aborts the
     * caller.
     */
    private void closeStream(InputStream imageInputStream) {
        try {
            if (imageInputStream != null) {
                imageInputStream.close();
            }
        }
        catch (IOException e) {
            log.warn(e);
        }
    }

    /**
     * Prefers the `image.fileserver` property and falls back to `fileserver`. It ensures the base
     * ends with one slash and strips one leading slash from the path, so base `srv` and path
     * `/pic/a.png` give `srv/pic/a.png`.
     */
    private String getFileServerUrl(String path) {
        String imageServerUrl = System.getProperty("image.fileserver");

        if (null == imageServerUrl) {
            imageServerUrl = System.getProperty("fileserver");
        }

        if (!imageServerUrl.endsWith("/")) {
            imageServerUrl = imageServerUrl + "/";
        }

        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        return imageServerUrl + path;
    }

}
