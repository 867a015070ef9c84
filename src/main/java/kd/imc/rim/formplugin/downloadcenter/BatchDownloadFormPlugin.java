/*
 * Shows the files of one finished download task in a grid and opens their URLs. beforeBindData
 * fills the "entryentity" grid from the "fileDetail" custom parameter, which maps file name to
 * service URL. The download button then opens the URL of every selected row, and a click on a file
 * name opens that row's URL alone. Both paths read the "type" custom parameter the same way:
 * "excel" opens the stored URL as is, and any other value is first expanded by
 * UrlServiceUtils.getAttachmentFullUrl. The cancel button closes the form.
 */
package kd.imc.rim.formplugin.downloadcenter;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class BatchDownloadFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Both buttons must be registered here, and the grid needs the hyperlink listener, or
        // click and hyperLinkClick are never called.
        addClickListeners("download_btn", "cancel_btn");
        EntryGrid entryEntity = this.getControl("entryentity");
        entryEntity.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object type = customParams.get("type");
        Object src = evt.getSource();
        // Only button clicks are handled; any other click source is ignored.
        if (!(src instanceof Button)) {
            return;
        }
        Button btn = (Button) src;
        String key = btn.getKey();
        if ("download_btn".equals(key)) {
            // 下载
            EntryGrid entryEntity = this.getControl("entryentity");
            int[] selectRows = entryEntity.getSelectRows();
            // With no rows selected, an error is shown and no URL is opened.
            if (selectRows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请至少选择一条任务进行下载！",
                        "BatchDownloadFormPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            IEntryOperate model = entryEntity.getModel();
            // Opens one URL per selected row, so three selected rows open three URLs in turn.
            for (int selectRow : selectRows) {
                DynamicObject entry = model.getEntryRowEntity("entryentity", selectRow);
                String service_url = entry.getString("service_url");
                if ("excel".equals(type)) {
                    getView().openUrl(service_url);
                } else {
                    getView().openUrl(UrlServiceUtils.getAttachmentFullUrl(service_url));
                }
            }

        } else if ("cancel_btn".equals(key)) {
            getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Removes at most the first existing row before the files are added, so one row already in
        // the grid does not stay above them.
        if (entryEntity.size() >= 1) {
            entryEntity.remove(0);
        }
        // fileDetail must be present as a JSONObject of file name to URL; the loop reads it
        // directly without a null check.
        JSONObject fileDetail = (JSONObject) customParams.get("fileDetail");
        // Adds one row per map key, so each file name appears once.
        for (String fileName : fileDetail.keySet()) {
            DynamicObject dynamicObject = entryEntity.addNew();
            dynamicObject.set("filename", fileName);
            dynamicObject.set("service_url", fileDetail.get(fileName));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object type = customParams.get("type");
        String fieldName = paramHyperLinkClickEvent.getFieldName();
        // Clicks on any field other than "filename" do nothing.
        if (fieldName.equals("filename")) {
            int row = paramHyperLinkClickEvent.getRowIndex();
            EntryGrid entryEntity = this.getControl("entryentity");
            IEntryOperate model = entryEntity.getModel();
            DynamicObject entry = model.getEntryRowEntity("entryentity", row);
            String service_url = entry.getString("service_url");
            if ("excel".equals(type)) {
                getView().openUrl(service_url);
            } else {
                getView().openUrl(UrlServiceUtils.getAttachmentFullUrl(service_url));
            }
        }
    }
}
