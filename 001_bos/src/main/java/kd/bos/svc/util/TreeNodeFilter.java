package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

/**
 * Removes the nodes a user must not see from the runtime subsystem tree: hidden clouds, and hidden or disabled apps.
 * ONLY_CLOUD filters the cloud level alone; ONLY_APP filters apps (and, given clouds, their app children too).
 */
public class TreeNodeFilter {

	public enum FilterTypeEnum {
		ONLY_CLOUD, ONLY_APP
	}

	private final FilterTypeEnum filterType;

	public TreeNodeFilter(FilterTypeEnum filterType) {
		this.filterType = filterType;
	}

	public List<TreeNode> filterCloudTreeNode(List<TreeNode> clouds) {
		// One query covers all clouds; a cloud missing from the entity or not marked visible is
		// dropped.
		Set<String> visible = visibleIds("bos_devportal_bizcloud", clouds);
		// Kept nodes stay in input order.
		List<TreeNode> result = new ArrayList<>(clouds.size());
		for (TreeNode cloud : clouds) {
			if (!visible.contains(cloud.getId())) {
				continue;
			}
			// Children are filtered in place on the kept cloud node, which the caller's list also
			// holds.
			if (filterType != FilterTypeEnum.ONLY_CLOUD && cloud.getChildren() != null) {
				cloud.setChildren(filterAppTreeNode(cloud.getChildren()));
			}
			result.add(cloud);
		}
		return result;
	}

	public List<TreeNode> filterAppTreeNode(List<TreeNode> apps) {
		Set<String> visible = visibleIds("bos_devportal_bizapp", apps);
		// Disabled apps are dropped even when they are visible.
		Set<String> disabled = ManageServiceHelper.getDisabledAppIds();
		List<TreeNode> result = new ArrayList<>(apps.size());
		for (TreeNode app : apps) {
			if (visible.contains(app.getId()) && !disabled.contains(app.getId())) {
				result.add(app);
			}
		}
		return result;
	}

	// ids of the given nodes whose row in the entity is visible ('1')
	private static Set<String> visibleIds(String entity, List<TreeNode> nodes) {
		Set<String> ids = new HashSet<>();
		for (TreeNode node : nodes) {
			ids.add(node.getId());
		}
		Set<String> visible = new HashSet<>();
		// No nodes means no query.
		if (ids.isEmpty()) {
			return visible;
		}
		QFilter[] filters = { new QFilter("id", "in", ids), new QFilter("visible", "=", "1") };
		for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
			visible.add(row.getString("id"));
		}
		return visible;
	}
}
