/*
 * Fills a result dialog's entry grid from a JSON array passed in the "result" custom parameter,
 * with the newest upload first, and lets the user open the path stored on a row.
 * afterCreateNewData calls init once the new data model exists, and init appends one entryentity
 * row per array element. The "downdetail" operation later reads the url field that init wrote on
 * the current row.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.imc.rim.common.license.LicenseListPlugin;

/**
 * @Classname SelectExcelResultPlugin
 * @Description 勾选上传后显示上传结果
 */
public class SelectExcelResultPlugin extends LicenseListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
    }

    private void init() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object result = formShowParameter.getCustomParam("result");
        if (result == null) {
            return;
        }
        JSONArray resultArray = JSONArray.parseArray(result.toString());
        // The comparator compares m2 to m1, so the sort is by uploadTime descending: an upload at
        // 10:05 is placed before one at 09:30.
        resultArray.sort((m1, m2) -> ((JSONObject)m2).getDate("uploadTime").compareTo(((JSONObject)m1).getDate("uploadTime")));
        for (int i = 0; i < resultArray.size(); i++) {
            JSONObject jsonObject = resultArray.getJSONObject(i);
            //添加行
            int cardIndex = getModel().createNewEntryRow("entryentity");
            getModel().setValue("filename", jsonObject.getString("fileName"), cardIndex);
            getModel().setValue("uploadtime", jsonObject.getDate("uploadTime"), cardIndex);
            getModel().setValue("status", jsonObject.getString("status"), cardIndex);
            getModel().setValue("user", jsonObject.getString("user"), cardIndex);
            // The JSON key "path" is stored in the url field, which is the value beforeDoOperation
            // opens.
            getModel().setValue("url", jsonObject.getString("path"), cardIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "downdetail")) {
            // Only the row that currently has focus in entryentity is used, so the opened url is
            // the path that was stored for that row.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            String url = (String) this.getModel().getValue("url", index);
            this.getView().openUrl(url);
        }
    }
}
