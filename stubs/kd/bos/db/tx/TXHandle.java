// Stand-in for the host platform's transaction handle: commits what was saved; no rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    /** Recorded only: the stand-in store has no rollback. */
    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // nothing to release
    }
}
