/*
 * Mobile form that lists the attachments whose ids arrive in the custom parameter data, and lets
 * the user open one for detail or remove it from the selection. The id list is kept as JSON in the
 * page cache under attachIds. Both form creation and pull-to-refresh rebuild the card entry from
 * that cache, so the cache decides which rows exist. The operation button opens a modal operation
 * form for the first selected row. When that form closes with result Yes, closedCallBack strips
 * the selected ids from the cache, passes them to AbstractOperateService.deleteSelected with the
 * opener's indexPageId, and deletes the rows. Tapping a row opens a floating attachment detail
 * form, and a per-user cache marker guards against repeated taps.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 勾选附件
 * 
 */
public class AttachSelectedMobilePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener {
    private static Log LOGGER = LogFactory.getLog(AttachSelectedMobilePlugin.class);
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Toolbar keys whose clicks reach click(); only operation has a branch there.
     */
    private final String[] buttons = new String[]{"operation"};
    /**
     * Action id for the operation form's close callback; closedCallBack acts only when this id
     * comes back.
     */
    private static final String DELETE_RECORD = "deleteRecord";
    /**
     * Action id for the detail form's close callback; closedCallBack does nothing for it, so
     * closing the detail form leaves this list unchanged.
     */
    private static final String KEY_LEAVE_DAYS = "attach_detail";

    @Override
    public void registerListener(EventObject event) {
        addClickListeners(buttons);
        // The row click, data-bind and pull-refresh listeners all attach to the same card entry
        // control under ENTRYENTITY.
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addDataBindListener(this);
        cardEntry.addPullRefreshlisteners(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Without custom params the page cache is never written, so the list stays empty on every
        // later refresh.
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        // The data param is taken as the attachment id list and stored as JSON, so
        // getIdsFromPageCache can read it back in later events.
        List<Long> ids = (List<Long>) customParams.get("data");
        LOGGER.info("入参数据，[{}]", customParams);
        getPageCache().put("attachIds", JSON.toJSONString(ids));
        queryAttach();
    }

    private void queryAttach() {
        fillAttachEntryEntity();
    }

    /**
     * Returns an empty list when nothing is cached; otherwise returns the JSON last written by
     * afterCreateNewData or closedCallBack.
     */
    private List<Long> getIdsFromPageCache() {
        List<Long> ids = Lists.newArrayList();
        String cacheValue = getPageCache().get("attachIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            ids = JSON.parseObject(cacheValue, List.class);
        }
        return ids;
    }

    /**
     * Rebuilds the card entry from the cached ids. Old rows are cleared first so a refresh does
     * not duplicate them. The attachments are then loaded newest first by create_time, and each
     * becomes a map whose keys are the entry's field names. The maps are written row by row.
     */
    private void fillAttachEntryEntity() {
        //清空附件列表
        clearListData(ENTRYENTITY);

        //获取进入参数
        List<Long> ids = getIdsFromPageCache();
        // With no cached ids the entry stays cleared.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        AttachQueryService attachQueryService = new AttachQueryService();

        QFilter attachQFilters = new QFilter("id", QCP.in, ids);
        DynamicObject[] invoiceObjects = attachQueryService.loadByFilterOrderBy(attachQFilters, "create_time desc");
        //转换为实体集合
        List<Map<String, Object>> resultList = Arrays.stream(invoiceObjects).map(attach -> {
                /*
                  map的结构
                  {
                      "id": 1,//附件id
                      "attach_name": 6,//附件名称
                      "attach_url": 2,//附件路径
                      "create_time": 2,//附件上传时间
                      "remark": 2,//备注
                  }
                */
                Map<String, Object> temMap = Maps.newLinkedHashMap();
                temMap.put("id", attach.getLong("id"));
                temMap.put("attach_name", attach.getString("attach_name"));
                // The upload time is stored as text in year-month-day hour:minute:second form, not
                // as a date.
                temMap.put("create_time", DateUtils.format(attach.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
                temMap.put("remark", attach.getString("remark"));
                temMap.put("attach_url", FpzsAttachService.getPreviewIconFullUrl(attach));
                return temMap;
        }).collect(Collectors.toList());

        //填值
        getModel().beginInit();
        resultList.stream().forEach(map -> {
                int row = getModel().createNewEntryRow(ENTRYENTITY);//新增行
                // Every map key must name a field of the entry, and each value goes into the row
                // just created.
                map.entrySet().stream().forEach(modelEntry -> getModel().setValue(modelEntry.getKey(), modelEntry.getValue(), row));
        });

        getModel().endInit();
        getView().updateView(ENTRYENTITY);
    }

    private void clearListData(String entryKey) {
        getModel().deleteEntryData(entryKey);
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "operation":
                CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
                // Nothing happens unless a card is selected.
                if(ArrayUtils.isEmpty(cardEntry.getSelectRows())) {
                    return;
                }
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
                if(CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    return;
                }
                Map<String, Object>  value = new HashMap<>(3);
                // Only the first selected row's id is sent. The only allowed operation is delete,
                // and tips gives the record noun for the confirm text.
                DynamicObject attach = dynamicObjectCollection.get(cardEntry.getSelectRows()[0]);
                value.put("id", attach.getLong("id"));
                value.put("operation", new String[]{"delete"});
                value.put("tips", ResManager.loadKDString("附件", "AttachSelectedMobilePlugin_0", "imc-rim-formplugin", new Object[0]));
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_bill_operation_mobile");
                // Closing the operation form comes back to closedCallBack under DELETE_RECORD.
                showParameter.setCloseCallBack(new CloseCallBack(this, DELETE_RECORD));
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                showParameter.setCustomParams(value);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Acts only when the operation form returned data, so a plain close deletes nothing.
        if (StringUtils.equals(DELETE_RECORD, closedCallBackEvent.getActionId()) && null != closedCallBackEvent.getReturnData()) {
            HashMap<String, Object>  returnData = (HashMap<String, Object>)closedCallBackEvent.getReturnData();
            String result = (String)returnData.get("result");
            if (StringUtils.equals("Yes", result)) {
                // A one-element array lets the lambda below replace the filtered list, because
                // captured locals must be effectively final.
                List<Long>[] ids = new List[]{getIdsFromPageCache()};
                CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
                List<Long>  attachIds = Lists.newLinkedList();
                // Each selected row's id is collected for deletion and filtered out of the cached
                // list. For example, cached [5,7,9] with the row of id 7 selected leaves [5,9].
                Arrays.stream(cardEntry.getSelectRows()).forEach(c -> {
                    if (CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
                        return;
                    }
                    DynamicObject object = this.getModel().getEntryEntity(ENTRYENTITY).get(c);
                    Long id = object.getLong("id");
                    attachIds.add(object.getLong("id"));
                    ids[0] = (List)ids[0].stream().filter(b -> {
                        return id.longValue() != b.longValue();
                    }).collect(Collectors.toList());
                });

                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                String indexPageId = (String)customParams.get("indexPageId");
                AbstractOperateService.deleteSelected(indexPageId, null, attachIds);
                getPageCache().remove("attachIds");
                // The shrunken list is written back so that a later pull-to-refresh does not bring
                // deleted rows back.
                getPageCache().put("attachIds", JSON.toJSONString(ids[0]));
                // The rows are deleted by the same selected indices the ids were just read from.
                this.getModel().deleteEntryRows(ENTRYENTITY, cardEntry.getSelectRows());
                this.getView().updateView();
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A per-user cache marker blocks repeat taps. It is written before any other check, so
        // even a tap that returns early below sets it.
        if (StringUtils.isNotBlank(CacheHelper.get("AttachSelectedRowClick" + RequestContext.get().getUserId()))) {
            return;
        }
        CacheHelper.put("AttachSelectedRowClick" + RequestContext.get().getUserId(), "1", 3);

        int currentRow = evt.getRow();
        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);

        if (CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
            return;
        }
        DynamicObject dynamicObject = this.getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        value.put("id", dynamicObject.getLong("id"));

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String)customParams.get("indexPageId");

        // The detail form receives this list's entry key and field names, with freshAttachNum set
        // to true.
        boolean freshAttachNum = true;

        value.put("freshAttachNum", freshAttachNum);
        value.put("entryentity", ENTRYENTITY);
        value.put("attach_name", "attach_name");
        value.put("attach_remark", "remark");

        value.put("indexPageId", indexPageId);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_attach_detail");
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        // Common params taken from this form's own custom params are added to value before it goes
        // to the detail form.
        H5PluginService.setCommonParam(value, this.getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
    }

    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        // The refresh reads the cached ids rather than the original data param, so deletions made
        // on this form persist.
        queryAttach();
    }
}
