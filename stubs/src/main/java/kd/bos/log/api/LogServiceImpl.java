// Stand-in for the platform's log service: each entry becomes a row of the table bos_applog.
package kd.bos.log.api;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LogServiceImpl implements ILogService {

    @Override
    public void addLog(AppLogInfo info) {
        RequestContext ctx = RequestContext.get();
        DB.update(DBRoute.log, "INSERT INTO bos_applog (id, bizappid, bizobjid, opname, opdescription, userid, opdate, clientip) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {DB.genLongId("bos_applog"), info.getBizAppID(),
                info.getBizObjID(), info.getOpName(), info.getOpDescription(), ctx.getCurrUserId(),
                new Timestamp(System.currentTimeMillis()), ctx.getLoginIP()});
    }
}
