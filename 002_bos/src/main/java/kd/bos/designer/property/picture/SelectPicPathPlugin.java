/*
 * Lets the user pick a picture path from two trees and hands the chosen path and display name back
 * to the calling form. When new data is created, the cloud tree is filled with a "/biz" root
 * holding a fixed common node plus every row read from bos_devportal_bizcloud. Clicking a child of
 * that root rebuilds the app tree from bos_devportal_bizapp rows belonging to that cloud. Any node
 * click stores the node id in the model field "path" and the selected node text in page cache
 * "name", and confirm returns both. Page-cache entries "visible" and "deploystatus" choose the
 * query filters.
 */
package kd.bos.designer.property.picture;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SelectPicPathPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener
{
    /**
     * Control key of the app tree; used both to register the click listener and by showAppTree,
     * which empties and refills it.
     */
    private static final String APP_TREE_VIEW = "apptreeview";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Serves three roles: page-cache key, the cached value that turns on visibility filtering, and
     * the queried field name compared with "1".
     */
    private static final String VISIBLE = "visible";

    /**
     * Same triple role as VISIBLE for deploy status: cache key, cached value that enables
     * filtering, and field name compared with "2".
     */
    private static final String DEPLOY_STATUS = "deploystatus";    

    @Override
    public void initialize()
    {
        //监听事件
        this.addClickListeners("btnconfilm","btncancel");
        // Both trees report clicks to this one plugin; treeNodeClick tells them apart only through
        // the event source.
        TreeView cloudtree = this.getView().getControl("cloudtreeview");
        cloudtree.addTreeNodeClickListener(this);
        TreeView apptree = this.getView().getControl(APP_TREE_VIEW);
        apptree.addTreeNodeClickListener(this);        
    }

    @Override
    public void afterCreateNewData(EventObject evt)
    {
        // The cloud tree is filled once here; the app tree stays empty until a node under "/biz"
        // is clicked.
        TreeNode cloudNode = buildCloudNode();
        TreeView cloudTree = this.getView().getControl("cloudtreeview");
        cloudTree.addNode(cloudNode);
    }

    @Override
    public void afterBindData(EventObject e)
    {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt)
    {

        Object nodeId = evt.getNodeId();
        // Only direct children of the "/biz" root (the common node and each cloud) rebuild the app
        // tree; app nodes have a cloud id as parent, so clicking them leaves it as is.
        if (evt.getParentNodeId().equals("/biz"))
        {
            showAppTree(nodeId.toString());
        }
        TreeView tree = (TreeView)evt.getSource();
        // The display name comes from the selection of the clicked tree, the cloud or the app
        // tree. If nothing is selected there, the cached name from an earlier click stays.
        List<Map<String, Object>> selectedNode = tree.getTreeState().getSelectedNodes();
        if (null != selectedNode && selectedNode.size() > 0)
        {
            Map<String, Object> node = selectedNode.get(0);
            String text = (String)node.get("text");
            this.getPageCache().put("name", text);
        }
        // Set for whichever node was clicked, so a cloud id such as "/abc/" can be returned just
        // like an app id.
        this.getModel().setValue("path", nodeId);
    }


    @Override
    public void click(EventObject evt)
    {
        Control c = (Control)evt.getSource();

        // Both buttons close the dialog, but only confirm returns data first; the path is
        // lowercased, e.g. "/ABC/Xyz/" becomes "/abc/xyz/", while the name keeps its case.
        if ("btnconfilm".equals(c.getKey()))
        {
            String name = this.getPageCache().get("name");
            Map<String, String> retMap = new HashMap<>();
            retMap.put("path", this.getModel().getValue("path").toString().toLowerCase());
            retMap.put("name", name);
            this.getView().returnDataToParent(retMap);
        }
        this.getView().close();
    }

    /**
     * 显示应用树
     */
    private void showAppTree(String cloudNodeId)
    {
        TreeNode appNode = buildAppNode(cloudNodeId);
        TreeView appTree = this.getView().getControl(APP_TREE_VIEW);
        // Clearing first means the app tree shows only the apps of the cloud clicked most
        // recently.
        appTree.deleteAllNodes();
        appTree.addNode(appNode);
    }

    /**
     * 构建云树
     */
    private TreeNode buildCloudNode()
    {
        TreeNode root = new TreeNode();
        // Cloud nodes carry "/biz" as parent id, so buildNode hangs them directly under this root.
        root.setId("/biz");
        root.setText(ResManager.loadKDString("业务云", "SelectPicPathPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        root.setParentid("");
        root.setData("biz");
        root.setIsOpened(true);

        List<TreeNode> cloudNode = getCloudData();//获取所有的云        
        buildNode(root, cloudNode);
        return root;
    }

    /**
     * 根据选择的云节点构造该云下的应用树
     */
    private TreeNode buildAppNode(String cloudNodeId)
    {
        TreeNode root = new TreeNode();
        // The root takes the cloud id so that app nodes, whose parent id is that cloud id, attach
        // to it in buildNode.
        root.setId(cloudNodeId);
        root.setText(ResManager.loadKDString("应用", "SelectPicPathPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        root.setParentid("");
        root.setData("biz");
        root.setIsOpened(true);

        List<TreeNode> appNode = getAppData(cloudNodeId);
        buildNode(root, appNode);
        return root;
    }

    /**
     * 构造树，形成树结构
     * 
     * @param pnode 父节点
     * @param childNode 子节点数据
     */
    private TreeNode buildNode(TreeNode pnode, List<TreeNode> childNode)
    {
        // Each child is attached to the leaf of pnode whose id equals the child's parent id,
        // appended after existing children so list order is kept. The leaf map is built once
        // before the loop, so a child cannot become parent of a later child in the same list; such
        // nodes, and any without a matching leaf, are dropped. Example: a bare "/biz" root is its
        // own only leaf, so "/common/" and then each cloud become its children in order.
        Map<String, TreeNode> leafNodeMap = new HashMap<String, TreeNode>();
        getLeafNodes(leafNodeMap, pnode);//获取树的所有叶子节点
        for (int i = 0; i < childNode.size(); i++)
        {
            TreeNode cnode = childNode.get(i);
            String parentID = cnode.getParentid();
            if (leafNodeMap.containsKey(parentID))
            {
                TreeNode parNode = leafNodeMap.get(parentID);
                int seq = 0;
                if (null != parNode.getChildren())
                {
                    seq = parNode.getChildren().size();
                }

                parNode.addChild(seq, cnode);
            }
        }
        return pnode;
    }

    /**
     * 递归查找叶子节点
     */
    private void getLeafNodes(Map<String, TreeNode> map, TreeNode node)
    {
        // A node counts as a leaf only when getChildren() returns null; leaves are keyed by id, so
        // a later leaf with the same id replaces an earlier one.
        if (null != node.getChildren())
        {
            Iterator<TreeNode> it = node.getChildren().iterator();
            while (it.hasNext())
            {
                TreeNode childNode = it.next();
                getLeafNodes(map, childNode);
            }
        }
        else
        {
            map.put(node.getId(), node);
        }
    }

    /**
     * 取云数据
     */
    private List<TreeNode> getCloudData()
    {
        List<TreeNode> cloudNode = new ArrayList<TreeNode>();

        // The common node is added before the queried clouds, so it comes first under "/biz".
        TreeNode commonNode = new TreeNode();
        commonNode.setId("/common/");
        commonNode.setText(ResManager.loadKDString("公共", "SelectPicPathPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
        commonNode.setParentid("/biz");
        commonNode.setData("common");
        commonNode.setIsOpened(true);
        cloudNode.add(commonNode);
        // 云
        ORM orm = ORM.create();
        String fields = "id, number, name";
        String orderby = "";
        QFilter[] filters = null;
        // A cached "visible" value restricts to visible = 1, "all" passes an empty filter array,
        // and any other or missing value leaves filters null.
        if (VISIBLE.equalsIgnoreCase(this.getPageCache().get(VISIBLE)))
        {
            QFilter f1 = new QFilter(VISIBLE, "=", "1");
            filters = new QFilter[]{f1};
        }
        else if ("all".equalsIgnoreCase(this.getPageCache().get(VISIBLE)))
        {
            filters = new QFilter[]{};
        }
        DataSet ds = orm.queryDataSet("bos_devportal_bizcloud", "bos_devportal_bizcloud", fields, filters, orderby);
        try
        {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext())
            {
                Row row = rows.next();
                TreeNode node = new TreeNode();
                // The cloud number is wrapped in slashes, e.g. "abc" gives "/abc/"; getAppData
                // builds the same form from each app's cloud number to match against it.
                String nodeID = "/" + row.getString("number") + "/";
                node.setText(row.getString("name"));
                node.setParentid("/biz");
                node.setId(nodeID);
                node.setData("cloud");
                cloudNode.add(node);
            }
        }
        finally
        {
            // Closing in finally releases the DataSet even if reading a row throws.
            if (ds != null)
            {
                ds.close();
            }
        }
        return cloudNode;
    }

    /**
     * 按云取应用数据
     */
    private List<TreeNode> getAppData(String cloudNodeId)
    {
        List<TreeNode> appNode = new ArrayList<TreeNode>();
        String visible = this.getPageCache().get(VISIBLE);
        String deploystatus = this.getPageCache().get(DEPLOY_STATUS);

        // 应用
        ORM orm = ORM.create();
        String fields = "id,number, name, bizcloud.id, bizcloud.number";
        String orderby = "";
        QFilter[] filters = null;

        // Only four combinations set filters, each cached value being either "all" or its own key
        // name (case-insensitive); any other combination leaves filters null.
        if ("all".equalsIgnoreCase(visible) && "all".equalsIgnoreCase(deploystatus))
        {
            filters = new QFilter[]{};
        }
        else if (VISIBLE.equalsIgnoreCase(visible) && "all".equalsIgnoreCase(deploystatus))
        {
            QFilter f1 = new QFilter(VISIBLE, "=", "1");
            filters = new QFilter[]{f1};
        }
        else if ("all".equalsIgnoreCase(visible) && DEPLOY_STATUS.equalsIgnoreCase(deploystatus))
        {
            QFilter f1 = new QFilter(DEPLOY_STATUS, "=", "2");
            filters = new QFilter[]{f1};
        }
        else if (VISIBLE.equalsIgnoreCase(visible) && DEPLOY_STATUS.equalsIgnoreCase(deploystatus))
        {
            QFilter f1 = new QFilter(VISIBLE, "=", "1");
            QFilter f2 = new QFilter(DEPLOY_STATUS, "=", "2");
            filters = new QFilter[]{f1, f2};
        }

        // The query is not restricted by cloud; each returned app row is compared with cloudNodeId
        // below.
        DataSet ds = orm.queryDataSet("bos_devportal_bizapp", "bos_devportal_bizapp", fields, filters, orderby);

        try
        {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext())
            {
                Row row = rows.next();
                TreeNode node = new TreeNode();
                String parentId = "/" + row.getString("bizcloud.number") + "/";
                if (cloudNodeId.equals(parentId))
                {
                    // The app id extends the cloud id, e.g. cloud "/abc/" and app number "xyz"
                    // give "/abc/xyz/".
                    String nodeID = parentId + row.getString("number") + "/";
                    node.setId(nodeID);
                    node.setParentid(parentId);
                    node.setText(row.getString("name"));
                    node.setData("app");
                    appNode.add(node);
                }

            }
        }
        finally
        {
            if (ds != null)
            {
                ds.close();
            }
        }
        return appNode;
    }

}
