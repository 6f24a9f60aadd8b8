// Stand-in for the platform: the routes to the platform's databases; here every route leads to the one H2 database.
package kd.bos.db;

public final class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
