/*
 * Exports invoices from a list view to Excel. `operate` takes the invoice ids from the selected
 * rows, or, when nothing is selected, queries `rim_invoice` with filters rebuilt from the page
 * cache, the form's custom parameters and the user's data permission. Up to 5000 ids are built
 * into a workbook in the request and opened as a temporary file URL. Larger sets go to `dispatch`,
 * which saves a download-center record and fills and processes it on a background thread, and a
 * confirm box then offers to open the download center. The `type` given to the constructor marks a
 * header-only export (`export_head`) and is passed on to the workbook builder and into the stored
 * export parameters.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.downloadcenter.InvoiceExportService;

/**
 * 导出服务类
 */
public class ExportOperateService extends InvoiceOperateService {

    /**
     * Used by getQFilter to log the cached filter string and organization ids it reads.
     */
    private static Log LOGGER = LogFactory.getLog(ExportOperateService.class);

    /**
     * 批量处理的单位
     */
    private static final int BATCH = 5000;

    /**
     * The plugin must be a list plugin whose view is an IListView, because operate casts it that
     * way before reading the selected rows.
     */
    public ExportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer opens the download center; any other result does nothing, and the
        // background export started by dispatch continues either way.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 跳转到下载中心
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }


    @Override
    public void operate() {
        // String.valueOf turns a missing custom parameter into the text "null" rather than failing
        // here.
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        String queryType = String.valueOf(customParams.get("querytype"));
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();

        // The 50000 limit is checked only against the explicit selection; ids found by
        // getInvoiceId are capped at 100000 by that query instead.
        int size = selectCollection.size();
        if (size > 50000) {
            plugin.getView().showTipNotification(ResManager.loadKDString("导出发票最多选取50000条数据",
                    "ExportOperateService_0", "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        Object[] pkList = null;
        // The filters are built even when rows are selected, because they are also passed to the
        // workbook builder and saved with asynchronous exports.
        List<QFilter> qfilters = getQFilter(customParams);
        // With no selection, every invoice matching the rebuilt filters is exported.
        if (size == 0) {
            pkList = getInvoiceId(qfilters);
        } else {
            pkList = selectCollection.getPrimaryKeyValues();
        }
        // pkList is null when getInvoiceId had no filters to query with, and empty when the query
        // matched nothing.
        if (pkList == null || pkList.length < 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据", "ExportOperateService_1", "imc-rim-formplugin", new Object[0]),
                    3000);
            return;
        }
        // size now counts the ids to export: 5000 ids take the in-request path below, while 5001
        // ids go to dispatch.
        size = pkList.length;
        if (size <= BATCH) {
            String userId = RequestContext.get().getUserId();
            InvoiceExportService service = new InvoiceExportService();
            // The whole workbook is built in memory as a byte array; the user id is held as a
            // string in the request context and converted to Long here.
            byte[] bytes = service.buildXSSFWorkbook(queryType, invoiceType, type, pkList, qfilters, Long.valueOf(userId));
            try (InputStream in = new ByteArrayInputStream(bytes)) {
                String urls = StringUtils.EMPTY;
                if (plugin != null) {
                    // With caption X, the file is named X_<yyyy-MM-dd>.xlsx, or
                    // X_<yyyy-MM-dd>_不含明细.xlsx for a header-only export.
                    String fileName = plugin.getView().getFormShowParameter().getCaption() + "_" + DateUtils.format(new Date(), "yyyy-MM-dd");
                    if ("export_head".equals(type)) {
                        fileName = fileName + "_不含明细";
                    }
                    // The bytes are stored in the temporary file cache and the returned URL is
                    // opened in the client.
                    urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, BATCH);
                    plugin.getView().openUrl(urls);
                }
            } catch (IOException e) {
                // An IOException here can only come from closing the byte stream; it is rethrown
                // as a business exception with error code 0030.
                throw new KDBizException(e, new ErrorCode("0030", ResManager.loadKDString("生成excel失败", "ExportOperateService_2", "imc-rim-formplugin", new Object[0])));
            }
        } else {
            // dispatch saves the download-center record before returning, so the confirm box
            // appears while detail rows and export work are still running in the background.
            dispatch(pkList, qfilters);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ExportOperateService_3", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立刻前往", "ExportOperateService_4", "imc-rim-formplugin", new Object[0]));
            plugin.getView().showConfirm(ResManager.loadKDString("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度", "ExportOperateService_5",
                    "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default
                    , new ConfirmCallBackListener(this.type),
                    btnNameMaps);
        }
    }


    /**
     * Creates and saves a bdm_download_center record, then on a one-off background thread adds one
     * invoice_detail row per id and saves the same record again before calling dealSync. The
     * lambda keeps using the centerData object after this method has returned. The first save is
     * what makes the record exist before the user is offered the download center.
     */
    private void dispatch(Object[] pkids, List<QFilter> qfilters) {
        IFormView formView = plugin.getView();
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        Object invoiceType = customParams.get("invoicetype");
        Object queryType = customParams.get("querytype");
        // The invoicetype parameter must parse as a long, otherwise Long.parseLong throws; the
        // matching enum's name starts the file name.
        String name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType))).getName();
        Date currentDate = new java.util.Date();

        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        centerData.set("applytime", currentDate);
        centerData.set("appid", "rim");
        centerData.set("source", ResManager.loadKDString("进项发票导出", "ExportOperateService_6", "imc-rim-formplugin", new Object[0]));

        // For invoice-type name N and a header-only export, the file name is
        // N_不含明细_<yyyyMMddHHmmss>.zip; otherwise it is N_<yyyyMMddHHmmss>.zip.
        String billno = name + "_" + format.format(currentDate);
        if ("export_head".equals(type)) {
            billno = name + "_不含明细_" + format.format(currentDate);
        }
        // 设置文件名
        centerData.set("filename", billno + ".zip");
        centerData.set("handlestate", "1");
        centerData.set("applicant", RequestContext.get().getUserId());
        // Stores query type, invoice type and export type joined by '|'; a missing custom
        // parameter appears as "null" in this string.
        centerData.set("exp_param", queryType + "|" + invoiceType + "|" + type);
        //默认未删除
        centerData.set("delstate", "1");
        //zip文件
        centerData.set("file_type", "1");
        // If a filter cannot be serialized, qfilter_tag is simply left unset and the record is
        // still saved without it.
        try {
            // 尝试去保存筛选条件
            if (qfilters != null) {
                JSONArray array = new JSONArray();
                for (QFilter filter : qfilters) {
                    // Each filter is stored as its serialized string, the same form that
                    // getQFilter rebuilds with QFilter.fromSerializedString.
                    array.add(filter.toSerializedString());
                }
                centerData.set("qfilter_tag", array.toJSONString());
            }
        } catch (Exception e) {
            // ignore
        }
        SaveServiceHelper.save(new DynamicObject[]{centerData});
        // 异步任务
        ThreadPools.executeOnce("ExportOperate_dispatch", () -> {
            // The detail rows are added only inside the background task, after the first save, and
            // each one starts with deal_result "0".
            DynamicObjectCollection detailCollection = centerData.getDynamicObjectCollection("invoice_detail");
            for (Object pk : pkids) {
                DynamicObject detail = detailCollection.addNew();
                detail.set("serial_no", String.valueOf(pk));
                detail.set("deal_result", "0");
            }
            // This second save writes the added detail rows; dealSync is called on the same thread
            // only after it.
            SaveServiceHelper.save(new DynamicObject[]{centerData});
            InvoiceExportService service = new InvoiceExportService();
            service.dealSync();
        });
    }


    /**
     * Builds the query filters in order: the cached "filters" entry, which is a JSON list of
     * serialized QFilter strings, then an org.id "in" filter from the cached current_org_id array,
     * then the user's rim_invoice data-permission filter. The result is empty when none of these
     * is present.
     */
    private List<QFilter> getQFilter(Map<String, Object> customParams) {
        List<QFilter> qfilters = new ArrayList<>(8);
        IPageCache pageCache = plugin.getPageCache();
        // 查询条件
        String qfilterCache = pageCache.get("filters");
        LOGGER.info("getInvoiceId-fiters:{}", qfilterCache);
        if (StringUtils.isNotEmpty(qfilterCache)) {
            List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(qfilterCache, String.class);
            for (String filterStr : qfilterCacheStrList) {
                QFilter qFilter = QFilter.fromSerializedString(filterStr);
                qfilters.add(qFilter);
            }
            // The tax_period override is applied only when cached filters exist, because it sits
            // inside the cached-filters branch.
            JSONObject filters = (JSONObject) customParams.get("filters");
            if (!ObjectUtils.isEmpty(filters)) {
                // For example, cached filters [tax_period >= p1, status = s] with a custom
                // tax_period d become [status = s, tax_period = d].
                qfilters = qfilters.stream().filter(f -> !"tax_period".equals(f.getProperty())).collect(Collectors.toList());
                QFilter taxPeriodFilter = new QFilter("tax_period", "=", filters.getDate("tax_period"));
                qfilters.add(taxPeriodFilter);
            }
        }
        // 组织
        String orgCache = pageCache.get("current_org_id");
        LOGGER.info("getInvoiceId-current_org_id:{}", orgCache);
        if (StringUtils.isNotEmpty(orgCache)) {
            // Each array element is read as a Long, so the cache must hold a JSON array of numeric
            // ids.
            JSONArray array = JSONArray.parseArray(orgCache);
            List<Long> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getLong(i));
            }
            QFilter orgQFilter = new QFilter("org.id", "in", list);
            qfilters.add(orgQFilter);
        }
        //数据权限
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A null result means no data-permission restriction is added.
        QFilter filter = PermissionServiceHelper.getDataPermission(userId, "rim", "rim_invoice");
        if (filter != null) {
            qfilters.add(filter);
        }
        return qfilters;
    }

    /**
     * With no filters at all it returns null, which operate reports as no exportable data, instead
     * of querying every invoice.
     */
    private Object[] getInvoiceId(List<QFilter> qfilters) {
        if (!qfilters.isEmpty()) {
            // At most 100000 primary keys are returned, with no ordering specified.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_invoice", qfilters.toArray(new QFilter[0]), null, 100000);
            return pks.toArray(new Object[0]);
        }
        return null;
    }
}
