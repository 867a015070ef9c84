// Stand-in for the Kingdee Cosmic platform: transactions on the stand-in's store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * Same as required() in this stub; the platform suspends any outer transaction and opens a new
     * one.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
