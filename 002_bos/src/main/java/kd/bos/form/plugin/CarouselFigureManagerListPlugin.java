/*
 * Tree-list plugin that shows carousel-figure records under a three-level tree of clouds, apps and
 * bills. initTree builds the whole tree at once from the runtime subsystem tree. It prefixes cloud
 * and app ids with "cloud_" and "app_", hangs each app's bill entities (from the app and its
 * extensions) under it, and drops apps without bills and clouds without apps. refreshNode only
 * looks nodes up in that prebuilt tree. buildTreeListFilter turns the selected node id back into a
 * filter on the bizobject field by reading those prefixes.
 */
package kd.bos.form.plugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class CarouselFigureManagerListPlugin extends StandardTreeListPlugin {

    private static final String BTN_NEW = "btnnew"; // 新增
    private static final String BTN_EDIT = "btnedit"; // 编辑
    private static final String BTN_DELETE = "btndel"; // 删除
    private static final String MASTERID = "masterid";
    private static final String BIZOBJECT = "bizobject";
    private static final String BIZAPPID = "bizappid";
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";
    private static final String NUMBER = "number";

    @Override
    public void initialize() {
        super.initialize();
        // The standard new, edit and delete buttons are hidden, so records are not maintained from
        // this list directly.
        this.getView().setVisible(false, new String[]{BTN_NEW, BTN_EDIT, BTN_DELETE});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok","toolbarap"});
    }

    /**
     * Builds the full tree up front; later node expansion reuses these nodes instead of querying
     * again.
     */
    public void initializeTree(EventObject e) {
        initTree();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Opens the replace form as a 960x640 modal dialog.
        if ("btnreplace".equals(evt.getItemKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_replacecarouselbase");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("640px");
            formShowParameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 树节点懒加载处理
     */
    public void refreshNode(RefreshNodeEvent e) {
        String currNodeId = e.getNodeId().toString();
        // Looks up the node in the tree built by initTree, searching up to 5 levels deep, and
        // returns its existing children.
        TreeNode currNode = this.getTreeListView().getTreeModel().getRoot().getTreeNode(currNodeId, 5);
        e.setChildNodes(currNode.getChildren());
    }

    private void initTree() { // 构造树
        List<TreeNode> cloudNodes = getCloudNodes();
        TreeNode root = new TreeNode();
        // The root id "root" is what isTopNode compares against, and selecting it yields no
        // filter.
        root.setId("root");
        root.setText(ResManager.loadKDString("全部", "CarouselFigureManagerListPlugin_0", "bos-form-business", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        root.setChildren(cloudNodes);
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
    }

    private List<TreeNode> getCloudNodes() {
        // Children of this tree are clouds and grandchildren are apps; if the service returns
        // nothing, the tree has only the root.
        TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>();
        }

        // Maps each app node id to itself, so getBillNodesMap groups bills under their own app's
        // node id and skips bills whose app is not returned by getAllBizApps.
        Map<String, String> originExtendAppRelMap = getOriginExtendAppRelMap();
        Map<String, List<TreeNode>> billNodesMap = getBillNodesMap(originExtendAppRelMap);

        // Explicit iterators let empty clouds and apps be removed while looping.
        for (Iterator<TreeNode> cloudIterator = clouds.iterator(); cloudIterator.hasNext(); ) {
            TreeNode cloud = cloudIterator.next();
            // Node ids are rewritten in place with kind prefixes so getFilter can tell clouds and
            // apps apart from bill ids.
            String cloudNodeId = "cloud_" + cloud.getId();
            cloud.setId(cloudNodeId);
            cloud.setData("cloud");

            // 设置应用子节点
            List<TreeNode> apps = cloud.getChildren();
            if (apps == null) { // 不存在应用
                cloudIterator.remove();
                continue;
            }

            for (Iterator<TreeNode> appIterator = apps.iterator(); appIterator.hasNext(); ) {
                TreeNode app = appIterator.next();
                String appNodeId = "app_" + app.getId();
                app.setId(appNodeId);
                app.setParentid(cloudNodeId);
                app.setData("app");

                // 设置单据子节点
                List<String> appIds = getAppIdsBy(appNodeId);
                List<TreeNode> billNodes = new ArrayList<>(10);
                for (String appId : appIds) {
                    List<TreeNode> billNodeList = billNodesMap.get("app_" + appId);
                    if (billNodeList != null) {
                        billNodes.addAll(billNodeList);
                    }
                }
                if (billNodes == null || billNodes.isEmpty()) {
                    // 业务单元下没有单据，不展示
                    appIterator.remove();
                    continue;
                }
                app.setChildren(billNodes);
            }

            // Reached after app pruning, so a cloud whose every app had no bills is removed too.
            if (apps.isEmpty()) {
                // 云下没有业务单元，不展示
                cloudIterator.remove();
            }
        }
        return clouds;
    }

    private Map<String, String> getOriginExtendAppRelMap() {
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        Map<String, String> originExtendAppRelMap = new HashMap<>();
        for (DynamicObject app : allApps) {
            String nodeId = "app_" + app.getString("id");
            originExtendAppRelMap.put(nodeId, nodeId);
        }
        return originExtendAppRelMap;
    }

    /**
     * 构造列表过滤条件
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString(); // 选中节点Id
        // The root yields a null filter, and the event is then cancelled.
        QFilter filter = getFilter(nodeId);
        e.addQFilter(filter);
        e.setCancel(true);
    }

    private boolean isTopNode(String currNodeId) {
        String rootId = getTreeModel().getRoot().getId();
        return StringUtils.equals(rootId, currNodeId);
    }

    private QFilter getFilter(String nodeId) {
        // Order matters: the root is checked first, then the "cloud_" and "app_" markers (matched
        // with contains, not as prefixes), and anything else is treated as a bill entity id.
        if (isTopNode(nodeId)) {
            return null;
        } else if (nodeId.contains("cloud_")) {
            return new QFilter(BIZOBJECT, "in", getBillIdInCloud(nodeId));
        } else if (nodeId.contains("app_")) {
            return new QFilter(BIZOBJECT, "in", getBillIdInApp(nodeId));
        } else {
            return new QFilter(BIZOBJECT, "=", nodeId);
        }

    }

    private List<String> getBillIdInApp(String appNodeId) {
        // Bill ids for an app node cover the master app and its extensions, queried from
        // bos_entityobject by bizappid.
        List<String> appIds = getAppIdsBy(appNodeId);
        List<TreeNode> billNodes = getBillNodesBy(appIds);
        return billNodes.stream().map(node -> {
            return node.getId();
        }).collect(Collectors.toList());
    }

    private List<String> getBillIdInCloud(String cloudNodeId) {
        // Takes the text after the first underscore, e.g. "cloud_123" gives "123".
        String cloudId = StringUtils.substringAfter(cloudNodeId, "_");
        StringBuilder sql = new StringBuilder();
        // The LEFT JOINs keep a row for a cloud that has no apps or entities, and then FID is null
        // and a null id enters the list.
        sql.append("SELECT C.FID ")
                .append("FROM t_meta_bizcloud A LEFT JOIN t_meta_bizapp B ON A.FID = B.FBIZCLOUDID ")
                .append("LEFT JOIN t_meta_mainentityinfo C  ON C.FBIZAPPID = B.FID ")
                .append("WHERE A.FID = ? ");

        SqlParameter[] params = {new SqlParameter(":FID", Types.VARCHAR, cloudId)};

        ResultSetHandler<List<String>> action = rs -> {
            List<String> tempIdList = new ArrayList<>(10);
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };

        // Runs against the metadata route and returns one FID per joined row.
        return DB.query(DBRoute.meta, sql.toString(), params, action);
    }

    private List<String> getAppIdsBy(String appNodeId) {
        // Resolves the master app: when the matched app's type is "0" its own id is used,
        // otherwise its masterid. An unknown app id gives an empty list.
        String appId = StringUtils.substringAfter(appNodeId, "_");
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        // 取主版本应用
        String masterId = allApps.stream().filter(obj -> {
            return StringUtils.equals(appId, obj.getString("id"));
        }).findFirst().map(app -> {
            String tType = app.getString("type");
            if (StringUtils.equals("0", tType)) {
                return app.getString("id");
            } else {
                return app.getString("masterid");
            }
        }).orElse("");
        if (StringUtils.isBlank(masterId)) {
            return new ArrayList<>();
        }

        // 主版本应用及其扩展应用
        return allApps.stream().filter(obj -> {
            String tId = obj.getString("id");
            String tMasterId = obj.getString("masterid");
            return StringUtils.equals(masterId, tId) || StringUtils.equals(masterId, tMasterId);
        }).map(obj -> obj.getString("id")).collect(Collectors.toList());

    }

    private List<TreeNode> getBillNodesBy(List<String> appIds) {
        // Returns early so no query is built with an empty IN list.
        if (appIds == null || appIds.isEmpty()) {
            return new ArrayList<>();
        }
        String fields = "id, number, name, bizappid";

        QFilter appIdFilter = new QFilter(BIZAPPID, "in", appIds);
        QFilter[] filters = {appIdFilter};

        List<TreeNode> billNodes = new ArrayList<>();

        // try-with-resources closes the DataSet even if building a node fails.
        try (DataSet ds = ORM.create().queryDataSet(BOS_ENTITYOBJECT, BOS_ENTITYOBJECT, fields, filters, null)) {
            for (Iterator<Row> rows = ds.iterator(); rows.hasNext(); ) {
                Row row = rows.next();
                String nodeId = row.getString("id");
                String name = row.getString("name");
                // Parent ids use the same "app_" prefix as the tree's app nodes; the entity number
                // is stored as node data.
                String parentId = "app_" + row.getString(BIZAPPID);
                String data = row.getString(NUMBER);

                TreeNode node = createTreeNode(nodeId, name, parentId, data);
                billNodes.add(node);
            }

        }

        return billNodes;
    }

    private Map<String, List<TreeNode>> getBillNodesMap(Map<String, String> originExtendAppRelMap) {
        Map<String, List<TreeNode>> billNodesMap = new HashMap<>();
        String fields = "id, number, name, bizappid";
        String orderby = "bizappid asc";

        // Only entities with these three model types become bill nodes in the tree.
        QFilter modelTypeFilter = new QFilter("modeltype", "in",
                Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter[] filters = {modelTypeFilter};

        try (DataSet ds = ORM.create().queryDataSet(BOS_ENTITYOBJECT, BOS_ENTITYOBJECT, fields, filters, orderby)) {
            for (Iterator<Row> rows = ds.iterator(); rows.hasNext(); ) {
                Row row = rows.next();
                String nodeId = row.getString("id");
                String name = row.getString("name");
                String parentId = "app_" + row.getString(BIZAPPID);
                String data = row.getString(NUMBER);
                TreeNode node = createTreeNode(nodeId, name, parentId, data);
                String masterId = originExtendAppRelMap.get(parentId);
                // Rows whose app id is missing from the relation map are skipped, so the result
                // only has keys for known apps.
                if (StringUtils.isBlank(masterId)) {
                    continue;
                }

                List<TreeNode> nodes = billNodesMap.get(masterId);
                if (nodes == null) {
                    nodes = new ArrayList<>();
                    billNodesMap.put(masterId, nodes);
                }
                nodes.add(node);
            }
        }

        return billNodesMap;
    }

    private TreeNode createTreeNode(String nodeId, String name, String parentId, String data) {
        TreeNode node = new TreeNode();
        node.setText(name);
        node.setParentid(parentId);
        node.setId(nodeId);
        node.setData(data);
        return node;
    }

    /**
     * Returns the number and name of the list row that currently has focus; the view must be a
     * ListView or the cast fails.
     */
    public Map<String, Object> getCurrentSelector() {
        Map<String, Object> ret = new HashMap<>();
        ListSelectedRow selectedRow = ((ListView) getView()).getCurrentSelectedRowInfo();
        ret.put(NUMBER, selectedRow.getNumber());
        ret.put("name", selectedRow.getName());
        return ret;
    }

}
