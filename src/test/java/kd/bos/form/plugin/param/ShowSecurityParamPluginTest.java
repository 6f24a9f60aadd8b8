package kd.bos.form.plugin.param;

import static kd.bos.host.WebKit.param;
import static kd.bos.host.WebKit.prop;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.param.util.ParamDealUtil;
import kd.bos.host.HostKit;

class ShowSecurityParamPluginTest {

    private static String fields() {
        List<String> lines = HostKit.run(HostKit.forms(), "open bos_filesecurityparam", "show");
        return lines.stream().filter(l -> l.startsWith("field ") && !l.startsWith("field id ")).map(l -> l.substring(6))
                .collect(Collectors.joining("; "));
    }

    @Test
    void theFormIsFilledFromTheSystemAndTenantPropertiesUntilTheParameterIsSaved() {
        String[] old = {prop("check.file.pdf", "true"), prop("file.action.ext.impl.classname", "my.Ext"),
                prop("fileserver.attachment.preview", "true")};
        try {
            String migrated = "attpreviewable = true; attpermission = true; attpermissionimpldetail = null; "
                    + "downloadimpldetail = my.Ext; excelsecurity = false; pdfsecurity = true; compresssecurity = true; "
                    + "exportpermission = false";
            assertEquals(migrated, fields());
            HostKit.run(HostKit.forms(), "open bos_filesecurityparam", "set pdfsecurity false", "op save");
            // saved: the form opens with what was saved, nothing is migrated
            assertEquals(migrated.replace("pdfsecurity = true", "pdfsecurity = false"), fields());
            String types = param("bos_publicparametertpl", "forbidfiletype", "isMigrateHistoricalDataForSecurityParamView");
            assertEquals(migrated, fields());
            param("bos_publicparametertpl", "forbidfiletype", types);
        } finally {
            DB.update(DBRoute.base, "DELETE FROM t_bas_publicparameter WHERE fformid = ?", new Object[] {"bos_filesecurityparam"});
            prop("check.file.pdf", old[0]);
            prop("file.action.ext.impl.classname", old[1]);
            prop("fileserver.attachment.preview", old[2]);
        }
    }

    @Test
    void paramDealUtilTextsAndDefaults() {
        Map<String, Object> values = new HashMap<>();
        IDataModel model = (IDataModel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDataModel.class},
                (p, m, a) -> values.put((String) a[0], a[1]));
        ParamDealUtil.setValue4PreviewConfig(model, "{\"previewtype\":\"2\"}");
        assertEquals("WPS在线预览", values.get("previewconfig_show"));
        ParamDealUtil.setValue4PreviewConfig(model, Map.of("previewtype", "3"));
        assertEquals("onlyoffice在线预览", values.get("previewconfig_show"));
        assertEquals("5次/分钟，150000次/天", ParamDealUtil.formatConfigTips(Map.of("secondlimit", "0", "minutelimit", "5",
                "hourlimit", "", "daylimit", "150000")));
        assertEquals("150000次/天", ParamDealUtil.formatConfigTips(ParamDealUtil.getDefaultUploadLimit()));
        assertEquals(Map.of("secondlimit", "", "minutelimit", "", "hourlimit", "", "daylimit", "150000"),
                ParamDealUtil.getDefaultUploadLimit());
    }
}
