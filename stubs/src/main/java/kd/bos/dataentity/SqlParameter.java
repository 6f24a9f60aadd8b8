// Stand-in for the platform: a named, typed parameter of a SQL statement; values are bound in order.
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
