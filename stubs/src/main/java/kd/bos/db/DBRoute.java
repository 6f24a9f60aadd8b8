// Stand-in for the platform: the routes to the platform's databases; here every route leads to the one H2 database.
package kd.bos.db;

public final class DBRoute {

    public static final DBRoute meta = new DBRoute();
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute log = new DBRoute();
}
