/*
 * Shows a mobile card list of invoices picked for checking and hands the selection on. When the
 * form is created, its custom params choose the source: a comma-separated id string, WeChat
 * card-pack backdata, or a cardData JSON array. Resolved invoice ids build up in the page cache
 * under "invoiceIds", and fillEntryEntity reloads the card entry from that cache. WeChat items
 * that fail validation are added afterwards as error rows. Clicking bar_push either merges the ids
 * into CacheHelper under the index page id and runs the push_pc operation, or returns them to the
 * parent form.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.service.WechatCardService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class InvoiceCheckListMobPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvoiceCheckListMobPlugin.class);

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Suffix appended to an index page id to form the shared cache key that holds a JSON object
     * mapping invoice id strings to amounts.
     */
    public static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";

    /**
     * Suffix appended to an index page id to form the shared cache key that holds a JSON array of
     * selected attachment ids.
     */
    public static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";
    /**
     * Expiry passed to CacheHelper.put for the attachment list and the refresh flag; it equals the
     * 3600 * 2 used for the invoice list.
     */
    private static int timeOut = 3600 * 2;

    @Override
    public void registerListener(EventObject e) {
        // The card entry reports row taps to entryRowClick, and the bar_push toolbar item reports
        // to click.
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        addClickListeners("bar_push");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the first non-blank source among data, backdata and cardData is handled, in that
        // order; with no params at all the list stays empty.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        String ids = (String) customParams.get("data");
        String backdata = (String) customParams.get("backdata");
        String cardData = (String) customParams.get("cardData");
        JSONObject invoiceList;
        if (StringUtils.isNotBlank(ids)) {
            logger.info("入参数据，[{}]", customParams);
            // The new ids are appended to any already cached before the entry is rebuilt.
            setIdsToPageCache(ids);// 存入页面缓存
            fillEntryEntity();
        } else if (StringUtils.isNotBlank(backdata)) {// 微信发票卡包
            logger.info("入参数据，[{}]", customParams);
            String mainPageId = (String) customParams.get("indexPageId");
            invoiceList = new JSONObject();
            // If the card-pack lookup throws, a tip is shown and the method returns, so the list
            // stays as it was and the view stays open.
            try {
                invoiceList = WechatCardService.getInstance().getInvoiceJSON(backdata, mainPageId);
            } catch (Exception exception) {
                logger.error("获取发票信息失败：", exception);
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("获取微信票夹数据失败：%1$s", "InvoiceCheckListMobPlugin_6", "imc-rim-formplugin", new Object[0]),
                        exception.getMessage()));
                return;
            }
            // The same mainPageId used for the lookup is passed on to checkWechatInvoice.
            checkWechatInvoice(invoiceList, mainPageId);
        } else if (StringUtils.isNotBlank(cardData)) {
            String indexPageId = (String) customParams.get("indexPageId");
            // cardData must be a JSON array of card items, which is converted in one batch;
            // exceptions from this branch are not caught here.
            JSONArray item_list = JSONArray.parseArray(cardData);
            invoiceList = WechatCardService.getInstance().convertCheckInfoBatch(item_list, indexPageId);
            checkWechatInvoice(invoiceList, indexPageId);
        }

    }

    /**
     * 查验微信发票
     * 
     * @param invoiceList
     * @param mainPageId
     */
    private void checkWechatInvoice(JSONObject invoiceList, String mainPageId) {
        // The converted result is expected to have "success" and "fail" arrays, and either may be
        // absent.
        JSONArray success = invoiceList.getJSONArray("success");
        JSONArray fail = invoiceList.getJSONArray("fail");

        // With nothing in either array there is nothing to show, so "cancel" goes back to the
        // parent and the view closes.
        if ((success == null || success.isEmpty()) && (fail == null || fail.isEmpty())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("获取发票信息失败", "InvoiceCheckListMobPlugin_7", "imc-rim-formplugin", new Object[0]));
            this.getView().returnDataToParent("cancel");
            this.getView().close();
            return;
        }

        if (success != null && !success.isEmpty()) {// 数据校验/解析通过发票
            // Each success item's mainId is joined into a comma string, so the ids pass through
            // the same page-cache path as the "data" parameter.
            String newIds = success.toJavaList(JSONObject.class).stream()
                    .map(v -> v.getLong("mainId").toString()).collect(Collectors.joining(","));
            logger.info("查验通过的发票id，[{}]", newIds);
            setIdsToPageCache(newIds);
            fillEntryEntity();
        }

        if (fail != null && !fail.isEmpty()) {// 校验不通过发票
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            logger.info("查验未通过发票信息，[{}]", fail.toJSONString());
            // Fail rows are created only after fillEntryEntity has run, because fillEntryEntity
            // deletes all entry rows first and would wipe rows added earlier.
            int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, fail.size());
            for (int i = 0; i < fail.size(); i++) {
                JSONObject failJSON = fail.getJSONObject(i);
                // The text is never blank because of the brackets. A 30-character result is cut to
                // its first 25 characters plus "...", giving 28.
                String errorInfo = "[" + failJSON.getString("errcode") + "]" + failJSON.getString("description");
                if (StringUtils.isNotBlank(errorInfo) && errorInfo.length() > 25) {
                    errorInfo = errorInfo.substring(0, 25) + "...";
                }
                this.getModel().setValue("error_info", errorInfo, rows[i]);
                // The card data gives invoice_date as yyyyMMdd, and the row shows it reformatted
                // as yyyy-MM-dd.
                Date invoice_date = DateUtils.stringToDate(failJSON.getString("invoice_date"), "yyyyMMdd");
                this.getModel().setValue("invoice_date", format.format(invoice_date), rows[i]);
                this.getModel().setValue("buyer_name", failJSON.get("buyer_name"), rows[i]);
                this.getModel().setValue("saler_name", failJSON.get("saler_name"), rows[i]);
                this.getModel().setValue("total_amount", failJSON.get("total_amount"), rows[i]);
                // Error panels are shown and detail panels hidden on fail rows. The non-blank
                // error_info is what makes entryRowClick refuse these rows.
                CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
                cardEntry.setChildVisible(true, rows[i], "error_tips_flex", "error_tips_flex1");
                cardEntry.setChildVisible(false, rows[i], "cardentryflexpanelap21", "payer_party_name", "place",
                        "exit", "remark", "tax_authority_name", "cardentryflexpanelap3");
                // Each fail item records the entry row index it was written to.
                failJSON.put("row", rows[i]);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("bar_push", key)) {
            List<Long> attachIds = Lists.newArrayList();
            // The index page id from the show parameters keys the shared attachment cache read
            // below.
            String pageId = (String) this.getView().getFormShowParameter().getCustomParams().get("indexPageId");
            // 处理附件
            String attachCacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
            if (StringUtils.isNotBlank(attachCacheStr)) {
                JSONArray attachObj = JSONArray.parseArray(attachCacheStr);
                attachIds.addAll(attachObj.toJavaList(Long.class));
            }
            // 处理发票id
            List<Long> invoiceIdsList = getIdsFromPageCache();
            // Every cached invoice id is mapped to a zero amount, which is the shape addSelected
            // and the parent expect.
            Map<Long, BigDecimal> invoiceIds = Maps.newHashMapWithExpectedSize(invoiceIdsList.size());
            // When neither invoices nor attachments are selected, "cancel" is returned and the
            // view closes.
            if (invoiceIdsList.isEmpty() && attachIds.isEmpty()) {
                this.getView().returnDataToParent("cancel");
                this.getView().close();
                return;
            }
            for (Long id : invoiceIdsList) {
                invoiceIds.put(id, BigDecimal.ZERO);
            }
            // A non-null result means the view runs under the mobile index page; any other case is
            // handled by returning data to the parent.
            String minpageId = MobileIndexMinUtils.mobileIndex(this.getView());
            if (minpageId != null) {
                // 移动端运行
                Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
                String indexPageId = (String) params.get("indexPageId");
                // 小程序端选择发票，需要加入缓存已选发票列表中
                addSelected(indexPageId, invoiceIds, attachIds);
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
                // Both shared keys are cleared after the push, so the next selection on that index
                // page starts empty.
                CacheHelper.remove(indexPageId + CACHE_SELECTED_INVOICE);
                CacheHelper.remove(indexPageId + CACHE_SELECTED_ATTACH);
            } else {
                // The parent receives "invoiceIds" as a Map<Long, BigDecimal> and "attachIds" as a
                // List<Long>.
                Map<String, Object> customParams = new HashMap<>(2);
                customParams.put("invoiceIds", invoiceIds);
                customParams.put("attachIds", attachIds);
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // "import" and "cancel" from the detail form are passed up the chain and this view closes
        // too; any other return data leaves it open.
        if ("import".equals(closedCallBackEvent.getReturnData()) || "cancel".equals(closedCallBackEvent.getReturnData())) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }
    }

    /**
     * Builds the params from FpzsMainService for this page and copies orgId to org_id as well.
     */
    public Map<String, Object> getCustomParams() {
        String pageId = this.getView().getPageId();
        Map<String, Object> params = new HashMap<>(8);
        params = FpzsMainService.getCustomParam(pageId);
        params.put("org_id", params.get("orgId"));
        return params;
    }

    /**
     * 移动端发票和附件选中列表
     *
     * @param pageId
     * @param invoiceIds 发票id
     * @param attachIds  附件id
     */
    @SuppressWarnings("unchecked")
    public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
        Boolean refresh = Boolean.FALSE;
        if (!CollectionUtils.isEmpty(invoiceIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
            // Both the new object and the parsed cache (OrderedField) keep insertion order, so
            // earlier selections stay first.
            JSONObject array = new JSONObject(true);
            if (!StringUtils.isEmpty(cacheStr)) {
                array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            }
            for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                // An id already present gets the new amount: cached {"1":0} plus {1:5, 2:0} gives
                // {"1":5,"2":0}.
                array.put(entry.getKey().toString(), entry.getValue());
            }
            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), 3600 * 2);
            logger.info("已选发票缓存结果：{}", array);
            refresh = Boolean.TRUE;
        }
        if (!CollectionUtils.isEmpty(attachIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
            // The new ids come first and cached ids are appended, with duplicates dropped: new
            // [4,5] with cached [3,4] gives [4,5,3].
            Set<Long> attachSet = new LinkedHashSet<>(attachIds);
            if (!StringUtils.isEmpty(cacheStr)) {
                JSONArray array = JSONArray.parseArray(cacheStr);
                for (int i = 0; i < array.size(); i++) {
                    attachSet.add(array.getLong(i));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
            refresh = Boolean.TRUE;
        }
        // A refresh flag is always cached. A push message to "mob" + pageId is sent only when the
        // page's pushType is not "poll", since polling pages read the flag themselves.
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", timeOut);// 刷新首页
            // 轮询 无需刷新
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send("mob" + pageId, "refresh");
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int currentRow = evt.getRow();
        // 行点击进入，缓存标识一次，防止快速双击弹出两张卡片
        String errorStr = (String) this.getModel().getValue("error_info", currentRow);
        if (StringUtils.isNotBlank(errorStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("微信卡包获取的查验不通过发票，无法查看详情页面",
                    "InvoiceCheckListMobPlugin_8", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // A per-user flag with a 3 expiry blocks a second detail form from a quick double tap. It
        // is set only when the entry has rows.
        String key = "InvoiceSelectedRowClick" + RequestContext.get().getUserId();
        String click = CacheHelper.get(key);
        if (StringUtils.isNotBlank(click)) {
            return;
        } else {
            if (CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
                return;
            }
            CacheHelper.put(key, "1", 3);
        }

        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);

        // The tapped row's id is sent as mainIds to the detail form.
        DynamicObject dynamicObject = this.getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        value.put("mainIds", dynamicObject.getString("id"));

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        // Attachment ids passed in when this form opened are forwarded, with an empty list when
        // absent.
        List<Long> attachIds = (List<Long>) customParams.get("attachIds");
        if (attachIds == null) {
            attachIds = Lists.newArrayList();
        }
        value.put("indexPageId", indexPageId);
        value.put("attachIds", attachIds);
        value.put("freshAttachNum", true);
        // These two entries carry field names as their values, not data.
        value.put("inv_attach_cnt", "inv_attach_cnt");
        value.put("attach_ids", "attach_ids");
        value.put("allowEdit", false);
        value.put("allowDel", false);
        value.put("addAttach", true);
        value.put("relationType", "3");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_inv_update");
        // The "wx_check_detail" callback routes the detail form's close to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "wx_check_detail"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Common parameters are copied from this form's own custom params into the detail form's
        // params.
        H5PluginService.setCommonParam(value, this.getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
    }

    /**
     * 加载发票信息到entryentity
     */
    private void fillEntryEntity() {
        // All rows are cleared first, so each call rebuilds the list only from the cached ids.
        this.getModel().deleteEntryData(ENTRYENTITY);
        List<Long> ids = getIdsFromPageCache();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        String pageId = (String) this.getView().getFormShowParameter().getCustomParams().get("indexPageId");
        List<QFilter> filterList = new ArrayList<>(1);
        // Rows are limited to records whose "delete" field equals "1" and whose id is among the
        // cached ids.
        QFilter idsFilter = new QFilter("delete", "=", "1").and("id", "in", ids);
        filterList.add(idsFilter);
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");
        // H5InvoiceListService fills the card entry rows; the loop below then runs over however
        // many rows it produced.
        h5InvoiceListService.loadList(filterList, null);
        int successRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < successRowCount; i++) {
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
            // Loaded invoices hide the error panels that fail rows show.
            cardEntry.setChildVisible(false, i, "error_tips_flex", "error_tips_flex1");
            Object attachIds = this.getModel().getValue("attach_ids",i);
            if (!ObjectUtils.isEmpty(attachIds)) {
                String attachIdsStr = String.valueOf(attachIds);
                // attach_ids holds a comma-separated id string. Its ids are added to the shared
                // attachment selection for the index page, and a null invoice map leaves the
                // invoice list untouched.
                List<Long> attachIdList = Arrays.stream(kd.bos.dataentity.utils.StringUtils.split(attachIdsStr, ",")).map(invAttachId -> Long.valueOf(invAttachId)).collect(Collectors.toList());
                AbstractOperateService.addSelected(pageId, null, attachIdList);
            }
        }
    }

    /**
     * 获取缓存中的发票id列表
     * 
     * @return
     */
    private List<Long> getIdsFromPageCache() {
        List<Long> ids = Lists.newArrayList();
        // The page cache keeps ids as one comma string. Blank pieces are skipped, so "1,,2" gives
        // [1,2], while a non-numeric piece throws NumberFormatException.
        String cacheValue = this.getPageCache().get("invoiceIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            // An absent or blank cache value yields an empty, modifiable list, which
            // setIdsToPageCache appends to.
            ids =
                    Arrays.stream(cacheValue.split(",")).filter(v -> StringUtils.isNotBlank(v)).map(v -> Long.parseLong(v))
                            .collect(Collectors.toList());
        }
        return ids;
    }

    /**
     * 将id集合字符串放入缓存
     * 
     * @param newIds
     */
    private void setIdsToPageCache(String newIds) {
        // Ids are appended without removing duplicates: cached "1,2" plus "2,3" is stored as
        // "1,2,2,3".
        List<Long> newIdList =
                Arrays.stream(newIds.split(",")).filter(v -> StringUtils.isNotBlank(v)).map(v -> Long.parseLong(v))
                        .collect(Collectors.toList());
        List<Long> ids = getIdsFromPageCache();
        ids.addAll(newIdList);
        String idList = ids.stream().map(v -> v.toString()).collect(Collectors.joining(","));
        this.getPageCache().put("invoiceIds", idList);
    }
}
