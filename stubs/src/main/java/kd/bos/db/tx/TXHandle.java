// Stand-in for the platform: the handle of a transaction scope. The H2 stand-in commits each statement at once,
// so the scope only records whether it was marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // Each statement has already been committed.
    }
}
