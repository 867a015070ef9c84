/*
 * Builds a mobile page with three card lists for one expense bill or for a given set of invoice
 * serial numbers: invoices, attachments and covers. Custom form parameters are normalised by
 * FpzsMainService.getViewCustomParam, then fillEntryEntity and fillAttachEntryEntity run when data
 * is created, fillCover runs after binding, and a pull refresh reloads whichever tab is current.
 * The invoice and attachment lists can each be switched to picture mode. A single picture goes
 * into a plain image field, while several go into a carousel whose data is also kept in the page
 * cache under "invData" or "attachData", so that itemClick can read it back for a full-screen
 * preview. Row clicks open floating detail forms with every edit and delete flag set to false.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;

import org.apache.commons.collections4.MapUtils;

/**
 * Registers itself as the listener for buttons, card-entry rows, carousels, pull refresh and the
 * progress bar, so every UI callback of this form comes back into this one class.
 */
public class InvoiceListMobilePlugin extends AbstractMobFormPlugin implements ClickListener, ItemClickListener, RowClickEventListener,
        PullRefreshListener, EntryGridBindDataListener, ProgresssListener {

    /**
     * Shared logger for input parameters, cover query results and cover-loading errors.
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceListMobilePlugin.class);

    /**
     * The four toggle buttons that switch the invoice and attachment tabs between list mode and
     * picture mode; these are the only keys that click expects to receive.
     */
    private final String[] buttons = new String[] { "inv_list_btn", "inv_pic_btn", "attach_list_btn", "attach_pic_btn"};
    /**
     * Control key of the tab container; pullRefesh compares its current tab against the tab keys
     * below.
     */
    public static final String TABAP = "tabap";
    public static final String INVOICE_TAB = "invoice_collect";
    public static final String ATTACH_TAB = "attachment_collect";
    /**
     * Hidden by fillCover until the cover query returns at least one cover.
     */
    public static final String COVER_TAB = "cover_collect";
    /**
     * Invoice card entry. ENTRYENTITY1 is the attachment card entry, whose fields carry a "2"
     * suffix (see fillAttachEntryEntity).
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY1 = "entryentity1";

    @Override
    public void registerListener(EventObject e) {
        // Only these four keys get click handling; any other control that reaches click falls into
        // its default branch, which closes the view.
        this.addClickListeners(this.buttons);
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);

        cardEntry.addRowClickListener(this);
        // Only the invoice entry gets pull-refresh and data-bind listeners, but pullRefesh itself
        // reloads whichever tab is currently selected.
        cardEntry.addPullRefreshlisteners(this);
        cardEntry.addDataBindListener(this);

        CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
        cardEntry1.addRowClickListener(this);

        CardEntry cardEntry2 = this.getView().getControl("cover_entryentity");
        cardEntry2.addRowClickListener(this);

        MessageCarouselContainer carouselFigure = this.getView().getControl("inv_pic_range");
        carouselFigure.addItemClickListener(this);

        MessageCarouselContainer carouselFigure1 = this.getView().getControl("attach_pic_range");
        carouselFigure1.addItemClickListener(this);

        // The progress bar may be missing from the layout, so it is looked up leniently and wired
        // only when present.
        ProgressBar pb = getControl("probarupdateclass");
        if (pb != null) {
            pb.addProgressListener(this);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        e.getRows().stream().forEach(row -> {
            int index = row.getRowIndex();
            DynamicObject dynamicObject = row.getDataEntity();
            // A fresh service instance is built for every row; it is bound to the invoice entry
            // and is used here only for setTag.
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, ENTRYENTITY, "");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, index);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("查看单据发票列表入参：{}", customParams);
        JSONObject viewCustomParam = FpzsMainService.getViewCustomParam(customParams);
        // 填充列表数据
        this.fillEntryEntity(viewCustomParam);
        // 默认填充获取所有附件
        this.fillAttachEntryEntity(viewCustomParam);

        // Hides both picture-mode buttons, both carousels and both single-picture panels, so the
        // lists show first and click can later reveal the matching picture view.
        getView().setVisible(false, "inv_pic_btn");
        getView().setVisible(false, "attach_pic_btn");
        getView().setVisible(false, "inv_pic_range");
        getView().setVisible(false, "attach_pic_range");
        getView().setVisible(false, "flexpanelap1");
        getView().setVisible(false, "flexpanelap5");
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            this.fillCover();
        } catch (IOException ioException) {
            LOGGER.error("in流md5失败：", e);
        }
    }

    /**
     * Rebuilds the cover entry from ExpenseRelationService.queryCover for the bill id. The cover
     * tab stays hidden unless that query returns at least one cover.
     */
    private void fillCover() throws IOException{
        // Clears earlier rows first, so a second call does not duplicate covers.
        this.clearListData("cover_entryentity");
        this.getView().setVisible(Boolean.FALSE, new String[]{COVER_TAB});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject viewCustomParam = FpzsMainService.getViewCustomParam(customParams);
        String billId = (String) viewCustomParam.get("billId");
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        JSONArray coverArray = expenseRelationService.queryCover(billId);
        // coverid coverno 列表显示图片
        LOGGER.info("查询返回封面数据{}", coverArray);
        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        // If the array is empty, the method ends here with the entry cleared and the tab hidden.
        if (!CollectionUtils.isEmpty(coverArray)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{COVER_TAB});
            // beginInit and endInit bracket the bulk row writes, and updateView then pushes the
            // rebuilt entry to the client in a single step.
            this.getModel().beginInit();
            for (int i = 0; i < coverArray.size(); i++) {
                JSONObject attach = coverArray.getJSONObject(i);
                String snapshotUrl = attach.getString("snapshotUrl");
                String createTime = attach.getString("createTime");
                String coverNo = attach.getString("coverNo");
                String coverId = attach.getString("coverId");
                String localUrl = attach.getString("localUrl");
                // Each cover becomes one row; coverid and coverno are stored because entryRowClick
                // reads them back to open the cover detail form.
                int row = this.getModel().createNewEntryRow("cover_entryentity");
                this.getModel().setValue("cover_time", createTime, row);
                this.getModel().setValue("coverno", coverNo, row);
                this.getModel().setValue("coverid", coverId, row);

                // The snapshot path is turned into a download URL against the page's base URL, so
                // the card can show it as an image.
                String imgUrl = getAttachmentPreviewUrl(snapshotUrl, baseUrl);
                this.getModel().setValue("cover_image", imgUrl, row);
            }
            this.getModel().endInit();
            this.getView().updateView("cover_entryentity");
        }
    }

    /**
     * Removes every row of the given entry from the model; the view is refreshed later by each
     * caller's updateView.
     */
    private void clearListData(String entryKey) {
        this.getModel().deleteEntryData(entryKey);
    }

    /**
     * Rebuilds the attachment entry and the picture data. When a bill id is present, attachments
     * come from queryFpzsAttach, filtered by serial number. Otherwise, when serial numbers are
     * given, attachments are looked up through relation rows. With neither, the list is left empty
     * and the count label shows 0.
     */
    private void fillAttachEntryEntity(Map<String, Object> customParams) {
        this.clearListData(ENTRYENTITY1);
        List<String> serialNos = (List<String>) customParams.get("serialNos");
        String billId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");
        AttachQueryService attachQueryService = new AttachQueryService();

        // Attachment ids already added; queryFpzsAttach may return the same attachId more than
        // once, and only its first occurrence becomes a row.
        Set<Long> existsIdSet = new HashSet<>(16);
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        List<String> urlList = new ArrayList<>(8);

        // True when there are no serial numbers or more than one. Only a single serial number
        // limits the bill's attachments. For example, ["A"] keeps serialNo "A" and blank ones and
        // drops "B", while ["A","B"] keeps all of them.
        boolean queryAll = CollectionUtils.isEmpty(serialNos) || (!CollectionUtils.isEmpty(serialNos) && serialNos.size() > 1);

        if(StringUtils.isNotEmpty(billId)){
            JSONArray array = attachQueryService.queryFpzsAttach(billId, entityId, null, true);
            for(int i = 0; i < array.size(); i ++) {
                JSONObject attach = array.getJSONObject(i);
                Long id = attach.getLong("attachId");
                String serialNo = attach.getString("serialNo");
                // Chooses a display URL from the type, snapshot, icon and stored URL; when this
                // comes back empty, a type-based icon URL is used instead.
                String attachUrl = attachQueryService.getAttachUrl(attach.getString("attachType")
                        , attach.getString("snapshotUrl")
                        , attach.getString("attachIcon")
                        , attach.getString("attachUrl")
                );
                if(StringUtils.isEmpty(attachUrl)){
                    attachUrl = AttachConstant.getAttachIconUrl(attach.getString("attachType"));
                }

                // Attachments with no serial number always pass, because they belong to the bill
                // as a whole rather than to one invoice.
                boolean includeSerialNo = queryAll || StringUtils.isBlank(serialNo) || (!CollectionUtils.isEmpty(serialNos) && serialNos.contains(serialNo));

                // 根据billId查的附件
                if( existsIdSet.add(id) && includeSerialNo) {
                    // Because existsIdSet.add runs before the serial-number test, an id is
                    // recorded even when its row is filtered out, so a later copy with a matching
                    // serial number is also skipped. Map keys are the entry field names without
                    // the "2" suffix, which is added when the rows are written.
                    Map<String, Object> temMap = Maps.newLinkedHashMap();
                    temMap.put("id", attach.getLong("attachId"));
                    temMap.put("attach_name", attach.getString("attachName"));
                    temMap.put("remark", attach.getString("remark"));
                    temMap.put("attach_url", UrlServiceUtils.getFileFullUrl(attachUrl));
                    temMap.put("create_time", attach.getString("createTime"));
                    // The raw URL goes to the picture list, while the row stores its full-URL
                    // form. showAttachFlex later turns this raw URL into a full or download URL.
                    urlList.add(attachUrl);
                    resultList.add(temMap);
                }
            }

        }else if( !CollectionUtils.isEmpty(serialNos) ) {
            // Serial-number branch: relation rows with relation_type "3" link serial numbers to
            // attachment ids. Ids are de-duplicated before the second query, which only returns
            // attachments whose attach_url is not null.
            String baseUrl = H5PluginService.getBaseUrl(this.getView());
            // 先找出serialno关联的附件
            QFilter qFilters1 = new QFilter("relation_id", "in", serialNos);
            qFilters1.and(new QFilter("relation_type", "=", "3"));
            DynamicObjectCollection attachRelationList = attachQueryService.findByFilter(qFilters1);
            List<Long> ids = attachRelationList.stream().map(c -> c.getLong("attach_id")).distinct().collect(Collectors.toList());

            // 再找出附件的url
            QFilter qFilters = new QFilter("id", "in", ids);
            qFilters.and(new QFilter("attach_url", "is not null", null));
            DynamicObjectCollection attachList = attachQueryService.queryByFilter(qFilters, null, 500);
            // In this branch the card shows a download URL built against the base URL, the
            // creation date is formatted to seconds, and the picture list receives the preview
            // icon URL rather than the attachment URL.
            resultList = attachList.stream().map(attach -> {
                Map<String, Object> temMap = Maps.newLinkedHashMap();
                Long id = attach.getLong("id");
                String attachUrl = attachQueryService.getAttachUrl(attach);
                existsIdSet.add(id);
                temMap.put("id", attach.get("id"));
                temMap.put("attach_name", attach.getString("attach_name"));
                temMap.put("remark", attach.getString("remark"));
                temMap.put("attach_url", getAttachmentPreviewUrl(attachUrl, baseUrl));
                temMap.put("create_time", DateUtils.format(attach.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
                urlList.add(FpzsAttachService.getPreviewIconUrl(attach));
                return temMap;
            }).collect(Collectors.toList());
        }


        this.getModel().beginInit();
        resultList.stream().forEach((map) -> {
            // Every map key gets "2" appended to form the entry field name, so "id" is written to
            // "id2" (which entryRowClick reads) and "attach_url" to "attach_url2".
            int row = this.getModel().createNewEntryRow(ENTRYENTITY1);
            map.entrySet().stream().forEach((modelEntry) -> this.getModel().setValue(modelEntry.getKey() + 2, modelEntry.getValue(), row));
        });
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY1);
        Label labelap = this.getView().getControl("labelap11");
        // The count label uses the number of rows actually written, after de-duplication and
        // serial-number filtering.
        labelap.setText(String.format(ResManager.loadKDString("共%s张附件", "InvoiceListMobilePlugin_16", "imc-rim-formplugin", new Object[0]), resultList.size()));

        // 初始化附件图片展示
        this.showAttachFlex(urlList);
    }

    /**
     * Picture mode for attachments. No URLs leaves both picture views untouched, one URL fills the
     * single image field, and several fill the carousel and its page-cache copy.
     */
    private void showAttachFlex(List<String> urlList) {
        if (CollectionUtils.isEmpty(urlList)) { return;}

        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        // The single-image path sets "attach_picture"; click checks whether that field is filled
        // to decide between the single panel and the carousel.
        if(urlList.size() == 1) {
            // 只有一张的时候展示照片
            this.showAttachFlex2(urlList.get(0), baseUrl);
            return;
        }

        // 多张图片的时候
        MessageCarouselContainer mcc = this.getControl("attach_pic_range");
        List<String> snapshotUrls = new LinkedList<String>();
        List<String> labels = new LinkedList<String>();

        for(int i = 0; i < urlList.size(); ++i) {
            String iconImage = UrlServiceUtils.getFileFullUrl(urlList.get(i));
            snapshotUrls.add(iconImage);
            // Label arguments are total, position and total; for three attachments the second
            // slide is formatted with (3, 2, 3).
            labels.add(String.format(ResManager.loadKDString("共%1$s张附件，当前（%2$s/%3$s）", "InvoiceListMobilePlugin_14", "imc-rim-formplugin", new Object[0]), urlList.size(), i + 1, urlList.size()));
        }

        String[] urls = new String[snapshotUrls.size()];
        snapshotUrls.toArray(urls);
        String[] texts = new String[labels.size()];
        labels.toArray(texts);

        // Each carousel item maps a child control key to its properties: "labelap3" gets the
        // caption and "imageap1" gets the image. itemClick depends on the "imageap1" key and on
        // this list order.
        List<Map<String, Object>> data = new ArrayList(urls.length);

        for(int i = 0; i < urls.length; ++i) {
            Map<String, Object> controlsMap = new HashMap(2);
            Map<String, Object> propsMap = new HashMap(1);
            propsMap.put("text", texts[i]);
            controlsMap.put("labelap3", propsMap);
            propsMap = new HashMap(1);
            propsMap.put("imageKey", urls[i]);
            controlsMap.put("imageap1", propsMap);
            data.add(controlsMap);
        }

        mcc.setData(data);
        // Cached as JSON so a later itemClick can find the image URL by carousel row index.
        this.getPageCache().put("attachData", SerializationUtils.toJsonString(data));
    }

    /**
     * Picture mode for invoices. Only invoices with a non-blank snapshotUrl are kept. Exactly one
     * goes to the single image field, and any other count (including zero, which yields an empty
     * list) goes to the carousel.
     */
    private void showInvoiceFlex(JSONArray jsonArray) {
        MessageCarouselContainer mcc = this.getControl("inv_pic_range");
        List<String> snapshotUrls = new LinkedList<String>();
        List<String> labels = new LinkedList<String>();

        JSONArray jsonArray1 = new JSONArray();

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject invoice = jsonArray.getJSONObject(i);
            // This filter guarantees that getServerPictureUrl below is never called with a blank
            // snapshot.
            if (!StringUtils.isBlank(invoice.getString("snapshotUrl"))) {
                jsonArray1.add(invoice);
            }
        }

        String baseUrl = H5PluginService.getBaseUrl(this.getView());

        if (jsonArray1.size() == 1) {
            this.showInvoiceFlex2(jsonArray1, baseUrl);
            return;
        }

        for (int i = 0; i < jsonArray1.size(); i++) {
            JSONObject invoice = jsonArray1.getJSONObject(i);
            // Snapshots that already contain "http" are used as they are; others become download
            // URLs against the base URL.
            snapshotUrls.add(getServerPictureUrl(invoice.getString("snapshotUrl"), baseUrl));
            labels.add(String.format(ResManager.loadKDString("共%1$s张发票，当前（%2$s/%3$s）", "InvoiceListMobilePlugin_15", "imc-rim-formplugin", new Object[0]), jsonArray1.size(), i + 1, jsonArray1.size()));
        }

        String[] urls = new String[snapshotUrls.size()];
        snapshotUrls.toArray(urls);
        String[] texts = new String[labels.size()];
        labels.toArray(texts);

        // Invoice items use "imageap" for the image and "labelap" for the caption, and itemClick
        // looks up the "imageap" key for these.
        List<Map<String, Object>> data = new ArrayList(urls.length);
        for (int i = 0; i < urls.length; ++i) {
            Map<String, Object> controlsMap = new HashMap(2);
            Map<String, Object> propsMap = new HashMap(1);
            propsMap.put("imageKey", urls[i]);
            controlsMap.put("imageap", propsMap);
            propsMap = new HashMap(1);
            propsMap.put("text", texts[i]);
            controlsMap.put("labelap", propsMap);
            data.add(controlsMap);
        }

        mcc.setData(data);
        // Stored under "invData", separate from the attachment carousel's "attachData", because
        // both carousels report clicks through itemClick.
        this.getPageCache().put("invData", SerializationUtils.toJsonString(data));
    }

    /**
     * Single-attachment display: sets the fixed 1/1 caption and fills "attach_picture" with a
     * download URL built from the attachment URL.
     */
    private void showAttachFlex2(final String attachmentUrl, String baseUrl) {

        Label labelap = this.getView().getControl("labelap5");
        labelap.setText(ResManager.loadKDString("共1张附件，当前（1/1）","InvoiceListMobilePlugin_17", "imc-rim-formplugin", new Object[0]));
        getModel().setValue("attach_picture", getAttachmentPreviewUrl(attachmentUrl, baseUrl));
    }

    /**
     * Single-invoice display: reads the first (and only) filtered invoice and fills "inv_picture",
     * which click later checks to pick the single panel over the carousel.
     */
    private void showInvoiceFlex2(JSONArray jsonArray, String baseUrl) {
        JSONObject invoice = jsonArray.getJSONObject(0);

        Label labelap = this.getView().getControl("labelap4");
        labelap.setText(ResManager.loadKDString("共1张发票，当前（1/1）","InvoiceListMobilePlugin_18", "imc-rim-formplugin", new Object[0]));

        getModel().setValue("inv_picture", getServerPictureUrl(invoice.getString("snapshotUrl"), baseUrl));
    }

    /**
     * Builds a download URL from a stored attachment path plus the page base URL; used for covers,
     * single attachments and serial-number-branch attachment rows.
     */
    public String getAttachmentPreviewUrl(String attachUrl, String baseUrl){
        return UrlServiceUtils.getDownloadUrl(attachUrl, baseUrl);
    }

    public String getServerPictureUrl(String attachUrl, String baseUrl) {
        if (attachUrl.contains("http")) {
            return attachUrl;
        }
        return UrlServiceUtils.getDownloadUrl(attachUrl, baseUrl);
    }
    /**
     * Rebuilds the invoice entry. It turns the parameters into one serial-number filter, lets
     * H5InvoiceListService query, order and write the rows, totals their amounts, and then
     * prepares picture mode.
     */
    private void fillEntryEntity(Map<String, Object> customParams) {
        this.clearListData(ENTRYENTITY);
        List<String> serialNos = (List<String>) customParams.get("serialNos");
        String billId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");
        // With neither serial numbers nor a bill id, a fixed placeholder bill id is used, so the
        // expense-relation lookup below still runs and, when it finds no rows, ends in the "not
        // found" tip.
        if (CollectionUtils.isEmpty(serialNos) && StringUtils.isEmpty(billId)) {
            billId = "-999999999999999";
        }

        QFilter expenseFilter = null;
        QFilter entityidFilter = null;
        QFilter serialFilters = null;
        if(StringUtils.isNotEmpty(billId)){
            expenseFilter = new QFilter("expense_id", "=", billId);
        }
        if(StringUtils.isNotEmpty(entityId)){
            entityidFilter = new QFilter("entityid", "=", entityId);
        }

        if(!CollectionUtils.isEmpty(serialNos)){
            serialFilters = new QFilter("serial_no", "in", serialNos);
        }

        // Serial numbers, when given, take precedence; the bill relation is queried only when none
        // were passed, and its serial_no values then become the filter.
        if(expenseFilter != null && serialFilters == null) {
            DynamicObjectCollection serialCollection = QueryServiceHelper.query("rim_expense_relation",
                    "serial_no", new QFilter[]{entityidFilter, serialFilters, expenseFilter});
            // No relation rows means no invoices, so the tip is shown and the entry stays empty.
            if (CollectionUtils.isEmpty(serialCollection)) {
                this.getView().showTipNotification(ResManager.loadKDString("发票数据不存在", "InvoiceListMobilePlugin_19", "imc-rim-formplugin", new Object[0]));
                return;
            }

            List<String> serialList = serialCollection.stream().map(s -> s.getString("serial_no"))
                    .collect(Collectors.toList());

            serialFilters = new QFilter("serial_no", "in", serialList);
        }

        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");

        // Every path that reaches this point has set serialFilters, either from the parameters or
        // from the relation query.
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(serialFilters);
        h5InvoiceListService.queryData(filters, null);
        // Orders rows to match the order in which serial numbers were passed; rows that came from
        // a bill keep the query order.
        if (!CollectionUtils.isEmpty(serialNos)) {
            // 根据serialnos进行排序
            h5InvoiceListService.orderListByFields(serialNos, "serial_no");
        }

        h5InvoiceListService.fillEntryEntity();
        List<Map<String, Object>> invoiceList = h5InvoiceListService.getInvoiceData();
        List<String> normalSerialNos = new ArrayList<>(invoiceList.size());

        BigDecimal sumTotalAmount = BigDecimal.ZERO;

        // 计算合计金额
        for (Map<String, Object> result : invoiceList) {
            if (CollectionUtils.isEmpty(result)) { continue;}

            normalSerialNos.add(String.valueOf(result.get("serial_no")));

            BigDecimal totalAmount = (BigDecimal)result.get("total_amount");

            sumTotalAmount = sumTotalAmount.add(totalAmount);
        }

        Label labelap = this.getView().getControl("labelap1");

        // The count is the size of the full invoice list, including any empty maps that the
        // summing loop skipped.
        labelap.setText(String.format(ResManager.loadKDString("共%s张发票，合计", "InvoiceListMobilePlugin_20", "imc-rim-formplugin", new Object[0]), invoiceList.size()));

        this.getModel().setValue("sum_amount1", sumTotalAmount);

        // The result array is passed to showInvoiceFlex, which reads "snapshotUrl" from each
        // element; picture mode is left untouched when the array is empty.
        JSONArray invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), normalSerialNos, true);

        // 初始化发票图片展示
        if (!invoiceArray.isEmpty()) {
            this.showInvoiceFlex(invoiceArray);
        }

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // The two picture fields are filled only by the single-image paths, so a non-blank value
        // means "show the single panel" and a blank one means "show the carousel".
        String invPicture = (String) this.getModel().getValue("inv_picture");
        String attachPicture = (String) this.getModel().getValue("attach_picture");

        switch (key) {
            case "inv_list_btn":
                // List to picture: hides the list panel, count label, amount and its label, and
                // reveals the picture button together with the matching picture view.
                getView().setVisible(false, "inv_list_btn");
                getView().setVisible(false, "flexpanelap");
                getView().setVisible(false, "labelap1");
                getView().setVisible(false, "sum_amount1");
                getView().setVisible(false, "labelap2");
                getView().setVisible(true, "inv_pic_btn");
                if (StringUtils.isNotBlank(invPicture)) {
                    getView().setVisible(false, "inv_pic_range");
                    getView().setVisible(true, "flexpanelap1");
                } else {
                    getView().setVisible(false, "flexpanelap1");
                    getView().setVisible(true, "inv_pic_range");
                }
                break;
            case "inv_pic_btn":
                // Picture to list: hides every invoice picture view and restores the list
                // controls.
                getView().setVisible(false, "inv_pic_btn");
                getView().setVisible(false, "inv_pic_range");
                getView().setVisible(false, "flexpanelap1");
                getView().setVisible(true, "inv_list_btn");
                getView().setVisible(true, "flexpanelap");
                getView().setVisible(true, "labelap1");
                getView().setVisible(true, "sum_amount1");
                getView().setVisible(true, "labelap2");
                break;
            case "attach_list_btn":
                // Same toggle for attachments; "flexpanelap5" is the single-picture panel and
                // "attach_pic_range" is the carousel.
                getView().setVisible(false, "attach_list_btn");
                getView().setVisible(false, "flexpanelap7");
                getView().setVisible(false, "labelap11");
                getView().setVisible(true, "attach_pic_btn");
                if (StringUtils.isNotBlank(attachPicture)) {
                    getView().setVisible(true, "flexpanelap5");
                    getView().setVisible(false, "attach_pic_range");
                } else {
                    getView().setVisible(true, "attach_pic_range");
                    getView().setVisible(false, "flexpanelap5");
                }
                break;
            case "attach_pic_btn":
                getView().setVisible(false, "attach_pic_btn");
                getView().setVisible(false, "attach_pic_range");
                getView().setVisible(false, "flexpanelap5");
                getView().setVisible(true, "attach_list_btn");
                getView().setVisible(true, "flexpanelap7");
                getView().setVisible(true, "labelap11");
                break;
            default:
                this.getView().close();
        }



    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        int index = (Integer) evt.getParamsMap().get("rowKey");
        // The field id tells which carousel was tapped: "imageap" belongs to invoices and
        // "imageap1" to attachments. Any other id leaves data null and returns.
        String imageAp = (String) evt.getParamsMap().get("fieldId");
        String data = null;
        if (StringUtils.equals("imageap", imageAp)) {
            data = this.getPageCache().get("invData");
        } else if (StringUtils.equals("imageap1", imageAp)) {
            data = this.getPageCache().get("attachData");
        }

        if (StringUtils.isBlank(data)) {
            return;
        }

        List<Map<String, Object>> msgList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class);
        // rowKey is used as a list index, so it must match the order in which showInvoiceFlex or
        // showAttachFlex built the cached list.
        Map<String, Object> dataMap = msgList.get(index);
        Map<String, Object> propMap = (Map<String, Object>) dataMap.get("imageap");
        if (StringUtils.equals("imageap1", imageAp)) {
            propMap = (Map<String, Object>) dataMap.get("imageap1");
        }
        if (MapUtils.isEmpty(propMap)) {
            return;
        }

        if (propMap.get("imageKey") == null) {
            return;
        }

        // Client command payload: method "previewImage", with the tapped URL as both the current
        // image and the only entry in "urls".
        HashMap<String, Object> map = new HashMap<>();
        map.put("method", "previewImage");
        HashMap<String, Object> args = new HashMap<>();
        args.put("current", MapUtils.getString(propMap, "imageKey"));
        args.put("urls", new String[]{MapUtils.getString(propMap, "imageKey")});
        map.put("args", args);
        this.getView().executeClientCommand("callYZJApi", new Object[]{map});
    }

    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {

        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject viewCustomParam = FpzsMainService.getViewCustomParam(customParams);
        if (INVOICE_TAB.equals(tabId)) {
            this.fillEntryEntity(viewCustomParam);
        } else if(ATTACH_TAB.equals(tabId)){
            this.fillAttachEntryEntity(viewCustomParam);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();
        String entyrKey = clickCardEntry.getEntryKey();
        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);
        boolean allowEdit = false;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);

        // Invoice rows are debounced per user: a cache key holding "1" is written with lifetime
        // argument 3, and while it exists, further taps on this entry are ignored. The key is
        // written before the row is checked for null.
        if (StringUtils.equals(ENTRYENTITY, entyrKey) && StringUtils.isBlank(CacheHelper.get(ENTRYENTITY + "RowClick" + RequestContext.get().getUserId()))) {
            // 短时间内防止重复点击
            CacheHelper.put(ENTRYENTITY + "RowClick" + RequestContext.get().getUserId(), "1", 3);
            // 发票收集
            DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRYENTITY, currentRow);
            if (dynamicObject == null) {
                return;
            }
            // The invoice detail form receives the row's id as "mainIds" with relation type "3",
            // the same type that links attachments to serial numbers in fillAttachEntryEntity.
            value.put("mainIds", dynamicObject.getString("id"));
            value.put("relationType", "3");
            value.put("allowEditAttach", allowEdit);
            value.put("addAttach", allowEdit);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_inv_update");
            showParameter.setCloseCallBack(new CloseCallBack(this, "inv_"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            H5PluginService.setCommonParam(value, getView().getFormShowParameter().getCustomParams());
            showParameter.setCustomParams(value);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(ENTRYENTITY1, entyrKey) && StringUtils.isBlank(CacheHelper.get(ENTRYENTITY1 + "RowClick" + RequestContext.get().getUserId()))) {
            // 短时间内防止重复点击
            CacheHelper.put(ENTRYENTITY1 + "RowClick" + RequestContext.get().getUserId(), "1", 3);
            // 附件列表
            DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRYENTITY1, currentRow);
            if (dynamicObject == null) {
                return;
            }
            // "id2" is the attachment id written by fillAttachEntryEntity through its "2" suffix.
            value.put("id", dynamicObject.getLong("id2"));
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this, "abcd"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            H5PluginService.setCommonParam(value, getView().getFormShowParameter().getCustomParams());
            showParameter.setCustomParams(value);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("cover_entryentity", entyrKey)) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity("cover_entryentity", currentRow);
            if( dynamicObject == null ) {
                return;
            }
            Map<String, Object> coverMap = new HashMap<>(2);
            coverMap.put("coverId", dynamicObject.get("coverid"));
            coverMap.put("coverNo", dynamicObject.get("coverno"));
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_cover_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this, "abcd"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            H5PluginService.setCommonParam(coverMap, getView().getFormShowParameter().getCustomParams());
            showParameter.setCustomParams(coverMap);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // 刷新列表行的发票分类显示
        InvoiceClassService.getInstance().refreshListRow(this,"invoice_class","invoice_class_show", "id");
    }
}
