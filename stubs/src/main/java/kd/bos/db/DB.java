// Stand-in for the platform's database access: one H2 database in memory.
// At first use it runs db/platform.sql and then every other db/*.sql on the classpath (sorted by name).
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.SqlParameter;

public final class DB {

    private static final String URL = "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=USER,KEY";
    private static volatile boolean ready;

    private DB() {
    }

    /** A new connection to the database, which is set up at the first call. */
    public static Connection getConnection() throws SQLException {
        if (!ready) {
            init();
        }
        return DriverManager.getConnection(URL);
    }

    private static synchronized void init() throws SQLException {
        if (ready) {
            return;
        }
        try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS id_seq START WITH 1000000000000");
            for (String script : scripts()) {
                st.execute("RUNSCRIPT FROM 'classpath:/db/" + script + "' CHARSET 'UTF-8'");
            }
        }
        ready = true;
    }

    private static List<String> scripts() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> dirs = DB.class.getClassLoader().getResources("db");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                if (!"file".equals(dir.getProtocol())) {
                    continue;
                }
                try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                    files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".sql")).forEach(names::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("db scripts cannot be listed", e);
        }
        Collections.sort(names);
        if (names.remove("platform.sql")) {
            names.add(0, "platform.sql");
        }
        return names;
    }

    /** Runs a SQL script file, as the host does for each --data FILE. */
    public static void runScript(File file) {
        try (Connection con = getConnection(); PreparedStatement st = con.prepareStatement("RUNSCRIPT FROM ? CHARSET 'UTF-8'")) {
            st.setString(1, file.getAbsolutePath());
            st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot run " + file, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) params, handler);
    }

    /**
     * The route argument is ignored in this stub, as in update and executeBatch, so every route
     * reaches the one in-memory database, unlike the platform, which uses the route to choose
     * which database a statement runs on.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = getConnection(); PreparedStatement st = prepare(con, sql, params);
             ResultSet rs = st.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("query failed: " + sql, e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection con = getConnection(); PreparedStatement st = prepare(con, sql, params)) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("update failed: " + sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(st, params);
                st.addBatch();
            }
            return st.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("batch failed: " + sql, e);
        }
    }

    /** A new id from the database's sequence; the table name is not needed by it. */
    public static long genLongId(String tableName) {
        return query(DBRoute.base, "SELECT NEXT VALUE FOR id_seq", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql);
        bind(st, params);
        return st;
    }

    /** Binds the values in order; a SqlParameter (as a batch row may hold) gives its value. */
    private static void bind(PreparedStatement st, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            st.setObject(i + 1, value);
        }
    }
}
