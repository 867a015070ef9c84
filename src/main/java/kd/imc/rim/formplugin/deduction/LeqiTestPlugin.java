/*
 * When the toolbar "save" is clicked, this stores the JSON typed on the form in the cache under
 * "Lq-" plus the service name, or removes that entry when the text is empty. If the checkbox is
 * ticked, "lsh" and "pclsh" inside "data" are both set to one fresh UUID before storing. The
 * entry's lifetime comes from the "leqi_test_timeout" config, with 7200 seconds (two hours) passed
 * as the other argument.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

public class LeqiTestPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("save".equals(itemKey)) {
            String json = (String) this.getModel().getValue("largetextfield_tag");
            String service = (String) this.getModel().getValue("service");
            // The checkbox value is unboxed from Boolean, so a null value would throw
            // NullPointerException.
            boolean repaceLsh = (Boolean) this.getModel().getValue("checkboxfield");
            if (StringUtils.isEmpty(service)) {
                this.getView().showTipNotification("接口不能为空");
                return;
            }
            if (StringUtils.isEmpty(json)) {
                CacheHelper.remove("Lq-" + service);
            } else {
                // Text that is not valid JSON makes the parse throw, and nothing is cached.
                JSONObject jsonObject = JSONObject.parseObject(json);
                JSONObject data = jsonObject.getJSONObject("data");
                // Both keys get the same value, and they are only written when "data" exists and
                // is non-empty.
                if (repaceLsh && !ObjectUtils.isEmpty(data)) {
                    String lsh = UUID.randomUUID();
                    data.put("lsh", lsh);
                    data.put("pclsh", lsh);
                }
                int timeout = InvoiceDownloadConstant.getPageSizeFromConfig(2 * 60 * 60, "leqi_test_timeout");
                CacheHelper.put("Lq-" + service, jsonObject.toJSONString(), timeout);
            }
            this.getView().showSuccessNotification("保存成功");
        }
    }
}
