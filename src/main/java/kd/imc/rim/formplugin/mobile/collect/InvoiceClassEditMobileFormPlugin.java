/*
 * Mobile form for naming an invoice tag and handing it back to the form that opened it. On
 * creation it copies className and classId from the show parameters into the model. Pressing
 * flex_ok trims the name and rejects it if it is blank or if InvoiceClassService already finds it
 * for classUser. Otherwise it returns className and classId as a JSON string to the parent and
 * closes.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 标签编辑移动端插件 .
 */
public class InvoiceClassEditMobileFormPlugin extends AbstractMobFormPlugin {

    /**
     * 注册监听，实现点击功能.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("flex_ok");
    }

    /**
     * 初始化新数据 .
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String className = (String) this.getView().getFormShowParameter().getCustomParam("className");
        String classId = (String) this.getView().getFormShowParameter().getCustomParam("classId");
        // Without a className neither field is set, so the model's classid stays empty and is
        // later passed to the duplicate lookup as it is.
        if (StringUtils.isNotBlank(className)) {
            this.getModel().setValue("classname", className);
            this.getModel().setValue("classid", Long.parseLong(classId));
        }
    }

    /**
     * 监听按钮事件 .
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "flex_ok")) {
            String className = (String) this.getModel().getValue("classname");
            // The trimmed value is the one both checked and returned, so "  Travel " comes back to
            // the parent as "Travel".
            className = StringUtils.trim(className);
            if (StringUtils.isEmpty(className)) {
                this.getView().showTipNotification(ResManager.loadKDString("标签名不能为空，请输入。", "InvoiceClassEditMobileFormPlugin_0",
                        "imc-rim-formplugin", new Object[0]), 5000);
                return;
            }
            Long pkId = (Long) this.getModel().getValue("classid");
            String classUser = (String) this.getView().getFormShowParameter().getCustomParam("classUser");
            // Any non-null lookup result for this name, user and id counts as a duplicate and
            // stops the return.
            if (InvoiceClassService.getInstance().getClassInfoJson(className, Long.parseLong(classUser), pkId) != null) {
                this.getView().showTipNotification(ResManager.loadKDString("已经有同名的标签，请勿重复创建。",
                        "InvoiceClassEditMobileFormPlugin_1", "imc-rim-formplugin", new Object[0]), 5000);
                return;
            }
            JSONObject returnData = new JSONObject();
            returnData.put("className", className);
            returnData.put("classId", pkId);
            this.getView().returnDataToParent(returnData.toJSONString());
            this.getView().close();
        }
    }
}
