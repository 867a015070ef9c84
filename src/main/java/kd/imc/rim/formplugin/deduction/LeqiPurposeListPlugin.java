/*
 * Manages the rim_leqi_purpose records, which are purpose-confirmation requests queued for the
 * Leqi channel, with handle_status "0" for pending, "1" for success and "2" for failure. When the
 * add-invoice dialog closes, addInvoice turns its parameters into a query on rim_invoice and
 * queues one pending record per matching invoice. "start" takes a distributed lock and calls sync
 * in a loop. Each sync call loads up to 500 pending records, sends each one to the platform,
 * updates the matching invoice on success, and writes the outcome back through update. "stop" sets
 * a cache flag that sync checks before each record, and "reset" returns the selected records to
 * "0" so a later sync picks them up again.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 乐企获取用途确认信息列表插件
 */
public class LeqiPurposeListPlugin extends AbstractListPlugin {

    private static final String ADD_INVOICE = "addinvoice";

    /**
     * This cache flag holds "stop" for 600 seconds and is cleared at each start, so a stale stop
     * cannot abort a new run straight away.
     */
    private static final String CACHE_START_KEY = "LeqiPurposeListPlugin-startFlag";

    /**
     * sync compares its batch length with this size to decide whether another batch may be
     * waiting.
     */
    private static final int QUERY_SIZE = 500;

    /**
     * 按钮点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ADD_INVOICE.equals(itemKey)) {
            // 添加发票
            ViewUtil.openDialog(this, null, "rim_leqi_add_invoice", ADD_INVOICE);
        } else if ("start".equals(itemKey)) {
            // 启动同步
            try (DLock lock = DLock.create("LeqiPurposeListPlugin", "LeqiPurposeListPlugin")) {
                // If another node or user holds the lock, nothing is synced, and the list is only
                // refreshed.
                if (lock.tryLock()) {
                    CacheHelper.remove(CACHE_START_KEY);
                    // 每次最多查询500条待处理的用途确认申请发送同步
                    // 取值逻辑，先查询所有待处理的，循环同步，直到同步为空，最多查1000次（50W发票）
                    int times = 0;
                    int count = 1;
                    // count starts at 1 so the loop runs at least once, and times caps the loop at
                    // 1000 batches. With 1,200 pending records, the batches are 500, 500 and 200,
                    // and the third returns 0 and ends the loop. Each processed record leaves
                    // status "0", so every batch loads fresh rows.
                    while (times++ < 1000 && count > 0) {
                        // A stop request makes sync throw KDException, which leaves the loop and
                        // releases the lock through try-with-resources, and it skips both the
                        // notification and the refresh.
                        count = sync();
                    }
                    getView().showSuccessNotification(
                            ResManager.loadKDString("操作完成", "LeqiPurposeListPlugin_0", "imc-rim-formplugin", new Object[0]));
                }
            }
            refresh();
        } else if ("stop".equals(itemKey)) {
            // 停止同步
            CacheHelper.put(CACHE_START_KEY, "stop", 600);
        } else if ("reset".equals(itemKey)) {
            // 重置状态
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票数据再操作", "LeqiPurposeListPlugin_1", "imc-rim-formplugin", new Object[0]));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObject[] objects = BusinessDataServiceHelper.load("rim_leqi_purpose", "handle_status,modifytime", qFilter.toArray());
            for (DynamicObject object : objects) {
                // Only records not already pending are changed, and each one is saved on its own.
                if (!"0".equals(object.getString("handle_status"))) {
                    object.set("handle_status", "0");
                    object.set("modifytime", new Date());
                    ImcSaveServiceHelper.save(object);
                }
            }
            getView().showSuccessNotification(
                    ResManager.loadKDString("操作完成", "LeqiPurposeListPlugin_0", "imc-rim-formplugin", new Object[0]));
            refresh();
        }
    }

    /**
     * 弹窗结束后回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The dialog result is converted to JSON text and parsed back, so whatever map-like object
        // it returns becomes a JSONObject.
        if (ADD_INVOICE.equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            JSONObject addInvoiceParam = JSONObject.parseObject(JSONObject.toJSONString(returnData));
            int size = addInvoice(addInvoiceParam);
            getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("操作成功，添加了%1$s张发票", "LeqiPurposeListPlugin_2", "imc-rim-formplugin", new Object[0]), size));
        }
    }

    private int addInvoice(JSONObject addInvoiceParam) {
        if (ObjectUtils.isEmpty(addInvoiceParam)) {
            return 0;
        }
        Long orgId = addInvoiceParam.getLong("orgId");
        QFilter filter = new QFilter("org", "=", orgId);
        // 发票号码
        String invoiceNo = addInvoiceParam.getString("invoiceNo");
        String invoiceCode = addInvoiceParam.getString("invoiceCode");
        // With an invoice number, the match is exact on the trimmed number and on the trimmed
        // code, where a missing code becomes an empty string. Without a number, every invoice in
        // the organisation with deduction_flag "1" qualifies.
        if (StringUtils.isNotEmpty(invoiceNo)) {
            filter.and("invoice_no", "=", invoiceNo.trim());
            filter.and("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        } else {
            // 没有发票号码时，按抵扣标记过滤
            filter.and("deduction_flag", "=", "1");
        }
        Date startDate = addInvoiceParam.getDate("startDate");
        if (startDate != null) {
            filter.and("invoice_date", ">=", startDate);
        }
        Date endDate = addInvoiceParam.getDate("endDate");
        if (endDate != null) {
            // Adding one day and using "<" makes the end date inclusive, so invoices dated at any
            // time within the end day itself still match.
            endDate = DateUtils.addDay(endDate, 1);
            filter.and("invoice_date", "<", endDate);
        }
        // Whatever other criteria apply, only VAT deduction types with authenticate_flag "0" are
        // queued.
        filter.and("invoice_type", "in", InputInvoiceTypeEnum.getVatDeductionTypes());
        // 未认证的
        filter.and("authenticate_flag", "=", "0");
        // 发票数据
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "invoice_type,invoice_code,invoice_no,electronic_no,invoice_date,serial_no,buyer_tax_no", filter.toArray());
        if (!CollectionUtils.isEmpty(collection)) {
            // The organisation's tax number is read once and used for every invoice that has no
            // buyer tax number.
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            // 有发票数据，添加到列表进行处理
            for (DynamicObject dynamicObject : collection) {
                DynamicObject leqiPurpose = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
                leqiPurpose.set("org", orgId);
                leqiPurpose.set("handle_status", "0");
                leqiPurpose.set("invoice_code", dynamicObject.get("invoice_code"));
                leqiPurpose.set("invoice_no", dynamicObject.get("invoice_no"));
                leqiPurpose.set("electronic_no", dynamicObject.get("electronic_no"));
                leqiPurpose.set("invoice_date", dynamicObject.get("invoice_date"));
                leqiPurpose.set("serial_no", dynamicObject.get("serial_no"));
                String buyerTaxNo = dynamicObject.getString("buyer_tax_no");
                if (StringUtils.isNotEmpty(buyerTaxNo)) {
                    leqiPurpose.set("buyer_tax_no", buyerTaxNo);
                } else {
                    // 购方税号为空时，取组织的税号
                    leqiPurpose.set("buyer_tax_no", taxNo);
                }
                leqiPurpose.set("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type")));
                ImcSaveServiceHelper.save(leqiPurpose);
            }
            refresh();
        }
        // The returned count is the number of rows queried, which is the same as the number of
        // records saved.
        return collection.size();
    }

    private void refresh() {
        BillList billlist = this.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

    /**
     * @return 是否还有待同步数据，1 有，0 没有
     */
    private int sync() {
        // 待处理的，直接集成查询处理结果
        QFilter qFilter = new QFilter("handle_status", "=", "0");
        // This limit of 500 is written as a literal and matches QUERY_SIZE, which the return value
        // below depends on.
        DynamicObject[] objects = BusinessDataServiceHelper.load("rim_leqi_purpose",
                "handle_status,invoice_code,invoice_no,electronic_no,invoice_date,serial_no,buyer_tax_no,invoice_type,response,response_tag,modifytime,org",
                qFilter.toArray(), null, 500);
        if (ObjectUtils.isEmpty(objects)) {
            return 0;
        }
        for (DynamicObject object : objects) {
            // The stop flag is checked before each record, so records already processed in this
            // batch keep their saved status.
            if ("stop".equals(CacheHelper.get(CACHE_START_KEY))) {
                throw new KDException(new ErrorCode("1001",
                        ResManager.loadKDString("强制停止", "LeqiPurposeListPlugin_3", "imc-rim-formplugin", new Object[0])), new Object[0]);
            }
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(object.get("org"));
            String taxNo = object.getString("buyer_tax_no");
            // If the record has no buyer tax number, the organisation's tax number is used
            // instead, and if that is also empty the record fails.
            if (StringUtils.isEmpty(taxNo)) {
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }
            if (StringUtils.isEmpty(taxNo)) {
                update(object, ResManager.loadKDString("发票没有购方税号且所属组织未配置税号",
                        "LeqiPurposeListPlugin_4", "imc-rim-formplugin", new Object[0]));
                continue;
            }
            // 收票通道
            String dkType = DeductionConstant.getDkType(taxNo);
            // Any channel type other than "5" marks the record as failed, with the tax number in
            // the message.
            if (!"5".equals(dkType)) {
                update(object, String.format(
                        ResManager.loadKDString("税号[%1$s]收票通道非乐企平台,请确认该税号是否使用乐企收票通道", "LeqiPurposeListPlugin_7", "imc-rim-formplugin",
                                new Object[0]), taxNo));
            } else {
                JSONObject param = DeductStatisticsService.lqQueryParam(object);
                if (StringUtils.isEmpty(param.getString("fplx"))) {
                    // 没有找到平台的发票类型，报错并跳到下一条发票
                    update(object,
                            ResManager.loadKDString("乐企不支持的发票类型", "LeqiPurposeListPlugin_5", "imc-rim-formplugin", new Object[0]));
                    continue;
                }
                Date invoiceDate = object.getDate("invoice_date");
                if (invoiceDate == null) {
                    update(object, ResManager.loadKDString("发票日期为空", "LeqiPurposeListPlugin_6", "imc-rim-formplugin", new Object[0]));
                    continue;
                }
                // The invoice date is sent as yyyyMMdd in "kprq", and the resolved tax number is
                // sent in "nsrsbh".
                param.put("kprq", DateUtils.format(invoiceDate, "yyyyMMdd"));
                param.put("nsrsbh", taxNo);
                JSONObject useResult = DeductStatisticsService.sendLq(param);
                // 返回成功，更新发票数据的认证状态
                if (ResultContant.isSuccess(useResult)) {
                    JSONObject data = useResult.getJSONObject("data");
                    updateInvoice(object.getString("serial_no"), data, orgId);
                    update(object, "1", useResult.getString("errcode"),
                            useResult.getString("description"), JSONObject.toJSONString(useResult));
                } else {
                    if (useResult == null) {
                        useResult = ResultContant.createJSONObject(ErrorType.STATUS_TIMEOUT);
                    }
                    update(object, "2", useResult.getString("errcode"),
                            useResult.getString("description"), JSONObject.toJSONString(useResult));
                }
            }
        }
        // A full batch of 500 returns 1 because more may be pending, and a batch of 499 returns 0.
        return objects.length < QUERY_SIZE ? 0 : 1;
    }

    /**
     * Failures detected before any call to the platform are saved as status "2" with the
     * PARAM_NULL code and no response body.
     */
    private void update(DynamicObject object, String description) {
        update(object, "2", ErrorType.PARAM_NULL.getCode(), description, null);
    }

    private void update(DynamicObject object, String handleStatus, String errcode, String description, String responseBody) {
        object.set("handle_status", handleStatus);
        // The stored response takes the form "[errcode]description", so errcode E and description
        // D give "[E]D". The raw reply goes to response_tag.
        String response = String.format("[%s]%s", errcode, description);
        object.set("response", response);
        object.set("response_tag", responseBody);
        object.set("modifytime", new Date());
        ImcSaveServiceHelper.save(object);
    }

    /**
     * 更新发票的认证状态等
     *
     * @param serialNo    发票流水号
     * @param invoiceJson 乐企返回的数据
     */
    private void updateInvoice(String serialNo, JSONObject invoiceJson, Long orgId) {
        // The lookup asks for up to 10 invoice ids with this serial number, and only the first one
        // is updated.
        if (StringUtils.isEmpty(serialNo) || invoiceJson == null) {
            return;
        }
        QFilter noFilter = new QFilter("serial_no", "=", serialNo);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{noFilter}, null, 10);
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        DeductStatisticsService.updateLqInvoice(invoiceJson, orgId, idList.get(0));
    }

}
