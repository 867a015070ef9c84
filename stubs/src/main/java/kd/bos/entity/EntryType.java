// Stand-in for the Kingdee Cosmic platform: the type of an entry's rows (pk "id" in column fentryid,
// owner id in fid, row order in fseq), or of a multi-basedata field's items.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private boolean mulBasedata;

    public EntryType(String name) {
        super(name);
    }

    public boolean isMulBasedata() {
        return mulBasedata;
    }

    public void setMulBasedata(boolean mulBasedata) {
        this.mulBasedata = mulBasedata;
    }
}
