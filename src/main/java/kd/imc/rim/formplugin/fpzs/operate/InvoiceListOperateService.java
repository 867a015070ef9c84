/*
 * Opens the invoice folder list as a modal "rim_fpzs_company_invoice" form, either for the company
 * or for one person, depending on the list type given to the constructor. The type chooses the
 * caption and the custom parameters. It is also passed on as listType so the opened form can tell
 * the two lists apart.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class InvoiceListOperateService extends FpzsOperateService{

    /**
     * "operate_person_invoice" selects the person list; any other value, such as
     * "operate_company_invoice", gets the company list with the page's orgId.
     */
    private String listType;

    public InvoiceListOperateService(AbstractFormPlugin plugin, String listType) {
        this.plugin = plugin;
        this.listType = listType;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        param.setCaption(ResManager.loadKDString("企业票夹", "InvoiceListOperateService_0", "imc-rim-formplugin"));
        Map<String, Object> map = FpzsMainService.getCustomParam(this.plugin);
        // The caption starts as the company one and is replaced here. A person list passes
        // isPerson "1", and passes the user id only when it is above zero.
        if("operate_person_invoice".equals(listType)) {
            param.setCaption(ResManager.loadKDString("个人票夹", "InvoiceListOperateService_1", "imc-rim-formplugin"));
            Long rimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
            customParams.put("isPerson", "1");
            if (rimUser > 0) {
                customParams.put("rim_user", rimUser);
            }
        }else {
            customParams.put("orgId", map.get("orgId"));
        }
        customParams.put("listType", listType);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);

        param.setFormId("rim_fpzs_company_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin,"rim_fpzs_company_invoice");
        param.setCloseCallBack(closeCallBack);
        this.plugin.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

}
