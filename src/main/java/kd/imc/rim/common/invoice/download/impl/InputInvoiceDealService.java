/*
 * Processes one downloaded invoice row of rim_down_input per call. It reloads the row by pk under
 * a copy of the caller's request context, bumps handle_num, parses the stored JSON and saves it
 * with the InvoiceSaveService for its invoiceType. It then writes back serial_no and sync_status.
 * A RuntimeException raised while parsing or saving is caught, logged and stored as sync_status 0
 * with its message, so a loaded row is saved on both outcomes. deal runs the same processing
 * synchronously for a list of ids, creating OutputInvoiceDealService instances when called on that
 * subtype.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 处理一张下载到的进项发票（rim_down_input）：存为收票云的发票（已有的不改组织、不加领用人），
 * 成功记为已处理（sync_status 1）及流水号（其下载明细同样），失败记为处理失败（0）并累计处理次数
 */
public class InputInvoiceDealService implements Callable<Boolean>, InvoiceDealService {

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceDealService.class);

    protected final RequestContext requestContext;
    protected final Object pk;

    public InputInvoiceDealService(RequestContext requestContext, Object pk) {
        this.requestContext = requestContext;
        this.pk = pk;
    }

    @Override
    public void deal(RequestContext requestContext, List<Object> ids) {
        // Ids are handled one after another on the calling thread; the Boolean results are
        // discarded and failures show only on the rows.
        for (Object id : ids) {
            (this instanceof OutputInvoiceDealService ? new OutputInvoiceDealService(requestContext, id)
                    : new InputInvoiceDealService(requestContext, id)).call();
        }
    }

    @Override
    public Boolean call() {
        // call may run on another thread, so the stored context is installed before any data
        // access.
        RequestContext.copyAndSet(requestContext);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, "rim_down_input");
        if (row == null) {
            // A row that no longer exists returns false and nothing is saved.
            return Boolean.FALSE;
        }
        // The count is raised before the try, so failed attempts are counted too; handle_num 2
        // becomes 3 either way.
        row.set("handle_num", row.getInt("handle_num") + 1);
        row.set("modifytime", new Date());
        try {
            JSONObject invoice = JSON.parseObject(row.getString("json"));
            // The row's organisation replaces any org in the stored JSON.
            invoice.put("org_id", DynamicObjectUtil.getDynamicObjectLongValue(row.get("org")));
            String serialNo = save(invoice);
            if (StringUtils.isNotEmpty(row.getString("serial_no"))) {
                // 同流水号、同进销项的下载明细随之记为收票云已有
                DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_down_account", "serial_no,status,modifytime", new QFilter("batch_no", "=",
                        row.getString("batch_no")).and("serial_no", "=", row.getString("serial_no")).and("data_type_tb", "=", row.getString("inout")).toArray());
                // Details are matched on batch, old serial number and data_type_tb equal to the
                // row's inout value.
                for (DynamicObject account : accounts) {
                    account.set("serial_no", serialNo);
                    account.set("status", "1");
                    account.set("modifytime", new Date());
                }
                SaveServiceHelper.save(accounts);
            }
            row.set("serial_no", serialNo);
            row.set("sync_status", "1");
            row.set("description", "");
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, so errors outside that type propagate and the row
            // is not saved.
            LOGGER.error("处理下载的发票失败" + pk, e);
            row.set("sync_status", "0");
            row.set("description", e.getMessage());
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        // True only when the try block completed, since only that path sets status "1".
        return "1".equals(row.getString("sync_status"));
    }

    /**
     * @return 发票的流水号
     */
    protected String save(JSONObject invoice) {
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
        // An unknown invoice type throws IllegalArgumentException, which call records as a failed
        // row.
        if (saveService == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("发票类型[%s]不支持", "InputInvoiceDealService_0",
                    "imc-rim-common"), invoice.getString("invoiceType")));
        }
        // An invoice that already exists keeps its organisation, and no user relation is added for
        // it.
        saveService.notOverrideOrg(invoice);
        InvoiceSaveService.notSetUserRelationIfExist(invoice);
        return saveService.save(invoice).getSerialNo();
    }
}
