/*
 * Shows the covers, domestic and overseas invoices and attachments linked to one or several
 * expense bills. At metadata-load time, loadCustomControlMetas has createRootMeuns query each bill
 * and build two clickable side menus, one of thumbnails and one of list rows. At the same time it
 * writes each item's JSON, an attachment map, running totals, the default item and the ordered
 * navigation lists into the page cache. afterCreateNewData reads those entries to fill the totals
 * and show the default item, so it relies on the metadata step having run first. Clicks, tab
 * switches, previous/next events and card-entry links decode the prefix, bill index and viewIndex
 * packed into generated control keys, then highlight through setImageStyle and render through
 * showInvoiceInfo.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceSalesListService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Registers itself as tab, hyperlink and row-click listener, and through onGetControl as the click
 * listener of the generated menu controls, so one instance handles the user actions of the page.
 * Per-page data is kept in the page cache rather than in instance fields.
 */
public class FpzsViewInvoicesPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {

    private static Log LOGGER = LogFactory.getLog(FpzsViewInvoicesPlugin.class);

    /**
     * Static, so it is shared by every page using this plugin. createGroupPanel sets it to the
     * first entry of group 1 of each bill it builds, which leaves the last bill's entry. The
     * list-view builder numbers its groups from 10001, so its num == 1 check never matches.
     */
    private static String defaultTypeId;

    /**
     * 标识-发票map
     **/
    private static final String INVOICES_CACHE_KEY = "viewdata";

    /**
     * 前端自定义参数
     **/
    private static final String CUSTOM_PARAMS_CACHE_KEY = "customParams";
    /**发票影像页面图片**/
    private static final String INVOICE_IMAGEAP = "invoice_imageap";
    private static final String COVER_IMAGEAP = "cover_imageap";
    private static final String KEY_TYPE_TREE = "treeviewap";

    private static final String TABAP = "tabap";

    private static final String IMAGE_TAB = "image_tab";
    private static final String CREATE_IMAGE_FILE = "create_image_file";
    private static final String CREATE_IMAGE_FILE_V = "create_image_file_v";
    /**
     * Card-entry button key; the single-view counterpart adds the _v suffix. The checks use
     * StringUtils.contains, so this key also matches view_original_file_v.
     */
    private static String VIEW_ORIGINAL_FILE = "view_original_file";
    private static String VIEW_ORIGINAL_FILE_V = "view_original_file_v";
    private static String SHOW_SALESLIST_V = "v_show_saleslist";
    private static String SHOW_IMAGE_V = "v_show_image";
    /**
     * Prefix handed to InvoiceSalesListService for the single-item layout, matching the v_ names
     * of its sales-list controls.
     */
    private static String PERFIX_SINGLE = "v_";

    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
    private static String VIEW_SNAPSHOT_FILE_V = "view_snapshot_file_v";

    private static final String LIST_TAB = "list_tab";

    private static final String INVOICE_DETAIL_ENTRYENTITY = "detail_entryentity";
    private static final String ATTACH_ENTRYENTITY = "attach_entryentity";
    private static final String TITLE_LABELAP = "title_labelap";
    private static final String CAHCE_CUSTOM_PARAM = "cahce_custom_param";
    private static final String CURRENT_SERIAL_NO = "current_serial_no";
    private static final String INVOICE_ATTACH_CACHE_KEY = "invoice_attach";

    private static final String TREE_NODE_CACHE_KEY = "tree_nodeid";

    /**
     * Two-character tag of the image-tab menu. tabSelected, invoiceRowClick and customEvent cut it
     * out of control keys at a fixed width of two characters, so its length must stay 2.
     */
    private static final String PERFIX_IMAGE = "1_";

    /**
     * Tag of the list-tab menu, also exactly two characters. Selections are cached per tag, so
     * each tab remembers its own highlighted card.
     */
    private static final String PERFIX_LIST = "2_";

    private static final String DISPLAY_FLAG_SHOWIMAGE = "showImage";
    private static final String DISPLAY_FLAG_CUTEIMAGE = "cuteImage";
    private static final String DISPLAY_FLAG_MARKIMAGE = "markImage";
    private static final String DISPLAY_FLAG_SHOWOTHER = "showOther";
    /**
     * Single-view field rows are k_flex_N, holding labels l_key_N and l_value_N; the card entry of
     * the mixed layout uses f_flex_N instead. Rows after the last used field are hidden up to
     * FIELD_FLEX_MAX_INDEX, exclusive.
     */
    private static final String SINGLE_FLEX_PERFIX = "k_flex_";
    private static final String MIXTURE_FLEX_PERFIX = "f_flex_";
    private static final int FIELD_FLEX_MAX_INDEX = 20;

    /**
     * Index of the first bill; each further bill in expenseIdList takes the next number. It is
     * packed into control keys and cut back out as exactly four characters, so the scheme holds
     * for indexes 1001 to 9999.
     */
    private static final int INDEX_START = 1001;
    private static final String KEY_TOTAL_TAX_AMOUNT = "total_tax_amount";
    private static final String KEY_INVOICE_TOTAL_AMOUNT = "invoice_total_amount";
    private static final String KEY_INVOICE_COUNT = "invoice_count";
    private static final String KEY_ATTACH_COUNT = "attach_count";
    private static final String KEY_COVER_COUNT = "cover_count";
    /**
     * Page-cache key of the raw viewIndex shown on opening. The first bill that yields any item
     * sets it, and later bills keep that value.
     */
    private static final String FIRST_SERIAL_NO = "first_serial_no";

    public void initialize() {
    }

    /**
     * Wires the fixed controls of the form. The generated menu controls get their listeners in
     * onGetControl, because their keys exist only after loadCustomControlMetas builds them.
     */
    public void registerListener(EventObject event) {
        Tab tab1 = (Tab) getView().getControl(TABAP);
        tab1.addTabSelectListener(this);
        EntryGrid entryGrid = this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        entryGrid.addHyperClickListener(this);

        addClickListeners(new String[]{"show_saleslist", "show_image", CREATE_IMAGE_FILE_V, VIEW_ORIGINAL_FILE_V, VIEW_SNAPSHOT_FILE_V, SHOW_SALESLIST_V, SHOW_IMAGE_V});
        EntryGrid attachEntryGrid = this.getView().getControl(ATTACH_ENTRYENTITY);
        attachEntryGrid.addRowClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        // Hides the sales-list panel before initView, so the default item opens on its picture.
        this.getView().setVisible(Boolean.FALSE, new String[]{"saleslist_flex"});
        initView();
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Builds the left-hand menus from the form's custom parameters. If an eventCode is given,
        // the body stored under rim_event_code:<code> in the shared cache replaces billId,
        // resource, serialList, expenseIdList and expenseNum; entityId always comes from the
        // parameters. With no bill id, no serial list and no bill list, nothing is added.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String pageId = showParameter.getPageId();
        Map<String, Object> customParams = showParameter.getCustomParams();
        LOGGER.info("查看发票参数{}", JSONObject.toJSONString(customParams));
        String eventCode = (String) customParams.get("eventCode");
        //单据ID
        String expenseId = (String) customParams.get("expenseId");
        String expenseNum = (String) customParams.get("expenseNum");
        String resource = (String) customParams.get("resource");
        // billId is accepted in place of expenseId, just as serialNos stands in for serialList
        // below.
        if (StringUtils.isEmpty(expenseId)) {
            expenseId = (String) customParams.get("billId");
        }
        //单据实体
        String entityId = (String) customParams.get("entityId");
        List<Object> serialList = (List) customParams.get("serialList");
        if (CollectionUtils.isEmpty(serialList)) {
            serialList = (List) customParams.get("serialNos");
        }
        //多单据联合查询参数
        List<JSONObject> expenseIdList = (List) customParams.get("expenseIdList");
        if (StringUtils.isNotEmpty(eventCode)) {
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            // A missing body means the code has expired or was never stored. The page shows an
            // error and builds no menu.
            if (body == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("eventCode已失效", "FpzsViewInvoicesPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            JSONObject bodyJson = JSONObject.parseObject(body);
            expenseId = bodyJson.getString("billId");
            resource = bodyJson.getString("resource");
            serialList = bodyJson.getJSONArray("serialList");
            expenseIdList = (List) bodyJson.get("expenseIdList");
            expenseNum = bodyJson.getString("expenseNum");
        }
        if (StringUtils.isBlank(expenseId) && CollectionUtils.isEmpty(serialList) && CollectionUtils.isEmpty(expenseIdList)) {
            return;
        }
        FlexPanelAp rootImgPanelAp = new FlexPanelAp();
        rootImgPanelAp.setKey("typeflexpanel_img_root");

        FlexPanelAp rootListPanelAp = new FlexPanelAp();
        rootListPanelAp.setKey("typeflexpanel_list_root");
        // Each bill gets its own index starting at 1001, so keys of controls from different bills
        // cannot collide.
        int index = INDEX_START;
        // In single-bill mode, expenseId and serialList are used directly. In multi-bill mode each
        // entry supplies its own expenseId and expenseNum, while resource, entityId, serialList
        // and the custom parameters are shared by all bills.
        if (CollectionUtils.isEmpty(expenseIdList)) {
            createRootMeuns(rootImgPanelAp, rootListPanelAp, expenseId, expenseNum, resource, entityId, serialList, customParams, pageId, index);
        } else {
            for (JSONObject expense : expenseIdList) {
                String expenseId2 = expense.getString("expenseId");
                String expenseNum2 = expense.getString("expenseNum");
                createRootMeuns(rootImgPanelAp, rootListPanelAp, expenseId2, expenseNum2, resource, entityId, serialList, customParams, pageId, index);
                index++;
            }
        }

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "image_flex");
        // createControl serialises the root panel into client metadata. Only its items are kept,
        // so each bill's panel becomes a direct child of the existing image_flex container instead
        // of being wrapped in a new panel.
        mapHead.put("items", rootImgPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);

        Map<String, Object> mapListHead = new HashMap<>();
        mapListHead.put("id", "list_flex");
        mapListHead.put("items", rootListPanelAp.createControl().get("items"));
        e.getItems().add(mapListHead);
    }

    /**
     * 创建影像列表视图
     */
    private void createRootMeuns(FlexPanelAp rootImgPanelAp, FlexPanelAp rootListPanelAp, String expenseId, String expenseNum, String resource,
                                 String entityId, List<Object> serialList, Map<String, Object> customParams, String pageId, int index) {
        // Queries one bill, adds its collapsible panel to both roots and records its data in the
        // page cache. It returns without adding panels when the query fails or every category is
        // empty. A successful result still adds its totals in the second case, because
        // updateTotalData runs before the emptiness check.
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        JSONObject viewCustomParam = FpzsMainService.getViewCustomParam(customParams);
        // In multi-bill mode, every bill is queried with the same serial list, entity id and view
        // parameters.
        JSONObject expenseMessage = expenseRelationService.queryExpenseMessage(expenseId, resource, entityId, serialList, viewCustomParam, pageId);
        if (!ResultContant.isSuccess(expenseMessage)) {
            return;
        }

        // The data object holds the categorised arrays. Any of them may be absent, and the
        // CollectionUtils checks below treat null and empty alike.
        JSONObject expenseData = expenseMessage.getJSONObject("data");

        //封面
        JSONArray coverArray = expenseData.getJSONArray("cover");
        //附件
        JSONArray attachmentArray = expenseData.getJSONArray("attachment");
        //国内电子发票
        JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
        //国内纸质发票
        JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
        //海外发票
        JSONArray overSeaInvoiceArray = expenseData.getJSONArray("overSeaInvoice");
        //全部发票
        JSONArray allInvoiceArray = expenseData.getJSONArray("allInvoice");

        //更新合计数据
        updateTotalData(expenseMessage, pageId);

        if (CollectionUtils.isEmpty(overSeaInvoiceArray) && CollectionUtils.isEmpty(coverArray)
                && CollectionUtils.isEmpty(electronicInvoiceArray)
                && CollectionUtils.isEmpty(paperInvoiceArray) && CollectionUtils.isEmpty(attachmentArray)){
            return;
        }

        // Falls back first to a lookup by bill id, then to a generic localized label, so the bill
        // panel title is never empty.
        if (StringUtils.isEmpty(expenseNum) && StringUtils.isNotEmpty(expenseId)) {
            expenseNum = expenseRelationService.queryExpenseNumByExpenseId(expenseId);
        }
        if (StringUtils.isEmpty(expenseNum)) {
            expenseNum = ResManager.loadKDString("单据", "FpzsViewInvoicesPlugin_1", "imc-rim-formplugin", new Object[0]);
        }
        // 第一级父Panel
        FlexPanelAp imgPanelAp = new FlexPanelAp();
        // For the first bill the key is typeflexpanel_img1001. The image panel starts expanded,
        // whereas the list panel built next starts collapsed; both share the same Style object.
        imgPanelAp.setKey("typeflexpanel_img" + index);
        imgPanelAp.setName(new LocaleString(expenseNum));
        imgPanelAp.setDirection("column");
        imgPanelAp.setAlignItems("stretch");
        imgPanelAp.setGrow(0);
        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        Margin margin1 = new Margin();
        margin1.setLeft("-20px");
        style1.setMargin(margin1);
        imgPanelAp.setStyle(style1);
        imgPanelAp.setOverflow("scroll");
        imgPanelAp.setCollapsible(true);
        imgPanelAp.setDefaultcollapse(false);

        FlexPanelAp listPanelAp = new FlexPanelAp();
        listPanelAp.setKey("typeflexpanel_list" + index);
        listPanelAp.setName(new LocaleString(expenseNum));
        listPanelAp.setDirection("column");
        listPanelAp.setAlignItems("stretch");
        listPanelAp.setGrow(0);
        listPanelAp.setStyle(style1);
        listPanelAp.setOverflow("scroll");
        listPanelAp.setCollapsible(true);
        listPanelAp.setDefaultcollapse(true);

        //图片数据分组
        Map<String, List<Map<String, String>>> imageGroupMap = new LinkedHashMap<>(8);
        //列表
        Map<String, List<Map<String, String>>> listGroupMap = new LinkedHashMap<>(8);

        //第一个选中的影像
        PageCache pageCache = new PageCache(pageId);
        // Read before the categories are scanned, so that across several bills the first item of
        // the first bill with content stays the default.
        String imgSerialNo = pageCache.get(FIRST_SERIAL_NO);

        //1、 封面
        if (!CollectionUtils.isEmpty(coverArray)) {
            // For example, a bill with 3 covers gets a cover group title with 3 filled in, and the
            // same title is used in both menus.
            String coverName = String.format(ResManager.loadKDString("封面(%s张)", "FpzsViewInvoicesPlugin_2", "imc-rim-formplugin", new Object[0]), coverArray.size());
            createMenus(imageGroupMap, coverArray,coverName, false, PERFIX_IMAGE, index);
            createMenus(listGroupMap, coverArray,coverName, false, PERFIX_LIST, index);
            insertDataToCache(coverArray, pageId);
            if (StringUtils.isEmpty(imgSerialNo)) {
                // The stored value is the raw viewIndex, without prefix or bill index; initView
                // later combines it with 1_ and 1001.
                imgSerialNo = coverArray.getJSONObject(0).getString("viewIndex");
            }
        }
        //2、电子发票和纸质发票 一组显示
        if (!CollectionUtils.isEmpty(electronicInvoiceArray) || !CollectionUtils.isEmpty(paperInvoiceArray)) {
            //国内发票总数从电子发票和纸质发票综合统计
            String invoiceName = String.format(ResManager.loadKDString("国内发票(%s张)", "FpzsViewInvoicesPlugin_3", "imc-rim-formplugin", new Object[0]), electronicInvoiceArray.size() + paperInvoiceArray.size());
            // Caching happens before the paper merge, so the cache keeps one entry per single
            // viewIndex. A merged entry's comma-joined viewIndex is split back into these entries
            // when it is shown.
            insertDataToCache(electronicInvoiceArray, pageId);
            insertDataToCache(paperInvoiceArray, pageId);
            //根据snapshotUrl 分组
            JSONArray paperInvoiceArrayGroup = paperInvoiceGroupByLocalUrl(paperInvoiceArray);
            // Merged paper entries are appended to the electronic array, so electronic items come
            // first within the domestic group.
            electronicInvoiceArray.addAll(paperInvoiceArrayGroup);
            createMenus(imageGroupMap, electronicInvoiceArray, invoiceName, true, PERFIX_IMAGE, index);
            createMenus(listGroupMap, electronicInvoiceArray, invoiceName, true, PERFIX_LIST, index);
            if (StringUtils.isEmpty(imgSerialNo)) {
                // With no electronic invoices, the first entry is a paper one, possibly merged
                // under a comma-joined viewIndex. initView then shows it in the card layout.
                imgSerialNo = electronicInvoiceArray.getJSONObject(0).getString("viewIndex");
            }
        }
        //3、海外发票
        if (!CollectionUtils.isEmpty(overSeaInvoiceArray)) {
            String overSeaName = String.format(ResManager.loadKDString("海外发票(%s张)", "FpzsViewInvoicesPlugin_4", "imc-rim-formplugin", new Object[0]), overSeaInvoiceArray.size());
            createMenus(imageGroupMap,overSeaInvoiceArray, overSeaName, true, PERFIX_IMAGE, index);
            createMenus(listGroupMap,overSeaInvoiceArray, overSeaName, true, PERFIX_LIST, index);
            insertDataToCache(overSeaInvoiceArray, pageId);
            if (StringUtils.isEmpty(imgSerialNo)) {
                imgSerialNo = overSeaInvoiceArray.getJSONObject(0).getString("viewIndex");
            }
        }
        //4、附件
        if (!CollectionUtils.isEmpty(attachmentArray)) {
            String attachName = String.format(
                    ResManager.loadKDString("附件(%s张)",
                            "FpzsViewInvoicesPlugin_5",
                            "imc-rim-formplugin", new Object[0]
                    ), attachmentArray.size());
            createMenus(imageGroupMap,attachmentArray, attachName, false, PERFIX_IMAGE, index);
            createMenus(listGroupMap,attachmentArray, attachName, false, PERFIX_LIST, index);
            // Builds the relationId map that links invoices to their attachments. It runs before
            // this bill's list panels are built, because those panels count attachments from it.
            attachGroupFpSerialNo(attachmentArray, pageId);
            insertDataToCache(attachmentArray, pageId);
            if (StringUtils.isEmpty(imgSerialNo)) {
                imgSerialNo = attachmentArray.getJSONObject(0).getString("viewIndex");
            }
        }

        if (StringUtils.isNotEmpty(imgSerialNo)) {
            pageCache.put(FIRST_SERIAL_NO, imgSerialNo);
        }

        //每个影像一个分组
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = imageGroupMap.entrySet().iterator();
        int num = 0;
        JSONArray imageIndexList = new JSONArray(16);
        while (iterator.hasNext()) {
            num++;
            Map.Entry<String, List<Map<String, String>>> entry = iterator.next();
            List<Map<String, String>> invoiceList = entry.getValue();
            FlexPanelAp taxArchivesGroup = createGroupPanel(num, index, entry.getKey(), invoiceList);
            imgPanelAp.getItems().add(taxArchivesGroup);

            // A merged paper entry contributes its whole comma-joined value as a single navigation
            // step.
            for (Map<String, String> invoiceMap : invoiceList) {
                imageIndexList.add(invoiceMap.get("viewIndex"));
            }
        }
        rootImgPanelAp.getItems().add(imgPanelAp);

        //列表
        int num2 = 10000;
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator2 = listGroupMap.entrySet().iterator();
        JSONArray listIndexList = new JSONArray();
        while (iterator2.hasNext()) {
            num2++;
            Map.Entry<String, List<Map<String, String>>> entry = iterator2.next();
            List<Map<String, String>> invoiceList = entry.getValue();
            FlexPanelAp taxArchivesGroup = createListGroupPanel(num2, index, entry.getKey(), invoiceList, pageId);
            listPanelAp.getItems().add(taxArchivesGroup);

            for (Map<String, String> invoiceMap : invoiceList) {
                listIndexList.add(invoiceMap.get("viewIndex"));
            }
        }
        //缓存索引列表
        String indexListCache = pageCache.get("indexList");
        JSONObject indexList = StringUtils.isNotEmpty(indexListCache) ? JSONObject.parseObject(indexListCache) : new JSONObject();
        if (indexList.containsKey("image_tabInvoice")) {
            imageIndexList.addAll(0, indexList.getJSONArray("image_tabInvoice"));
            listIndexList.addAll(0, indexList.getJSONArray("list_tabInvoice"));
        }
        indexList.put("image_tabInvoice", imageIndexList);
        indexList.put("list_tabInvoice", listIndexList);
        pageCache.put("indexList", indexList.toJSONString());

        // Length of the combined image list across bills. showImg shows the previous/next buttons
        // only when it is above 1.
        pageCache.put("invoiceSize", String.valueOf(imageIndexList.size()));
        rootListPanelAp.getItems().add(listPanelAp);

    }


    /**
     * 将多单据多发票数据按照预览索引serialNo存入缓存
     */
    private void insertDataToCache(JSONArray array, String pageId) {
        // Merges the items into the page's viewdata map, keyed by raw viewIndex; a later item with
        // the same viewIndex replaces the earlier one. The whole map is read, parsed and written
        // back on every call.
        if (CollectionUtils.isEmpty(array)) {
            return;
        }
        PageCache pageCache = new PageCache(pageId);
        String cache = pageCache.get(INVOICES_CACHE_KEY + pageId);
        JSONObject invoiceMap = null;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceMap = JSONObject.parseObject(cache);
        } else {
            invoiceMap = new JSONObject();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject electronic = array.getJSONObject(i);
            invoiceMap.put(electronic.getString("viewIndex"), electronic);
        }
        pageCache.put(INVOICES_CACHE_KEY + pageId, SerializationUtils.toJsonString(invoiceMap));
    }

    /**
     * 多单据合并统计合计数
     */
    private void updateTotalData(JSONObject expenseMessage, String pageId) {
        // Adds this bill's totals to the running sums in the page cache, so after several bills
        // the cache holds their sum. For example, bills with totalAmount 100 and 50 leave 150. The
        // values come from the top level of the query result, not from its data object.
        PageCache pageCache = new PageCache(pageId);
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        int invoiceCount = 0;
        int attachmentCount = 0;
        int coverCount = 0;

        String totalTaxAmountCache = pageCache.get(KEY_TOTAL_TAX_AMOUNT);
        String totalAmountCache = pageCache.get(KEY_INVOICE_TOTAL_AMOUNT);
        String invoiceCountCache = pageCache.get(KEY_INVOICE_COUNT);
        String attachmentCountCache = pageCache.get(KEY_ATTACH_COUNT);
        String coverCountCache = pageCache.get(KEY_COVER_COUNT);

        if (StringUtils.isNotEmpty(totalTaxAmountCache)) {
            totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(totalTaxAmountCache));
        }
        if (StringUtils.isNotEmpty(totalAmountCache)) {
            totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(totalAmountCache));
        }
        if (StringUtils.isNotEmpty(invoiceCountCache)) {
            invoiceCount += Integer.parseInt(invoiceCountCache);
        }
        if (StringUtils.isNotEmpty(attachmentCountCache)) {
            attachmentCount += Integer.parseInt(attachmentCountCache);
        }
        if (StringUtils.isNotEmpty(coverCountCache)) {
            coverCount += Integer.parseInt(coverCountCache);
        }

        totalTaxAmount = totalTaxAmount.add(expenseMessage.getBigDecimal("totalTaxAmount"));
        totalAmount = totalAmount.add(expenseMessage.getBigDecimal("totalAmount"));
        invoiceCount += expenseMessage.getInteger("invoiceCount");
        attachmentCount += expenseMessage.getInteger("attachmentCount");
        coverCount += expenseMessage.getInteger("coverCount");

        pageCache.put(KEY_TOTAL_TAX_AMOUNT, BigDecimalUtil.format(totalTaxAmount));
        pageCache.put(KEY_INVOICE_TOTAL_AMOUNT, BigDecimalUtil.format(totalAmount));
        pageCache.put(KEY_INVOICE_COUNT, String.valueOf(invoiceCount));
        pageCache.put(KEY_ATTACH_COUNT, String.valueOf(attachmentCount));
        pageCache.put(KEY_COVER_COUNT, String.valueOf(coverCount));

    }

    /**
     * Re-reads the launch parameters with the same rules as loadCustomControlMetas, but here an
     * absent source produces a user message. It then fills totals and counts from the page cache
     * and selects and shows the FIRST_SERIAL_NO item, which createRootMeuns must already have
     * written.
     */
    private void initView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String eventCode = (String) customParams.get("eventCode");
        //单据ID
        String expenseId = (String) customParams.get("expenseId");
        String expenseNum = (String) customParams.get("expenseNum");
        String resource = (String) customParams.get("resource");
        if (StringUtils.isEmpty(expenseId)) {
            expenseId = (String) customParams.get("billId");
        }
        //单据实体
        String entityId = (String) customParams.get("entityId");
        List<Object> serialList = (List) customParams.get("serialList");
        if (CollectionUtils.isEmpty(serialList)) {
            serialList = (List) customParams.get("serialNos");
        }
        //多单据联合查询
        List<JSONObject> expenseIdList = (List) customParams.get("expenseIdList");

        if (StringUtils.isNotEmpty(eventCode)) {
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            if (body == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("eventCode已失效", "FpzsViewInvoicesPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            JSONObject bodyJson = JSONObject.parseObject(body);
            expenseId = bodyJson.getString("billId");
            resource = bodyJson.getString("resource");
            serialList = bodyJson.getJSONArray("serialList");
            expenseIdList = (List) bodyJson.get("expenseIdList");
            expenseNum = bodyJson.getString("expenseNum");
        }
        if (StringUtils.isBlank(expenseId) && CollectionUtils.isEmpty(serialList) && CollectionUtils.isEmpty(expenseIdList)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请传入报销单ID或发票流水号", "FpzsViewInvoicesPlugin_6", "imc-rim-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_single"});
            return;
        }

        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        int invoiceCount = 0;
        int attachmentCount = 0;
        int coverCount = 0;

        String totalTaxAmountCache = this.getPageCache().get(KEY_TOTAL_TAX_AMOUNT);
        String totalAmountCache = this.getPageCache().get(KEY_INVOICE_TOTAL_AMOUNT);
        String invoiceCountCache = this.getPageCache().get(KEY_INVOICE_COUNT);
        String attachmentCountCache = this.getPageCache().get(KEY_ATTACH_COUNT);
        String coverCountCache = this.getPageCache().get(KEY_COVER_COUNT);

        if (StringUtils.isNotEmpty(totalTaxAmountCache)) {
            totalTaxAmount = BigDecimalUtil.transDecimal(totalTaxAmountCache);
        }
        if (StringUtils.isNotEmpty(totalAmountCache)) {
            totalAmount = BigDecimalUtil.transDecimal(totalAmountCache);
        }
        if (StringUtils.isNotEmpty(invoiceCountCache)) {
            invoiceCount = Integer.parseInt(invoiceCountCache);
        }
        if (StringUtils.isNotEmpty(attachmentCountCache)) {
            attachmentCount = Integer.parseInt(attachmentCountCache);
        }
        if (StringUtils.isNotEmpty(coverCountCache)) {
            coverCount = Integer.parseInt(coverCountCache);
        }
        // All three counts being zero means no bill yielded anything, so the detail area is hidden
        // and the user is told to import invoices first.
        if (invoiceCount == 0 && attachmentCount == 0 && coverCount == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_single"});
            this.getView().showErrorNotification(ResManager.loadKDString("请先导入发票再操作", "FpzsViewInvoicesPlugin_7", "imc-rim-formplugin", new Object[0]));
            return;
        }

        //汇总金额和税额
        this.getModel().setValue("total_tax_amount", totalTaxAmount);
        // Both amounts were summed over every bill by updateTotalData. The cover count is read but
        // not displayed.
        this.getModel().setValue("invoice_total_amount", totalAmount);
        Label invoiceCountLabel = this.getControl("invoice_count");
        invoiceCountLabel.setText(String.valueOf(invoiceCount));
        Label attachCountLabel = this.getControl("attach_count");
        attachCountLabel.setText(String.valueOf(attachmentCount));

        //默认展示第一个
        String imgSerialNo = this.getPageCache().get(FIRST_SERIAL_NO);
        // Uses prefix 1_ with bill index 1001, which is the key form of the first bill's
        // image-menu entries.
        setImageStyle(imgSerialNo, PERFIX_IMAGE, String.valueOf(INDEX_START));
        showInvoiceInfo(imgSerialNo, PERFIX_IMAGE);
    }

    /**
     * Each tab keeps its own selected card key under selectpanel1_ or selectpanel2_, so switching
     * tabs restores that tab's highlight and item. currentTab is stored before the blank check, so
     * customEvent knows which list to walk even when nothing is selected yet.
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String serialNo = "";
        String index = "";
        String perfix = PERFIX_IMAGE;
        if (IMAGE_TAB.equals(tabKey)) {
            serialNo = this.getView().getPageCache().get("selectpanel" + PERFIX_IMAGE);
        }
        if (LIST_TAB.equals(tabKey)) {
            serialNo = this.getView().getPageCache().get("selectpanel" + PERFIX_LIST);
        }
        this.getPageCache().put("currentTab", tabKey);
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        // Example: typeflexpanel1_2_1001S9 splits into prefix 2_, bill index 1001 and viewIndex
        // S9. The offsets rely on the 15-character typeflexpanel1_ lead, a 2-character prefix and
        // a 4-digit index.
        perfix = serialNo.substring(15, 17);
        index = serialNo.substring(17, 21);
        serialNo = serialNo.substring(21);
        setImageStyle(serialNo, perfix, index);
        //查看影像-切换tab，默认关闭销售清单，显示影像
        this.getView().setVisible(Boolean.FALSE, new String[]{"saleslist_flex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"invoice_flex_show"});
        showInvoiceInfo(serialNo, perfix);

    }

    /**
     * Expands every groupflexpanel control whose numeric suffix lies from init to num inclusive,
     * skipping numbers with no such control. An empty num does nothing.
     */
    private void changeFlexPanel(int init, String num) {
        if (StringUtils.isEmpty(num)) {
            return;
        }
        int limit = Integer.parseInt(num);
        for (int i = init; i <= limit; i++) {
            Container imageFlex = this.getView().getControl("groupflexpanel" + i);
            if (imageFlex != null) {
                imageFlex.setCollapse(false);
            }
        }
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void click(EventObject evt) {
        // Every click first passes through invoiceRowClick, which acts only on menu images and
        // panels. The key checks after it handle the single-view buttons, which read the shown
        // item's viewIndex from v_serial_no.
        String key = ((Control) evt.getSource()).getKey();
        invoiceRowClick((Control) evt.getSource());
        if (VIEW_ORIGINAL_FILE_V.equals(key) || VIEW_SNAPSHOT_FILE_V.equals(key)) {
            String serialNo = (String) getModel().getValue("v_serial_no");
            showSingleImg(key, serialNo);
        } else if (CREATE_IMAGE_FILE_V.equals(key)) {
            String serialNo = (String) getModel().getValue("v_serial_no");
            // Row 0 with a null card entry makes createImgFile update the single-view buttons
            // instead of a card row.
            createImgFile(0, null, serialNo);
        }else if (StringUtils.equals(SHOW_SALESLIST_V, key)) {
            InvoiceSalesListService.clickChange("show_saleslist", getView(), PERFIX_SINGLE);
        } else if (StringUtils.equals(SHOW_IMAGE_V, key)) {
            InvoiceSalesListService.clickChange("show_image", getView(), PERFIX_SINGLE);
        }
    }

    private void invoiceRowClick(Control control) {
        // Recovers the prefix, bill index and viewIndex from the clicked control's key and selects
        // that item. Image keys typeimage1_ and typeimage2_ have 11 characters and panel keys
        // typeflexpanelN_ have 15, so a click on a card or any nested panel resolves to the same
        // item. For example, typeimage1_1_1002A7 gives prefix 1_, index 1002 and viewIndex A7.
        String typeId = "";
        String index = "";
        String perfix = PERFIX_IMAGE;
        if (control instanceof kd.bos.form.control.Image || control instanceof Container) {
            if (control instanceof kd.bos.form.control.Image) {
                Image image = (Image) control;
                typeId = image.getKey().substring(17, image.getKey().length());
                index = image.getKey().substring(13, 17);
                perfix = image.getKey().substring(11, 13);
            } else if (control instanceof Container) {
                Container imageContainer = (Container) control;
                typeId = imageContainer.getKey().substring(21, imageContainer.getKey().length());
                index = imageContainer.getKey().substring(17, 21);
                perfix = imageContainer.getKey().substring(15, 17);
            }
            // Visibility is reset after showing, so the sales list is closed and the picture area
            // shown whatever the previous item displayed.
            setImageStyle(typeId, perfix, index);
            showInvoiceInfo(typeId, perfix);
            //默认关闭销售清单，显示影像
            this.getView().setVisible(Boolean.FALSE, new String[]{"saleslist_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"invoice_flex_show"});
        }
    }


    /**
     * 查看原文件或查看截图
     */
    private void showSingleImg(String opName, String serialNo) {
        // serialNo may be a comma-joined list of paper invoices on one image; each is looked up in
        // the cache and turned into a preview entry. The display flag of the last entry decides
        // the mode for the whole list. Afterwards the single-view buttons swap, so viewing the
        // original reveals the snapshot button.
        String[] serialNos = serialNo.split(",");
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        Map<String, Object> urlMap = null;
        String serialNo1 = null;
        JSONObject invoice =  null;
        String showPdf = DISPLAY_FLAG_MARKIMAGE;
        for(String serial: serialNos){
            invoice =  getExpenseCacheData(serial);
            urlMap = new HashMap<>();
            showPdf = setValueToUrlMap(urlMap, invoice, opName);
            urlList.add(urlMap);
        }
        String perfix = PERFIX_IMAGE;
        showImg(urlList, perfix, showPdf);
        isShowSnapshotImg(null, 0, opName);
    }
    /**
     * 展示影像信息，单张显示单个信息，多张显示明细列表
     */
    private void showInvoiceInfo(String serialNo, String perfix) {
        // One viewIndex uses the single-item layout. A comma-joined list (merged paper invoices)
        // switches to the card layout, with one row per invoice numbered from 1 and all their
        // pictures in the viewer.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        String[] serialNos = serialNo.split(",");
        if(serialNos.length ==1 ){
            showSingleInfo(serialNo, perfix);
            return;
        }

        this.getView().setVisible(Boolean.TRUE, new String[]{"flex_mixture"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flex_single"});

        JSONObject invoice = null;
        // Existing rows are cleared first, so rows from the previous selection do not remain in
        // the card entry.
        this.getModel().deleteEntryData(INVOICE_DETAIL_ENTRYENTITY);
        int index = 1;
        Map<String, Object> urlMap = null;
        List<Map<String, Object>> urlList = new ArrayList<>(serialNos.length);
        String showOther = DISPLAY_FLAG_MARKIMAGE;
        for(String serial: serialNos){
            invoice =  getExpenseCacheData(serial);
            urlMap = new HashMap<>();
            showOther = setValueToUrlMap(urlMap, invoice,null);
            urlList.add(urlMap);
            showInfo(invoice, index);
            index++;
        }
        showImg(urlList, perfix, showOther);
    }

    private void showImg(List<Map<String, Object>> urlList, String perfix, String displayFlag){
        // Sends the viewer data to the custom control: the preview entries, the page id, the flex
        // to render into and the display flag. An empty flag falls back to markImage. The current
        // time is added, so two consecutive calls for the same item still carry different data.
        CustomControl customcontrol = this.getControl("invoice_customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        //list
        map.put("list", urlList);
        //按钮
        map.put("showBtn", BigDecimalUtil.transDecimal(getPageCache().get("invoiceSize")).intValue() > 1);
        //显示flex
        map.put("flexKey", "#invoice_flex_show");
        //是否显示切片图片
        map.put("displayFlag", DISPLAY_FLAG_MARKIMAGE);
        if (StringUtils.isNotEmpty(displayFlag)) {
            map.put("displayFlag", displayFlag);
        }
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * 放大镜下一张上一张，把选中样式移到下一个上一个图片
     */
    public void customEvent(CustomEventArgs e) {

        // Handles the viewer's previous/next requests. The argument text must contain type after
        // its first character; next after the first character moves forward, and anything else
        // moves back. The current item is found by matching the end of the tab's selected card key
        // against the tab's navigation list; when nothing matches, index 0 is assumed.
        if ("imageIndex".equals(e.getEventName()) && e.getEventArgs().indexOf("type") > 0) {

            String indexListStr = this.getPageCache().get("indexList");
            JSONObject indexJson = null;
            if (!StringUtils.isEmpty(indexListStr)) {
                indexJson = JSONObject.parseObject(indexListStr);

            }
            if (indexJson == null) {
                return;
            }
            String currentTab = this.getPageCache().get("currentTab");
            String serialNo = null;
            JSONArray indexList = null;
            String controlType = "typeflexpanel" + PERFIX_IMAGE;
            if (LIST_TAB.equals(currentTab)) {
                serialNo = this.getView().getPageCache().get("selectpanel" + PERFIX_LIST);
                indexList = indexJson.getJSONArray("list_tabInvoice");
            } else {
                serialNo = this.getView().getPageCache().get("selectpanel" + PERFIX_IMAGE);
                indexList = indexJson.getJSONArray("image_tabInvoice");
                controlType = "typeimage" + PERFIX_IMAGE;
            }

            int idx = 0;
            for (int i = 0; i < indexList.size(); i++) {
                String ss = indexList.getString(i);
                if (serialNo.endsWith(ss)) {
                    idx = i;
                    break;
                }
            }
            if (e.getEventArgs().indexOf("next") > 0) {
                idx++;
            } else {
                idx--;
            }
            // At either end the selection stays where it is and only a tip appears; there is no
            // wrap-around. For example, with three entries and the third selected, next gives idx
            // 3 and stops.
            if (idx >= indexList.size()) {
                idx = 0;
                this.getView().showTipNotification(ResManager.loadKDString("已经是最后一个", "FpzsViewInvoicesPlugin_8", "imc-rim-formplugin", new Object[0]), 1000);
                return;
            }
            if (idx < 0) {
                idx = indexList.size() - 1;
                this.getView().showTipNotification(ResManager.loadKDString("已经是第一个", "FpzsViewInvoicesPlugin_9", "imc-rim-formplugin", new Object[0]), 1000);
                return;
            }
            // The image tab navigates through typeimage1_ keys and the list tab through
            // typeflexpanel1_ keys. invoiceRowClick parses both back as if they had been clicked.
            Control control = this.getControl(controlType + indexList.getString(idx));
            invoiceRowClick(control);

        }

    }

    /**
     * 设置URL相关的 map
     * <p>opName 为null时，默认按照标识显示<p/>
     **/
    private String setValueToUrlMap(Map<String, Object> urlMap, JSONObject data, String opName) {
        // Fills one viewer entry for an item and returns its display flag. By default the snapshot
        // is previewed with markImage. For file types 1, 5, 6, 7 and 8 without a snapshot,
        // downloadUrl or else localUrl is previewed with showOther.
        String showPdf = DISPLAY_FLAG_MARKIMAGE;
        String snapshotUrl = data.getString("snapshotUrl");
        String fileType = data.getString("fileType");
        String type = data.getString("type");
        if (("1".equalsIgnoreCase(fileType) || ("7".equalsIgnoreCase(fileType)) || ("6".equalsIgnoreCase(fileType)
                || ("8".equalsIgnoreCase(fileType)) || ("5".equalsIgnoreCase(fileType)))) && StringUtils.isEmpty(snapshotUrl)) {
            showPdf = DISPLAY_FLAG_SHOWOTHER;
            snapshotUrl = Optional.ofNullable(data.getString("downloadUrl")).orElseGet(
                    () -> data.getString("localUrl"));
        }

        // When neither path produced a URL, localUrl is previewed instead. Rotation, pixel and
        // region then default to 0, empty and empty.
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(snapshotUrl);
            urlMap.putAll(map);
        } else {
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(data.getString("localUrl"));
            urlMap.putAll(map);
        }
        urlMap.put("rotateDeg", Optional.ofNullable(data.getString("rotationAngle")).orElse("0"));
        urlMap.put("pixel", Optional.ofNullable(data.getString("pixel")).orElse(""));
        urlMap.put("region", Optional.ofNullable(data.getString("region")).orElse(""));
        // contains also matches the _v button keys, so both layouts take this branch. File type 6
        // stays on the snapshot path. Otherwise the value CommonUtils.getJsonValue finds among
        // pdfurl, pdfUrl, localUrl and downloadUrl, or else imageUrl, overrides the preview fields
        // set above.
        if (StringUtils.contains(opName, VIEW_ORIGINAL_FILE) && !"6".equals(fileType)) {
            String pdfUrl = CommonUtils.getJsonValue(data, String.class, true, new String[]{"pdfurl", "pdfUrl", "localUrl", "downloadUrl"});
            if (StringUtils.isEmpty(pdfUrl)) {
                pdfUrl = data.getString("imageUrl");
            }
            // A pdf extension or file type 1, 4, 5, 7 or 8 gives showOther; any other file gives
            // showImage. Both branches put the same preview fields.
            showPdf = DISPLAY_FLAG_SHOWIMAGE;
            if (StringUtils.isNotEmpty(pdfUrl) && !"6".equalsIgnoreCase(fileType)) {
                String fType = FileUtils.getFileType(pdfUrl);
                if ("pdf".equalsIgnoreCase(fType) || "1".equals(fileType) || "4".equals(fileType) || "5".equals(fileType) || "8".equals(fileType) || "7".equals(fileType)) {
                    showPdf = DISPLAY_FLAG_SHOWOTHER;
                    Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(pdfUrl);
                    urlMap.putAll(map);
                } else {
                    Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(pdfUrl);
                    urlMap.putAll(map);
                }
            }
        }
        // verify_level 0 and 1 share #EB5D5D and 2 uses #FF933D. Any other value leaves markColor
        // null.
        String verify_level = data.getString("verify_level");
        String markColor = null;
        if ("0".equals(verify_level)) {
            markColor = "#EB5D5D";
        } else if ("1".equals(verify_level)) {
            markColor = "#EB5D5D";
        } else if ("2".equals(verify_level)) {
            markColor = "#FF933D";
        }

        urlMap.put("markColor", markColor);
        return showPdf;
    }


    /**
     * Renders one item in the single layout: picture, typed fields, verification messages, related
     * attachments and the applicable file button. A viewIndex not found in the cache falls back to
     * an empty JSON object, so the layout still renders with blank values.
     */
    private void showSingleInfo(String viewIndex, String perfix) {
        if (StringUtils.isEmpty(viewIndex)) {
            return;
        }
        this.getModel().deleteEntryData(ATTACH_ENTRYENTITY);

        this.getView().setVisible(Boolean.TRUE, new String[]{"flex_single"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flex_mixture"});

        List<Map<String, Object>> urlList = new ArrayList<>(1);
        JSONObject invoice = getExpenseCacheData(viewIndex);
        if (invoice == null) {
            invoice = new JSONObject();
        }

        showViewOriginalFilePageNo(invoice);

        String serialNo = invoice.getString("serialNo");
        Map<String, Object> urlMap = new HashMap<>();
        Long invoiceType = invoice.getLong("invoice_type");
        String type = invoice.getString("type");
        //附件 或者 附件清单
        boolean isAttach = "4".equals(type);
        String showPdf;
        if (isAttach) {
            showPdf = setValueToUrlMap(urlMap, invoice, VIEW_ORIGINAL_FILE_V);
        } else {
            showPdf = setValueToUrlMap(urlMap, invoice, null);
        }
        urlList.add(urlMap);
        showImg(urlList, perfix, showPdf);
        //赋值流水号，显示查看原文件或生产底账图
        this.getModel().setValue("v_serial_no", viewIndex);
        // The numeric invoice_type selects the field list and the caption overrides. Covers and
        // attachments replace the list in their branches below.
        FpzsViewFieldEnum[] fpzsViewFieldEnums = FpzsViewFieldEnum.getInvoiceViewFields(invoiceType);
        Label label = this.getControl(TITLE_LABELAP);
        boolean isZhCn = InvoiceConfigUtils.isZhCn();
        // Types 2 and 3 are invoices, 1 is a cover, and anything else is treated as an attachment.
        // Each branch hides the other kinds' controls, sets the title and picks its field list.
        if ("2".equals(type) || "3".equals(type)) {

            //发票 或者发票清单
            this.getView().setVisible(Boolean.TRUE, new String[]{"k_expense_status", "l_expense_status", "v_expense_status",
                    "l_invoice_type", "k_invoice_type", "v_invoice_type"});


            this.getView().setVisible(Boolean.FALSE, new String[]{"k_attach_category"});
            // Expense status is shown only in a Chinese locale. The same condition applies to the
            // verified and unverified badges below.
            if (!isZhCn) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"v_expense_status"});
            } else {
                this.getModel().setValue("v_expense_status", invoice.getString("expenseStatus"));
            }

            this.getModel().setValue("v_invoice_type", invoiceType);
            label.setText(ResManager.loadKDString("发票信息", "FpzsViewInvoicesPlugin_10", "imc-rim-formplugin", new Object[0]));
            if (isZhCn && InputInvoiceTypeEnum.needCheck(invoiceType)) {
                //验证了的发票
                if ("1".equals(invoice.getString("checkStatus"))) {
                    //已验真
                    this.getView().setVisible(Boolean.FALSE, new String[]{"v_uncheck_imageap"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"v_check_imageap"});
                } else {
                    //未验真
                    this.getView().setVisible(Boolean.FALSE, new String[]{"v_check_imageap"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"v_uncheck_imageap"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"v_uncheck_imageap", "v_check_imageap"});
            }
            //查看销售清单 已关联销项发票
            getPageCache().put("list_serial_no", serialNo);
            InvoiceSalesListService.getInstance().initSaleslist(this.getView(), PERFIX_SINGLE);
        } else if ("1".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"k_expense_status", "l_expense_status", "v_expense_status"
                    , "l_invoice_type", "k_invoice_type", "v_invoice_type",
                    "v_uncheck_imageap", "v_check_imageap", SHOW_IMAGE_V, SHOW_SALESLIST_V, "k_attach_category"});
            label.setText(ResManager.loadKDString("封面信息", "FpzsViewInvoicesPlugin_11", "imc-rim-formplugin", new Object[0]));
            fpzsViewFieldEnums = FpzsViewFieldEnum.getCoverViewFields();

        } else {
            //附件
            this.getView().setVisible(Boolean.FALSE, new String[]{"l_expense_status", "v_expense_status"
                    , "l_invoice_type", "v_invoice_type",
                    "v_uncheck_imageap", "v_check_imageap", SHOW_IMAGE_V, SHOW_SALESLIST_V});
            label.setText(ResManager.loadKDString("附件信息", "FpzsViewInvoicesPlugin_12", "imc-rim-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.TRUE, new String[]{"k_attach_category"});
            this.getModel().setValue("v_attach_category", invoice.getLong("attachCategory"));
            fpzsViewFieldEnums = FpzsViewFieldEnum.getAttachViewFields();
        }
        if (!ObjectUtils.isEmpty(fpzsViewFieldEnums)) {
            int index = 1;

            for (FpzsViewFieldEnum fpzsViewFieldEnum : fpzsViewFieldEnums) {
                String fieldName = getFieldName(invoiceType, fpzsViewFieldEnum);
                setSingleLabel(index, fieldName, getValue(invoice, fpzsViewFieldEnum.getNumber(), fpzsViewFieldEnum.getClazz()));
                index++;
            }
            // Train invoices get one extra row for the business type, resolved to its combo
            // display name, so the hiding loop starts one row later.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                String value = MetadataUtil.getComboItemName("rim_inv_train", "business_type", invoice.getString("businessType"));
                setSingleLabel(index, ResManager.loadKDString("业务类型", "FpzsViewInvoicesPlugin_13", "imc-rim-formplugin", new Object[0]), value);
                index++;
            }

            // Hides the rows after the last field. The loop stops at the first absent k_flex
            // control, so forms with fewer rows are tolerated.
            for (int i = index; i < FIELD_FLEX_MAX_INDEX; i++) {
                Control control = this.getControl(SINGLE_FLEX_PERFIX + i);
                if (control == null) {
                    break;
                }
                this.getView().setVisible(Boolean.FALSE, new String[]{SINGLE_FLEX_PERFIX + i});
            }

        }
        showVerify(invoice, null, 0);

        // Attachments are matched by the invoice's serialNo through the relationId map built by
        // attachGroupFpSerialNo.
        JSONArray attachArray = getAttachCacheData(serialNo);

        if (!CollectionUtils.isEmpty(attachArray)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flex_s_attach"});

            Label attachCountLabel = this.getControl("s_attach_count");
            attachCountLabel.setText(String.format(ResManager.loadKDString("查看关联附件(%s张)", "FpzsViewInvoicesPlugin_14", "imc-rim-formplugin", new Object[0]), attachArray.size()));

            String domain = UrlService.getDomainContextUrl();

            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject data = attachArray.getJSONObject(i);
                int row = this.getModel().createNewEntryRow(ATTACH_ENTRYENTITY);
                this.getModel().setValue("attach_serial_no", data.getString("viewIndex"), row);
                String fileType = data.getString("fileType");
                String snapshotUrl = data.getString("snapshotUrl");
                // Without a snapshot, the file-type icon made absolute with the domain is used,
                // then localUrl. The result goes through getDownloadUrl before it fills the
                // picture field.
                if (StringUtils.isEmpty(snapshotUrl)) {
                    snapshotUrl = getAttachIconUrl(fileType);
                    if (StringUtils.isNotEmpty(snapshotUrl)) {
                        snapshotUrl = domain.concat(snapshotUrl);
                    }
                }
                if (StringUtils.isEmpty(snapshotUrl)) {
                    snapshotUrl = data.getString("localUrl");
                }
                snapshotUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
                this.getModel().setValue("picturefield", snapshotUrl, row);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_s_attach"});
        }

        // Button choice: a type that can generate a file but has no image offers create. An
        // attachment with localUrl and fileType 1 or 4 offers the snapshot. Any other item with an
        // image offers the original; otherwise all three buttons are hidden.
        String imgUrl = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{"snapshotUrl", "downloadUrl", "localUrl", "pdfurl"});
        String localUrl = invoice.getString("localUrl");
        if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {
            //显示生成底账图
            this.getView().setVisible(Boolean.TRUE, new String[]{CREATE_IMAGE_FILE_V});
            this.getView().setVisible(Boolean.FALSE, new String[]{VIEW_ORIGINAL_FILE_V, VIEW_SNAPSHOT_FILE_V});
        } else if (isAttach && StringUtils.isNotEmpty(localUrl) && ("1".equals(invoice.getString("fileType")) ||
                ("4".equals(invoice.getString("fileType"))))) {
            //附件，并且是支持显示底账的不需要生成底账
            this.getView().setVisible(Boolean.FALSE, new String[]{VIEW_ORIGINAL_FILE_V, CREATE_IMAGE_FILE_V});
            this.getView().setVisible(Boolean.TRUE, new String[]{VIEW_SNAPSHOT_FILE_V});
        } else if (StringUtils.isNotEmpty(imgUrl)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{VIEW_ORIGINAL_FILE_V});
            this.getView().setVisible(Boolean.FALSE, new String[]{CREATE_IMAGE_FILE_V, VIEW_SNAPSHOT_FILE_V});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{VIEW_ORIGINAL_FILE_V, CREATE_IMAGE_FILE_V, VIEW_SNAPSHOT_FILE_V});
        }
    }

    /**
     * 设置查看源文件按钮文本，源文件为多页时显示总页数
     */
    private void showViewOriginalFilePageNo(JSONObject invoice) {
        // Resets the button text first, so a previous item's page count never remains. The count
        // is looked up only for the two electronic types or when a pdf or ofd URL exists, and only
        // when exactly one rim_invoice_file row matches; an ofd URL takes precedence over a pdf
        // one.
        Label attachCountLabel = this.getControl(VIEW_ORIGINAL_FILE_V);
        attachCountLabel.setText(String.format(ResManager.loadKDString("查看源文件", "FpzsViewInvoicesPlugin_30", "imc-rim-formplugin", new Object[0])));
        // The electronic-type check derives the type from the invoiceType string through
        // getInvoiceTypeByAwsType, not from the numeric invoice_type.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String pdfUrl = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{"pdfurl", "pdfUrl"});
        String ofdUrl = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{"ofdurl", "ofdUrl"});
        if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && StringUtils.isEmpty(ofdUrl) && StringUtils.isEmpty(pdfUrl)) {
            return;
        }
        String originalFileUrl = pdfUrl;
        DynamicObjectCollection query;
        if (StringUtils.isNotEmpty(ofdUrl)) {
            originalFileUrl = ofdUrl;
            query = QueryServiceHelper.query("rim_invoice_file", "id", new QFilter[]{new QFilter("ofd_url", "=", ofdUrl)});
        } else {
            query = QueryServiceHelper.query("rim_invoice_file", "id", new QFilter[]{new QFilter("pdf_url", "=", pdfUrl)});
        }

        if (query.size() != 1) {
            return;
        }
        // The whole file is read into memory and parsed with PDFBox. Two or more pages add the
        // count to the text. Any read or parse failure leaves the plain text.
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(originalFileUrl))) {

            byte[] streamByte = FileUtils.getByte(fileInputStream);
            if (streamByte == null || streamByte.length == 0) {
                return;
            }
            try (PDDocument document = PDDocument.load(streamByte)) {
                int numberOfPages = document.getNumberOfPages();
                if (numberOfPages >= 2) {
                    attachCountLabel.setText(String.format(ResManager.loadKDString("查看源文件 共(%s)页", "FpzsViewInvoicesPlugin_29", "imc-rim-formplugin", new Object[0]), numberOfPages));
                }
            } catch (Exception ignored) {
            }
        } catch (IOException ignored) {
        }

    }

    /**
     * Makes row k_flex_<index> visible and writes its caption and value. Rows are 1-based and must
     * exist in the form.
     */
    private void setSingleLabel(int index, String fieldName, String value) {
        this.getView().setVisible(Boolean.TRUE, new String[]{SINGLE_FLEX_PERFIX + index});
        Label labelKey = this.getControl("l_key_" + index);
        Label labelValue = this.getControl("l_value_" + index);
        labelKey.setText(fieldName);
        labelValue.setText(value);
    }

    /**
     * Returns the enum's caption unless the invoice type relabels the date or amount field. For
     * example, a taxi invoice shows its date as a ride date, and an air invoice shows its amount
     * as a total amount. A null invoice type keeps the default caption.
     */
    private String getFieldName(Long invoiceType, FpzsViewFieldEnum fpzsViewFieldEnum) {
        String fieldKey = fpzsViewFieldEnum.getNumber();
        String fieldName = fpzsViewFieldEnum.getName();
        if (invoiceType == null) {
            return fieldName;
        }
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin", new Object[0]);
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin", new Object[0]);
            } else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("金额(含税)", "FpzsViewInvoicesPlugin_16", "imc-rim-formplugin", new Object[0]);
            }
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘机日期", "FpzsViewInvoicesPlugin_17", "imc-rim-formplugin", new Object[0]);
            } else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("总金额", "FpzsViewInvoicesPlugin_18", "imc-rim-formplugin", new Object[0]);
            }
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin", new Object[0]);
            } else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("票价", "FpzsViewInvoicesPlugin_19", "imc-rim-formplugin", new Object[0]);
            }
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("金额", "FpzsViewInvoicesPlugin_20", "imc-rim-formplugin", new Object[0]);
            }
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("填发日期", "FpzsViewInvoicesPlugin_21", "imc-rim-formplugin", new Object[0]);
            }
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("日期", "FpzsViewInvoicesPlugin_22", "imc-rim-formplugin", new Object[0]);
            }
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("总金额", "FpzsViewInvoicesPlugin_18", "imc-rim-formplugin", new Object[0]);
            }
        }
        return fieldName;
    }

    /**
     * Formats by the field's declared class: BigDecimal through BigDecimalUtil.format, Date
     * through DateUtils.format, anything else as the raw string. Fields marked by
     * FpzsViewFieldEnum.encryptField are passed through InvoiceConvertService.encrypt after
     * formatting.
     */
    private String getValue(JSONObject invoice, String fieldKey, Class clazz) {
        String value = "";
        if (BigDecimal.class.equals(clazz)) {
            value = BigDecimalUtil.format(invoice.getBigDecimal(fieldKey));
        } else if (Date.class.equals(clazz)) {
            value = DateUtils.format(invoice.getDate(fieldKey));
        } else {
            value = invoice.getString(fieldKey);
        }
        if (FpzsViewFieldEnum.encryptField(fieldKey, false)) {
            value = InvoiceConvertService.encrypt(value);
        }
        return value;
    }

    /**
     * 多选发票明细
     */
    private void showInfo(JSONObject invoice, int index) {
        // Appends one card-entry row for an item of a merged group. It mirrors showSingleInfo but
        // writes to the row fields f_key_N and f_value_N and uses per-row child visibility. The
        // title label is set on every call, so the last row processed decides it.
        CardEntry cardEntry = this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        Long invoiceType = invoice.getLong("invoice_type");
        int row = this.getModel().createNewEntryRow(INVOICE_DETAIL_ENTRYENTITY);
        String serialNo = invoice.getString("serialNo");
        this.getModel().setValue("serial_no", invoice.getString("viewIndex"), row);
        this.getModel().setValue("seqno", index, row);
        String type = invoice.getString("type");
        FpzsViewFieldEnum[] fpzsViewFieldEnums = FpzsViewFieldEnum.getInvoiceViewFields(invoiceType);
        Label label = this.getControl(TITLE_LABELAP);
        if ("2".equals(type) || "3".equals(type)) {
            //发票 或者发票清单
            this.getModel().setValue("expense_status", invoice.getString("expenseStatus"), row);

            this.getModel().setValue("invoice_type", invoiceType, row);
            label.setText(ResManager.loadKDString("发票信息", "FpzsViewInvoicesPlugin_10", "imc-rim-formplugin", new Object[0]));

            // Unlike the single layout, the verification badge here does not depend on the locale.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                //验证了的发票
                if ("1".equals(invoice.getString("checkStatus"))) {
                    cardEntry.setChildVisible(false, row, new String[]{"uncheck_imageap"});
                } else {
                    cardEntry.setChildVisible(false, row, new String[]{"check_imageap"});
                }
            } else {
                cardEntry.setChildVisible(false, row, new String[]{"uncheck_imageap", "check_imageap"});
            }
            cardEntry.setChildVisible(false, row, new String[]{"f_attach_category"});

        } else if ("1".equals(type)) {

            //封面
            cardEntry.setChildVisible(false, row, new String[]{"f_expense_status", "f_invoice_type",
                    "uncheck_imageap", "check_imageap", "f_attach_category"});

            label.setText(ResManager.loadKDString("封面信息", "FpzsViewInvoicesPlugin_11", "imc-rim-formplugin", new Object[0]));
            fpzsViewFieldEnums = FpzsViewFieldEnum.getCoverViewFields();
        } else {
            //附件
            cardEntry.setChildVisible(false, row, new String[]{"f_expense_status", "f_invoice_type",
                    "uncheck_imageap", "check_imageap"});
            label.setText(ResManager.loadKDString("附件信息", "FpzsViewInvoicesPlugin_12", "imc-rim-formplugin", new Object[0]));
            this.getModel().setValue("attach_category", invoice.getLong("attachCategory"), row);
            fpzsViewFieldEnums = FpzsViewFieldEnum.getAttachViewFields();
        }
        showVerify(invoice, cardEntry, row);

        if (!ObjectUtils.isEmpty(fpzsViewFieldEnums)) {
            int seq = 1;
            for (FpzsViewFieldEnum fpzsViewFieldEnum : fpzsViewFieldEnums) {
                String fieldName = getFieldName(invoiceType, fpzsViewFieldEnum);
                this.getModel().setValue("f_key_" + seq, fieldName, row);
                String value = getValue(invoice, fpzsViewFieldEnum.getNumber(), fpzsViewFieldEnum.getClazz());
                this.getModel().setValue("f_value_" + seq, value, row);
                seq++;
            }

            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                String value = MetadataUtil.getComboItemName("rim_inv_train", "business_type", invoice.getString("businessType"));
                this.getModel().setValue("f_key_" + seq, ResManager.loadKDString("业务类型", "FpzsViewInvoicesPlugin_13", "imc-rim-formplugin", new Object[0]), row);
                this.getModel().setValue("f_value_" + seq, value, row);
                seq++;
            }

            // Hides f_flex_N from the first unused index up to 19. Unlike the single layout, the
            // loop does not stop early on absent controls.
            for (int i = seq; i < FIELD_FLEX_MAX_INDEX; i++) {
                cardEntry.setChildVisible(false, row, new String[]{MIXTURE_FLEX_PERFIX + i});
            }
        }

        // The row's attachment link shows the number of attachments related to the invoice's
        // serialNo, or is hidden when there are none.
        JSONArray attachArray = getAttachCacheData(serialNo);

        if (!CollectionUtils.isEmpty(attachArray)) {
            this.getModel().setValue("fp_attach_count", String.format(ResManager.loadKDString("关联附件: %s 份", "FpzsViewInvoicesPlugin_23", "imc-rim-formplugin", new Object[0]), attachArray.size()), row);
        } else {
            cardEntry.setChildVisible(false, row, new String[]{"f_fp_attach_count"});
            cardEntry.setChildVisible(false, row, new String[]{"fp_attach_count"});
        }
        // Lets the sales-list service set up this row's sales-list and image toggles.
        InvoiceSalesListService.getInstance().initShow(serialNo, row, getView(), cardEntry);

        //默认不显示生成底账图和原文件查看
        cardEntry.setChildVisible(false, row, new String[]{CREATE_IMAGE_FILE, VIEW_ORIGINAL_FILE, VIEW_SNAPSHOT_FILE});
        String imgUrl = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{"snapshotUrl", "downloadUrl", "localUrl", "pdfurl"});
        if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {
            //显示生成底账图
            isShowCreateImg(cardEntry, row, CREATE_IMAGE_FILE);
        } else if (StringUtils.isNotEmpty(imgUrl)) {
            //显示原文件
            isShowCreateImg(cardEntry, row, VIEW_ORIGINAL_FILE);
        } else {
            cardEntry.setChildVisible(false, row, new String[]{"f_" + VIEW_ORIGINAL_FILE});
        }

    }

    /**
     * 显示验真结果
     *
     * @param invoice       发票对象
     * @param cardEntry     明细
     * @param row      行号
     */
    private void showVerify(JSONObject invoice, CardEntry cardEntry, int row) {
        // Groups verification results by their config level into three texts: 0 blocking errors, 1
        // moderate warnings, 2 light reminders; other levels are ignored. Each text holds its
        // heading, a newline and then the numbered messages of that level. For example, two
        // level-1 results give the warning heading followed by 1.msg and 2.msg.
        JSONArray verifyArray = invoice.getJSONArray("verifyResult");

        if (!CollectionUtils.isEmpty(verifyArray)) {
            // Wrap width in display units for each message, read from configuration with 38 as the
            // default.
            int showLength = InvoiceDownloadConstant.getPageSizeFromConfig(38, "fpzs_mixture_show_length");
            if (cardEntry == null) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"l_verify_flex"});
            }

            StringBuilder errorFilter = null;
            StringBuilder errorWarn = null;
            StringBuilder errorHint = null;
            int errorIndex = 1;
            int warIndex = 1;
            int hintIndex = 1;
            for (int i = 0; i < verifyArray.size(); i++) {
                JSONObject verify = verifyArray.getJSONObject(i);
                String level = verify.getString("config");
                if ("0".equals(level)) {
                    errorFilter = Optional.ofNullable(errorFilter).orElseGet(() -> new StringBuilder(ResManager.loadKDString("【错误提示（禁止导入）】", "FpzsViewInvoicesPlugin_24", "imc-rim-formplugin", new Object[0])));
                    if(errorIndex == 1){
                        errorFilter.append('\n');
                    }
                    errorFilter.append(getVerifyMsg(verify, errorIndex, showLength));
                    errorIndex++;
                } else if ("1".equals(level)) {
                    errorWarn = Optional.ofNullable(errorWarn).orElseGet(() -> new StringBuilder(ResManager.loadKDString("【中度警示】", "FpzsViewInvoicesPlugin_25", "imc-rim-formplugin", new Object[0])));
                    if(warIndex == 1){
                        errorWarn.append('\n');
                    }
                    errorWarn.append(getVerifyMsg(verify, warIndex, showLength));
                    warIndex++;
                } else if ("2".equals(level)) {
                    errorHint = Optional.ofNullable(errorHint).orElseGet(() -> new StringBuilder(ResManager.loadKDString("【轻度提醒】", "FpzsViewInvoicesPlugin_26", "imc-rim-formplugin", new Object[0])));
                    if(hintIndex == 1){
                        errorHint.append('\n');
                    }
                    errorHint.append(getVerifyMsg(verify, hintIndex, showLength));
                    hintIndex++;
                }
            }

            // With a card entry, each level's text goes into the row's labelap_* field, or the
            // row's f_verify_* block is hidden. Without one, the single-view l_verify_* labels are
            // toggled and filled instead.
            if (errorFilter != null) {
                if (cardEntry != null)
                    this.getModel().setValue("labelap_filter", errorFilter.toString(), row);
                else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"l_verify_filter"});
                    this.getModel().setValue("l_verify_filter", errorFilter.toString());
                }
            } else {
                if (cardEntry != null)
                    cardEntry.setChildVisible(false, row, new String[]{"f_verify_filter"});
                else
                    this.getView().setVisible(Boolean.FALSE, new String[]{"l_verify_filter"});
            }
            if (errorWarn != null) {
                if (cardEntry != null)
                    this.getModel().setValue("labelap_warn", errorWarn.toString(), row);
                else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"l_verify_warn"});
                    this.getModel().setValue("l_verify_warn", errorWarn.toString());
                }
            } else {
                if (cardEntry != null)
                    cardEntry.setChildVisible(false, row, new String[]{"f_verify_warn"});
                else
                    this.getView().setVisible(Boolean.FALSE, new String[]{"l_verify_warn"});
            }
            if (errorHint != null) {
                if (cardEntry != null)
                    this.getModel().setValue("labelap_hint", errorHint.toString(), row);
                else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"l_verify_hint"});
                    this.getModel().setValue("l_verify_hint", errorHint.toString());
                }
            } else {
                if (cardEntry != null)
                    cardEntry.setChildVisible(false, row, new String[]{"f_verify_hint"});
                else
                    this.getView().setVisible(Boolean.FALSE, new String[]{"l_verify_hint"});
            }
        } else {

            // No results at all hide the whole verification block of the row or of the single
            // layout.
            if (cardEntry != null)
                cardEntry.setChildVisible(false, row, new String[]{"f_verify_flex"});
            else
                this.getView().setVisible(Boolean.FALSE, new String[]{"l_verify_flex"});

        }

    }


    /**
     * Prefixes the message with its number and wraps it to showLength units. The pieces are joined
     * with a newline plus tab, so continuation lines are indented, and the text ends with a
     * newline; a short message such as 1.abc becomes 1.abc and a newline.
     */
    private String getVerifyMsg(JSONObject verify, int index, int showLength) {
        String msg = verify.getString("msg");
        msg = String.valueOf(index) + '.' + msg;
        StringBuilder msgSb = new StringBuilder();
        List<String> msgs = getStrList(msg, showLength);
        for (int i = 0; i < msgs.size(); i++) {
            msgSb.append(msgs.get(i));
            if (i == msgs.size() - 1) {
                msgSb.append('\n');
            } else {
                msgSb.append('\n').append('\t');
            }
        }
        return msgSb.toString();
    }


    /**
     * Splits text into pieces by display width, counting each character in the range U+0391 to
     * U+FFE5 as 2 and others as 1. A piece closes on the character that brings the width to length
     * or more, so it may exceed length by one. For example, 20 such wide characters with length 38
     * give a 19-character piece (width 38) and a 1-character rest.
     */
    public List<String> getStrList(String inputString, int length) {
        // size only sets the initial capacity of the list.
        int size = inputString.length() / length;
        if (inputString.length() % length != 0) {
            size += 1;
        }
        List<String> list = new ArrayList<>(size);
        int valueLength = 0;
        int end = 0;
        int start = 0;
        String chinese = "[\u0391-\uFFE5]";
        //分段截取字符串
        for (int i = 0; i < inputString.length(); i++) {
            // 获取一个字符
            String temp = inputString.substring(i, i + 1);
            // 判断是否为中文字符 如果是中文字符就加两个否则加一个
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
            if (valueLength >= length) {
                //截取字符串
                end = i + 1;
                list.add(substring(inputString, start, end));
                start = end;
                valueLength = 0;
            }
        }
        if (valueLength > 0) {
            // The leftover width is at least its character count, so end reaches or passes the
            // string end and substring clamps it. For example, 40 narrow characters with length 38
            // give end 40 for the last 2 characters.
            end += valueLength;
            list.add(substring(inputString, start, end));
        }
        return list;
    }

    /**
     * Cuts fixed-width pieces by character count, where piece i spans i*length to (i+1)*length,
     * clamped at the end. A piece starting past the end comes back as null; for example, size 3
     * and length 4 on abcde give abcd, e and null.
     */
    public List<String> getStrList(String inputString, int length, int size) {
        List<String> list = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            String childStr = substring(inputString, index * length, (index + 1) * length);
            list.add(childStr);
        }
        return list;
    }

    /**
     * Clamps t to the string length. An f beyond the length returns null, while an f equal to the
     * length returns an empty string.
     */
    public static String substring(String str, int f, int t) {
        if (f > str.length()) {
            return null;
        }
        if (t > str.length()) {
            return str.substring(f, str.length());
        } else {
            return str.substring(f, t);
        }
    }

    /**
     * 获取发票对象
     */
    private JSONObject getExpenseCacheData(String serialNo) {
        // Looks up one raw viewIndex in the page's viewdata map. An empty cache gives an empty
        // object, but a key absent from a non-empty cache gives null.
        String cache = this.getView().getPageCache().get(INVOICES_CACHE_KEY + this.getView().getPageId());
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            return invoiceMap.getJSONObject(serialNo);
        }
        return new JSONObject();
    }

    /**
     * Shortcut that uses the current view's page id.
     */
    private JSONArray getAttachCacheData(String serialNo) {
        return getAttachCacheData(serialNo, this.getView().getPageId());
    }

    /**
     * 获取附件列表
     */
    private JSONArray getAttachCacheData(String serialNo, String pageId) {
        // Returns the attachments whose relationId equals serialNo: null when the map lacks that
        // key, or an empty array when no map is cached. The explicit page id lets
        // createListGroupPanel use it while metadata is loading.
        PageCache pageCache = new PageCache(pageId);
        String cache = pageCache.get(INVOICE_ATTACH_CACHE_KEY + pageId);
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            return invoiceMap.getJSONArray(serialNo);
        }
        return new JSONArray();
    }

    /**
     * 按分组名称生成菜单项数据
     */
    private void createMenus(Map<String, List<Map<String, String>>> groupMap, JSONArray array,String menusName, boolean isInvoice, String perfix, int index) {
        // Turns a category's items into menu rows and stores them under the group title, replacing
        // any earlier group with the same title. Each row's viewIndex becomes prefix + bill index
        // + raw viewIndex, for example 1_ + 1001 + A7 = 1_1001A7, which the generated control keys
        // then embed.
        List<Map<String, String>> groupList = new ArrayList<>(4);
        JSONArray verifyArray = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            Map<String, String> map = new HashMap<>(8);
            String serialNo = invoice.getString("viewIndex");
            map.put("viewIndex", perfix + index + serialNo);
            map.put("serial_no", invoice.getString("serialNo"));
            String snapshotUrl = invoice.getString("snapshotUrl");
            String fileType = invoice.getString("fileType");
            String iconUrl = invoice.getString("attachIcon");
            // Picture source: covers and attachments use attachIcon, else the snapshot, else the
            // file-type icon, else localUrl. Invoices use their snapshot, else localUrl.
            if (StringUtils.isEmpty(iconUrl)) {
                iconUrl = getAttachIconUrl(fileType, snapshotUrl);
            }
            if (!isInvoice && StringUtils.isNotEmpty(iconUrl)) {
                snapshotUrl = iconUrl;
            }
            if (StringUtils.isEmpty(snapshotUrl)) {
                snapshotUrl = invoice.getString("localUrl");
            }

            String type = invoice.getString("type");
            //tab页不同的图标
            map.put("type", type);
            map.put("picture", snapshotUrl);
            //在pdf,ofd发票处理
            map.put("fileType", fileType);

            String fileName = "";

            // Invoice rows carry a count label (1 unless the paper merge set one), the amount, and
            // a verify flag of 1 when any verification result exists. Their display name is
            // originalFileName or else the value found among the number fields.
            if (isInvoice) {
                String count = invoice.getString("count");
                if (StringUtils.isEmpty(count)) {
                    count = "1";
                }
                map.put("count", String.format(ResManager.loadKDString("共%1$s份", "FpzsViewInvoicesPlugin_27", "imc-rim-formplugin", new Object[0]), count));
                map.put("total_amount", invoice.getString("totalAmount"));
                String verify = "0";
                verifyArray = invoice.getJSONArray("verifyResult");
                if (!CollectionUtils.isEmpty(verifyArray)) {
                    //显示验真有误
                    verify = "1";
                }
                map.put("verify", verify);
                fileName = invoice.getString("originalFileName");
                if (StringUtils.isEmpty(fileName)) {
                    fileName = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{"invoiceNo", "electronicTicketNum", "printingSequenceNo",
                            "taxPaidProofNo", "customDeclarationNo", "serialNo"});
                }
            } else {
                // Covers and attachments are named from coverNo, originalName or attachName. An
                // absent name becomes the empty string.
                fileName = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{"coverNo", "originalName", "attachName"});
            }
            if (StringUtils.isEmpty(fileName)) {
                fileName = "";
            }
            map.put("fileName", fileName);
            groupList.add(map);
        }

        groupMap.put(menusName, groupList);
    }

    /**
     * Passing an empty snapshot makes the two-argument overload return the file-type icon.
     */
    private String getAttachIconUrl(String fileType) {
        return getAttachIconUrl(fileType, "");
    }

    /**
     * 有截图时返回截图，否则根据文件类型返回文件预览的图标
     */
    private String getAttachIconUrl(String fileType, String snapshotUrl) {
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            return snapshotUrl;
        }
        return AttachConstant.getAttachIconUrl(fileType);
    }

    /**
     * 根据分组生成影像视图左侧菜单panel信息，包含每个影像的小panel
     */
    private FlexPanelAp createGroupPanel(int num, int billIndex, String grouName, List<Map<String, String>> groupList) {
        // Builds one collapsible group of the image menu, keyed groupflexpanel + bill index +
        // group number and titled with the group name. It holds one clickable 196 by 152 px card
        // per row. Each card has a left column with its 1-based position and a middle area with
        // the thumbnail, or a text label when the row has no picture.
        FlexPanelAp taxArchivesGroup = new FlexPanelAp();
        taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
        taxArchivesGroup.setName(new LocaleString(grouName));
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDirection("column");
        taxArchivesGroup.setAlignItems("stretch");
        taxArchivesGroup.setGrow(0);
        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        Margin margin1 = new Margin();
        margin1.setLeft("-30px");
        style1.setMargin(margin1);
        taxArchivesGroup.setStyle(style1);
        taxArchivesGroup.setOverflow("scroll");

        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDefaultcollapse(false);

        int index = 1;
        if (!ObjectUtils.isEmpty(groupList)) {
            boolean groupFlexOne = true;
            Style styleLeft = null;
            for (Map<String, String> pictureRow : groupList) {
                String typeid = pictureRow.get("viewIndex");
                // Only the first group of a bill has num 1, and only its first row is recorded.
                if (groupFlexOne && num == 1) {
                    defaultTypeId = typeid;
                    groupFlexOne = false;
                }
                String type = pictureRow.get("type");
                String typename = pictureRow.get("typename");
                String count = pictureRow.get("count");
                String total_amount = pictureRow.get("total_amount");
                if (StringUtils.isNotEmpty(total_amount)) {
                    total_amount = "\u00a5" + BigDecimalUtil.decimalFormat(new BigDecimal(total_amount));
                }
                String typepicture = pictureRow.get("picture");
                String fileType = pictureRow.get("fileType");
                String verify = pictureRow.get("verify");

                FlexPanelAp typeFlexAp = new FlexPanelAp();
                typeFlexAp.setKey("typeflexpanel1_" + typeid);
                typeFlexAp.setCollapsible(false);
                typeFlexAp.setDirection("row");
                typeFlexAp.setWidth(new LocaleString("196px"));
                typeFlexAp.setHeight(new LocaleString("152px"));
                Style style = new Style();
                Border border = new Border();
                border.setTop("1px solid #e2e7ef");
                style.setBorder(border);
                Padding padding = new Padding();
                padding.setTop("8px");
                padding.setBottom("8px");
                style.setPadding(padding);
                Margin margin = new Margin();
                margin.setLeft("54px");
                style.setMargin(margin);
                typeFlexAp.setStyle(style);
                typeFlexAp.setOverflow("scroll");
                typeFlexAp.setAlignItems("center");
                typeFlexAp.setAlignContent("center");
                typeFlexAp.setWrap(false);
                typeFlexAp.setClickable(true);
                //左侧：第三层
                //左侧标签
                FlexPanelAp typeFlexApLeft = new FlexPanelAp();
                typeFlexApLeft.setKey("typeflexpanel2_" + typeid);
                typeFlexApLeft.setCollapsible(false);
                typeFlexApLeft.setDirection("column");
                typeFlexApLeft.setWidth(new LocaleString("15px"));
                typeFlexApLeft.setOverflow("scroll");
                typeFlexApLeft.setAlignItems("center");
                typeFlexApLeft.setAlignContent("center");

                styleLeft = new Style();
                Margin marginLeft = new Margin();
                marginLeft.setLeft("5px");
                marginLeft.setRight("5px");
                styleLeft.setMargin(marginLeft);
                typeFlexApLeft.setClickable(true);
                typeFlexApLeft.setGrow(0);
                typeFlexApLeft.setShrink(0);


                //左侧中间标签
                FlexPanelAp typeFlexApMiddle = new FlexPanelAp();
                typeFlexApMiddle.setKey("typeflexpanel3_" + typeid);
                typeFlexApMiddle.setCollapsible(false);
                typeFlexApMiddle.setDirection("column");
                typeFlexApMiddle.setWidth(new LocaleString("161px"));
                typeFlexApMiddle.setOverflow("scroll");
                typeFlexApMiddle.setAlignItems("center");
                typeFlexApMiddle.setAlignContent("center");
                typeFlexApMiddle.setClickable(true);

                //错误标识面板，未加入布局
                FlexPanelAp typeFlexApError = new FlexPanelAp();
                typeFlexApError.setKey("typeflexpanel5_" + typeid);
                typeFlexApError.setCollapsible(false);
                typeFlexApError.setDirection("column");
                typeFlexApError.setWidth(new LocaleString("28px"));
                typeFlexApError.setHeight(new LocaleString("28px"));
                typeFlexApError.setOverflow("scroll");
                Style style3 = new Style();
                Margin marginlabel3 = new Margin();
                marginlabel3.setTop("5px");
                marginlabel3.setBottom("30px");
                style3.setMargin(marginlabel3);
                typeFlexApError.setStyle(style3);
                typeFlexApError.setClickable(true);

                //次序标签
                LabelAp labelApSeq = new LabelAp();
                labelApSeq.setKey("typelabel1_" + typeid);
                labelApSeq.setName(new LocaleString(String.valueOf(index)));
                labelApSeq.setFontSize(12);
                Style styleSeq = new Style();
                Border borderSeq = new Border();
                borderSeq.setLeft("4px");
                styleSeq.setBorder(borderSeq);

                labelApSeq.setStyle(styleSeq);
                labelApSeq.setForeColor("#666666");
                typeFlexApLeft.getItems().add(labelApSeq);
                ImageAp imageAp = new ImageAp();
                imageAp.setKey("typeimage1_" + typeid);
                imageAp.setWidth(new LocaleString("161px"));
                imageAp.setHeight(new LocaleString("89.5px"));
                imageAp.setName(new LocaleString(typename));
                imageAp.setImageZoom(true);
                imageAp.setClickable(true);
                // Local icon keys are used as they are; other picture values are converted through
                // getDownloadUrl.
                if (AttachConstant.isLocalIcon(typepicture)) {
                    imageAp.setImageKey(typepicture);
                } else {
                    imageAp.setImageKey(UrlServiceUtils.getDownloadUrl(typepicture));
                }
                // The fallback label reuses the thumbnail's key typeimage1_<viewIndex>, so either
                // one resolves to the same item when clicked; only one of the two is added to the
                // card.
                LabelAp imageLabel = new LabelAp();

                imageLabel.setKey("typeimage1_" + typeid);
                imageLabel.setName(new LocaleString(typename));
                imageLabel.setFontSize(14);
                imageLabel.setHeight(new LocaleString("100px"));
                imageLabel.setWidth(new LocaleString("100px"));
                imageLabel.setTextAlign("center");
                Style imageStyle = new Style();
                Border imageBorder = new Border();
                imageBorder.setBottom("1px solid #DCDCDC");
                imageBorder.setLeft("1px solid #DCDCDC");
                imageBorder.setRight("1px solid #DCDCDC");
                imageBorder.setTop("1px solid #DCDCDC");
                imageStyle.setBorder(imageBorder);

                imageLabel.setStyle(imageStyle);
                imageLabel.setLabelStyle("2");
                imageLabel.setRadius("0");
                imageLabel.setForeColor("#BEBEBE");
                imageLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cblxuJCA+IHNwYW57XG7CoCAgIHRleHQtb3ZlcmZsb3c6IGVsbGlwc2lzO1xuICAgIHdpZHRoOiAxMDAlO1xuICAgIG92ZXJmbG93OiBoaWRkZW47XG7CoH1cblxuIn0=");

                if (ObjectUtils.isEmpty(typepicture)) {
                    typeFlexApMiddle.getItems().add(imageLabel);
                } else {
                    typeFlexApMiddle.getItems().add(imageAp);
                }

                typeFlexAp.getItems().add(typeFlexApLeft);
                typeFlexAp.getItems().add(typeFlexApMiddle);

                index++;
                taxArchivesGroup.getItems().add(typeFlexAp);
            }

        }
        return taxArchivesGroup;
    }

    /**
     * 根据分组生成列表视图左侧菜单panel信息，包含每个影像的小panel
     */
    private FlexPanelAp createListGroupPanel(int num, int billIndex, String grouName, List<Map<String, String>> groupList, String pageId) {

        // List-menu counterpart of createGroupPanel, with 196 by 50 px cards. Each card shows the
        // position and file name on top and, for invoice rows, a ticket-type icon, the count label
        // and, when attachments exist, an attachment icon with the attachment count.
        FlexPanelAp taxArchivesGroup = new FlexPanelAp();
        taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
        taxArchivesGroup.setName(new LocaleString(grouName));
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDirection("column");
        taxArchivesGroup.setAlignItems("stretch");
        taxArchivesGroup.setGrow(0);
        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        Margin margin1 = new Margin();
        margin1.setLeft("-30px");
        style1.setMargin(margin1);
        taxArchivesGroup.setStyle(style1);
        taxArchivesGroup.setOverflow("scroll");

        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDefaultcollapse(false);

        int index = 1;
        if (!ObjectUtils.isEmpty(groupList)) {
            boolean groupFlexOne = true;
            Style styleLeft = null;
            for (Map<String, String> pictureRow : groupList) {
                String typeid = pictureRow.get("viewIndex");
                String serialNo = pictureRow.get("serial_no");
                if (groupFlexOne && num == 1) {
                    defaultTypeId = typeid;
                    groupFlexOne = false;
                }
                String type = pictureRow.get("type");
                String typename = pictureRow.get("typename");
                String count = pictureRow.get("count");
                // Position and name are joined by two non-breaking-space entities, for example
                // 3&nbsp;&nbsp;INV001.
                String fileName = index + "&nbsp;&nbsp;" + pictureRow.get("fileName");
                String typepicture = pictureRow.get("picture");
                String verify = pictureRow.get("verify");
                String typeName = "";

                // Types 2 and 3 pick a ticket-type icon. Other types leave it empty, which also
                // skips the attachment count.
                if ("2".equals(type)) {
                    typeName = "/icons/pc/label/fpy_dp.png";
                } else if ("3".equals(type)) {
                    typeName = "/icons/pc/label/fpy_zp.png";
                }
                //发票流水号可能存在一对多的关联
                List<String> serialNoList = CommonUtils.getMultiValues(serialNo);
                int attachCount = 0;
                if (StringUtils.isNotEmpty(typeName)) {
                    for (String serial : serialNoList) {
                        JSONArray attachCacheData = getAttachCacheData(serial, pageId);
                        attachCount += CollectionUtils.isEmpty(attachCacheData) ? 0 : attachCacheData.size();
                    }
                }

                FlexPanelAp typeFlexAp = new FlexPanelAp();
                typeFlexAp.setKey("typeflexpanel1_" + typeid);
                typeFlexAp.setCollapsible(false);
                typeFlexAp.setDirection("row");
                typeFlexAp.setWidth(new LocaleString("196px"));
                typeFlexAp.setHeight(new LocaleString("50px"));
                typeFlexAp.setGrow(0);
                Style style = new Style();
                Border border = new Border();
                border.setTop("1px solid #e2e7ef");
                style.setBorder(border);
                Padding padding = new Padding();
                padding.setTop("8px");
                padding.setBottom("8px");
                style.setPadding(padding);
                Margin margin = new Margin();
                margin.setLeft("54px");
                style.setMargin(margin);
                typeFlexAp.setStyle(style);
                typeFlexAp.setOverflow("scroll");
                typeFlexAp.setAlignItems("center");
                typeFlexAp.setAlignContent("center");
                typeFlexAp.setWrap(false);
                typeFlexAp.setClickable(true);
                typeFlexAp.setGrow(1);
                typeFlexAp.setShrink(0);


                //右侧上下两部分，上：文件名称，下：票种图标、份数和附件数
                FlexPanelAp typeFlexApRight = new FlexPanelAp();
                typeFlexApRight.setKey("typeflexpanel3_" + typeid);
                typeFlexApRight.setCollapsible(false);
                typeFlexApRight.setDirection("column");
                typeFlexApRight.setWidth(new LocaleString("100%"));
                typeFlexApRight.setHeight(new LocaleString("100%"));

                typeFlexApRight.setAlignSelf("stretch");
                typeFlexApRight.setOverflow("scroll");
                typeFlexApRight.setAlignItems("center");
                typeFlexApRight.setJustifyContent("center");
                typeFlexApRight.setClickable(true);
                typeFlexApRight.setGrow(1);
                typeFlexApRight.setShrink(0);

                //右侧上方标签
                FlexPanelAp typeFlexApUp = new FlexPanelAp();
                typeFlexApUp.setKey("typeflexpanel4_" + typeid);
                typeFlexApUp.setCollapsible(false);
                typeFlexApUp.setDirection("row");
                typeFlexApUp.setWidth(new LocaleString("100%"));
                typeFlexApUp.setHeight(new LocaleString("50%"));
                typeFlexApUp.setAlignSelf("stretch");
                typeFlexApUp.setOverflow("scroll");
                typeFlexApUp.setJustifyContent("default");
                typeFlexApUp.setAlignItems("center");
                typeFlexApUp.setGrow(0);
                typeFlexApUp.setShrink(0);
                typeFlexApUp.setClickable(true);

                //右侧下方标签
                FlexPanelAp typeFlexApDown = new FlexPanelAp();
                typeFlexApDown.setKey("typeflexpanel5_" + typeid);
                typeFlexApDown.setCollapsible(false);
                typeFlexApDown.setDirection("row");
                typeFlexApDown.setWidth(new LocaleString("100%"));
                typeFlexApDown.setHeight(new LocaleString("50%"));
                typeFlexApDown.setOverflow("scroll");
                typeFlexApDown.setJustifyContent("default");
                typeFlexApDown.setAlignItems("center");
                Style style3 = new Style();
                Margin marginlabel3 = new Margin();
                marginlabel3.setLeft("2px");
                style3.setMargin(marginlabel3);
                typeFlexApDown.setStyle(style3);

                typeFlexApDown.setClickable(true);
                //份数
                LabelAp labelAp = new LabelAp();
                labelAp.setKey("typelabel6_" + typeid);
                labelAp.setName(new LocaleString(count));
                labelAp.setFontSize(12);
                Style stylelabel = new Style();
                Margin marginlabel = new Margin();
                marginlabel.setTop("4px");
                marginlabel.setLeft("4px");
                stylelabel.setMargin(marginlabel);
                labelAp.setStyle(stylelabel);
                labelAp.setForeColor("#3598FF");

                //附件图标
                VectorAp vectorAp = new VectorAp();
                vectorAp.setKey("vectorAp_" + typeid);
                vectorAp.setfontClass("kdfont kdfont-fujian");
                Style vectorStyle = new Style();
                Margin marginvector = new Margin();
                marginvector.setTop("4px");
                marginvector.setLeft("2px");
                marginvector.setRight("4px");
                vectorStyle.setMargin(marginvector);
                vectorAp.setStyle(vectorStyle);

                //票种图标
                ImageAp imageAp = new ImageAp();
                imageAp.setKey("typeimage2_" + typeid);
                imageAp.setWidth(new LocaleString("24px"));
                imageAp.setHeight(new LocaleString("14px"));
                imageAp.setName(new LocaleString(typename));
                Margin marginlabeImage = new Margin();
                marginlabeImage.setLeft("4px");
                marginlabeImage.setTop("4px");
                Style styleImage = new Style();
                styleImage.setMargin(marginlabeImage);
                imageAp.setStyle(styleImage);
                imageAp.setImageZoom(true);
                imageAp.setClickable(true);
                imageAp.setImageKey(typeName);

                //附件数量标签
                LabelAp labelApFj = new LabelAp();
                labelApFj.setKey("typelabelFj_" + typeid);
                labelApFj.setName(new LocaleString(String.valueOf(attachCount)));
                labelApFj.setFontSize(12);
                labelApFj.setStyle(stylelabel);
                labelApFj.setForeColor("#666666");

                //文件名称
                LabelAp labelAp2 = new LabelAp();
                labelAp2.setKey("typelabel7_" + typeid);
                labelAp2.setName(new LocaleString(fileName));
                labelAp2.setFontSize(12);
                labelAp2.setStyle(stylelabel);
                labelAp2.setForeColor("#666666");
                typeFlexApUp.getItems().add(labelAp2);
                // An empty count marks a cover or attachment row, which shows only the name line.
                if (!StringUtils.isEmpty(count)) {
                    typeFlexApDown.getItems().add(imageAp);
                    typeFlexApDown.getItems().add(labelAp);
                    if (attachCount > 0) {
                        typeFlexApDown.getItems().add(vectorAp);
                        typeFlexApDown.getItems().add(labelApFj);
                    }
                    typeFlexApRight.getItems().add(typeFlexApUp);
                    typeFlexApRight.getItems().add(typeFlexApDown);
                } else {
                    typeFlexApRight.getItems().add(typeFlexApUp);
                }

                typeFlexAp.getItems().add(typeFlexApRight);
                index++;
                taxArchivesGroup.getItems().add(typeFlexAp);
            }

        }
        return taxArchivesGroup;
    }

    /**
     * Supplies controls for keys generated at metadata time and registers this plugin as their
     * click listener, so their clicks reach click(). Keys containing typeflexpanel or
     * groupflexpanel become containers, including the nested typeflexpanel2_ to 5_ panels; keys
     * containing typeimage become images and keys containing typelabel become labels.
     */
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.contains("typeflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            e.setControl(container);
        } else if (key.contains("typeimage")) {
            Image image = new Image();
            image.setKey(key);
            //给上级视图赋值
            image.setView(this.getView());
            //注册点击事件
            image.addClickListener(this);
            e.setControl(image);
        } else if (key.contains("typelabel")) {
            Label label = new Label();
            label.setKey(key);
            //给上级视图赋值
            label.setView(this.getView());
            //注册点击事件
            label.addClickListener(this);
            e.setControl(label);
        } else if (key.contains("groupflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            e.setControl(container);

        }

    }

    /**
     * Highlights the item's typeflexpanel1_ card and remembers its key per prefix, first restoring
     * the previously highlighted card of the same tab. For example, typeId A7, prefix 1_ and index
     * 1001 target typeflexpanel1_1_1001A7 and store it under selectpanel1_.
     */
    private void setImageStyle(String typeId, String perfix, String index) {
        if (StringUtils.isEmpty(typeId)) {
            return;
        }
        String typeFlexPanelKey = "typeflexpanel" + "1" + "_" + perfix + index + typeId;
        String cacheKey = "selectpanel" + perfix;
        String oldPanel = getPageCache().get(cacheKey);

        if (!typeFlexPanelKey.equals(oldPanel) && StringUtils.isNotEmpty(oldPanel)) {
            restoreImageStyle(oldPanel);
        }
        this.getPageCache().put(cacheKey, typeFlexPanelKey);
        Map<String, Object> colorMap = new HashMap<>();

        // Selected look: a 1 px outline on three sides, a 4 px accent on the left and a light grey
        // background, with theme colours followed.
        String linestyle = "1px_solid_#3761ca";
        colorMap.put("followTheme", true);
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("t", linestyle);
        border.put("l", "4px_solid_#5582F3");
        border.put("r", linestyle);
        border.put("b", linestyle);
        colorMap.put("bc", "#f5f5f5");
        style.put("b", border);
        colorMap.put("s", style);
        this.getView().updateControlMetadata(typeFlexPanelKey, colorMap);
    }

    /**
     * 恢复选中样式
     */
    private void restoreImageStyle(String key) {
        // Restores the unselected look: top border only, the other sides cleared and a white
        // background.
        if (!ObjectUtils.isEmpty(key)) {
            Map<String, Object> colorMap = new HashMap<>();
            String linestyle = "";
            colorMap.put("followTheme", true);
            Map<String, Object> style = new HashMap<>();
            Map<String, Object> border = new HashMap<>();
            border.put("t", "1px_solid_#e2e7ef");
            border.put("l", linestyle);
            border.put("r", linestyle);
            border.put("b", linestyle);
            style.put("b", border);
            colorMap.put("bc", "#fff");
            colorMap.put("s", style);
            this.getView().updateControlMetadata(key, colorMap);
        }
    }

    /**
     * 处理纸质类型重复snapshotUrl  的发票
     */
    private JSONArray paperInvoiceGroupByLocalUrl(JSONArray array) {
        // Works on a deep copy, so the array passed in stays unchanged. Paper invoices sharing one
        // snapshotUrl collapse into the first of them: viewIndex and serialNo become comma-joined
        // lists, totalAmount the sum and count the group size, and the others are dropped. For
        // example, A, B and C on one image with 10, 20 and 30 give one entry with count 3 and
        // total 60.
        List<JSONObject> list = JSONArray.parseArray(array.toJSONString(), JSONObject.class);
        Map<String, List<JSONObject>> userGroupMap = list.stream().filter(s -> StringUtils.isNotEmpty(s.getString("snapshotUrl"))).collect(Collectors.groupingBy(s -> s.getString("snapshotUrl")));
        Iterator<JSONObject> iterator = list.iterator();
        Set<String> deleteIds = new HashSet<>();
        while (iterator.hasNext()) {
            JSONObject json = iterator.next();
            int count = 0;
            BigDecimal totalAmount = BigDecimal.ZERO;
            Set<String> ids = new HashSet<>();
            Set<String> serialNos = new HashSet<>();
            List<JSONObject> groupList = userGroupMap.get(json.getString("snapshotUrl"));
            // Invoices without a snapshotUrl, alone on their image, or already absorbed into an
            // earlier entry get count 1.
            if (CollectionUtils.isEmpty(groupList) || groupList.size() <= 1 || deleteIds.contains(json.getString("viewIndex"))) {
                count = 1;
            } else {
                for (JSONObject object : groupList) {
                    serialNos.add(object.getString("serialNo"));
                    ids.add(object.getString("viewIndex"));
                    count++;
                    totalAmount = totalAmount.add(object.getBigDecimal("totalAmount"));
                }
                json.put("totalAmount", totalAmount);
                //多个发票对应同一个影像
                json.put("viewIndex", String.join(",", ids));
                json.put("serialNo", String.join(",", serialNos));
                deleteIds.addAll(ids);
            }
            json.put("count", count);
        }
        // Absorbed entries are removed by their original viewIndex. The kept entry survives
        // because its viewIndex is now the joined string, not one of the collected ids.
        list.removeIf(s -> deleteIds.contains(s.getString("viewIndex")));
        return JSONArray.parseArray(SerializationUtils.toJsonString(list));
    }

    /**
     * 根据报销单，关联发票serialNo和附件关联发票Id：relationId的 对应关系缓存
     */
    private void attachGroupFpSerialNo(JSONArray attachArray, String pageId) {
        // Groups attachments by relationId and appends each group to the cached map under that id,
        // so attachments from several bills pointing at the same invoice accumulate. Attachments
        // without a relationId are left out. The map is read by invoice serialNo when showing
        // single items, card rows, links and list cards.
        List<JSONObject> list = JSONArray.parseArray(attachArray.toJSONString(), JSONObject.class);
        Map<String, List<JSONObject>> attachGroupMap = list.stream().filter(s ->
                StringUtils.isNotEmpty(s.getString("relationId"))).collect(Collectors.groupingBy(s -> s.getString("relationId")));
        if (!CollectionUtils.isEmpty(attachGroupMap)) {
            PageCache pageCache = new PageCache(pageId);
            String cache = pageCache.get(INVOICE_ATTACH_CACHE_KEY + pageId);
            JSONObject attachMap = StringUtils.isNotEmpty(cache) ? JSONObject.parseObject(cache) : new JSONObject();
            attachGroupMap.forEach((key, value) -> {
                JSONArray attachList = Optional.ofNullable(attachMap.getJSONArray(key)).orElseGet(JSONArray::new);
                attachList.addAll(value);
                attachMap.put(key, attachList);
            });
            pageCache.put(INVOICE_ATTACH_CACHE_KEY + pageId, SerializationUtils.toJsonString(attachMap));
        }
    }

    /**
     * Handles links inside a card row of the mixed layout. The row's serial_no field holds the raw
     * viewIndex, which resolves to the cached item and its serialNo.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int index = hyperLinkClickEvent.getRowIndex();

        DynamicObject rowEntity = this.getModel().getEntryRowEntity(INVOICE_DETAIL_ENTRYENTITY, index);
        CardEntry cardEntry = this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        String viewIndex = rowEntity.getString("serial_no");
        JSONObject invoice = getExpenseCacheData(viewIndex);
        String serialNo = invoice.getString("serialNo");

        // Opens the related attachments in a modal rim_view_attach form, passing the array as a
        // custom parameter. Nothing opens when there are none.
        if ("fp_attach_count".equals(fieldName)) {
            JSONArray attachArray = getAttachCacheData(serialNo);
            if (CollectionUtils.isEmpty(attachArray)) {
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("attachArray", attachArray);
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_view_attach");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "actionid");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("show_saleslist", fieldName) || StringUtils.equals("show_image", fieldName)) {
            InvoiceSalesListService.clickChange(fieldName, index, cardEntry, getView());
            InvoiceSalesListService.getInstance().initSaleslist(serialNo, getView());
            int size = this.getModel().getEntryRowCount(INVOICE_DETAIL_ENTRYENTITY);
            //将其他的关闭
            for (int i = 0; i < size; i++) {
                if (index == i) {
                    continue;
                }
                String serialNoOther = (String) this.getModel().getValue("serial_no", i);
                InvoiceSalesListService.getInstance().initShow(serialNoOther, i, getView(), cardEntry);
            }
            return;
        } else if (CREATE_IMAGE_FILE.equals(fieldName)) {
            createImgFile(index, cardEntry, viewIndex);
        } else if (VIEW_ORIGINAL_FILE.equals(fieldName) || VIEW_SNAPSHOT_FILE.equals(fieldName)) {
            List<Map<String, Object>> urlList = new ArrayList<>(8);
            Map<String, Object> urlMap = null;
            InvoiceSalesListService.clickChange("show_image", index, cardEntry, getView());
            //展示图片
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INVOICE_DETAIL_ENTRYENTITY);
            String serialNo1 = null;
            JSONObject invoice1 =  null;
            String showPdf = DISPLAY_FLAG_MARKIMAGE;
            for (int i = 0; i < entryEntity.size(); i++) {
                isShowSnapshotImg(cardEntry, i, fieldName);
                DynamicObject dynamicObject = entryEntity.get(i);
                serialNo1 = dynamicObject.getString("serial_no");
                invoice1 =  getExpenseCacheData(serialNo1);
                urlMap = new HashMap<>();
                showPdf = setValueToUrlMap(urlMap, invoice1, fieldName);
                urlList.add(urlMap);
            }
            String perfix = PERFIX_IMAGE;
            showImg(urlList, perfix, showPdf);
        }

    }

    /**
     * 生成底账图
     */
    private void createImgFile(int index, CardEntry cardEntry, String viewIndex) {
        // Runs FileGenerateTask synchronously in the current request context to produce the item's
        // file. On success, the new URLs and file type are copied into the item, the viewer shows
        // it and the cached item is replaced, so later views see the file. On failure, a tip shows
        // the returned description.
        JSONObject invoice = getExpenseCacheData(viewIndex);
        String serialNo = invoice.getString("serialNo");
        FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(), serialNo, invoice);
        JSONObject result = fileGenerateTask.call();
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String snapshotUrl = data.getString("snapshotUrl");
            invoice.put("snapshotUrl", snapshotUrl);
            invoice.put("localUrl", data.getString("localUrl"));
            invoice.put("pdfUrl", data.getString("pdfUrl"));
            invoice.put("kdcloudUrl", data.getString("kdcloudUrl"));
            invoice.put("downloadUrl", data.getString("downloadUrl"));
            invoice.put("fileType", data.getString("fileType"));
            List<Map<String, Object>> urlList = new ArrayList<>(8);
            Map<String, Object> urlMap = new HashMap<>();
            String showPdf = setValueToUrlMap(urlMap, invoice,null);
            urlList.add(urlMap);
            showImg(urlList, "", showPdf);
            String cache = this.getView().getPageCache().get(INVOICES_CACHE_KEY + this.getView().getPageId());
            if (StringUtils.isNotEmpty(cache)) {
                JSONObject invoiceMap = JSONObject.parseObject(cache);
                invoiceMap.put(viewIndex, invoice.toJSONString());
                this.getView().getPageCache().put(INVOICES_CACHE_KEY + this.getView().getPageId(), SerializationUtils.toJsonString(invoiceMap));
            }
            // With a null card entry, this updates the single-view buttons: create hidden and
            // original shown.
            isShowCreateImg(cardEntry, index, VIEW_ORIGINAL_FILE);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("生成底账图片失败:%1$s", "FpzsViewInvoicesPlugin_28", "imc-rim-formplugin", new Object[0]), result.get("description")));
        }
    }


    /**
     * An operation containing view_original_file (either layout's key) shows the snapshot button
     * and hides the original one; any other operation does the reverse. A null card entry targets
     * the single-view _v buttons, otherwise the given row's buttons.
     */
    private void isShowSnapshotImg(CardEntry cardEntry, int index, String opName) {
        boolean value = StringUtils.contains(opName, VIEW_ORIGINAL_FILE);
        if (cardEntry != null) {
            cardEntry.setChildVisible(value, index, new String[]{VIEW_SNAPSHOT_FILE});
            cardEntry.setChildVisible(!value, index, new String[]{VIEW_ORIGINAL_FILE});
        } else {
            this.getView().setVisible(value, new String[]{VIEW_SNAPSHOT_FILE_V});
            this.getView().setVisible(!value, new String[]{VIEW_ORIGINAL_FILE_V});
        }
    }

    /**
     * Shows create and hides original when the operation contains create_image_file, and does the
     * reverse otherwise. In the create case the snapshot button is hidden too; otherwise it is
     * left as it was.
     */
    private void isShowCreateImg(CardEntry cardEntry, int index, String opName) {
        boolean value = StringUtils.contains(opName, CREATE_IMAGE_FILE);
        if (cardEntry != null) {
            cardEntry.setChildVisible(value, index, new String[]{CREATE_IMAGE_FILE});
            cardEntry.setChildVisible(!value, index, new String[]{VIEW_ORIGINAL_FILE});
        } else {
            this.getView().setVisible(value, new String[]{CREATE_IMAGE_FILE_V});
            this.getView().setVisible(!value, new String[]{VIEW_ORIGINAL_FILE_V});
        }

        if (value) {
            if (cardEntry != null) {
                cardEntry.setChildVisible(!value, index, new String[]{VIEW_SNAPSHOT_FILE});
            } else {
                this.getView().setVisible(!value, new String[]{VIEW_SNAPSHOT_FILE_V});
            }
        }

    }

    /**
     * 附件行点击事件
     */
    public void entryRowClick(RowClickEvent evt) {
        // Clicking a related-attachment row in the single layout previews that attachment as an
        // original file through showSingleImg.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int row = evt.getRow();
        if (ATTACH_ENTRYENTITY.equals(key)) {
            String serialNo = (String) this.getModel().getValue("attach_serial_no", row);
            showSingleImg(VIEW_ORIGINAL_FILE_V, serialNo);
        }
    }
}
