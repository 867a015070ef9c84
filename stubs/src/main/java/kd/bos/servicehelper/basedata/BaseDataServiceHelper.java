// Stand-in for the Kingdee Cosmic platform: basic data of an entity, filtered by a QFilter (the org is not used here).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        // orgId is ignored, so every row that matches the filter comes back; the platform narrows
        // base data to what the org may use.
        return QueryServiceHelper.query(entity, fields, filter == null ? new QFilter[0] : new QFilter[] {filter});
    }
}
