package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.svc.util.TreeNodeFilter.FilterTypeEnum;

class TreeNodeFilterTest {

    @Test
    void dropsHiddenCloudsAndHiddenOrDisabledApps() {
        DB.update(DBRoute.base, "INSERT INTO bos_devportal_bizcloud (id, number, name, visible) VALUES (?, ?, ?, ?)",
                new Object[] {"C9HID", "hid", "隐藏云", "0"});
        DB.update(DBRoute.base, "INSERT INTO bos_devportal_bizapp (id, number, name, bizcloud, visible) VALUES (?, ?, ?, ?, ?)",
                new Object[] {"A9HID", "hid", "隐藏应用", "C1FI", "0"});
        try {
            assertEquals(List.of("C1FI"), ids(new TreeNodeFilter(FilterTypeEnum.ONLY_CLOUD)
                    .filterCloudTreeNode(nodes("C1FI", "C9HID"))));
            assertEquals(List.of("A1GL"), ids(new TreeNodeFilter(FilterTypeEnum.ONLY_APP)
                    .filterAppTreeNode(nodes("A1GL", "A2TR", "A9HID"))));
        } finally {
            DB.update(DBRoute.base, "DELETE FROM bos_devportal_bizapp WHERE id = ?", new Object[] {"A9HID"});
            DB.update(DBRoute.base, "DELETE FROM bos_devportal_bizcloud WHERE id = ?", new Object[] {"C9HID"});
        }
    }

    private static List<TreeNode> nodes(String... ids) {
        List<TreeNode> nodes = new ArrayList<>();
        for (String id : ids) {
            nodes.add(new TreeNode("", id, id));
        }
        return nodes;
    }

    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }
}
