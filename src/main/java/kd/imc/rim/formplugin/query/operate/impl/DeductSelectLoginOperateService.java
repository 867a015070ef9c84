/*
 * Submits invoice select and cancel-select requests after a tax-bureau login, through the
 * DeductSelectService chosen for the channel type. Invoices flagged isselect "1" are sent as a
 * select batch and those flagged "0" as a cancel batch, each with a deductibleMode derived from
 * queryType. Every service response is passed to setOperationResult2Cache, and when no invoice
 * carries either flag the whole request goes out in one unchanged call.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

public class DeductSelectLoginOperateService extends DeductionLoginOperateService {

    public DeductSelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public DeductSelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin , Consumer<String> consumer) {
        super(type, currentOrgId, plugin , consumer);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        // A login failure does not stop the calls; its error code and message are written into
        // configObj, which is the request every batchSelectInvoices call receives.
        if (StringUtils.isNotEmpty(failMsg)) {
            configObj.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
            configObj.put("description", failMsg);
        }
        DeductSelectService service = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        //勾选操作
        JSONArray invoices = configObj.getJSONArray("invoices");
        String queryType = configObj.getString("queryType");
        // Invoices whose isselect is neither "1" nor "0" fall into neither list, and once either
        // list is non-empty they are left out of every submitted batch. The "invoices" array must
        // be present, or stream() throws NullPointerException.
        JSONArray isselect = invoices.stream().filter(f -> "1".equals(((JSONObject) f).getString("isselect"))).collect(Collectors.toCollection(JSONArray::new));
        //取消勾选操作
        JSONArray noselect = invoices.stream().filter(f -> "0".equals(((JSONObject) f).getString("isselect"))).collect(Collectors.toCollection(JSONArray::new));
        //发票没有勾选标识时整体提交
        if (isselect.size() == 0 && noselect.size() == 0) {
            JSONObject selectRtn = service.batchSelectInvoices(configObj);
            setOperationResult2Cache(selectRtn);
        } else {
            if (isselect.size() > 0) {
                //本月未抵扣
                if ("undeduction".equals(queryType)) {
                    // Select mode is "4" for undeducted invoices and "1" for deducted ones; any
                    // other queryType leaves deductibleMode as supplied.
                    configObj.put("deductibleMode", "4");
                }
                //已抵扣
                else if ("deduction".equals(queryType)) {
                    configObj.put("deductibleMode", "1");
                }
                configObj.put("invoices", isselect);
                JSONObject selectRtn = service.batchSelectInvoices(configObj);
                setOperationResult2Cache(selectRtn);
            }
            if (noselect.size() > 0) {
                // configObj is reused, so the cancel call overwrites the select call's invoices
                // and deductibleMode with the negated modes "-4" and "-1"; cancelSelectType is
                // added only after the select call has gone.
                configObj.put("cancelSelectType", "1");
                for (int i = 0; i < noselect.size(); i++) {
                    //本月未抵扣
                    if ("undeduction".equals(queryType)) {
                        configObj.put("deductibleMode", "-4");
                    }
                    //已抵扣
                    else if ("deduction".equals(queryType)) {
                        configObj.put("deductibleMode", "-1");
                    }
                }
                configObj.put("invoices", noselect);
                JSONObject selectRtn = service.batchSelectInvoices(configObj);
                setOperationResult2Cache(selectRtn);
            }

        }
    }

}
