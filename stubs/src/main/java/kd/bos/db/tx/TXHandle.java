// Stand-in for the Kingdee Cosmic platform: an open transaction; closing it commits, or rolls back
// when marked.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
        Store.get().beginTx();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.get().endTx(rollback);
    }
}
