/*
 * Shows grouped invoices awaiting sign-off and signs the groups the user picks. initView fills the
 * sign_list entry grid from the parent's signArray parameter: one row per group, holding that
 * group's comma-separated serial numbers. click gathers the serial numbers of the selected rows
 * and signs them through InvoiceCollectService with the parent's status, defaulting to "1". On
 * success it notifies the expense callback, then returns the joined numbers to the parent.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCollectSignPlugin extends AbstractFormPlugin {

    /**
     * Only this button is registered, so click treats every event as a submit.
     */
    private static final String submitButton = "submitbutton";

    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();


    @Override
    public void afterCreateNewData(EventObject e) {
        initView();

    }

    @Override
    public void registerListener(EventObject e) {
        Button submitbutton = this.getControl(submitButton);
        submitbutton.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("sign_list");
        int[] selectRows = entryGrid.getSelectRows();
        // Without a selection there is nothing to sign, so the dialog stays open with a 3000 ms
        // tip.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据!", "InvoiceCollectSignPlugin_0", "imc-rim-formplugin"), 3000);
            return;
        }
        List<String> serialNosList = new ArrayList<String>();
        // Each selected row's serialnos is split on commas and appended, e.g. rows "a,b" and "c"
        // give [a, b, c]; duplicates across rows are kept.
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject dynamicObject = this.getView().getModel().getEntryEntity("sign_list").get(selectRows[i]);
            String serialNos = dynamicObject.getString("serialnos");
            serialNosList.addAll(Arrays.asList(serialNos.split(",")));
        }
        //签收的动作
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Defaults to "1" when the parent passed no status or an empty one; the same value goes to
        // both signInvoice and the expense callback.
        String status = (String) params.get("status");
        if (StringUtils.isEmpty(status)) {
            status = "1";
        }
        boolean signResult = invoiceCollectService.signInvoice(serialNosList, status);
        // On failure the dialog stays open and the expense callback is not called.
        if (!signResult) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败！", "InvoiceCollectSignPlugin_1", "imc-rim-formplugin"));
        } else {
            //签收回调报销业务
            ExpenseCallBackService.signInvoiceBatch(serialNosList,status);
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("result", Boolean.TRUE);
            // Rejoined with commas, so rows "a,b" and "c" reach the parent as "a,b,c".
            String serialNos = serialNosList.stream().collect(Collectors.joining(","));
            customParams.put("serialNos", serialNos);
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }

    }

    /**
     * 初始化采集扫描后的发票信息，
     */

    private void initView() {
        // The parent must supply signArray; each element becomes one grid row, and the count is
        // displayed with a localized "份" suffix.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //参数
        JSONArray signArray = JSONObject.parseArray(customParams.get("signArray").toString());

        int size = signArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject sign = signArray.getJSONObject(i);
            int row = this.getModel().createNewEntryRow("sign_list");
            this.getModel().setValue("invoicetype",sign.getString("invoiceType"),row);
            this.getModel().setValue("invoicetypename",sign.getString("invoiceTypeName"),row);
            this.getModel().setValue("invoicecount", String.format(ResManager.loadKDString("%1$s份", "InvoiceCollectSignPlugin_2", "imc-rim-formplugin"), sign.getString("invoiceCount")),row);
            this.getModel().setValue("invoicetotalamount",sign.getString("invoiceTotalAmount"),row);
            this.getModel().setValue("serialnos",sign.getString("serialNos"),row);
        }
        // An optional message from the parent is shown for 3000 ms after the rows are built.
        String tipsStr = (String)customParams.get("tipsStr");
        if (StringUtils.isNotEmpty(tipsStr)) {
            this.getView().showTipNotification(tipsStr,3000);
        }
    }
}
