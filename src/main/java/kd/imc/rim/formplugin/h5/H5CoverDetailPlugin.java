/*
 * Shows a cover record's image on a mobile form. When new form data is created, it reads the cover
 * id and cover number passed in by the opening form and loads that cover's row from rim_cover. If
 * a cover of type "1" has no snapshot, it builds a JPG snapshot from the stored PDF and saves the
 * snapshot URL back to the record. It then sends the snapshot, or the PDF as a fallback, as JSON
 * to a custom control for display.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * @Description: 发票封面信息
 */

@SuppressWarnings("unchecked") public class H5CoverDetailPlugin extends AbstractMobFormPlugin {

    @Override public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        long id = BigDecimalUtil.transDecimal(parentCustomParams.get("coverId")).longValue();
        String coverNo = (String)parentCustomParams.get("coverNo");
        // The cover number is set on the model before the lookup, so it is shown even when the
        // cover is not found.
        getModel().setValue("coverno", coverNo);
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_cover",
            "id,cover_no,cover_type,resource,cover_url,snapshot_url,create_time", new QFilter[] {idFilter});

        // When the id matches no row, only an error notification is shown and the custom control
        // gets no data.
        if (collection == null || collection.isEmpty()) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("数据库中找不到该封面信息", "H5CoverDetailPlugin_0", "imc-rim-formplugin"));
        } else {
            String snapshotUrl = collection.get(0).getString("snapshot_url");
            String coverType = collection.get(0).getString("cover_type");
            String pdf = collection.get(0).getString("cover_url");
            //若无快照
            if (StringUtils.isEmpty(snapshotUrl) && "1".equals(coverType)) {
                byte[] filebyte = FileUtils.getAttachmentByte(pdf);
                String fileHash = FileConvertUtils.getSHA256(filebyte);
                SnapshotService snapshotService = new SnapshotService();
                // The PDF bytes and their SHA-256 hash are passed together. The snapshot is named
                // after the cover number, so "C001" gives "C001.jpg".
                JSONObject result = snapshotService.createSnapshot(filebyte, fileHash, pdf, coverNo + ".jpg", "pdf", false);
                snapshotUrl = result.getString("snapshotUrl");
                //更新快照
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(id,"rim_cover");
                obj.set("snapshot_url",snapshotUrl);
                SaveServiceHelper.save(new DynamicObject[] {obj});
            }
            showInvoiceImage(snapshotUrl, pdf);
        }
    }

    /**
     * h5 快照展示
     */
    private void showInvoiceImage(String snapshotUrl, String pdfUrl) {
        // 封面原图
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        String imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(snapshotUrl);
        pdfUrl = UrlServiceUtils.getAttachmentPreviewUrl(pdfUrl);
        JSONObject map = new JSONObject();
        urlMap.put("snapshotUrl", imageUrl);
        urlMap.put("localUrl", pdfUrl);
        // 旋转角度
        urlMap.put("rotationAngle", 0);
        // If no image preview URL comes back, the PDF preview URL is used as the snapshot with the
        // "showOther" flag. Otherwise the image is shown with the "cuteImage" flag.
        if (StringUtils.isEmpty(imageUrl)) {
            urlMap.put("fileType", "pdf");
            map.put("displayFlag", "showOther");
            urlMap.put("snapshotUrl", pdfUrl);
        } else {
            urlMap.put("fileType", "jpg");
            map.put("displayFlag", "cuteImage");
        }
        // The list always holds exactly one entry, for this cover.
        urlList.add(urlMap);
        CustomControl customcontrol = this.getControl("viewinvoice_custom");
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_attach_show");
        // Adding the current time in milliseconds makes each payload different, even for the same
        // cover.
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }
}
