/*
 * Previews invoice attachments passed in through the custom parameter attachArray, listing them as
 * rows of the entryentity card entry and sending a preview payload to the customcontrolap control.
 * Entries whose category equals AttachConstant.ATTACH_LIST_CATEGORY_ID are enriched and grouped
 * into one browsable image list, which takes row 0 and is cached in the page cache under urlList.
 * Every other attachment gets a row of its own. Clicking a row redraws the preview, and the
 * control's imageIndex event copies the chosen list item's fields back into row 0. Row clicks and
 * imageIndex events rely on the cache that afterCreateNewData fills.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class FpzsViewAttachPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * 注册事件监听
     *
     * @param evt 事件参数
     */
    @Override
    public void registerListener(EventObject evt) {
        // Registering this plugin lets entryRowClick redraw the preview whenever a card row is
        // clicked.
        CardEntry cardEntry = this.getView().getControl(KEY_ENTRYENTITY);
        cardEntry.addRowClickListener(this);

    }

    /**
     * 触发自定义事件
     *
     * @param e 自定义事件参数
     */
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("imageIndex".equals(eventName)) {
            // The cached list exists only when the form opened with at least one sales list
            // attachment; without it, or with empty arguments, the event does nothing.
            String urlListStr = getPageCache().get("urlList");

            if (StringUtils.isNotEmpty(eventArgs) && StringUtils.isNotEmpty(urlListStr)) {
                // 根据图片索引更新附件信息
                int index = 0;
                // Accepts either a JSON object such as {"index":2}, where "index" is found past
                // position 0, or a bare number string such as "2".
                if (eventArgs.indexOf("index") > 0) {
                    JSONObject json = JSONObject.parseObject(eventArgs);
                    index = json.getIntValue("index");
                } else {
                    index = Integer.parseInt(eventArgs);
                }

                JSONArray attachListArray = JSONArray.parseArray(urlListStr);
                // The index points into the cached sales list, so the item being shown overwrites
                // the fields of row 0, the row that stands for the whole list.
                JSONObject attach = attachListArray.getJSONObject(index);
                updateAttachModel(attach, 0);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 获取附件数据
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // Turning the parameter into a JSON string and parsing it back converts whatever form it
        // was stored in into a fastjson JSONArray.
        JSONArray attachArray = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get("attachArray")));

        JSONArray saleList = new JSONArray();
        JSONArray attachList = new JSONArray();

        // 判断是附件还是销项清单
        if(!CollectionUtils.isEmpty(attachArray)){
            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject attach = attachArray.getJSONObject(i);
                Long attachCategory = attach.getLong("attachCategory");
                // A missing attachCategory gives null, which does not match, so such entries are
                // treated as ordinary attachments.
                if(AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(attachCategory)){
                    JSONObject saleListObj = handleAttachList(attach);
                    if(saleListObj != null){
                        saleList.add(saleListObj);
                    }
                }else{
                    attachList.add(attach);
                }
            }

            // 有销项清单,设置到页面附件表格设置缓存...
            if(saleList.size() > 0){
                JSONObject saleListFirst = saleList.getJSONObject(0);
                // Only the first list item gets a card row. Because this runs before any other row
                // is created, the list always sits at row 0, which showImages(int) and customEvent
                // assume.
                int row = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
                updateAttachModel(saleListFirst, row);
                // Shows the whole list starting at index 0; for example, three list pages give
                // showBtn true.
                showImages(saleList, 0);
                // Caching the list lets later row clicks and imageIndex events rebuild it without
                // the original parameters.
                getPageCache().put("urlList", saleList.toJSONString());
            }

            // 附件表格设置值
            for (int j = 0; j < attachList.size(); j++) {
                JSONObject attach = attachList.getJSONObject(j);
                // Each ordinary attachment is added after the list row, so when a list exists the
                // first one lands at row 1.
                int row = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
                updateAttachModel(attach, row);
            }
            // Without a list, row 0 is the first ordinary attachment, previewed on its own. Row 0
            // exists because attachArray was not empty.
            if(saleList.size() == 0){
                showImage(0);
            }
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        showImages(row);

    }

    private JSONObject handleAttachList(JSONObject attach) {
        if(attach == null){
            return null;
        }
        String fileType = attach.getString("fileType");
        // File type "2" is previewed as an image; any other value, including null, uses the
        // non-image display.
        if("2".equals(fileType)){
            attach.put("displayFlag", "showImage");
        }else{
            attach.put("displayFlag", "showOther");
        }
        String url = attach.getString("localUrl");
        // Merges the preview URL and type fields from UrlServiceUtils into the attachment object,
        // so each list item carries what the control needs.
        Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
        attach.putAll(previewMap);
        attach.put("rotateDeg", "");
        return attach;
    }

    private void updateAttachModel(JSONObject attach, int row) {
        Long attachCategory = attach.getLong("attachCategory");
        String fileType = attach.getString("fileType");
        // fseq is the one-based display number; for example, row 0 shows 1.
        this.getModel().setValue("fseq", row + 1, row);
        String url = attach.getString("localUrl");
        this.getModel().setValue("attach_url", url, row);
        this.getModel().setValue("file_type", fileType, row);
        this.getModel().setValue("attach_category", attachCategory, row);
        this.getModel().setValue("attach_name", attach.get("attachName"), row);
        this.getModel().setValue("create_time", attach.get("createTime"), row);
        // Passes both attachRemark and remark as key names to CommonUtils.getJsonValue to get the
        // remark.
        this.getModel().setValue("attach_remark", CommonUtils.getJsonValue(attach, String.class, "attachRemark", "remark"), row);
    }

    private void showImages(JSONArray urlList, int row) {
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#image_show");
        map.put("currentIndex", row);
        // Navigation buttons are requested only when the list has more than one entry.
        map.put("showBtn", urlList.size() > 1);
        // The timestamp makes each payload differ from the previous one, even when the list is
        // unchanged.
        map.put("time", System.currentTimeMillis());
        customControl.setData(map);
    }

    private void showImages(int row) {
        String urlListStr = getPageCache().get("urlList");
        // 有销项清单
        if(row == 0 && !StringUtils.isEmpty(urlListStr)){
            // Row 0 with a cached list shows the whole list again from its first item and resets
            // row 0's fields to that item, undoing changes made by earlier imageIndex events.
            JSONArray urlList = JSONArray.parseArray(urlListStr);
            showImages(urlList, row);

            JSONObject attach = urlList.getJSONObject(row);
            updateAttachModel(attach, 0);

        }else {
            // Any other row, or row 0 when no list was cached, is previewed as a single
            // attachment.
            showImage(row);
        }
    }

    private void showImage(int row) {
        // 根据附件地址生成预览地址
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(KEY_ENTRYENTITY, row);
        String url = entryRowEntity.getString("attach_url");
        String fileType = entryRowEntity.getString("file_type");
        Map<String, Object> urlMap = new HashMap<>(8);
        Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);

        urlMap.putAll(previewMap);
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        urlList.add(urlMap);
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#image_show");
        // In the list path each item carries its own displayFlag; here it is set once on the
        // payload, and the comparison ignores case.
        if ("2".equalsIgnoreCase(fileType)) {
            map.put("displayFlag", "showImage");
        } else {
            map.put("displayFlag", "showOther");
        }
        // The list built here always holds one entry, so this is always false and no navigation
        // buttons appear.
        map.put("showBtn", urlList.size() > 1);
        map.put("time", System.currentTimeMillis());
        customControl.setData(map);
    }

}
