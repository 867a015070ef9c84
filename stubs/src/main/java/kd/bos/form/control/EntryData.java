// Stand-in for the Kingdee Cosmic platform: the rows of an entry the client has loaded (end index exclusive).
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final int endIndex;

    private final DynamicObject[] dataEntitys;

    public EntryData(int endIndex) {
        this(endIndex, new DynamicObject[0]);
    }

    public EntryData(int endIndex, DynamicObject[] dataEntitys) {
        this.endIndex = endIndex;
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
