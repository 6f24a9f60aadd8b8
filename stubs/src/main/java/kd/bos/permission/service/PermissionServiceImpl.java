// Stand-in for the platform's permission micro-service, called by name: the grants of t_perm_userperm.
package kd.bos.permission.service;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionServiceImpl {

    public Boolean checkPermission(Long userId, String appId, String formId, String permItemId) {
        return PermissionServiceHelper.checkFunctionPermission(userId, 0L, formId, permItemId) == 1;
    }
}
