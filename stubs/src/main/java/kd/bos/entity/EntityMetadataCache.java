// Stand-in for the platform's metadata cache. An entity's type is read from the table of the same name: each column
// is a field (named in lower case, or as written when the column was declared quoted in mixed case, e.g. "attPkId"),
// a column declared REFERENCES other(id) is a reference to that entity, and a column of the domain MULTILANG is a
// multi-language text; an unset text reads as blank, as in the platform. A form without a table gets its type from
// whoever registered one.
package kd.bos.entity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static volatile Function<String, MainEntityType> fallback;

    private EntityMetadataCache() {
    }

    /** Gives the types of entities that have no table, such as the data of a form layout. */
    public static void setFallback(Function<String, MainEntityType> provider) {
        fallback = provider;
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = readTable(entityName);
            if (type == null && fallback != null) {
                type = fallback.apply(entityName);
            }
            if (type == null) {
                throw new IllegalArgumentException("no entity " + entityName);
            }
            TYPES.put(entityName, type);
        }
        return type;
    }

    /** Whether a table stands behind the entity. */
    public static boolean hasTable(String entityName) {
        return readTable(entityName) != null;
    }

    private static MainEntityType readTable(String entityName) {
        String table = entityName.toUpperCase(Locale.ROOT);
        try (Connection con = DB.getConnection()) {
            Map<String, String> refs = new HashMap<>();
            DatabaseMetaData meta = con.getMetaData();
            try (ResultSet rs = meta.getImportedKeys(null, "PUBLIC", table)) {
                while (rs.next()) {
                    refs.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
            MainEntityType type = null;
            try (PreparedStatement st = con.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS "
                    + "WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
                st.setString(1, table);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        if (type == null) {
                            type = new MainEntityType(entityName);
                        }
                        String column = rs.getString(1);
                        DynamicProperty p = new DynamicProperty(fieldName(column),
                                javaType(rs.getString(2), rs.getString(3)));
                        p.setRefEntity(refs.get(column));
                        if (p.getPropertyType() == String.class) {
                            p.setDefaultValue("");
                        }
                        type.addProperty(p);
                    }
                }
            }
            return type;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the table of " + entityName, e);
        }
    }

    /** The field of a column: its name as declared when that has lower-case letters, else in lower case. */
    public static String fieldName(String column) {
        return column.equals(column.toUpperCase(Locale.ROOT)) ? column.toLowerCase(Locale.ROOT) : column;
    }

    private static Class<?> javaType(String dataType, String domain) {
        if ("MULTILANG".equalsIgnoreCase(domain)) {
            return LocaleString.class;
        }
        String t = dataType.toUpperCase(Locale.ROOT);
        if (t.contains("CHAR") || t.contains("CLOB")) {
            return String.class;
        }
        if (t.equals("BIGINT")) {
            return Long.class;
        }
        if (t.contains("INT")) {
            return Integer.class;
        }
        if (t.contains("DECIMAL") || t.contains("NUMERIC") || t.contains("DOUBLE") || t.contains("REAL")) {
            return BigDecimal.class;
        }
        if (t.contains("BOOL")) {
            return Boolean.class;
        }
        if (t.contains("DATE") || t.contains("TIME")) {
            return Date.class;
        }
        return byte[].class;
    }

    /** The app with its cloud, from the business app entity. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = ORM.create().loadSingle("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        return new AppInfo(app.getRawValue("bizcloud") == null ? null : app.getRawValue("bizcloud").toString());
    }
}
