// Stand-in for the platform: the handle of a transaction scope. The H2 stand-in commits each statement at once.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        // Each statement has already been committed.
    }
}
