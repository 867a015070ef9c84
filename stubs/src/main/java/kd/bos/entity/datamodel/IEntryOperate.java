// Stand-in for the Kingdee Cosmic platform: the entry operations of a data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);
}
