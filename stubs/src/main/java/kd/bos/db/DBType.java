// Stand-in for the Kingdee Cosmic platform: the kind of database behind a route (the stand-in's
// store is H2).
package kd.bos.db;

public enum DBType {
    H2(0);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
