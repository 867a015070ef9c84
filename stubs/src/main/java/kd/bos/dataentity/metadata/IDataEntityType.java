// Stand-in for the Kingdee Cosmic platform: the type of a data entity (an entity, an entry, a query row).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
