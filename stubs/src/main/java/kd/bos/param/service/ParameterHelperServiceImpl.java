// Stand-in for the platform's parameter helper service: the root org is the first org of bos_org.
package kd.bos.param.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterHelperServiceImpl implements IParameterHelperService {

    @Override
    public long getParamRootOrgId() {
        return DB.query(DBRoute.base, "SELECT MIN(id) FROM bos_org", rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
