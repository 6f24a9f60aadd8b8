/*
 * Imports picture resources from uploaded zip archives into the picture resource entity. Upload
 * and remove events keep a JSON list of {id, name, url} entries in the page cache under "urlarr".
 * The OK button checks the cached archives until one passes and records its index in checkedIndex.
 * When the ISV id is non-blank and differs from a fixed literal, all cached archives are first
 * pushed to the MC service, and the import goes ahead only if that push succeeds. saveToDB then
 * reads the passing archive again, stores new resource rows for picture paths not yet stored,
 * returns a result map to the parent view and closes the form.
 */
package kd.bos.designer.property.picture;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.designer.property.picture.common.PictureResourceKit;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.dto.MCUploadFileDto;
import kd.bos.portal.util.MCUploadFileUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

 /**
  * Serves as both the form plugin and the attachment panel's upload listener, so the upload and
  * remove callbacks edit the same page cache entry that click reads later.
  */
 public class ImportPicResourcePlugin
   extends AbstractFormPlugin implements UploadListener {
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String URL_ARR = "urlarr";
    private static final String IMAGE = "image";
    private static final String IDE_PICTURE_RES_EDITER = "ide_pictureresediter";
    private static final String LONG_NUMBER = "longnumber";
    private static final String BOS_RESOURCE_CATEGORY = "bos_resourcecategory";
    private static final String FURL_0 = "furl0";
    private static final String FTYPE = "ftype";  
    private Log logger = LogFactory.getLog(ImportPicResourcePlugin.class);
    /**
     * Shown by saveToDB when the cached upload list deserializes to an empty list.
     */
    private String emptyMessage = ResManager.loadKDString("请先上传需要导入的资源压缩包。", "ImportPicResourcePlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]);
    private static final String ATTACH_FILES = "imgfiles";
    private static final String ROOT_PATH = "globalimgs";
    /**
     * MC data key under which uploadToMC stores the serialized upload list, or the literal string
     * "null" when nothing is cached.
     */
    private static final String FILE_KEY = "_tenant_login_config_resoure";
    public static final String BOS_PICTURE = "bos-picture";
  
   /**
    * Per-instance cache from a dotted long number (such as "icons.a") to a category id, used by
    * importKingdeeResource. A miss is stored as 0L, so each directory is queried only once per
    * plugin instance.
    */
   private Map<String, Object> categoryMap = new HashMap<>(); 
   /**
    * The index of the archive checkZipPackage checked last, the one that passed when it answers true; saveToDB
    * imports that one.
    */
   private int checkedIndex;

 
    @Override
    public void registerListener(EventObject e) {
        // Only "btnok" is handled in click; the panel's upload and remove callbacks come back to
        // this plugin through the listener added below.
        addClickListeners("btnok"); 
        IAttachmentPanel attachmentPanel = (IAttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                // The order matters: validate first, then push to MC, then write rows, so a failed
                // check or a failed push leaves the database untouched.
                if(checkZipPackage()) {
                    boolean isUploadToMC = true;  
                    String currentIsv = ISVService.getISVInfo().getId();
                    // If the ISV id is blank or matches the literal (ignoring case), the MC push
                    // is skipped and isUploadToMC stays true. Note that uploadToMC sends every
                    // cached archive, not only the one that passed the check.
                    if (StringUtils.isNotBlank(currentIsv) && !"kingdee".equalsIgnoreCase(currentIsv)) {
                        isUploadToMC = uploadToMC();
                    }
                    if(isUploadToMC) {
                        saveToDB();
                    }
                    
                }
                break;
        }
        
    }
    
    /**
     * 检查压缩包是否满足业务规范
     * @return 是否通过检查
     */
    private boolean checkZipPackage() {
        boolean result = false;
      String urlarr = this.getPageCache().get(URL_ARR);
      if(StringUtils.isBlank(urlarr)) {
          //弹出消息提示
          String message = ResManager.loadKDString("缓存中的压缩包已失效，请重新上传。","ImportPicResourcePlugin_13",BOS_DESIGNER_PLUGIN,new Object[0]);
          this.getView().showErrorNotification(message);
          return result;
      }
      // The cached value is the JSON written by upload or remove; a list that comes back empty is
      // reported as a deserialization failure.
      List<Map<String, Object>> uploadedFiles = SerializationUtils.fromJsonString(urlarr, List.class);
      if(uploadedFiles.isEmpty()) {
          //弹出消息提示
          String message = ResManager.loadKDString("反序列化缓存数据失败。","ImportPicResourcePlugin_12",BOS_DESIGNER_PLUGIN,new Object[0]);
          this.getView().showErrorNotification(message);
          return result;
      }
      boolean isCheck = false;
      TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
      // The loop stops at the first archive that passes. checkedIndex is set before that archive
      // is opened, so after the break it points at the passing archive.
      for (int n = 0;n < uploadedFiles.size(); n++) {
          Map<String, Object> urlObj = uploadedFiles.get(n);
          String url = (String) urlObj.get("url");
          checkedIndex = n;
          try (InputStream inputStream = cache.getInputStream(url);
                  ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"))){
                          // The PictureResourceKit ISV test picks the rule. pathValidityCheck
                          // needs every file to pass, while pathValidityCheckV2 needs just one
                          // file under images or icons.
                          if(PictureResourceKit.isKingdeeIsv() && pathValidityCheck(zipInputStream)){
                              result = true;
                              isCheck = true;
                              break;
                          }else if(!PictureResourceKit.isKingdeeIsv() && pathValidityCheckV2(zipInputStream)){
                              result = true;
                              isCheck = true;
                              break;
                          }
              } catch (Exception e) {
                  logger.error("**校验静态资源压缩包出现异常** "+" URL："+url);
                  this.getView().showErrMessage(getErrorMsg(e),ResManager.loadKDString("无法从缓存中获取压缩包或压缩包不正确，请检查并重新上传压缩包。","ImportPicResourcePlugin_11",BOS_DESIGNER_PLUGIN,new Object[0]));
                  return false;
              }
          
      }
      // Only one of the two messages can show, because both conditions depend on the same ISV
      // test.
      if(!PictureResourceKit.isKingdeeIsv() && !isCheck) {
          String message = ResManager.loadKDString("压缩包的根目录下必须存在名称icons或images的目录!","ImportPicResourcePlugin_3",BOS_PICTURE,new Object[0]);
          this.getView().showErrorNotification(message);
      }
      if(PictureResourceKit.isKingdeeIsv() && !isCheck){
          String message = ResManager.loadKDString("压缩包中存在图片的路径不符合规范，请根据静态资源git仓库地址新建文件夹存放图片，路径规范：/icons/...、/images/...、/kingdee/领域标识/images/...","ImageAction_6",BOS_PICTURE,new Object[0]);
          this.getView().showErrorNotification(message);
      }
      return result; 
    }
    

    
    //ftype icon image
    private void saveToDB() {
      String urlarr = this.getPageCache().get(URL_ARR);
      if(StringUtils.isBlank(urlarr)) return;
      List<Map<String, Object>> uploadedFiles = SerializationUtils.fromJsonString(urlarr, List.class);
      if(uploadedFiles.isEmpty()) {
          this.getView().showTipNotification(emptyMessage,2000);
          return;
          
      }
      // Only the archive that passed the check above is imported.
      Map<String, Object> urlObj = uploadedFiles.get(checkedIndex);
      String url = (String) urlObj.get("url");
      TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
      ZipEntry zipEntry = null;
      Map<String,List<String>> fileNamesByType = new HashMap<>();
      List<String> fullFilePaths = new ArrayList<>();
      //判断当前ISV是否为kingdee
      String currentIsv = ISVService.getISVInfo().getId();
      try (InputStream input = cache.getInputStream(url);
              ZipInputStream zipIn = new ZipInputStream(input, Charset.forName("GBK"))){
          // Directory entries are skipped; only file names are looked at.
          while((zipEntry = zipIn.getNextEntry())!=null) {
              if(!zipEntry.isDirectory()) {
                  String metaName = zipEntry.getName();
                  
                  // Turns the platform separator into "/", so later splits and the "/" lookups in
                  // importKingdeeResource work on entries written with backslashes.
                  metaName = metaName.replace(java.io.File.separator, "/");
                  // This is a plain substring test. For example, "a/images/x.png" is kept, while
                  // "pics/x.png" is dropped without any message.
                  if(metaName.contains("images") || metaName.contains("icons")) {
                      // Same ISV rule as in click: for other ISVs only the bare file name is kept,
                      // grouped by type, so files in subfolders are flattened and the same name
                      // can appear twice.
                      if (!StringUtils.isEmpty(currentIsv) && !"kingdee".equalsIgnoreCase(currentIsv)) {
                          String[] nameParts = metaName.split("/");
                          String fileName = nameParts[nameParts.length-1];
                          // "icon" is tested before "image", so "images/icon_a.png" is filed under
                          // icon. Because "icon" is a prefix of "icons", every icons path lands
                          // here too.
                          if(metaName.contains("icon")) {
                              if(fileNamesByType.containsKey("icon")) {
                                 
                                  fileNamesByType.get("icon").add(fileName);
                              } else {
                                  
                                  fileNamesByType.put("icon",new ArrayList<>());
                                  fileNamesByType.get("icon").add(fileName);
                              }
                          } else if(metaName.contains("image")) {
                              if(fileNamesByType.containsKey(IMAGE)) {
                                
                                  fileNamesByType.get(IMAGE).add(fileName);
                              } else {
                                
                                  fileNamesByType.put(IMAGE,new ArrayList<>());
                                  fileNamesByType.get(IMAGE).add(fileName);
                              }
                          }
                      } else {
                          // For a blank or matching ISV id, the full entry path is kept so that
                          // importKingdeeResource can derive the category and folder from it.
                          fullFilePaths.add(metaName);
                      }
                  }
                  
              }
              
          }
          
      } catch (Exception e) {
          
          this.getView().showErrMessage(getErrorMsg(e),ResManager.loadKDString("读取压缩包失败。","ImportPicResourcePlugin_4",BOS_DESIGNER_PLUGIN,new Object[0]));
          return;
      } 
      // The branches exclude each other, and the ISV grouping is checked first. Only one branch
      // sends the success result back to the parent and closes the form.
      if(!fileNamesByType.isEmpty()) {
         importISVResource(fileNamesByType);
         //返回字段，并关闭页面
         this.getView().returnDataToParent(returnData(true, ResManager.loadKDString("导入资源成功。","ImportPicResourcePlugin_5",BOS_DESIGNER_PLUGIN,new Object[0])));
         this.getView().close();
      } else if(!fullFilePaths.isEmpty()){
          importKingdeeResource(fullFilePaths);
          //返回字段，并关闭页面
          this.getView().returnDataToParent(returnData(true, ResManager.loadKDString("导入资源成功。","ImportPicResourcePlugin_5",BOS_DESIGNER_PLUGIN,new Object[0])));
          this.getView().close();
      }else {
          this.getView().showErrorNotification(ResManager.loadKDString("没有需要导入的文件。","ImportPicResourcePlugin_6",BOS_DESIGNER_PLUGIN,new Object[0]));
      }
      
      
    }

    /**
     * The parent view reads the keys "successful" and "message" from this map.
     */
    private Object returnData(boolean status,String message) {
        Map<String,Object> data = new HashMap<>();
        data.put("successful", status);
        data.put("message", message);
        return data;
    }
    /**
     * Example: "icons/a/b.png" gives fileName "b.png", path "icons/a", long number "icons.a" and
     * furl0 "/icons/a/b.png". The path is expected to contain at least one "/".
     */
    private void importKingdeeResource(List<String> resList) {
        String currentIsv = ISVService.getISVInfo().getId();
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(IDE_PICTURE_RES_EDITER);
        List<DynamicObject> pics = new ArrayList<>();
        for(String res : resList) {
            //保存基础数据
          
          String[] nameParts = res.split("/");
          String fileName = nameParts[nameParts.length-1];
          String path = res.substring(0,res.lastIndexOf("/"));
          String longNumber = path.replace('/', '.');
          Object categoryPkId;
          // The category lookup goes through categoryMap first, so each distinct directory costs
          // one query at most.
          if(categoryMap.containsKey(longNumber)) {
              categoryPkId = categoryMap.get(longNumber);
          } else {
              QFilter filter = new QFilter(LONG_NUMBER,"=",longNumber);  
              DynamicObject categoryObj = QueryServiceHelper.queryOne(BOS_RESOURCE_CATEGORY, "id", new QFilter[] {filter});
              if(categoryObj!=null) {
                  categoryPkId = categoryObj.get("id");
              }else {
                  // A directory with no matching category is recorded as 0L and passed on as the
                  // category id.
                  categoryPkId = 0L;
              }
              categoryMap.put(longNumber, categoryPkId);
          }
          if(StringUtils.isNotBlank(categoryPkId)) {
              String furl0;
              // A leading "/" is added so that furl0 matches the stored form used both for the
              // duplicate check and as the row number.
              if(res.startsWith("/")) {
                  furl0 = res;
              } else {
                  furl0 = "/"+ res;
              }
              QFilter filter = new QFilter(FURL_0,"=",furl0);
              // The existence check only sees rows already stored. Rows collected earlier in this
              // same call are not saved until the end, so they are not seen here.
              boolean isExisted = QueryServiceHelper.exists(IDE_PICTURE_RES_EDITER, new QFilter[] {filter});
              if(!isExisted) {
                
                  DynamicObject dynObj = new DynamicObject(dt);
                  dynObj.set("fnumber", furl0);
                  dynObj.set("fname", fileName);
                  dynObj.set("categoryid", categoryPkId);
                  dynObj.set("fcreatedate", new Date());
                  // The format is always set to "png", whatever the file's real extension is.
                  dynObj.set("fformat", "png");
                  if(res.contains("icon")) {
                      dynObj.set(FTYPE, "icon");
                  } else {
                      dynObj.set(FTYPE, IMAGE);
                  }
                  dynObj.set("fpath", path);
                  dynObj.set(FURL_0, furl0);
                  dynObj.set("isv",currentIsv);
                  pics.add(dynObj);
              }
              
          }
          
          
            
        }
        // All new rows are written in one batch save; an empty array is passed when every path
        // already exists.
        BusinessDataServiceHelper.save(dt, pics.toArray(new DynamicObject[pics.size()]));
    }
    /**
     * 导入ISV的图片资源
     * @param map
     */
    private void importISVResource(Map<String,List<String>> map) {
     
      String currentIsv = ISVService.getISVInfo().getId();
      DynamicObjectType dt = EntityMetadataCache.getDataEntityType(IDE_PICTURE_RES_EDITER);
      
      List<DynamicObject> pics = new ArrayList<>();
      for(Map.Entry<String, List<String>> entry : map.entrySet()) {
          String type = entry.getKey();
          // For example, with ISV id "abc" and type "icon" the folder is
          // "/isv/abc/globalimgs/icons/"; any other type uses "/images/".
          String path = "/isv/"+currentIsv+"/"+ROOT_PATH;
          if(type.equals("icon")) {
              path = path+"/icons/";
          } else {
              path = path + "/images/";
          }
         // The category is looked up, or created, once per type and not once per file.
         Object categoryId = getCategoryId(type);
          List<String> files = entry.getValue();
          for(String fileName : files) {
              // Names without a "." are skipped, so entries with no extension never become rows.
              if(!fileName.contains(".")) continue;
              String fullPath = path + fileName;
              QFilter filter = new QFilter(FURL_0,"=",fullPath);
              boolean isExisted = QueryServiceHelper.exists(IDE_PICTURE_RES_EDITER, new QFilter[] {filter});
              if(!isExisted) {
                  // Only the part before the first dot is kept. For example, "logo.v2.png" gives
                  // fname "logo" and fnumber "abc_logo", while furl0 keeps the full name.
                  String[] splitName = fileName.split("\\.");
                  DynamicObject dynObj = new DynamicObject(dt);
                  dynObj.set("fnumber", currentIsv +"_"+splitName[0]);
                  dynObj.set("fname", splitName[0]);
                  dynObj.set("categoryid", categoryId);
                  dynObj.set("fcreatedate", new Date());
                  dynObj.set("fformat", "png");
                  dynObj.set(FTYPE, type);
                  dynObj.set("fpath", path);
                  dynObj.set(FURL_0, path+fileName);
                  dynObj.set("isv",currentIsv);
                  pics.add(dynObj);
              }
              
          }
      }
    
      BusinessDataServiceHelper.save(dt, pics.toArray(new DynamicObject[pics.size()]));
      
  }

      /**
       * Finds the level-2 category whose long number is type + "s." + ISV id (for example
       * "icons.abc") and creates it when it is missing. It is meant to be called with "icon" or
       * "image".
       */
      private Object getCategoryId(String type) {
          Object categoryPkId;
          String currentIsv = ISVService.getISVInfo().getId();
          String currentIsvName = ISVService.getISVInfo().getName();
          String longNumber = type + "s." + currentIsv;
          // The parent id and the localized full name default to the icon values; "image" switches
          // both.
          Object parentId = "397599676313912320";
          String fullname = String.format(ResManager.loadKDString("图标.%s","ImportPicResourcePlugin_1",BOS_PICTURE,new Object[0]),currentIsvName);
          if("image".equals(type)) {
              parentId = "397599972071064576";
              fullname = String.format(ResManager.loadKDString("图片.%s","ImportPicResourcePlugin_2",BOS_PICTURE,new Object[0]),currentIsvName);
          }
          QFilter filter = new QFilter(LONG_NUMBER,"=",longNumber);
          // An existing category wins; a new one is only built when the query returns null.
          DynamicObject categoryObj = QueryServiceHelper.queryOne(BOS_RESOURCE_CATEGORY, "id", new QFilter[] {filter});
          if(categoryObj!=null) {
              categoryPkId = categoryObj.get("id");
          } else {
              DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BOS_RESOURCE_CATEGORY);
              DynamicObject dynObj = new DynamicObject(dt);
              dynObj.set("number", currentIsv);
              dynObj.set("name", currentIsvName);
              dynObj.set("level", 2);
              dynObj.set(LONG_NUMBER, longNumber);
              dynObj.set("isleaf", false);
              dynObj.set("parent", parentId);
              dynObj.set("fullname", fullname);
              dynObj.set("status", "C");
              dynObj.set("enable", 1);
              dynObj.set("createtime", new Date());
              dynObj.set("modifytime", new Date());
              // The id of the new category is taken from the first key returned by the save.
              Object[] pks = BusinessDataServiceHelper.save(dt, new DynamicObject[] {dynObj});
              categoryPkId = pks[0];
          }
          return categoryPkId;
      }
      /**
       * For a KDException, the result joins its args, then its message, then its stack trace
       * message, separated by CRLF. Other exceptions give just their message, and null gives "".
       */
      private String getErrorMsg(Exception e) {
          if(e==null) return "";
          if(e instanceof KDException) {
              KDException kde = (KDException) e;
              Object[] args = kde.getArgs();
              StringBuilder buf = new StringBuilder();
              if(args!=null && args.length>0) {
                  for(Object o : args) {
                      buf.append(o);
                  }
              }
              return buf.append("\r\n").append(kde.getMessage()).append("\r\n").append(kde.getStackTraceMessage()).toString();
          }
          return e.getMessage();
      }
      /**
       * A temp URL is saved to the file service under this form's app and form ids. The stored
       * path is URL-encoded, made into a full attachment URL and encrypted. Any other URL is
       * returned unchanged.
       */
      private String save2FileService(String tempUrl,String uid,String fileName) {
          if(isTempUrl(tempUrl)) {
              return AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(encodeUrl(AttachmentServiceHelper.saveTempToFileService(tempUrl
                      , this.getView().getFormShowParameter().getServiceAppId()
                      , this.getView().getFormShowParameter().getFormId()
                      , uid, fileName, false))));
          }
          return tempUrl;
          
      }
      /**
       * A URL counts as temporary when it is non-empty and contains "configKey".
       */
      private boolean isTempUrl(String url) {
          return StringUtils.isNotEmpty(url)&&url.contains("configKey");
      }
      /**
       * If encoding fails, an error is shown and the input is returned unchanged, so the caller
       * still gets a usable string.
       */
      private String encodeUrl(String url) {
          try {
              return StringUtils.isNotEmpty(url)?URLEncoder.encode(url, "UTF-8"):url;
          } catch (UnsupportedEncodingException e) {
              logger.error(e);
              this.getView().showErrMessage(e.getMessage(),ResManager.loadKDString("url编码异常","ImportPicResourcePlugin_9",BOS_DESIGNER_PLUGIN,new Object[0]));
              return url;
          }
      }
      
     
        /**
         * Example: "/f?a=1&kdedcba=x" becomes "/f;a=1&kdedcba=x". The part after ";" splits into
         * "a=1" and "kdedcba=x", so the match is "kdedcba=x". The URL is then "/f?a=1&", and the
         * trailing "&" is removed.
         */
        private String replaceEnableSessionId(String url) {
            if(!StringUtils.isNotEmpty(url)) {
                return url;
            }
            String tempUrl = url.replace("?", ";");
            String sessionIdStr = "";
            if (tempUrl.contains(";")) {
 
                String[] arr = tempUrl.split(";")[1].split("&");
                for (String s : arr) {
                    if ("kdedcba".equals(s.split("=")[0])) {
                        sessionIdStr = s;
                        break;
                    }
                }
            }
            String newUrl = url.replace(sessionIdStr, "");
            if (newUrl.endsWith("&")) {
                newUrl = newUrl.substring(0, newUrl.length() - 1);
            }
            // Only a URL that had the kdedcba parameter is rebuilt and encrypted; any other URL is
            // returned exactly as given.
            return StringUtils.isNotEmpty(sessionIdStr) ? AttachmentServiceHelper.getEncreptURL(newUrl) : url;

        }

    /**
     * Each upload event replaces the whole cached list with the files the event carries, mapping
     * uid to id. An event or URL array that is null only shows an error and leaves the cache as it
     * was.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void upload(UploadEvent arg) {
            
      if(arg == null) {
          this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确！","ImportPicResourcePlugin_2",BOS_DESIGNER_PLUGIN,new Object[0]));
          return;
      }
      Object[] args = arg.getUrls();
      if(args==null) {
          this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确！","ImportPicResourcePlugin_2",BOS_DESIGNER_PLUGIN,new Object[0]));
          return;
      }
      List<Map<String, Object>> uploadedFiles = new ArrayList<>(10);
      for (int n = 0; n < args.length; n++) {
          Map urlMsg = (Map) args[n];
          String name = (String) urlMsg.get("name");
          String id = (String) urlMsg.get("uid");
          String url = (String) urlMsg.get("url");
          Map<String,Object> uploaded = new HashMap<>();
          uploaded.put("id", id);
          uploaded.put("name", name);
          uploaded.put("url", url);
          uploadedFiles.add(uploaded);
          
      }
      String urlString = SerializationUtils.toJsonString(uploadedFiles);
      this.getPageCache().put(URL_ARR, urlString);
    }

    /**
     * Only the first URL in the event is used. Every cached entry with that uid is dropped, and
     * the cache is written back only when the list was not empty.
     */
    @Override
    public void remove(UploadEvent arg) {
        Map urlMsg = (Map) arg.getUrls()[0];
        String currentId = (String) urlMsg.get("uid");
        String urlarr = this.getPageCache().get(URL_ARR);
        List<Map<String, Object>> uploadedFiles = SerializationUtils.fromJsonString(urlarr, List.class);
        if(!uploadedFiles.isEmpty()) {
            for(Iterator<Map<String, Object>> iterator =  uploadedFiles.iterator();iterator.hasNext();) {
                Map<String, Object> urlObj = iterator.next();
                String id = (String)urlObj.get("id");
                if(id.equals(currentId)) {
                    iterator.remove();
                }
            }
            this.getPageCache().put(URL_ARR, SerializationUtils.toJsonString(uploadedFiles));
        }
    }
    
    /**
     * Each call creates a new service instance; callers keep no shared client.
     */
    public static LoginMCService getMcService() {
        return LoginMCService.create();
    }
    /**
     * 保存
     * 
     * @param key  保存到mc的key
     * @param value     保存的json串
     * @throws Exception
     */
    public static void saveMcData(String key, String value)  throws Exception{

        // The value is stored under the current request's tenant id, so the same key can hold
        // different values per tenant.
        getMcService().setMCData(RequestContext.get().getTenantId(), key, value);
    }
    /**
     * 获取
     * 
     * @param key   保存到mc的key
     * @return 保存的json串
     * @throws Exception
     */
    public static String getMcData(String key) throws Exception{

        // This reads back what saveMcData stored for the same key and the current tenant.
        return getMcService().getMCData(RequestContext.get().getTenantId(), key);
    }
    
    /**
     * A null list is sent as an empty file list, keyed by the tenant-scoped "imgfiles" id and the
     * current account and ISV.
     */
    private void setWebClientFiles(List<File> listFile) throws Exception {
        WebClientFiles client = new WebClientFiles();
        client.setDcid(RequestContext.get().getAccountId());
        client.setIsv(ISVServiceHelper.getISVInfo().getId());
        client.setKeys(getUniqueId(ATTACH_FILES));
        client.setTenantId(RequestContext.get().getTenantId());
        client.setFiles(listFile == null ? Collections.EMPTY_LIST : listFile);
        getMcService().setWebClientFiles(client);
    }
    
    /**
     * For example, tenant "t1" and suffix "imgfiles" give "_isv_resource_config_t1_imgfiles".
     */
    private String getUniqueId(String suffix) {
        return "_isv_resource_config_" + RequestContext.get().getTenantId() + "_" + suffix;
    }
    
    /**
     * A null list gives an empty list. Each file is sent to destination "globalimgs" with server
     * type "FS". With useInputStream, temp URLs become file-service real paths; without it, temp
     * URLs become encrypted full URLs and other URLs lose the kdedcba parameter.
     */
    private List<File> getListFile(List<Map<String, Object>> data, boolean useInputStream) {
        if (data != null) {
            List<File> listFile = new ArrayList<>();
            data.forEach(item -> {
                String id = (String) item.get("id");
                String url = (String) item.get("url");
                String name = (String) item.get("name");
                String newURL;
                if (useInputStream) {
                    newURL = isTempUrl(url) ? save2FileServiceAndReturnPath(url, id, name) : url;
                } else {
                    newURL = isTempUrl(url) ? save2FileService(url, id, name) : replaceEnableSessionId(url);
                }
                File file = new File();
                file.setDestPath(ROOT_PATH);
                file.setName(name);
                file.setServerType("FS");
                file.setNeedUpdate(true);
                file.setFileServerPath(newURL);
                listFile.add(file);
            });
            return listFile;
        }
        return Collections.EMPTY_LIST;
    }
    
    /**
     * This returns true only after both the upload and the MC data write succeed; any exception is
     * logged, shown to the user and gives false.
     */
    private boolean uploadToMC() {
      boolean successful = false;
        try {
            String attachFiles = getPageCache().get(URL_ARR);
            if(StringUtils.isNotEmpty(attachFiles)){
                List<Map<String, Object>> data = SerializationUtils.fromJsonString(attachFiles, List.class);
                // upload2MC throws when both of its uploads fail, so reaching the next lines marks
                // the upload as successful.
                upload2MC(data);
                String serialData = SerializationUtils.toJsonString(data);
                saveMcData(FILE_KEY, serialData);
                successful = true;
            }else{//说明没有上传附件，进行连同相关数据清空处理
                // With nothing cached, the MC file list is sent empty and the key is set to
                // "null"; successful stays false, so click does not import.
                setWebClientFiles(null);
                saveMcData(FILE_KEY,"null");
            }
        }catch (Exception e){
            logger.error(e);
            this.getView().showErrMessage(getErrorMsg(e),ResManager.loadKDString("上传到管理中心失败","ImportPicResourcePlugin_3",BOS_DESIGNER_PLUGIN,new Object[0]));
        }
        return successful;
    }
    
    /**
     * Unlike save2FileService, this returns the file service's real path instead of an encrypted
     * URL, because buildMCUploadFileInfo opens that path as a stream.
     */
    private String save2FileServiceAndReturnPath(String tempUrl, String uid, String fileName) {
        if (isTempUrl(tempUrl)) {
            String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, this.getView().getFormShowParameter().getServiceAppId(), this.getView().getFormShowParameter().getFormId(), uid, fileName, false);
            path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
        return path;
        }
        return tempUrl;
    }
    
    /**
     * First each file is sent as a stream through MCUploadFileUtil. If any step throws, the whole
     * list is rebuilt with URLs and sent in one call. Files sent before the failure are included
     * again, and only a failure of the second attempt reaches the caller.
     */
    private void upload2MC(List<Map<String, Object>> data) throws Exception {
        try{
            List<File> fileList = getListFile(data, true);
            for (File file : fileList){
                MCUploadFileUtil.setWebClientFiles(buildMCUploadFileInfo(file));
            }
        }catch(Exception e){
            logger.error("upload file to mc by stream failed" , e);
            try{
                List<File> fileList = getListFile(data, false);
                setWebClientFiles(fileList);
            }catch(Exception e1){
                logger.error("upload file to mc by url failed" , e1);
                throw e1;
            }
        }
    }
    
    /**
     * The DTO copies the file's fields and the current tenant, account and ISV. It also gets an
     * open stream from the attachment file service; that stream is handed to the DTO and is not
     * closed here.
     */
    private MCUploadFileDto buildMCUploadFileInfo(File file) {
        MCUploadFileDto dto = new MCUploadFileDto();
        dto.setDcid(RequestContext.get().getAccountId());
        dto.setIsv(ISVServiceHelper.getISVInfo().getId());
        dto.setKeys(getUniqueId(ATTACH_FILES));
        dto.setTenantId(RequestContext.get().getTenantId());
        dto.setDestPath(file.getDestPath());
        dto.setName(file.getName());
        dto.setServerType(file.getServerType());
        dto.setNeedUpdate(file.isNeedUpdate());
        dto.setFileServerPath(file.getFileServerPath());
        InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getFileServerPath());
        dto.setInputStream(in);
        return dto;
    }
    
    /**
     * Every file entry must pass both PictureResourceKit checks. The first failure returns false,
     * and an archive with no file entries returns true.
     */
    private boolean pathValidityCheck(ZipInputStream zipInputStream) throws IOException {
        ZipEntry zEntry = null;
        while((zEntry = zipInputStream.getNextEntry()) != null){
            if(!zEntry.isDirectory()){
                String path = zEntry.getName();
                //只保留最后一个/及其之前的目录部分
                path = path.substring(0, path.lastIndexOf("/") + 1);
                // For example, "icons/a/b.png" is checked as "icons/a/", while a root file "x.png"
                // is checked as "".
                if(!PictureResourceKit.checkPathValidity(path) || !PictureResourceKit.checkPathCategoryValidity(path)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one file name starts with "images" or "icons". Since this is a
     * prefix test, "imagesX/a.png" also passes, while "a/images/b.png" does not.
     */
    private boolean pathValidityCheckV2(ZipInputStream zipInputStream) throws IOException {
        ZipEntry zEntry = null;
        while((zEntry = zipInputStream.getNextEntry()) != null){
            if(!zEntry.isDirectory()){
                String path = zEntry.getName();
                //路径以images或icons开头时，认为检查通过
                if(path.startsWith("images") || path.startsWith("icons")){
                    return true;
                }
            }
        }
        return false;
    }
}
