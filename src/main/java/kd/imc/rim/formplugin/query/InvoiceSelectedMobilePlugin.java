/*
 * Shows a mobile card list of the invoices whose ids arrive in the form's custom params under
 * "data", and lets the user remove invoices from that list or open one in a detail form. The id
 * list is kept as JSON in the page cache, and fillEntryEntity rebuilds the rows from it, both when
 * the form is created and on pull refresh. Pressing "operation" opens a modal operation form for
 * the selected row. When that form closes with "Yes", closedCallBack removes the selected rows
 * from the cache and the model and passes them to AbstractOperateService.deleteSelected.
 * H5InvoiceListService loads the rows and sets each row's tags, both when rows are bound and after
 * a deletion.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * h5端发票选择表单插件
 *
 */
public class InvoiceSelectedMobilePlugin extends AbstractFormPlugin
    implements ClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener, ProgresssListener {
  private static Log LOGGER = LogFactory.getLog(InvoiceSelectedMobilePlugin.class);
  public static final String ENTRYENTITY = "entryentity";
  /**
   * Only "operation" is registered for clicks, and it is the only key that click acts on.
   */
  private final String[] buttons = {"operation"};
  private static final String DELETE_RECORD = "deleteRecord";
  /**
   * Action id of the detail form opened on row click; closedCallBack has no branch for it, so
   * closing that form changes nothing here.
   */
  private static final String KEY_LEAVE_DAYS = "inv_detail";

  @Override
  public void registerListener(EventObject event) {
    this.addClickListeners(buttons);
    CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
    cardEntry.addRowClickListener(this);
    cardEntry.addDataBindListener(this);
    cardEntry.addPullRefreshlisteners(this);
    // The progress bar is looked up by key and may be absent from the layout, hence the null check
    // before adding the listener.
    ProgressBar pb = this.getControl("probarupdateclass");
    if (pb != null) {
      pb.addProgressListener(this);
    }
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // With no custom params the cache is never written, so the list stays empty until ids are put
    // in the cache.
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    if (MapUtils.isEmpty(customParams)) {
      return;
    }
    List<Long> ids = (List<Long>) customParams.get("data");
    LOGGER.info("入参数据，[{}]", customParams);
    // Ids are kept as JSON in the page cache so that later requests (refresh, delete) can read
    // them back through getIdsFromPageCache.
    this.getPageCache().put("invoiceIds", JSON.toJSONString(ids));
    fillEntryEntity();
  }

  /**
   * Returns an empty list when nothing is cached, so callers never get null.
   */
  private List<Long> getIdsFromPageCache() {
    List<Long> ids = Lists.newArrayList();
    String cacheValue = this.getPageCache().get("invoiceIds");
    if (StringUtils.isNotBlank(cacheValue)) {
      ids = JSON.parseObject(cacheValue, List.class);
    }
    return ids;
  }

  /**
   * Rebuilds the entry from the cached ids; it clears the rows first so that a pull refresh
   * replaces the rows rather than appending to them.
   */
  private void fillEntryEntity() {
    clearListData(ENTRYENTITY);
    List<Long> ids = getIdsFromPageCache();
    if (CollectionUtils.isEmpty(ids)) {
      return;
    }
    // Rows are restricted to the cached ids and to a "delete" value of "1".
    QFilter invQFilters = new QFilter("delete", "=", "1");
    invQFilters.and(new QFilter("id", "in", ids));
    List<QFilter> filters = new ArrayList<>(1);
    filters.add(invQFilters);
    H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");
    h5InvoiceListService.queryData(filters, null);
    if (!CollectionUtils.isEmpty(ids)) {
      // Ids are turned into strings, skipping nulls, so that the rows can be sorted on "id" into
      // the same order as the cached list, e.g. cache [7, 3] shows row 7 above row 3.
      List<String> idsStr = new ArrayList<>(ids.size());
      for (Object id : ids) {
        if (id == null) {
          continue;
        }
        idsStr.add(id.toString());
      }
      h5InvoiceListService.orderListByFields(new ArrayList<>(idsStr), "id");
    }
    h5InvoiceListService.fillEntryEntity();
  }

  private void clearListData(String entryKey) {
    getModel().deleteEntryData(entryKey);
  }

  /**
   * For each bound row, parses its invoice_info JSON and has H5InvoiceListService set the tags for
   * that row index.
   */
  @Override
  public void entryGridBindData(EntryGridBindDataEvent e) {
    e.getRows().stream().forEach(row -> {
      int index = row.getRowIndex();
      DynamicObject dynamicObject = (DynamicObject) row.getDataEntity();
      H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, ENTRYENTITY, "");
      String invoiceInfoStr = dynamicObject.getString("invoice_info");
      JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
      Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
      h5InvoiceListSevice.setTag(invoice, index);
    });
  }

  @Override
  public void click(EventObject evt) {
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    switch (key) {
      case "operation":
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        // Nothing happens unless a row is selected and the entry has rows.
        if (ArrayUtils.isEmpty(cardEntry.getSelectRows())) {
          return;
        }
        if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
          return;
        }
        // Only the first selected row's id goes to the operation form, while closedCallBack later
        // acts on every selected row.
        int currentRow = cardEntry.getSelectRows()[0];
        Map<String, Object> value = new HashMap<>(3);
        DynamicObject invoice = getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        value.put("id", invoice.getLong("id"));
        value.put("operation", new String[] {"delete"});
        value.put("tips", ResManager.loadKDString("发票", "InvoiceSelectedMobilePlugin_0", "imc-rim-formplugin", new Object[0]));
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_bill_operation_mobile");
        showParameter.setCloseCallBack(new CloseCallBack(this, DELETE_RECORD));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
        break;
      default:
        break;
    }
  }

  /**
   * Acts only when the operation form returns a map whose "result" is "Yes"; any other result, or
   * no returned data, leaves the list unchanged.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // 删除
    if (StringUtils.equals(DELETE_RECORD, closedCallBackEvent.getActionId())
        && null != closedCallBackEvent.getReturnData()) {
      HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
      String result = (String) returnData.get("result");
      if (StringUtils.equals("Yes", result)) {
        // The list is wrapped in a one-element array so the lambda below can replace it, since a
        // captured local must be effectively final.
        List<Long>[] ids = new List[] {getIdsFromPageCache()};
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        // Linked map keeps selection order and maps each removed invoice id to its total_amount.
        Map<Long, BigDecimal> invoiceIds = Maps.newLinkedHashMap();
        Arrays.stream(cardEntry.getSelectRows()).forEach(c -> {
          if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
            return;
          }
          DynamicObject invoice = getModel().getEntryEntity(ENTRYENTITY).get(c);
          Long id = invoice.getLong("id");
          invoiceIds.put(id, invoice.getBigDecimal("total_amount"));
          // Drops the deleted id from the remaining ids, e.g. cache [5, 8, 9] with row 8 selected
          // leaves [5, 9].
          ids[0] = ids[0].stream().filter(b -> id.longValue() != b.longValue()).collect(Collectors.toList());
        });
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        // Called before deleteEntryRows because getAttachIds reads rows by their selected indexes,
        // which would point at other rows once those rows are removed.
        AbstractOperateService.deleteSelected(indexPageId, invoiceIds, getAttachIds(cardEntry.getSelectRows()));
        // Writing the remaining ids back stops a later pull refresh from reloading the deleted
        // invoices.
        this.getPageCache().remove("invoiceIds");
        this.getPageCache().put("invoiceIds", JSON.toJSONString(ids[0]));
        this.getModel().deleteEntryRows(ENTRYENTITY, cardEntry.getSelectRows());
        this.getView().updateView();
        // Deleting rows shifts the indexes of the rows below them, so tags are set again for every
        // remaining row at its new index.
        for (int i = 0; i < cardEntry.getEntryData().getDataEntitys().length; i++) {
          DynamicObject dynamicObject = cardEntry.getEntryData().getDataEntitys()[i];
          H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, ENTRYENTITY, "");
          String invoiceInfoStr = dynamicObject.getString("invoice_info");
          JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
          Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
          h5InvoiceListSevice.setTag(invoice, i);
        }
      }
    }
  }

  /**
   * Collects the attachment ids of the selected rows from their comma-separated attach_ids field,
   * e.g. "12,34" gives [12, 34]; blank values are skipped, and a part that is not a number makes
   * Long.valueOf throw.
   */
  private List<Long> getAttachIds(int[] selectRows) {
    List<Long> invAttachIds = Lists.newLinkedList();
    Arrays.stream(selectRows).forEach(c1 -> {
      if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
        return;
      }
      DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(c1);
      String attachIds = dynamicObject.getString("attach_ids");
      if (StringUtils.isBlank(attachIds)) {
        return;
      }
      List<Long> invAttachIdsTemp =
              Arrays.stream(StringUtils.split(attachIds, ",")).map(invAttachId -> Long.valueOf(invAttachId))
                      .collect(Collectors.toList());
      invAttachIds.addAll(invAttachIdsTemp);
    });
    return invAttachIds;
  }

  /**
   * 点击事件
   *
   * @param evt 事件
   */
  @Override
  public void entryRowClick(RowClickEvent evt) {
    // A per-user flag in CacheHelper blocks repeated clicks; while it is present the click is
    // ignored, and it is put below with 3 as the last argument.
    if (StringUtils.isNotBlank(CacheHelper.get("InvoiceSelectedRowClick" + RequestContext.get().getUserId()))) {
      return;
    }
    if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
      return;
    }
    CacheHelper.put("InvoiceSelectedRowClick" + RequestContext.get().getUserId(), "1", 3);
    int currentRow = evt.getRow();
    // Params for the detail form: the row index, its invoice id as "mainIds", and the caller's
    // indexPageId, attachIds and showAttach passed through.
    Map<String, Object> value = new HashMap<>(2);
    value.put("row", currentRow);
    DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
    value.put("mainIds", dynamicObject.getString("id"));
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    String indexPageId = (String) customParams.get("indexPageId");
    String showAttach = (String) customParams.get("showAttach");
    List<Long> attachIds = (List<Long>) customParams.get("attachIds");
    value.put("indexPageId", indexPageId);
    value.put("attachIds", attachIds);
    boolean freshAttachNum = true;
    value.put("freshAttachNum", freshAttachNum);
    value.put("inv_attach_cnt", "inv_attach_cnt");
    value.put("attach_ids", "attach_ids");
    // One false value feeds both allowEdit and allowDel, so the detail form opens read-only while
    // still allowing attachments to be added.
    boolean allowEdit = false;
    boolean addAttach = true;
    value.put("allowEdit", allowEdit);
    value.put("allowDel", allowEdit);
    value.put("addAttach", addAttach);
    value.put("relationType", "3");
    value.put("showAttach", showAttach);

    // 展示单据详细信息
    MobileFormShowParameter showParameter = new MobileFormShowParameter();
    showParameter.setFormId("rim_h5_inv_update");
    showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
    showParameter.getOpenStyle().setShowType(ShowType.Floating);
    // Adds the shared params taken from this form's custom params to value before value becomes
    // the detail form's params.
    H5PluginService.setCommonParam(value, this.getView().getFormShowParameter().getCustomParams());
    showParameter.setCustomParams(value);
    this.getView().showForm(showParameter);
  }

  /**
   * Reloads the rows from the cached ids, so the list reflects any earlier deletions.
   */
  public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
    fillEntryEntity();
  }

  /**
   * On each progress event, refreshes the invoice_class and invoice_class_show columns of the
   * listed rows, matched by "id".
   */
  public void onProgress(ProgressEvent progressEvent) {
    InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
  }
}
