/*
 * Drives a watermark settings form with three parts: a lazily loaded tree of root, cloud, app and
 * entity nodes, a set of watermark fields, and a live preview control added at runtime. A tree
 * click, a search hit or the first load calls initValue. It writes the node's data, text and id
 * into the level, object and objectid fields, loads the stored bos_watermark row for that level
 * and id, then refreshes field visibility and the preview. The tree lives as JSON in the page
 * cache under TREE_CACHE. Each handler reads it back, may add lazily loaded children, and writes
 * it back again, so that cache entry is the state shared across requests. Saving deletes any rows
 * for the current level and object id, writes one new row, drops the WaterMarkCache entry and
 * writes an app log; deleting does the same minus the new row, after a confirm dialog.
 */
package kd.bos.designer.watermark;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.watermark.WaterMark;
import kd.bos.form.watermark.WaterMarkCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.utils.SearchResult;
import kd.bos.utils.WaterMarkLoadUtils;
import kd.bos.utils.WaterMarkSearchUtil;

/**
 * @decription 水印设置
 */

public class WaterMarkPlugin extends AbstractBillPlugIn implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener {

    // 控件key
    private static final String WM_TEXT_TYPE = "texttype";
    /**
     * Except object, applyrange and watermarkrange, each key names both a model field and a
     * bos_watermark property, because saveSetting copies values from one to the other under the
     * same key.
     */
    private static final String WM_TEXT = "text";
    private static final String WM_PICTURE = "picture";
    private static final String WM_TYPE = "type";
    private static final String WM_LEVEL = "level";
    private static final String WM_OBJECT = "object";
    private static final String WM_OBJECTID = "objectid";
    private static final String WM_FONTSIZE = "fontsize";
    private static final String WM_COLOR = "color";
    private static final String WM_GLOBALALPHA = "globalalpha";
    /**
     * These are control keys rather than saved fields: setVisible shows applyrange only for a
     * non-zero type, and generateRangeTips writes the node text into the watermarkrange label.
     */
    private static final String APPLY_RANGE = "applyrange";
    private static final String WATERMARK_RANGE = "watermarkrange";

    // 预览水印
    private static final String ADD_PREVIEW_WATERMARK = "addpreviewwatermark";
    // 下载数据包是否添加水印
    private static final String ADD_DOWNLOAD_WATERMARK = "adddownloadwatermark";

    // toolbar控件key
    private static final String TOOLBARAP = "toolbarap";
    /**
     * itemClick handles only the save item; the delete item is only shown or hidden here, and its
     * effect arrives through the donothing_delete operation in afterDoOperation.
     */
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_DELETE = "bar_delete";
    // 图片选择表单
    private static final String PICFORM_ID = "ide_pictureselector";
    // 选择器属性
    private static final String KEY_VALUE = "value";

    /**
     * registerListener attaches the click, lazy-load and enter listeners to these two controls.
     */
    private static final String KEY_TREE = "paratree";
    private static final String KEY_SEARCH = "searchap";

    // 节点level
    private static final String CLOUD = "cloud";
    /**
     * A tree node's data is one of these level values, or another value for entity nodes, and it
     * is stored as level, so a saved row is keyed by the pair (node data, node id).
     */
    private static final String APP = "app";
    private static final String ROOT = "root";

    // 水印配置实体
    private static final String BOS_WATERMARK = "bos_watermark";

    private static final String BOS_WATERMARK_LANGUAGE = "bos-watermark";

    // 缓存树节点
    private static final String TREE_CACHE = "treenodecache";

    /**
     * Resource project passed to ResManager.loadKDString for every user message shown by this
     * plugin.
     */
    private static final String BOS_WATERMARK_PROJECT = "bos-watermark";

    /**
     * Used both as a clickable control key and as a model field holding the plugin list serialized
     * as a JSON array of maps.
     */
    private static final String WM_PLUGIN = "plugin";
    // 水印应用范围
    private static final String PAGE_LABEL = "pagelabel";
    /**
     * generateRangeTips shows exactly one of these three labels, depending on the level of the
     * selected node.
     */
    private static final String ALL_PAGE_LABEL = "allpagelabel";
    private static final String BILL_PAGE_LABEL = "billpagelabel";

    /**
     * Shared by all instances; createAppLog sends each save and delete log entry through it.
     */
    private static final ILogService service = ServiceFactory.getService(ILogService.class);

    /**
     * Wires clicks on the picture and plugin fields, toolbar item clicks, tree node clicks, lazy
     * child queries for the tree and Enter in the search box.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{WM_PICTURE,WM_PLUGIN});
        TreeView tree = this.getView().getControl(KEY_TREE);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners(new String[]{TOOLBARAP});
        tree.addTreeNodeQueryListener(this);
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据语言设置提示的可见性
        setTips();
        // 获取树节点并初始化
        TreeNode root = buildRootNode();
        // The tree is cached before any tree call because every tree handler rebuilds its working
        // copy from TREE_CACHE rather than from the control.
        this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
        TreeView tree = this.getView().getControl(KEY_TREE);
        tree.addNode(root);
        tree.focusNode(root);
        tree.treeNodeClick("", root.getId());

        // 初始化水印预览
        Container flexPanel = this.getControl("livepreviewpanel");
        // The control is added with key and id "livepreview"; updateWaterMarkPreview targets that
        // key when it invokes setWatermarkPreview, so the two must match.
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> livepreview = new HashMap<>();
        livepreview.put("key", "livepreview");
        livepreview.put("id", "livepreview");
        livepreview.put("type", "livepreview");
        items.add(livepreview);
        flexPanel.addControls(items);

        // Loads the root node's stored settings so the form opens showing the "all" scope.
        initValue(root);

    }

    @Override
    public void afterBindData(EventObject e) {
        // On the first bind initValueEnd may not be cached yet; "false".equals(null) is false, so
        // the preview is still drawn.
        updateWaterMarkPreview();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // 根据控件key值做业务
        String key = control.getKey();
        // The control key doubles as the close-callback action id, which lets closedCallBack route
        // the returned value back to the matching field.
        switch (key) {
            case WM_PICTURE:
                // show picture form
                showPicture();
                break;
            case WM_PLUGIN:
                // plugin form
                showPlugin(key);
                break;
            default:
                break;
        }
    }

    // show plugin setting list form
    private void showPlugin(String key) {
        // The stored JSON list is reopened in the plugin dialog together with this form's id, and
        // the dialog's result returns under action id "plugin".
        Object value = this.getModel().getValue(WM_PLUGIN);
        String formId = this.getView().getFormShowParameter().getFormId();
        List<?> plugins = getPluginsArray(value);
        FormShowParameter formShowParameter = buildShowParams(formId, plugins, new CloseCallBack(this, key));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the picture selector modally; its returned URL is applied by callBackPicture through
     * action id "picture".
     */
    private void showPicture() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PICFORM_ID);
        // 以模态方式打开
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, WM_PICTURE);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * A null or empty value yields an empty list; otherwise the string is parsed as a JSON array
     * of maps.
     */
    private List<?> getPluginsArray(Object val) {
        List<?> plugins = new ArrayList<>();
        if (val != null && StringUtils.isNotEmpty(val.toString())) {
            plugins =  SerializationUtils.fromJsonStringToList(val.toString(), Map.class);
        }
        return plugins;
    }

    /**
     * The dialog opened is always ide_plugins; formId is only forwarded as a custom parameter. The
     * list travels under "value", the same key callBackPlugin reads back.
     */
    private FormShowParameter buildShowParams(String formId, List<?> plugins, CloseCallBack callback) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("ide_plugins");
        // 以模态方式打开
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam(KEY_VALUE, plugins);
        // 设置插件表单场景
        showParam.setCustomParam("formId", formId);
        showParam.setCloseCallBack(callback);
        return showParam;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();

        // 删除
        if (evt.getOperationResult() != null) {
            // Only a successful donothing_delete operation asks for confirmation; the answer
            // arrives in confirmCallBack, which calls deleteSetting.
            if (evt.getOperationResult().isSuccess() && "donothing_delete".equals(operateKey)) {
                String msg = ResManager.loadKDString("删除该配置后，将无法恢复，确定要删除该配置？","WaterMarkPlugin_2",BOS_WATERMARK_PROJECT, new Object[0]);
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_delete", this);
                this.getView().showConfirm(msg, options, ConfirmTypes.Save, confirmCallBacks);
            }
        }

    }

    // 工具栏按钮点击事件
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 保存设置
        if (BAR_SAVE.equals(evt.getItemKey())) {
            // Any other toolbar item is ignored here.
            saveSetting();
            return;
        }
    }

    // 树Click事件
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Works on a fresh copy of the tree deserialized from the cache; an id not found in it
        // ends the handler without touching the form.
        String nodeId = (String) evt.getNodeId();
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_CACHE), TreeNode.class);
        TreeNode node = root.getTreeNode(nodeId, 5);

        if (node == null) {
            return;
        }

        // 节点加载: 云->应用->实体
        if (CLOUD.equals(node.getData()) && node.getChildren().isEmpty()) {
            // Children are loaded only the first time: once a cloud or app node has children, its
            // branch is skipped. Re-serializing root afterwards keeps them for later requests.
            WaterMarkLoadUtils.loadAppNodes(node);
            //初始化时树节点未生成，更新缓存
            TreeView tree = this.getView().getControl(KEY_TREE);
            tree.addNode(node);
            this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
        }
        // Same lazy step one level down: an app node gets its entity nodes the first time it is
        // clicked.
        if (APP.equals(node.getData()) && node.getChildren().isEmpty()) {
            WaterMarkLoadUtils.loadEntityNodes(node);
            //初始化时树节点未生成，更新缓存
            TreeView tree = this.getView().getControl(KEY_TREE);
            tree.addNode(node);
            this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
        }
        // Runs for every found node, including nodes whose children were just loaded, so each
        // click reloads the form from storage.
        initValue(node);
    }

    // 搜索事件
    @Override
    public void search(SearchEnterEvent evt) {
        // A blank query is answered with the no-result tip before any search state is read or
        // written.
        String searchText = evt.getText();
        if (StringUtils.isBlank(searchText)) {
            this.getView().showTipNotification(ResManager.loadKDString("未搜索到相关结果。","WaterMarkPlugin_4",BOS_WATERMARK_PROJECT, new Object[0]));
            return;
        }
        TreeView tree = this.getView().getControl(KEY_TREE);
        // 获得搜索工具类
        WaterMarkSearchUtil waterMarkSearchUtil = new WaterMarkSearchUtil();
        String searchUtilJson = this.getPageCache().get("searchUtil");

        // Search state persists between Enter presses as JSON under "searchUtil"; only the first
        // search seeds it with the cached tree.
        if (searchUtilJson != null) {
            waterMarkSearchUtil = SerializationUtils.fromJsonString(searchUtilJson, WaterMarkSearchUtil.class);
        } else {
            // 第一次搜索时需要设置树根节点
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_CACHE), TreeNode.class);
            waterMarkSearchUtil.setRoot(root);
        }

        // 开始搜索关键词
        SearchResult searchResult = waterMarkSearchUtil.search(searchText);

        // 更新树缓存和搜索工具类
        this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(waterMarkSearchUtil.getRoot()));
        // Both the tree and the search state are cached before branching on the result, so the
        // stored state reflects this search whatever its outcome.
        this.getPageCache().put("searchUtil", SerializationUtils.toJsonString(waterMarkSearchUtil));

        // Error code 1 shows the no-result tip, and error code 0 shows the finished message and
        // clears the state for this text. Any other code gives no message.
        if (searchResult.isSuccess()) {
            // 成功
            tree.updateNode(waterMarkSearchUtil.getRoot());
            // The updated root is pushed to the control first so the found node exists there
            // before it is focused and clicked.
            clickNode(tree, waterMarkSearchUtil.getRoot(), searchResult.getData());
        } else if (searchResult.getErrorCode() == 1) {
            // 失败
            this.getView().showTipNotification(ResManager.loadKDString("未搜索到相关结果。","WaterMarkPlugin_4",BOS_WATERMARK_PROJECT, new Object[0]));
        } else if (searchResult.getErrorCode() == 0) {
            // 清空搜索工具类
            this.getView().showSuccessNotification(ResManager.loadKDString("已经完成搜索。","WaterMarkPlugin_3",BOS_WATERMARK_PROJECT, new Object[0]));
            // clear(searchText) runs on the object deserialized above, and the cleared state is
            // written back so the next Enter starts from it.
            waterMarkSearchUtil.clear(searchText);
            this.getPageCache().put("searchUtil", SerializationUtils.toJsonString(waterMarkSearchUtil));
        }
    }

    // 模拟Click搜索到的节点
    private void clickNode(TreeView tree, TreeNode root, TreeNode node) {
        // The simulated click goes through the normal click path, so treeNodeClick loads the found
        // node's settings. Each node returned by getChildPathNodes for its parent id is then
        // expanded so the node is visible.
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(),node.getId());
        // 点开所在路径的节点
        String id = node.getParentid();
        List<TreeNode> childPathNodes = root.getChildPathNodes(id);
        for (TreeNode pathNode : childPathNodes) {
            tree.expand(pathNode.getId());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 子表单关闭返回时触发
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A dialog that returns no data, or a callback with no action id, leaves the model
        // unchanged; returned data is expected to be a map.
        if (!StringUtils.isEmpty(actionId) && null != returnData) {
            Map<String, Object> value = (Map<String, Object>) returnData;
            switch (actionId) {
                case WM_PICTURE:
                    callBackPicture(value);
                    break;
                case WM_PLUGIN:
                    callBackPlugin(actionId, value);
                    break;
                default:
                    break;
            }
        }
    }

    private void callBackPlugin(String actionId, Map<String, Object> dataMap) {
        // A null or empty list keeps the current plugin value; otherwise the whole list is stored
        // as a JSON string in the field named by actionId, which is "plugin".
        List<Map<String, Object>> plugins = (List<Map<String, Object>>) dataMap.get(KEY_VALUE);
        if (!CollectionUtils.isEmpty(plugins)) {
            this.getModel().setValue(actionId, SerializationUtils.toJsonString(plugins));
        }
    }

    private void callBackPicture(Map<String, Object> value) {
        // 设置图片
        String picurl = (String) value.get(KEY_VALUE);
        if (StringUtils.isNotEmpty(picurl)) {
            this.getModel().setValue(WM_PICTURE, picurl);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only a Yes result deletes; any other result leaves the stored row untouched.
        if(evt.getResult()== MessageBoxResult.Yes){
            // 删除配置信息
            this.deleteSetting();
        }
    }

    // 属性更新事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 水印类型更新事件
        String proName = e.getProperty().getName();
        // Changing type or text type changes which fields apply, so visibility is recomputed
        // before the preview refresh below.
        if (WM_TYPE.equals(proName)) {
            setVisible();
        }
        if (WM_TEXT_TYPE.equals(proName)) {
            setVisible();
        }

        // 除level,object,objectid
        if (!WM_OBJECT.equals(proName) && !WM_OBJECTID.equals(proName) && !WM_LEVEL.equals(proName)) {
            // level, object and objectid describe the selected node rather than the watermark, so
            // changing them does not redraw the preview. During initValue the initValueEnd flag
            // makes the redraw return early.
            updateWaterMarkPreview();
        }
    }

    /**
     * Defaults applied to a node with no stored row: font 12px, text type "3", color #333, alpha
     * 10, preview watermark on and download watermark off. initValue also calls it before applying
     * a stored row, so blank stored fields fall back to these values instead of keeping the
     * previous node's.
     */
    private void clearPreMsg() {
        // 清空之前数据
        IDataModel model = this.getModel();
        model.setValue(WM_TYPE, null);
        model.setValue(WM_TEXT, null);
        model.setValue(WM_FONTSIZE, "12px");
        model.setValue(WM_TEXT_TYPE, "3");
        model.setValue(WM_COLOR, "#333");
        model.setValue(WM_GLOBALALPHA, 10);
        model.setValue(WM_PICTURE, null);
        model.setValue(WM_PLUGIN, null);
        // 默认勾选
        model.setValue(ADD_PREVIEW_WATERMARK, true);
        // 默认取消勾选
        model.setValue(ADD_DOWNLOAD_WATERMARK, false);
    }

    // 未保存时不提示，打开其他菜单
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Marks the model unchanged so closing the form never asks about unsaved changes.
        this.getModel().setDataChanged(false);
    }

    // 数据入库
    private void saveSetting() {
        // 获取水印设置
        String type = (String) this.getModel().getValue(WM_TYPE);
        String level = (String) this.getModel().getValue(WM_LEVEL);
        String objectId = (String) this.getModel().getValue(WM_OBJECTID);
        String textType = (String) this.getModel().getValue(WM_TEXT_TYPE);
        String text = (String) this.getModel().getValue(WM_TEXT);
        String picture = (String) this.getModel().getValue(WM_PICTURE);
        String fontsize = (String) this.getModel().getValue(WM_FONTSIZE);
        String color = (String) this.getModel().getValue(WM_COLOR);
        String plugin = (String) this.getModel().getValue(WM_PLUGIN);
        // The alpha and the two flags are unboxed, so these fields must be non-null; clearPreMsg
        // sets all three on every initValue call.
        int globalalpha = (Integer) this.getModel().getValue(WM_GLOBALALPHA);
        boolean addPreviewWatermark = (Boolean) this.getModel().getValue(ADD_PREVIEW_WATERMARK);
        boolean addDownloadWatermark = (Boolean) this.getModel().getValue(ADD_DOWNLOAD_WATERMARK);

        // A row is keyed by level plus object id. Every row already stored for that pair is
        // deleted before one new row is written, so afterwards the pair maps to the new row.
        QFilter[] filters = {
                new QFilter(WM_LEVEL, "=", level),
                new QFilter(WM_OBJECTID, "=", objectId)
        };
        // 查询数据库中是否有已设置的水印，如果有则删除
        Map<Object, DynamicObject> oldObjects = BusinessDataServiceHelper.loadFromCache(BOS_WATERMARK, "id", filters);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(BOS_WATERMARK);
        // loadFromCache returns the matching rows keyed by id, so the key set gives the ids to
        // delete.
        if (oldObjects != null && oldObjects.size() > 0) {
            Object[] oldIds = oldObjects.keySet().toArray();
            BusinessDataWriter.delete(entityType, oldIds);
        }

        // 设置新的水印
        DynamicObject newObject = new DynamicObject(entityType);
        // Every watermark field is copied, including empty ones, so saving a node replaces all of
        // its settings rather than merging them.
        newObject.set(WM_LEVEL, level);
        newObject.set(WM_OBJECTID, objectId);
        newObject.set(WM_TEXT_TYPE, textType);
        newObject.set(WM_TEXT, text);
        newObject.set(WM_PICTURE, picture);
        newObject.set(WM_TYPE, type);
        newObject.set(WM_FONTSIZE, fontsize);
        newObject.set(WM_COLOR, color);
        newObject.set(WM_GLOBALALPHA, globalalpha);
        newObject.set(WM_PLUGIN, plugin);
        newObject.set(ADD_PREVIEW_WATERMARK,addPreviewWatermark);
        newObject.set(ADD_DOWNLOAD_WATERMARK,addDownloadWatermark);

        BusinessDataWriter.save(entityType, new Object[]{newObject});

        // 清除缓存
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // The cached watermark for this tenant, account, level and object id is dropped after the
        // write, so later lookups do not return the old settings.
        WaterMarkCache.deleteCache(tenantId, accountId, level, objectId);

        // 重新加载当前节点的配置
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_CACHE), TreeNode.class);
        // Re-reads the just-saved row through initValue, so the form shows what was actually
        // stored.
        TreeNode node = root.getTreeNode(objectId, 5);
        initValue(node);
        // Shows the delete item, since the node now has a stored row.
        this.getView().setVisible(true, new String[]{BAR_DELETE});

        createAppLog("保存","WaterMarkPlugin_1","保存成功","WaterMarkPlugin_0");

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","WaterMarkPlugin_0",BOS_WATERMARK_PROJECT, new Object[0]), 1000);
    }

    // 创建多语言操作日志
    private void createAppLog(String opName, String opNameKey, String opDesc, String opDescKey) {
        // 新增操作日志
        AppLogInfo appLogInfo = buildAppInfo(opName, opNameKey, opDesc, opDescKey);
        service.addLog(appLogInfo);
    }

    /**
     * Localizes the given default texts by their resource keys and tags the entry with this form's
     * app id and form id.
     */
    private AppLogInfo buildAppInfo(String opName, String opNameKey, String opDesc, String opDescKey) {
        String formId = getView().getFormShowParameter().getFormId();

        opName = ResManager.loadKDString(opName, opNameKey, BOS_WATERMARK, new Object[0]);
        opDesc = ResManager.loadKDString(opDesc, opDescKey, BOS_WATERMARK, new Object[0]);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(getView().getFormShowParameter().getAppId());
        appLogInfo.setBizObjID(formId);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);

        return appLogInfo;
    }

    // 数据删除
    private void deleteSetting() {
        // 根据level和objectid删除数据库中的水印和缓存
        String level = (String) this.getModel().getValue(WM_LEVEL);
        String objectId = (String) this.getModel().getValue(WM_OBJECTID);

        // Uses the same level and object id filter as saveSetting but writes no new row. The
        // following initValue then finds nothing, resets the fields to defaults and hides the
        // delete item.
        QFilter[] filters = {
                new QFilter(WM_LEVEL, "=", level),
                new QFilter(WM_OBJECTID, "=", objectId)
        };
        // 查询数据库中是否有已设置的水印，如果有则删除
        Map<Object, DynamicObject> oldObjects = BusinessDataServiceHelper.loadFromCache(BOS_WATERMARK, "id", filters);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(BOS_WATERMARK);
        if (oldObjects != null && oldObjects.size() > 0) {
            Object[] oldIds = oldObjects.keySet().toArray();
            BusinessDataWriter.delete(entityType, oldIds);
        }

        // 清除缓存
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // Drops the cached watermark for this target, as saveSetting does, so the deleted settings
        // stop being returned from the cache.
        WaterMarkCache.deleteCache(tenantId, accountId, level, objectId);

        // 重新加载当前节点的配置
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_CACHE), TreeNode.class);
        TreeNode node = root.getTreeNode(objectId, 5);
        initValue(node);

        // Writes the delete log entry before the success message.
        createAppLog("删除","WaterMarkPlugin_3","删除成功","WaterMarkPlugin_2");
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","WaterMarkPlugin_5",BOS_WATERMARK_PROJECT, new Object[0]), 1000);

    }

    /**
     * Fills the form for one node: it identifies the node, loads its stored row, applies stored
     * values over the defaults, recomputes visibility and redraws the preview once at the end.
     */
    private void initValue(TreeNode node) {
        // 初始化时，initValueEnd设为false，更新水印事件不执行
        this.getPageCache().put("initValueEnd", "false");

        // The node's data becomes the level, its text the displayed object and its id the object
        // id, which saveSetting and deleteSetting later use as the row key.
        this.getModel().setValue(WM_LEVEL, node.getData());
        this.getModel().setValue(WM_OBJECT, node.getText());
        this.getModel().setValue(WM_OBJECTID, node.getId());

        generateRangeTips(node);

        QFilter[] filters = {
                new QFilter(WM_LEVEL, "=", node.getData()),
                new QFilter(WM_OBJECTID, "=", node.getId())
        };
        // Loads only the listed fields; a missing row and a row with a blank type are both treated
        // as "no watermark set".
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(BOS_WATERMARK, "texttype,text,picture,type,fontsize,color,globalalpha,plugin,addpreviewwatermark,adddownloadwatermark", filters);
        // 如果数据库没数据,把之前数据删除
        if (object == null || StringUtils.isBlank(object.getString(WM_TYPE))) {
            clearPreMsg();
            this.getView().setVisible(false, new String[]{BAR_DELETE});
        } else {
            // 先恢复默认值，存储值为空的字段不保留上一个节点的值
            clearPreMsg();
            this.getModel().setValue(WM_TYPE, object.getString(WM_TYPE));
            this.getModel().setValue(WM_TEXT_TYPE, object.getString(WM_TEXT_TYPE));
            this.getModel().setValue(WM_TEXT, object.getString(WM_TEXT));
            this.getModel().setValue(WM_PICTURE, object.getString(WM_PICTURE));

            // 字段不为空时setValue，为空时使用默认值
            if (StringUtils.isNotBlank(object.getString(WM_FONTSIZE))) {
                this.getModel().setValue(WM_FONTSIZE, object.getString(WM_FONTSIZE));
            }
            // 如果更新，初始化的plugin的json串
            if (StringUtils.isNotBlank(object.getString(WM_PLUGIN))) {
                this.getModel().setValue(WM_PLUGIN, object.getString(WM_PLUGIN));
            }
            if (StringUtils.isNotBlank(object.getString(WM_COLOR))) {
                this.getModel().setValue(WM_COLOR, object.getString(WM_COLOR));
            }
            // Only a positive stored alpha replaces the default; for example a stored alpha of 0
            // leaves the field at 10.
            if (object.getInt(WM_GLOBALALPHA) > 0) {
                this.getModel().setValue(WM_GLOBALALPHA, object.getInt(WM_GLOBALALPHA));
            }
            // 添加预览水印
            this.getModel().setValue(ADD_PREVIEW_WATERMARK,object.getBoolean(ADD_PREVIEW_WATERMARK));
            // 添加下载水印
            this.getModel().setValue(ADD_DOWNLOAD_WATERMARK,object.getBoolean(ADD_DOWNLOAD_WATERMARK));
            // The delete item is shown only when a row with a non-blank type exists.
            this.getView().setVisible(true, new String[]{BAR_DELETE});
        }
        // 初始化可见性
        setVisible();
        // 初始化值完毕才能执行更新预览事件
        this.getPageCache().put("initValueEnd", "true");
        // initValueEnd is set to "true" first so this single call draws the preview from the final
        // values.
        updateWaterMarkPreview();
    }

    // 点击某一个节点计算水印应用范围文案
    private void generateRangeTips(TreeNode node) {
        // Cloud and app nodes get the all-pages label, the root gets the page label, and any other
        // node, such as an entity, gets the bill-page label.
        if (CLOUD.equals(node.getData()) || APP.equals(node.getData())) {
            this.getView().setVisible(true, new String[]{ALL_PAGE_LABEL});
            this.getView().setVisible(false,new String[]{BILL_PAGE_LABEL});
            this.getView().setVisible(false,new String[]{PAGE_LABEL});
        }else if (ROOT.equals(node.getData())) {
            this.getView().setVisible(true,new String[]{PAGE_LABEL});
            this.getView().setVisible(false, new String[]{ALL_PAGE_LABEL});
            this.getView().setVisible(false, new String[]{BILL_PAGE_LABEL});
        }
        else {
            this.getView().setVisible(true,new String[]{BILL_PAGE_LABEL});
            this.getView().setVisible(false, new String[]{ALL_PAGE_LABEL});
            this.getView().setVisible(false,new String[]{PAGE_LABEL});
        }
        Label tips = this.getView().getControl(WATERMARK_RANGE);
        // String.valueOf turns a null node text into the text "null" instead of failing.
        tips.setText(String.valueOf(node.getText()));
    }

    private void setVisible() {
        // 设置水印组件的可见
        String type = (String) this.getModel().getValue(WM_TYPE);
        // An empty type, or one not found in "012345", falls back to "0"; the text type falls back
        // to "3" in the same way.
        type = StringUtils.isNotEmpty(type) && "012345".contains(type) ? type : "0";
        String textType = (String) this.getModel().getValue(WM_TEXT_TYPE);
        textType = StringUtils.isNotEmpty(textType) && "123".contains(textType) ? textType : "3";

        // Every optional field is hidden first, and each type branch below then shows only its own
        // fields, so no field from a previous type stays visible.
        this.getView().setVisible(false, new String[]{WM_TEXT_TYPE});
        this.getView().setVisible(false, new String[]{WM_TEXT});
        this.getView().setVisible(false, new String[]{WM_PICTURE});
        this.getView().setVisible(false, new String[]{WM_FONTSIZE});
        this.getView().setVisible(false, new String[]{WM_COLOR});
        this.getView().setVisible(false,new String[]{WM_PLUGIN});

        this.getView().setVisible(true, new String[]{WM_GLOBALALPHA});
        this.getView().setVisible(false, new String[]{APPLY_RANGE});

        // 默认类型无水印,隐藏透明度和tips
        if ("0".equals(type)) {
            this.getView().setVisible(false, new String[]{WM_GLOBALALPHA});
            this.getView().setVisible(false,new String[]{"tipsflex"});
        }else {
            this.getView().setVisible(true, new String[]{APPLY_RANGE});
            this.getView().setVisible(true,new String[]{"tipsflex"});
        }

        // 水印文字
        if ("1".equals(type)) {
            // Text type "1" is the only one that shows the free text field. For example, type "1"
            // with text type "2" shows text type, font size and color but no text.
            this.getView().setVisible(true, new String[]{WM_TEXT_TYPE});
            this.getView().setVisible(true, new String[]{WM_FONTSIZE});
            this.getView().setVisible(true, new String[]{WM_COLOR});
            // 自定义
            if ("1".equals(textType)) {
                this.getView().setVisible(true, new String[]{WM_TEXT});
            }
            return;
        }
        // 水印图片
        if ("2".equals(type)) {
            this.getView().setVisible(true, new String[]{WM_PICTURE});
            return;
        }
        // 水印组合
        if ("34".contains(type)) {
            this.getView().setVisible(true, new String[]{WM_PICTURE});
            this.getView().setVisible(true, new String[]{WM_TEXT_TYPE});
            this.getView().setVisible(true, new String[]{WM_FONTSIZE});
            this.getView().setVisible(true, new String[]{WM_COLOR});
            // 自定义
            if ("1".equals(textType)) {
                this.getView().setVisible(true, new String[]{WM_TEXT});
            }
            return;
        }
        // 插件返回
        if ("5".equals(type)) {
            // Type 5 shows only the plugin list and hides the alpha field that every non-zero type
            // has shown up to this point.
            this.getView().setVisible(true, new String[]{WM_PLUGIN});
            this.getView().setVisible(false, new String[]{WM_GLOBALALPHA});

        }

    }

    /**
     * The root gets id "rootNode" and data "root", and it starts open. Cloud nodes are loaded at
     * once, while app and entity nodes load only when a node is clicked or expanded.
     */
    private TreeNode buildRootNode() {
        TreeNode root = new TreeNode();
        root.setId("rootNode");
        root.setText(ResManager.loadKDString("全部","WaterMarkPlugin_1",BOS_WATERMARK_PROJECT, new Object[0]));
        root.setData("root");
        root.setParentid("");
        root.setIsOpened(true);
        WaterMarkLoadUtils.loadCloudNodes(root);
        return root;
    }

    // 更新水印预览
    private void updateWaterMarkPreview() {
        // Returns while initValue is filling the form, so its many setValue calls do not each
        // redraw the preview.
        boolean valuesLoading = "false".equals(this.getPageCache().get("initValueEnd"));
        if (valuesLoading){
            return;
        }
        WaterMark waterMark = new WaterMark();
        // With no type, an unconfigured WaterMark is still sent to the preview control.
        if (this.getModel().getValue(WM_TYPE) != null) {
            waterMark.setType((String) this.getModel().getValue(WM_TYPE));
            waterMark.setText((String) this.getModel().getValue(WM_TEXT));
            waterMark.setFontSize((String) this.getModel().getValue(WM_FONTSIZE));
            waterMark.setGlobalAlpha((Integer) this.getModel().getValue(WM_GLOBALALPHA));
            waterMark.setColor((String) this.getModel().getValue(WM_COLOR));
            waterMark.setPicture((String) this.getModel().getValue(WM_PICTURE));
            waterMark.setTextType((String) this.getModel().getValue(WM_TEXT_TYPE));
            // The plugin JSON goes into the preview only for type 5.
            if("5".equals(waterMark.getType())){
                waterMark.setPlugin((String) this.getModel().getValue(WM_PLUGIN));
            }
            waterMark.setAddPreviewWatermark((Boolean) this.getModel().getValue(ADD_PREVIEW_WATERMARK));
            waterMark.setAddDownloadWatermark((Boolean) this.getModel().getValue(ADD_DOWNLOAD_WATERMARK));

            // The object returned by setWaterMarkText replaces the one built above and is the one
            // sent to the client.
            waterMark = WaterMarkCache.setWaterMarkText(waterMark);
        }
        // 修改livepreviewcontrol中的参数值
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Calls a method on the client-side control added in afterCreateNewData.
        clientViewProxy.invokeControlMethod("livepreview","setWatermarkPreview",new Object[]{waterMark});
    }

    // TreesearchAp查询Child的实现接口
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Handles expansion rather than selection. It lazy-loads children the same way
        // treeNodeClick does, but it returns them with addNodes and does not reload the form.
        TreeView tree = (TreeView) treeNodeEvent.getSource();
        String nodeId = (String) treeNodeEvent.getNodeId();
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_CACHE), TreeNode.class);
        TreeNode node = root.getTreeNode(nodeId, 5);
        if (node == null) {
            return;
        }
        Object data = node.getData();

        // 节点加载: 云->应用->实体
        if (CLOUD.equals(data) && node.getChildren().isEmpty()) {
            WaterMarkLoadUtils.loadAppNodes(node);
            // 更新树缓存
            this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
        }
        if (APP.equals(data) && node.getChildren().isEmpty()) {
            WaterMarkLoadUtils.loadEntityNodes(node);
            // 更新树缓存
            this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
        }

        // A node that already has children gets them straight from the cache; a node with none,
        // such as an entity node, gets an empty list.
        tree.addNodes(node.getChildren());
    }

    // 根据语言设置提示的可见性
    private void setTips(){
        // setVisible, which initValue calls, later overrides tipsflex and shows it only when the
        // type is not "0".
        if (ResManager.getLanguage().equals("zh-CN")){
            this.getView().setVisible(true,new String[] {"tipsflex"});
            this.getView().setVisible(false,new String[] {"tipsforen"});
        }else {
            this.getView().setVisible(false,new String[] {"tipsforen"});
            this.getView().setVisible(true,new String[] {"tipsflex"});
        }
    }
}
