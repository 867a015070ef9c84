/*
 * A test page whose four buttons open mobile forms as floating windows: two collection entry
 * pages, the mobile invoice list, and the collection page with a sample quick-reimbursement bill.
 * The text field "result" is shared state. openImport clears it, closedCallBack fills it with the
 * child form's returned data as JSON, and the "viewinvoice" button parses it back into the invoice
 * list's custom parameters. So a collection form must return data, or JSON must be typed into the
 * field, before "viewinvoice" can open anything.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端测试
 *
 */
public class MobileIndexTestPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Only these four keys are handled by click, so a new button needs both a key here and a
        // branch there.
        this.addClickListeners("collect", "viewinvoice", "collect_float", "quickreim");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Keys other than the four registered ones fall through every branch and do nothing.
        if ("collect".equals(control.getKey())) {
            openImport("rim_mobile_index", ShowType.Floating);
        } else if ("viewinvoice".equals(control.getKey())) {
            String param = (String) this.getModel().getValue("result");
            // An empty field stops here with a notification, and no form is opened.
            if (StringUtils.isEmpty(param)) {
                getView().showErrorNotification(ResManager.loadKDString("请先输入参数", "MobileIndexTestPlugin_0", "imc-rim-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            // The text must hold a JSON object, and its top-level keys become the list form's
            // custom parameters; for example {"a":1} passes a=1.
            Map<String, Object> cust = JSONObject.parseObject(param);
            showParameter.setCustomParams(cust);
            showParameter.setFormId("rim_invoice_list_mobile");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(showParameter);

        } else if ("collect_float".equals(control.getKey())) {
            openImport("rim_mobile_index_min", ShowType.Floating);
        } else if ("quickreim".equals(control.getKey())) {
            // Fixed sample parameters describe one quick-reimbursement bill; companyInfo is a
            // one-element array shaped like the list openImport builds.
            JSONObject param = new JSONObject();
            param.put("billType", "quickReim");
            param.put("billId", "QucikReimId1678093470537");
            param.put("entityId", "quickReim");
            param.put("needUpload", true);
            param.put("billNo", "QRcba50e12-2812-41d4-9138-73040e86cafc");
            param.put("orgId", "1330421237318618112");

            JSONArray companyInfo = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("name", ResManager.loadKDString("示例企业", "MobileIndexTestPlugin_1", "imc-rim-formplugin"));
            json.put("taxNo", "910000000000000000");
            companyInfo.add(json);
            param.put("companyInfo", companyInfo);
            FormShowParameter showParameter = new FormShowParameter();
            // The callback id is the form id, so data the collection page returns lands in
            // closedCallBack and is written to "result".
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_mobile");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParams(param.getInnerMap());
            showParameter.setFormId("rim_inv_collect_mobile");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(showParameter);

        }
    }

    /**
     * Builds a test bill keyed on this page's id, so each open page gets its own bill; for example
     * page id "abc" gives billId "abc" and billNo "No.abc".
     */
    private void openImport(String formId, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        String pageId = this.getView().getPageId();
        customParams.put("billId", pageId); //业务单据id
        customParams.put("billNo", "No." + pageId);  //业务单据编号
        customParams.put("resource", "4"); //来源
        customParams.put("sourceSys", "mobileTest");     //标识（来源系统或者功能名称）
        customParams.put("viewPage", "mobileTest");
        customParams.put("entityId", "mobileTest");
        customParams.put("billType", "mobileTest");      //标识单据类型
        List<Map<String, String>> list = new ArrayList<>(8);
        RequestContext request = RequestContext.get();
        // companyInfo holds one entry: the name and tax number of the organisation in the current
        // request.
        Map<String, String> company = TenantUtils.getCompanyNameAndTaxNoByOrgId(request.getOrgId());
        list.add(company);
        customParams.put("companyInfo", list);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        param.setCloseCallBack(closeCallBack);
        // The field is cleared before opening, so afterwards it holds only what this opening
        // returns, or stays empty if the child returns nothing.
        this.getModel().setValue("result", "");
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closedCallBackEvent.getActionId();
        Object data = closedCallBackEvent.getReturnData();
        // Null return data leaves "result" untouched; it is serialized as JSON text so the
        // "viewinvoice" branch can parse it again.
        if (data != null) {
            this.getModel().setValue("result", SerializationUtils.toJsonString(data));
        }
    }
}
