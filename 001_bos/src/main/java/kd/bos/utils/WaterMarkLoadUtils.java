/*
 * Builds the cloud, business app and entity levels of the watermark configuration tree, and
 * answers the lookups used to search it. loadAppNodes and loadEntityNodes fill a node's children
 * only when it has none. When a query finds nothing they set an empty list rather than null.
 * Because hasChildren treats an empty list as no children, an empty node is queried again on every
 * load. The query helpers map search text to cloud and app ids, and to entity numbers, for
 * locating nodes in that tree.
 */
package kd.bos.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * 水印配置的加载树的类，树组织结构：云->业务应用->元数据
 */
public class WaterMarkLoadUtils {

	/**
	 * 工具类，禁止new
	 */
	private WaterMarkLoadUtils(){}

	/**
	 * 加载云下的节点
	 *
	 * @param root
	 *            当前节点。不能为null
	 * @return List<TreeNode> 子节点集合。数量保持在最少1个。
	 */
	public static List<TreeNode> loadCloudNodes(TreeNode root) {
		if (root == null) {
			return new ArrayList<>(0);
		}
		// Unlike the other loaders, this one replaces the root's children on every call.
		List<TreeNode> cloudNodes = getCloudNodes();
		root.setChildren(cloudNodes);

		if (!hasChildren(root)) {
			root.setChildren(new ArrayList<>(1));
		}
		return root.getChildren();
	}

	/**
	 * 加载业务应用节点
	 *
	 * @param cloudNode 当前节点。不能为null
	 * @return List<TreeNode> 子节点集合。数量保持在最少1个。
	 */
	public static List<TreeNode> loadAppNodes(TreeNode cloudNode) {
		if (cloudNode == null) {
			return new ArrayList<>(0);
		}
		// Children already loaded are returned without another query.
		if (hasChildren(cloudNode)) {
			return cloudNode.getChildren();
		}

		//查询当前云下的业务应用
		List<TreeNode> appNodes = getAppNodesByCloudId(cloudNode.getId());
		cloudNode.setChildren(appNodes);
		//保持最少要有1个才能出来的加号，否则没有加号。
		if (!hasChildren(cloudNode)) {
			cloudNode.setChildren(new ArrayList<>(1));
		}
		return cloudNode.getChildren();
	}

	/**
	 * 加载元数据列表节点
	 *
	 * @param appNode 当前节点。不能为null
	 * @return List<TreeNode> 子节点集合。数量保持在最少1个。
	 */
	public static List<TreeNode> loadEntityNodes(TreeNode appNode) {
		if (appNode == null) {
			return new ArrayList<>(0);
		}

		if (hasChildren(appNode)) {
			return appNode.getChildren();
		}

		// Entities of every active app sharing this app's master are included, not only the app's
		// own ones.
		List<TreeNode> childrenNode =  new ArrayList<>(10);
		QFilter modelTypeFilter = new QFilter("modeltype", "in",
				Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
		QFilter bizAppFilter = new QFilter("bizappid", "in",
				getAppIdsBy(appNode.getId()));
		QFilter[] filters = new QFilter[] { modelTypeFilter, bizAppFilter };
		Map<Object, DynamicObject> formCol = BusinessDataServiceHelper.loadFromCache(
				"bos_entityobject", "id,number,name,basedatafield", filters);
		if (formCol == null || formCol.size() == 0) {
			appNode.setChildren(new ArrayList<>(1));
			return appNode.getChildren();
		}

		for (DynamicObject object : formCol.values()) {
			TreeNode subNode = new TreeNode();
			// Entity nodes use the entity number as id, and the data value "object" marks this
			// level.
			subNode.setId(object.getString("number"));
			subNode.setText(object.getString("name"));
			subNode.setData("object");
			subNode.setParentid(appNode.getId());
			childrenNode.add(subNode);
		}
		appNode.setChildren(childrenNode);
		return appNode.getChildren();
	}

	/**
	 * 搜索业务应用是查询关联的业务应用
	 *
	 * @param name 业务应用名称
	 * @return 云id与业务应用id的映射
	 */
	public static Map<String, Set<String>> queryBizappByName(String name) {
		if (StringUtils.isBlank(name)) {
			return new HashMap<>(0);
		}

		// The user's language picks the localized app names. The search text is bound with
		// wildcards on both sides, so "fin" matches "%fin%". The type code 12 is JDBC VARCHAR.
		String localeid = RequestContext.get().getLang().name();
		StringBuilder sql = new StringBuilder();
		sql.append("select a.fid, A.FMASTERID, al.fname,a.fbizcloudid ");
		sql.append(" from t_meta_bizapp a ");
		sql.append(" inner join t_meta_bizapp_l al ");
		sql.append(" on a.fid = al.fid ");
		sql.append(" where al.flocaleid = '").append(localeid).append("' ");
		sql.append(" and al.fname like ? escape '/'");
		sql.append(" order by a.fbizcloudid, a.fid asc");
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fname", 12, "%" + name + "%");
		return DB.query(DBRoute.meta, sql.toString(), params, rs -> {
			Map<String, Set<String>> result = new HashMap<>(16);
			while (rs.next()) {
				String id = rs.getString(1);
				if (StringUtils.isBlank(id)) {
					continue;
				}
				String masterid = rs.getString(2);
				// An app with a master id is reported under that master. For example, rows (a1,
				// master m, cloud c) and (a2, no master, cloud c) give {c: [m, a2]}. Rows without
				// an id or cloud are skipped. The set drops duplicates and keeps query order.
				if (StringUtils.isNotBlank(masterid)) {
					id = masterid;
				}
				String cloudId = rs.getString(4);
				if (StringUtils.isBlank(cloudId)) {

					continue;
				}
				if (result.containsKey(cloudId)) {
					Set<String> set = result.get(cloudId);
					set.add(id);
					continue;
				}
				Set<String> set = new LinkedHashSet<>(10);
				set.add(id);
				result.put(cloudId, set);
			}
			return result;
		});
	}

	/**
	 * 根据业务对象的文本查询业务应用id
	 *
	 * @param searchText 元数据文本
	 * @return 业务应用id与元数据编码的映射
	 */
	public static Map<String, Set<String>> queryEntityByText(String searchText) {
		Map<String, Set<String>> res = new HashMap<>(16);
		if (StringUtils.isBlank(searchText)) {
			return res;
		}
		QFilter modelTypeFilter = new QFilter("modeltype", "in",
				Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
		QFilter nameFilter = new QFilter("name", "like", "%" + searchText + "%");
		QFilter[] filters = new QFilter[] { modelTypeFilter, nameFilter };
		// Entities on the run-mode blacklist are excluded by dentityid before loading.
		filters = RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");
		Map<Object, DynamicObject> formCol = BusinessDataServiceHelper.loadFromCache(
				"bos_entityobject", "id,bizappid,number,name,basedatafield", filters,"bizappid,id asc");

		for (DynamicObject object : formCol.values()) {
			DynamicObject appDyObj = object.getDynamicObject("bizappid");
			if (appDyObj == null) {
				continue;
			}
			Object appId = appDyObj.getPkValue();
			//空值处理
			Set<String> nodes = new LinkedHashSet<>(10);
			if (res.containsKey(String.valueOf(appId))) {
				nodes = res.get(String.valueOf(appId));
			}
			String id = object.getString("number");
			nodes.add(id);
			// The map key is the app's primary key cast to String, so each app maps to its entity
			// numbers in load order.
			res.put((String)appId, nodes);
		}
		return res;
	}

	/**
	 * 根据应用id查询云id
	 *
	 * @param appId 业务应用id
	 * @return 云id
	 */
	public static String searchCloudIdByAppId(String appId) {
		if (StringUtils.isBlank(appId)) {
			return "";
		}

		StringBuilder sql = new StringBuilder();
		sql.append("select fid, fbizcloudid");
		sql.append(" from t_meta_bizapp");
		sql.append(" where fid = ?");
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fid", 12, appId);
		return DB.query(DBRoute.meta, sql.toString(), params, rs -> {
			String result = "";
			// If several rows match, the last non-blank cloud id wins. No match, or only blank
			// ones, gives "".
			while (rs.next()) {
				String bizcloudid = rs.getString(2);
				if (StringUtils.isBlank(bizcloudid)) {
					continue;
				}
				result = bizcloudid;
			}
			return result;
		});
	}

	/**
	 * 判断节点是否有子节点
	 *
	 * @param node 当前节点。不能为null
	 */
	private static boolean hasChildren(TreeNode node) {
		return node.getChildren() != null && !node.getChildren().isEmpty();
	}

	/**
	 * 根据业务应用id获取同应用（根据masterId获取）下的全部其他应用id
	 *
	 * @param appId 业务应用id
	 */
	public static List<String> getAppIdsBy(String appId) {
		DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
		// For an app of type "0" its own id is the master; for any other type, its masterid is. An
		// unknown appId gives an empty list.
		String masterId = allApps.stream()
				.filter(obj -> StringUtils.equals(appId, obj.getString("id")))
				.findFirst()
				.map(app -> {
					String tType = app.getString("type");
					if (StringUtils.equals("0", tType)) {
						return app.getString("id");
					}
					return app.getString("masterid");
				})
				.orElse("");
		if (StringUtils.isBlank(masterId)) {
			return new ArrayList<>();
		}

		//获取停用应用ids
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();

		// The result is the master itself plus every app whose masterid is the master, minus
		// disabled apps. For example, appId e with masterid m gives [m, e].
		return allApps.stream()
				.filter(obj ->{
					String tId = obj.getString("id");
					String tMasterId = obj.getString("masterid");
					return (StringUtils.equals(masterId, tId) || StringUtils.equals(masterId, tMasterId))
					&& !disabledAppIds.contains(tId);
				})
				.map(obj -> obj.getString("id"))
				.collect(Collectors.toList());
	}

	/**
	 * 获取云树节点
	 */
	public static List<TreeNode> getCloudNodes() {
		TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "cloud");
		List<TreeNode> clouds = null;
		if (root != null) {
			clouds = root.getChildren();
		}
		if (clouds == null) {
			return new ArrayList<>();
		}
		for (TreeNode cloud : clouds) {
			// Each cloud starts with an empty child list, so loadAppNodes treats it as unloaded
			// and queries its apps.
			cloud.setChildren(new ArrayList<>());
		}
		return new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_CLOUD).filterCloudTreeNode(clouds);
	}

	/**
	 * 获取某云下的应用树节点
	 *
	 * @param cloudNodeId 云id
	 * @return 应用节点树
	 */
	public static List<TreeNode> getAppNodesByCloudId(String cloudNodeId) {
		TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(new String[] { cloudNodeId }, null, null, "app");
		List<TreeNode> clouds = null;
		if (root != null) {
			clouds = root.getChildren();
		}
		if (clouds == null || clouds.isEmpty()) {
			return new ArrayList<>();
		}
		// The first child of the returned root is taken as the requested cloud, and its children
		// are the apps.
		List<TreeNode> apps = clouds.get(0).getChildren();
		if (apps == null || apps.isEmpty()) {
			return new ArrayList<>();
		}
		for (TreeNode app : apps) {
			if (app != null) {
				// Null entries are skipped. Each app gets an empty child list so loadEntityNodes
				// queries its entities later.
				app.setChildren(new ArrayList<>(0));
			}
		}
		return new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP).filterAppTreeNode(apps);
	}
}
