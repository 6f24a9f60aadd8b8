// Stand-in for the platform's business app helper, over the tables bos_devportal_bizcloud, bos_devportal_bizapp and
// bos_entityobject. The runtime subsystem tree holds the clouds (data "cloud") and, for level "app", their original
// apps (type 0, data "app").
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizApps() {
        return ORM.create().queryFlat("bos_devportal_bizapp", "id,number,name,type,masterid,bizcloud", null, "id");
    }

    public static String getAppIdByFormNum(String formNumber) {
        return ServiceFactory.getService(BizAppService.class).getAppIdByFormNum(formNumber);
    }

    public static Object getRuntimeSubsysTree(String[] cloudIds, Object userId, Object orgId, String level) {
        TreeNode root = new TreeNode("", "root", "root");
        root.setChildren(new ArrayList<>());
        QFilter[] cloudFilter = cloudIds == null ? null : new QFilter[] {new QFilter("id", "in", Arrays.asList(cloudIds))};
        for (DynamicObject cloud : ORM.create().query("bos_devportal_bizcloud", "id,name", cloudFilter, "sequence,id")) {
            TreeNode cloudNode = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"));
            cloudNode.setData("cloud");
            cloudNode.setChildren(new ArrayList<>());
            if ("app".equals(level)) {
                QFilter[] appFilter = {new QFilter("bizcloud", "=", cloud.getString("id")), new QFilter("type", "=", "0")};
                for (DynamicObject app : ORM.create().query("bos_devportal_bizapp", "id,name", appFilter, "sequence,id")) {
                    TreeNode appNode = new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name"));
                    appNode.setData("app");
                    cloudNode.addChild(appNode);
                }
            }
            root.addChild(cloudNode);
        }
        return root;
    }
}
