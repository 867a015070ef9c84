/*
 * Runs the Excel-driven invoice selection flow on a form: it downloads the import template, takes
 * one uploaded workbook, matches each row to a stored invoice and writes a result and reason into
 * the workbook. operate either downloads a template or shows the upload history. afterUpload
 * validates the upload, calls selectByExcel and appends an entry to a cached history, which
 * operate later reads back under the same key. selectByExcel opens the rim_deduct_edit modal with
 * a close callback tagged by type, and closedCallBack forwards that form's return data to
 * DeductOperateService.selectInvoice. The invoicetype and querytype custom parameters decide the
 * template layout (selectType) and the cache key throughout.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class SelectInvoiceExcelService extends InvoiceOperateService {

    /**
     * Directory and file names passed to ExcelHelper.downloadTemplate; the first file name is used
     * only when invoicetype is "0" and querytype is deduction or undeduction.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME_VAT = "发票勾选引入模板-增值税.xlsx";
    private static final String TEMPLATE_NAME_CUSTOM = "发票勾选引入模板-海关缴款书.xlsx";
    /**
     * Cache key prefixes chosen by getCacheKey; "resultListCache" is appended, so each invoice
     * type and query type pair keeps its own upload history.
     */
    private static final String VAT_DEDUCT = "vat_deduct_";
    private static final String VAT_UNDEDUCT = "vat_undeduct_";
    private static final String CUSTOM_DEDUCT = "custom_deduct_";
    private static final String CUSTOM_UNDEDUCT = "custom_undeduct_";
    /**
     * Label written into the first appended result column of a row; loaded through ResManager so
     * it follows the user's language.
     */
    private static final String SUCCESS() {
        return ResManager.loadKDString("成功", "SelectInvoiceExcelService_51", "imc-rim-formplugin");
    }

    private static final String FAIL() {
        return ResManager.loadKDString("失败", "SelectInvoiceExcelService_52", "imc-rim-formplugin");
    }

    /**
     * type chooses the branch in operate and is also the action id of the edit form's close
     * callback, which closedCallBack compares against.
     */
    public SelectInvoiceExcelService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // The invoicetype parameter must be present, since toString is called on it directly.
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        Object invoiceType = customParams.get("invoicetype");
        String queryType = (String) customParams.get("querytype");
        // Only these two type values act; any other type does nothing here.
        if ("excel_select_upload".equals(type)) {
            if ("0".equals(invoiceType.toString()) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {
                ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_VAT);
            } else {
                ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_CUSTOM);
            }
        } else if ("excel_select_result".equals(type)) {
            // If the pair matches none of the four prefixes, the key is empty and the bare
            // "resultListCache" entry is read.
            String cacheKey = getCacheKey(invoiceType, queryType);
            String resultListCache = CacheHelper.get(cacheKey + "resultListCache");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setShowTitle(true);
            // The value is the JSON array string written by afterUpload, or null if nothing was
            // cached.
            showParameter.setCustomParam("result", resultListCache);
            showParameter.setFormId("rim_select_excel_result");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // The permission check runs before super.afterUpload, so none of the parent's upload
        // handling runs for a user without the permission.
        boolean permission = checkPermission("excel_select");
        if (!permission) {
            plugin.getView().showErrorNotification(
                    ResManager.loadKDString("无引入清单勾选操作权限", "SelectInvoiceExcelService_53", "imc-rim-formplugin"));
            return;
        }
        super.afterUpload(evt);
        Object[] urls = evt.getUrls();
        // Exactly one file is processed; an empty url array falls through with no message.
        if (urls.length >= 2) {
            plugin.getView().showErrorNotification(
                    ResManager.loadKDString("最多只能同时上传一个excel文件", "SelectInvoiceExcelService_54", "imc-rim-formplugin"));
            return;
        }
        if (urls.length > 0) {
            String excelUrl = urls[0].toString();
            if (StringUtils.isEmpty(excelUrl)) {
                plugin.getView().showErrorNotification(
                        ResManager.loadKDString("找不到文件路径", "SelectInvoiceExcelService_55", "imc-rim-formplugin"));
                return;
            }
            // The file name is the text after the last slash, e.g. ".../dir/list.xlsx" gives
            // "list.xlsx"; with no slash, lastIndexOf returns -1 and the whole URL is used.
            int lastSeparator = excelUrl.lastIndexOf('/');
            String fileName = excelUrl.substring(lastSeparator + 1);
            if (!FileUtils.isExcel(fileName)) {
                plugin.getView().showErrorNotification(
                        ResManager.loadKDString("只允许导入excel文件", "SelectInvoiceExcelService_56", "imc-rim-formplugin"));
                return;
            }
            String url = urls[0].toString();
            if (StringUtils.isEmpty(url)) {
                plugin.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到文件路径", "SelectInvoiceExcelService_55", "imc-rim-formplugin"));
                return;
            }

            // The stored attachment is read and then decoded before parsing; the finally block
            // below closes the resulting stream.
            FileService service = FileServiceFactory.getAttachmentFileService();
            InputStream fileInputStream = service.getInputStream(url);
            fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileInputStream);

            JSONObject fileParam = new JSONObject();
            fileParam.put("fileName", fileName);
            fileParam.put("fileUrl", url);
            Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
            Object invoiceType = customParams.get("invoicetype");
            String queryType = (String) customParams.get("querytype");
            fileParam.put("queryType", queryType);
            // selectType "0" selects the four-column layout with its header on the second row;
            // every other combination uses the three-column layout.
            if ("0".equals(invoiceType.toString()) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {
                fileParam.put("selectType", "0");
            } else {
                fileParam.put("selectType", "1");
            }
            String cacheKey = getCacheKey(invoiceType, queryType);
            // If selectByExcel throws, only its message is shown and the history is not updated.
            try {
                JSONObject resultUrl = selectByExcel(fileInputStream, fileParam);
                //成功和失败都需要更新缓存
                String resultListCache = CacheHelper.get(cacheKey + "resultListCache");
                JSONArray result;
                if (StringUtils.isEmpty(resultListCache)) {
                    result = new JSONArray();
                } else {
                    // Entries whose upload time is more than 30 days before now are dropped before
                    // the new entry is appended, so the list matches the cache lifetime set below.
                    result = JSONArray.parseArray(resultListCache);
                    JSONArray array = new JSONArray();
                    int size = result.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = result.getJSONObject(i);
                        Date uploadTime = obj.getDate("uploadTime");
                        long daysBetween = DateUtils.daysBetween(uploadTime, new Date());
                        if (daysBetween <= 30L) {
                            array.add(obj);
                        }
                    }
                    result = array;
                }
                JSONObject obj = new JSONObject();
                obj.put("fileName", fileName);
                // uploadTime is stored as a Date and parsed back with getDate on the next upload's
                // pruning pass.
                obj.put("uploadTime", new Date());
                obj.put("status", resultUrl.getString("status"));
                obj.put("user", RequestContext.get().getUserName());
                // path is null when selectByExcel returned an empty object because the workbook
                // could not be written.
                obj.put("path", resultUrl.get("resultUrl"));
                result.add(obj);
                // 30 * 24 * 60 * 60 = 2,592,000 seconds, i.e. 30 days.
                CacheHelper.put(cacheKey + "resultListCache", result.toJSONString(), 30 * 24 * 60 * 60);

                String status = resultUrl.getString("status");
                // Status "1" means at least one row was accepted, not that every row succeeded; an
                // empty result has no status and lands in the failure branch.
                if ("1".equals(status)) {
                    plugin.getView().showSuccessNotification(
                            ResManager.loadKDString("引入成功，您可在【引入清单勾选】的下拉列表中查看进度并下载结果", "SelectInvoiceExcelService_57", "imc-rim-formplugin"));
                } else {
                    plugin.getView().showErrorNotification(
                            ResManager.loadKDString("引入失败，您可在【引入清单勾选】的下拉列表中查看进度并下载结果", "SelectInvoiceExcelService_58", "imc-rim-formplugin"));

                }
            } catch (Exception e) {
                plugin.getView().showErrorNotification(e.getMessage());
            } finally {
                // The stream is closed here whether parsing succeeded or threw.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        plugin.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("关闭excel流文件事变%1$s", "SelectInvoiceExcelService_50", "imc-rim-formplugin"),e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Maps the invoice type and query type pair to a prefix; any other pair, e.g. "1" with
     * "readyselect_undeduction", returns "".
     */
    private String getCacheKey(Object invoiceType, String queryType) {
        String cacheKey = "";
        if ("0".equals(invoiceType.toString()) && "deduction".equals(queryType)) {
            cacheKey = VAT_DEDUCT;
        } else if ("0".equals(invoiceType.toString()) && "undeduction".equals(queryType)) {
            cacheKey = VAT_UNDEDUCT;
        } else if ("1".equals(invoiceType.toString()) && "deduction".equals(queryType)) {
            cacheKey = CUSTOM_DEDUCT;
        } else if ("1".equals(invoiceType.toString()) && "undeduction".equals(queryType)) {
            cacheKey = CUSTOM_UNDEDUCT;
        }
        return cacheKey;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id equals type because selectByExcel registers new CloseCallBack(plugin,
        // type).
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        String queryType = (String) customParams.get("querytype");
        if (StringUtils.equals(type, actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The edit form is expected to return a JSONObject; it is enriched with the
                // operation type and this form's querytype before being passed on.
                JSONObject returnDataJSON = (JSONObject) returnData;
                returnDataJSON.put("selectOperationType", "4");
                DeductOperateService deductOperateService = new DeductOperateService(type, null, plugin);

                JSONArray invoices = returnDataJSON.getJSONArray("invoices");

                // The invoices array is read and put back under the same key unchanged.
                returnDataJSON.put("invoices", invoices);
                returnDataJSON.put("queryType", queryType);
                // showResult is passed as a method reference and is called through that reference
                // by DeductOperateService.
                deductOperateService.selectInvoice(returnDataJSON, false, this::showResult);
            }
        }
    }

    /**
     * Stores a fixed localized title in the page cache under "deduct_title" and then delegates
     * display to DeductionUtils.showResult.
     */
    private void showResult(String title) {
        plugin.getPageCache().put("deduct_title", ResManager.loadKDString("EXCEL引入勾选", "SelectInvoiceExcelService_59", "imc-rim-formplugin"));
        DeductionUtils.showResult(plugin);
    }


    /**
     * 通过excel获取发票
     *
     * @param fileInputStream 文件输入流
     * @param fileParam       文件参数
     * @return 勾选结果文件路径
     */
    public JSONObject selectByExcel(InputStream fileInputStream, JSONObject fileParam) {
        // Stays "0" unless at least one row passes every check; returned as the status that
        // afterUpload reports.
        String isSuccess = "0";
        String selectType = fileParam.getString("selectType");
        String queryType = fileParam.getString("queryType");
        // 成功获取抵扣的发票

        JSONArray invoices = new JSONArray();

        // Reassigned for every row; each invoice query is limited to records whose delete field is
        // "1".
        QFilter delete;
        try {
            // WorkbookFactory detects the workbook format from the stream, and only the first
            // sheet is read.
            Workbook workbook = WorkbookFactory.create(fileInputStream);
            if (null != workbook) {
                Sheet sheet = workbook.getSheetAt(0);
                //增值税模板的表头在第二行，其余模板在第一行
                int fieldRowNo = 0;
                // For selectType "0" the header is at row index 1 and data starts at index 2;
                // otherwise at 0 and 1.
                int valueRowNo = 1;
                if ("0".equals(selectType)) {
                    fieldRowNo = 1;
                    valueRowNo = 2;
                }
                Row row = sheet.getRow(fieldRowNo);
                // getLastRowNum is zero-based, so adding 1 gives an exclusive bound; a last row at
                // index 10 gives rowNum 11 and the loop runs up to index 10.
                int rowNum = sheet.getLastRowNum() + 1;
                int cellNum = row.getPhysicalNumberOfCells();
                // A wrong column count throws here, but the outer catch replaces this message with
                // the generic invalid-template message.
                if (("0".equals(selectType) && cellNum != 4) || ("1".equals(selectType) && cellNum != 3)) {
                    throw new MsgException("0001", ResManager.loadKDString("模板有误", "SelectInvoiceExcelService_60", "imc-rim-formplugin"));
                }
                // Result and reason headers go right after the template columns, e.g. columns 4
                // and 5 for the four-column layout.
                setCellValue(sheet.getRow(fieldRowNo), cellNum, ResManager.loadKDString("引入结果", "SelectInvoiceExcelService_61", "imc-rim-formplugin"));
                setCellValue(sheet.getRow(fieldRowNo), cellNum + 1, ResManager.loadKDString("原因", "SelectInvoiceExcelService_62", "imc-rim-formplugin"));

                // Missing rows are skipped and get no result cells.
                for (int i = valueRowNo; i < rowNum; i++) {
                    if (sheet.getRow(i) == null) {
                        continue;
                    }
                    String operateType = "deduction_select";
                    String undeductReason = "";
                    // 是否勾选
                    String isSelect = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(0));
                    // 发票代码
                    String invoiceCode = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(1));
                    DynamicObject invoiceObject;
                    delete = new QFilter("delete", "=", "1");
                    // In this layout column 2 is the invoice number and column 3 is the reason; in
                    // the other layout column 1 is matched as the number and column 2 is the
                    // reason.
                    if ("0".equals(selectType)) {
                        // 发票号码
                        String invoiceNo = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(2));

                        // 不抵扣原因
                        undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(3));

                        // For undeduction a reason is required; checks run in order, so a row
                        // missing required fields reports that first.
                        boolean flag = "undeduction".equals(queryType) && StringUtils.isEmpty(undeductReason);
                        if (StringUtils.isEmpty(isSelect) || StringUtils.isEmpty(invoiceNo)) {
                            this.setCellValue(sheet.getRow(i), cellNum, FAIL());
                            this.setCellValue(sheet.getRow(i), (cellNum + 1), ResManager.loadKDString("未填写必填字段", "SelectInvoiceExcelService_63", "imc-rim-formplugin"));
                            continue;
                        } else if (flag) {
                            this.setCellValue(sheet.getRow(i), cellNum, FAIL());
                            this.setCellValue(sheet.getRow(i), (cellNum + 1), ResManager.loadKDString("不抵扣勾选须填写不抵扣原因", "SelectInvoiceExcelService_64", "imc-rim-formplugin"));
                            continue;
                        }
                        // Only the exact localized "否" switches to unselect; any other non-empty
                        // value selects the invoice.
                        if (ResManager.loadKDString("否", "SelectInvoiceExcelService_65", "imc-rim-formplugin").equals(isSelect)) {
                            operateType = "deduction_unselect";
                        }

                        //通过发票代码和发票号码查询发票
                        String queryFields = MetadataUtil.getFields("rim_invoice");
                        QFilter code = new QFilter("invoice_code", "=", invoiceCode);
                        QFilter no = new QFilter("invoice_no", "=", invoiceNo);
                        // queryOne returns a single matching invoice, or null when none matches.
                        invoiceObject = QueryServiceHelper.queryOne("rim_invoice", queryFields, new QFilter[]{code, no, delete});
                    } else {
                        // 不抵扣原因
                        undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(2));
                        boolean flag = "undeduction".equals(queryType) && StringUtils.isEmpty(undeductReason);
                        if (StringUtils.isEmpty(isSelect) || StringUtils.isEmpty(invoiceCode)) {
                            this.setCellValue(sheet.getRow(i), cellNum, FAIL());
                            this.setCellValue(sheet.getRow(i), (cellNum + 1), ResManager.loadKDString("未填写必填字段", "SelectInvoiceExcelService_63", "imc-rim-formplugin"));
                            continue;
                        } else if (flag) {
                            this.setCellValue(sheet.getRow(i), cellNum, FAIL());
                            this.setCellValue(sheet.getRow(i), (cellNum + 1), ResManager.loadKDString("不抵扣勾选须填写不抵扣原因", "SelectInvoiceExcelService_64", "imc-rim-formplugin"));
                            continue;
                        }
                        if (ResManager.loadKDString("否", "SelectInvoiceExcelService_65", "imc-rim-formplugin").equals(isSelect)) {
                            operateType = "deduction_unselect";
                        }

                        //通过票号查询发票
                        String queryFields = MetadataUtil.getFields("rim_invoice");
                        // In this layout the column 1 value is matched against invoice_no.
                        QFilter no = new QFilter("invoice_no", "=", invoiceCode);
                        invoiceObject = QueryServiceHelper.queryOne("rim_invoice", queryFields, new QFilter[]{no, delete});
                    }
                    if (invoiceObject == null) {
                        this.setCellValue(sheet.getRow(i), cellNum, FAIL());
                        this.setCellValue(sheet.getRow(i), (cellNum + 1), ResManager.loadKDString("发票不存在，请核对或采集至全票池", "SelectInvoiceExcelService_66", "imc-rim-formplugin"));
                        continue;
                    }

                    // 校验发票类型
                    Long invoiceType = invoiceObject.getLong("invoice_type");
                    List<Long> deductionTypes = Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes());
                    // Because && binds tighter than ||, this reads as (layout 0 and (not a
                    // deduction type or HGJKS)) or (layout 1 and not HGJKS), so each layout
                    // accepts only its own invoice types.
                    if ("0".equals(selectType) && (!deductionTypes.contains(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType))
                            || "1".equals(selectType) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                        this.setCellValue(sheet.getRow(i), cellNum, FAIL());
                        this.setCellValue(sheet.getRow(i), (cellNum + 1), ResManager.loadKDString("不支持勾选的发票类型", "SelectInvoiceExcelService_67", "imc-rim-formplugin"));
                        continue;
                    }
                    //校验当前用户是否有该发票所属核算组织的权限
                    Long org = invoiceObject.getLong("org");
                    // getOrgFlag asks for the permitted organisations again for every row.
                    boolean orgFlag = getOrgFlag(org);
                    if (!orgFlag) {
                        this.setCellValue(sheet.getRow(i), cellNum, FAIL());
                        this.setCellValue(sheet.getRow(i), (cellNum + 1), ResManager.loadKDString("无该发票所属核算组织的权限，无法勾选", "SelectInvoiceExcelService_68", "imc-rim-formplugin"));
                        continue;
                    }

                    String deductionFlag = invoiceObject.getString("deduction_flag");
                    // Only deduction_flag "0" is rejected; any other value passes.
                    if ("0".equals(deductionFlag)) {
                        this.setCellValue(sheet.getRow(i), cellNum, FAIL());
                        this.setCellValue(sheet.getRow(i), (cellNum + 1), ResManager.loadKDString("该发票不可抵扣", "SelectInvoiceExcelService_69", "imc-rim-formplugin"));
                        continue;
                    }
                    // An accepted row gets only the success label; its reason cell stays empty.
                    Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                    invoiceMap.put("operateType", operateType);
                    // The reason text is converted to its code; for a selected VAT row with no
                    // reason this is "".
                    invoiceMap.put("undeductReason", getUndeductReasonCode(undeductReason));
                    invoices.add(invoiceMap);
                    isSuccess = "1";
                    this.setCellValue(sheet.getRow(i), cellNum, SUCCESS());
                }
                // deductName starts as the deduction label, switches for undeduction query types,
                // and is then overridden by deductionPurpose "2" or "3".
                String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType);
                String deductName = ResManager.loadKDString("抵扣勾选", "SelectInvoiceExcelService_70", "imc-rim-formplugin");

                boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
                if (checkUndeduction) {
                    deductName = ResManager.loadKDString("不抵扣勾选", "SelectInvoiceExcelService_71", "imc-rim-formplugin");
                }

                if ("2".equals(deductionPurpose)) {
                    deductName = ResManager.loadKDString("不抵扣勾选", "SelectInvoiceExcelService_71", "imc-rim-formplugin");
                } else if ("3".equals(deductionPurpose)) {
                    deductName = ResManager.loadKDString("退税勾选", "SelectInvoiceExcelService_72", "imc-rim-formplugin");
                }
                //成功获取抵扣的发票需要打开编辑界面，等待下一步的校验
                if (invoices.size() > 0) {

                    JSONObject param = new JSONObject();
                    FormShowParameter showParameter = new FormShowParameter();
                    param.put("deductionPurpose", deductionPurpose);
                    param.put("deductName", deductName);
                    param.put("invoices", invoices);
                    param.put("operatetype", type);
                    param.put("querytype", queryType);
                    if ("0".equals(selectType)) {
                        param.put("invoicetype", 0);
                    } else {
                        // The edit form receives 0 for the four-column layout and the HGJKS code
                        // for the other.
                        param.put("invoicetype", InputInvoiceTypeEnum.HGJKS.getCode());
                    }
                    showParameter.setCustomParams(param);
                    showParameter.setFormId("rim_deduct_edit");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The close callback carries type as its action id, which closedCallBack
                    // matches on.
                    CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                    showParameter.setCloseCallBack(closeCallBack);
                    showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "SelectInvoiceExcelService_73", "imc-rim-formplugin"), deductName));
                    plugin.getView().showForm(showParameter);
                }
                // If writing fails, bytes stays null and the method falls through to return an
                // empty JSONObject.
                byte[] bytes = null;
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    workbook.write(os);
                    bytes = os.toByteArray();
                } catch (IOException e) {

                }
                if (null != bytes) {
                    // The annotated workbook is saved in the temp file cache for 30 days under a
                    // batch-number file name, and its URL is returned as resultUrl.
                    String exportFileName = UUID.getBatchNo() + ".xlsx";
                    JSONObject result = new JSONObject();
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        result.put("resultUrl", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, in, 30 * 24 * 60 * 60));
                    }
                    result.put("status", isSuccess);
                    return result;
                }
            }
        } catch (Exception e) {
            // Every exception in this block, including the template check and query failures,
            // surfaces as this single message.
            throw new MsgException("0001", ResManager.loadKDString("模板无效，需要使用系统下载的模板", "SelectInvoiceExcelService_74", "imc-rim-formplugin"));
        }
        return new JSONObject();
    }

    /**
     * 判断当前用户是否有该核算组织的权限
     *
     * @return flag
     */
    private boolean getOrgFlag(Long org) {
        // Fetches the organisations the current user holds the given permission item for on
        // rim_invoice.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", "47150e89000000ac");
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        // Full organisation permission allows every organisation; otherwise the invoice's org must
        // be in the returned list.
        if (isAdmin || hasPermOrgs.contains(org)) {
            //管理员权限，直接返回，不用过滤
            return true;
        }
        return false;
    }

    /**
     * Maps the five fixed reason texts to codes "1" to "5", e.g. "其他" becomes "5"; empty or
     * unrecognised text becomes "".
     */
    private String getUndeductReasonCode(String undeductReason) {
        String code;
        switch (undeductReason) {
            case "用于非应税项目":
                code = "1";
                break;
            case "用于免税项目":
                code = "2";
                break;
            case "用于集体福利或者个人消费":
                code = "3";
                break;
            case "遭受非正常损失":
                code = "4";
                break;
            case "其他":
                code = "5";
                break;
            default:
                code = "";
        }
        return code;
    }

    /**
     * Does nothing for a missing row or empty text; createCell replaces any cell already at that
     * index.
     */
    private static void setCellValue(Row row, int cellIndex, String val) {
        if (null == row || kd.bos.dataentity.utils.StringUtils.isEmpty(val)) {
            return;
        }
        row.createCell(cellIndex).setCellValue(val);
    }
}
