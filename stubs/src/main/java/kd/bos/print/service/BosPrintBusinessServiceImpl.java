// Stand-in for the platform's print business service, called by name: the template resources (images and fonts) of
// print templates in the table t_print_resource, the domain model of the printable entities, and the check of
// template formulas.
package kd.bos.print.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BosPrintBusinessServiceImpl {

    /** Registers an uploaded resource of a template (power scope 0: its uploader's own) and answers its id. */
    public Long saveFile(Map<String, Object> param) {
        long id = DB.genLongId("t_print_resource");
        DB.update(DBRoute.base, "INSERT INTO t_print_resource (fid, fprinttplid, furl, ffilename) VALUES (?, ?, ?, ?)",
                new Object[] {id, param.get("printtplid"), param.get("url"), param.get("fileName")});
        return id;
    }

    /** The resource's url, file name, power scope and stored bytes; empty for an unknown id. */
    public Map<String, Object> getFileInfo(Long rcId) {
        return DB.query(DBRoute.base, "SELECT furl, ffilename, fpowerscope, fdata FROM t_print_resource WHERE fid = ?",
                new Object[] {rcId}, rs -> {
                    Map<String, Object> info = new HashMap<>();
                    if (rs.next()) {
                        info.put("url", rs.getString(1));
                        info.put("fileName", rs.getString(2));
                        info.put("powerscope", rs.getString(3));
                        info.put("data", rs.getBytes(4));
                    }
                    return info;
                });
    }

    /** The printable entities (bills and base data) with their names, as JSON. */
    public String getDomainModel() {
        List<Map<String, Object>> entities = new ArrayList<>();
        QFilter printable = new QFilter("modeltype", "in", new String[] {"BillFormModel", "BaseFormModel"});
        for (DynamicObject obj : ORM.create().query("bos_entityobject", "number,name,modeltype", new QFilter[] {printable}, "number")) {
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("number", obj.getString("number"));
            entity.put("name", obj.getString("name"));
            entity.put("modelType", obj.getString("modeltype"));
            entities.add(entity);
        }
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("entities", entities);
        return SerializationUtils.toJsonString(model);
    }

    /** Checks each formula: it must not be blank and its brackets and quotes must be balanced. */
    public Map<String, Object> validatePrintFormula(List<Object> formulaData, String dataSource, String tplVersion) {
        List<Map<String, Object>> errors = new ArrayList<>();
        for (int i = 0; i < formulaData.size(); i++) {
            Object item = formulaData.get(i);
            String formula = item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("formula")) : String.valueOf(item);
            String problem = check(formula);
            if (problem != null) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("index", i);
                error.put("formula", formula);
                error.put("message", problem);
                errors.add(error);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", errors.isEmpty());
        result.put("dataSource", dataSource);
        result.put("errors", errors);
        return result;
    }

    private static String check(String formula) {
        if (formula == null || formula.trim().isEmpty() || "null".equals(formula)) {
            return "empty formula";
        }
        StringBuilder open = new StringBuilder();
        boolean quoted = false;
        for (char c : formula.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == '[' || c == '{')) {
                open.append(c);
            } else if (!quoted && (c == ')' || c == ']' || c == '}')) {
                char expected = c == ')' ? '(' : c == ']' ? '[' : '{';
                if (open.length() == 0 || open.charAt(open.length() - 1) != expected) {
                    return "unbalanced " + c;
                }
                open.setLength(open.length() - 1);
            }
        }
        if (quoted) {
            return "unclosed quote";
        }
        return open.length() > 0 ? "unclosed " + open.charAt(open.length() - 1) : null;
    }
}
