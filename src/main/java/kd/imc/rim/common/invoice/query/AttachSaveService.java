package kd.imc.rim.common.invoice.query;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 附件的保存与删除
 */
public class AttachSaveService {

    private AttachSaveService() {
    }

    /**
     * 删除附件与发票（流水号 serialNo，为空时为附件的全部关联）的关联；附件不再有关联时删除附件本身
     */
    public static void deleteAttach(Long attachId, String serialNo) {
        if (attachId == null) {
            return;
        }
        QFilter filter = new QFilter("attach_id", "=", attachId);
        if (StringUtils.isNotEmpty(serialNo)) {
            filter.and("relation_id", "=", serialNo);
        }
        DeleteServiceHelper.delete("rim_attach_relation", filter.toArray());
        if (!QueryServiceHelper.exists("rim_attach_relation", new QFilter("attach_id", "=", attachId).toArray())) {
            DeleteServiceHelper.delete("rim_attach", new QFilter("id", "=", attachId).toArray());
        }
    }

    /**
     * 删除附件及其全部关联
     */
    public static void deleteAttach(List<Long> attachIds) {
        for (Long attachId : attachIds) {
            deleteAttach(attachId, null);
        }
    }
}
