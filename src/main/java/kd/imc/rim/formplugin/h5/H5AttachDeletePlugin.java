/*
 * Lets a mobile user mark invoice attachments for deletion from a card list, then delete them in
 * one confirmed step. On creation it reads billId and entityId from the custom params, queries the
 * attachments and converts their keys into card-entry rows. Deleting selected rows removes them
 * from the page model and appends their ids to a JSON array in the page cache. The confirm button
 * sends that array to the delete service and closes the form. A second cache entry records the
 * select-all toggle, and the delete button's label shows how many rows are selected.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;

/**
 * 移动端 删除发票附件插件
 * 初始赋值 (如果没有费用号和费用id 就不赋值)
 */
public class H5AttachDeletePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, EntryGridBindDataListener {
    private static Log LOGGER = LogFactory.getLog(H5AttachDeletePlugin.class);

    public static final String ENTRYENTITY = "entryentity";
    /**
     * Keys registered for clicks in registerListener; click switches on exactly these, and any
     * other key falls to its default branch, which closes the form.
     */
    private final String[] buttons = {"del_btn", "cardentryflexpanelap6", "confirm_del", "attach_all_check_btn"};

    /**
     * Holds a JSON array string of attachment ids removed from the page but not yet deleted on the
     * server; deleteAttach appends to it and confirmDelete consumes it.
     */
    public static final String DELETED_ATTACH_CACHE_KEY = "deleted_attach_cache_key";  //存放需要删除的附件id

    /**
     * Holds "1" while all rows are selected; when it is absent or "0", the next select-all tap
     * selects everything.
     */
    private static final String SELECT_STATUS_KEY = "select_key";	// 是否是全选状态

    @Override
    public void registerListener(EventObject event) {
        addClickListeners(this.buttons);
        // The row-click and data-bind listeners must be attached to the card entry itself, unlike
        // the plain buttons above.
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addDataBindListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("入参数据，[{}]", customParams);
        // 填充附件分录
        fillAttachEntryEntity();
    }

    /**
     * 填充附件分录
     */
    private void fillAttachEntryEntity() {
        // 先清除界面数据
        this.clearListData(ENTRYENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String expenseId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");
        // When both ids are blank the entry stays empty after the clear above. If only one is
        // present, the query still runs with the other one blank.
        if (StringUtils.isBlank(expenseId) && StringUtils.isBlank(entityId)) {
            return;
        }
        // 查询附件
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray jSONArray = attachQueryService.queryFpzsAttach(expenseId, entityId, null, true);
        // 附件保存发票中心的key与查询保存的key是不相同的，需要进行数据转换
        List<Map<String, Object>> resultList = jSONArray.stream().map(invoiceObj -> {
            JSONObject attach = (JSONObject) invoiceObj;
            Map<String, Object> temMap = Maps.newLinkedHashMap();
            temMap.put("id", attach.getLong("attachId"));
            temMap.put("attach_name", attach.getString("attachName"));
            temMap.put("remark", attach.getString("remark"));
            temMap.put("attach_url", FpzsAttachService.getPreviewIconFullUrl(attach));
            temMap.put("create_time", attach.getString("createTime"));
            return temMap;
        }).collect(Collectors.toList());
        // Rows are created and filled between beginInit and endInit, so the values are written in
        // the model's initialization mode rather than as user edits.
        this.getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY);
            // Each map entry is written to the same new row, in the map's insertion order.
            map.entrySet().stream().forEach(modelEntry -> getModel().setValue(modelEntry.getKey(), modelEntry.getValue(), row));
        });
        this.getModel().endInit();
        // The model rows are not shown on the client until the entry is refreshed here.
        this.getView().updateView(ENTRYENTITY);
        // 全选按钮能点击
        this.getView().setEnable(Boolean.TRUE, "attach_all_check_btn");
    }

    /**
     * 清除界面数据
     * @param entryKey
     */
    private void clearListData(String entryKey) {
        getModel().deleteEntryData(entryKey);
    }


    /**
     *  点击
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        RequestContext.get().getUserId();
        switch (key) {
            case "del_btn":
                // 点击发票删除图标
                // 选中的分录索引
                int[] rows = cardEntry.getSelectRows();
                // With nothing selected, a tip shows for 2000 ms and neither the list nor the
                // cache changes.
                if (rows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择附件", "H5AttachDeletePlugin_0", "imc-rim-formplugin", new Object[0]),
                            2000);
                    return;
                }
                // 删除选中的发票
                deleteAttach(rows);
                break;
            case "cardentryflexpanelap6":
                // Tapping a card only refreshes the delete label from the current selection; for
                // example, three selected rows give "删除（3）".
                countAttach(cardEntry.getSelectRows());
                break;
            case "confirm_del":
                // 删除待删除的发票附件并关闭界面
                this.confirmDelete();
                break;
            case "attach_all_check_btn":
                selectAll();
                break;
            default:
                this.getView().close();
                break;
        }
    }

    /**
     * 删除待删除的发票附件并关闭界面
     */
    private void confirmDelete() {
        // 从缓存里面取出已经删除的发票id
        String deletedAttachesStr = this.getPageCache().get(DELETED_ATTACH_CACHE_KEY);
        // If nothing was marked, the form closes without calling the delete service.
        if (StringUtils.isEmpty(deletedAttachesStr)) {
            this.getView().close();
            return;
        }
        JSONArray deletedAttachArray = JSON.parseArray(deletedAttachesStr);
        if (deletedAttachArray == null || deletedAttachArray.size() == 0) {
            this.getView().close();
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String expenseId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");
        AttachQueryService attachQueryService = new AttachQueryService();
        // The pending ids are sent as strings together with the billId and entityId from the
        // custom params; the third argument is passed as null.
        attachQueryService.deleteFpzsAttach(expenseId, entityId, null, deletedAttachArray.toJavaList(String.class));
        // 提示删除成功
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "H5AttachDeletePlugin_1", "imc-rim-formplugin", new Object[0]));
        this.getView().close();
    }

    /**
     * 删除选中附件数据
     */
    private void deleteAttach(int[] delRows) {
        // Ids are collected before deleteEntryRows, because the indexes refer to rows as they were
        // before removal.
        List<String> attachIds = new ArrayList<>(delRows.length);
        Arrays.stream(delRows).forEach(row -> {
            // 获取删除行的附件id
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            attachIds.add(dynamicObject.getString("id"));
        });
        // 删除界面附件数据
        getModel().deleteEntryRows(ENTRYENTITY, delRows);
        // 更新附件数量
        countAttach(null);
        // 获取已经删除的发票附件id
        String deletedAttachIdsStr = this.getPageCache().get(DELETED_ATTACH_CACHE_KEY);
        // New ids are appended to any earlier ones. For example, cached ["11"] plus rows with ids
        // 12 and 13 gives ["11","12","13"], and duplicates are not filtered.
        JSONArray deletedAttachArray = new JSONArray();
        if (!StringUtils.isEmpty(deletedAttachIdsStr)) {
            deletedAttachArray = JSON.parseArray(deletedAttachIdsStr);
        }
        deletedAttachArray.addAll(attachIds);
        // 将要删除的附件id存至缓存
        this.getPageCache().put(DELETED_ATTACH_CACHE_KEY, deletedAttachArray.toJSONString());
        // 清除全选状态
        this.getPageCache().remove(SELECT_STATUS_KEY);
    }


    /**
     * 重新统计附件数量
     */
    private void countAttach(int[] selectRows) {
        Map<String, Object> ctrl = new HashMap<>();
        // A null or empty selection gives the label without a count.
        if (selectRows != null && selectRows.length > 0) {
            ctrl.put("text", new LocaleString(String.format(ResManager.loadKDString("删除（%s）", "H5AttachDeletePlugin_2", "imc-rim-formplugin", new Object[0]), selectRows.length)));
        } else {
            ctrl.put("text", new LocaleString(ResManager.loadKDString("删除", "H5AttachDeletePlugin_3", "imc-rim-formplugin", new Object[0])));
        }
        this.getView().updateControlMetadata("del_btn", ctrl);
    }

    private void selectAll() {
        String selectAll = this.getView().getPageCache().get(SELECT_STATUS_KEY);
        boolean selectAllFlag = false;
        // Toggle rule: a missing flag or "0" means select all, while "1" means clear the
        // selection.
        if (StringUtils.isEmpty(selectAll) || "0".equals(selectAll)) {
            selectAllFlag = true;
        }
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.clearEntryState();
        Map<String, Object> map;
        if (selectAllFlag) {
            List<Integer> rowIndexes = Lists.newLinkedList();
            // The end index is an exclusive bound; an end index of 4 selects rows 0 to 3.
            int endIndex = cardEntry.getEntryData().getEndIndex();
            for(int i = 0; i < endIndex; ++i) {
                rowIndexes.add(i);
            }
            int[] rows = rowIndexes.stream().mapToInt(Integer::valueOf).toArray();
            cardEntry.selectRows(rows, 1);
            // 设置全选状态 -> true
            this.getView().getPageCache().put(SELECT_STATUS_KEY, "1");
            map = new HashMap<>(1);
            map.put("imageKey", "/icons/mobile/other/icon_checkbox1_selected_40_40.png");
            this.getView().updateControlMetadata("attach_all_check_btn", map);
        } else {
            ((FormView)this.getView()).getClientProxy().invokeControlMethod(ENTRYENTITY, "clearSelRows", new Object[0]);
            // 清除全选状态
            this.getView().getPageCache().remove(SELECT_STATUS_KEY);
            map = new HashMap<>(1);
            map.put("imageKey", "/icons/mobile/other/icon_radio_checkbox_default_40_40.png");
            this.getView().updateControlMetadata("attach_all_check_btn", map);
        }
        // The control is fetched again and the label recounted from its current selection, so the
        // label matches the toggle just applied.
        cardEntry = this.getView().getControl(ENTRYENTITY);
        countAttach(cardEntry.getSelectRows());
    }

    /**
     * 行点击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        final CardEntry clickCardEntry = (CardEntry) evt.getSource();
        final int currentRow = evt.getRow();
        // The detail form reads "id" and "allowEdit" from these params, and an explicit false
        // hides its edit area. The detail form therefore opens read-only from this list.
        Map<String, Object> value = new HashMap<>(4);
        value.put("row", currentRow);
        boolean allowEdit = false;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);
        // Only rows of this plugin's attachment entry open the floating detail form.
        if (StringUtils.equals(ENTRYENTITY, clickCardEntry.getEntryKey())) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRYENTITY, currentRow);
            value.put("id", dynamicObject.getLong("id"));
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this, "abcd"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(value);
            getView().showForm(showParameter);
        }

    }

}
