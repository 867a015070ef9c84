/*
 * Drives a dialog that imports tax-bureau invoice Excel files for deduction, non-deduction or
 * statistical-confirmation selection. The Excel type arrives in the form's custom parameters and
 * is kept in the page cache, where the later events read it. The upload listener stores the chosen
 * file's URL and name in the model. The OK button then validates the tax period, file,
 * organisation and its tax number, opens the workbook and resolves it sheet by sheet into invoice
 * JSON. Validated invoices are saved under a new batch id, and a background task is queued for
 * them; a result object with a code is returned to the parent and the dialog closes whether
 * parsing succeeded or failed.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.util.io.IOUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.helper.ExcelInvoiceImportUtil;
import kd.imc.rim.common.invoice.deduction.DealInputTableTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class TaxInvoiceImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(TaxInvoiceImportPlugin.class);

    // 导入文件类型
    public static final String EXCEL_TYPE = "excelType";
    // 组织
    public static final String ORG = "org";
    // 税期
    public static final String TAX_PERIOD = "tax_period";
    // 重新上传文件
    public static final String BTN_RESET_FILE = "btn_reset_file";
    // 抵扣模版上传
    public static final String BTN_UPLOAD = "btnok";
    // 选择文件
    public static final String BTN_FILE_UPLOAD = "btn_file_upload";
    // 取消
    public static final String BTN_CANCEL = "btncancel";
    // 文件路径
    public static final String UPLOAD_FILEPATH = "filepath";
    // 文件名
    public static final String UPLOAD_FILENAME = "filename";
    // 上传文件信息控制
    public static final String UPLOAD_FILEPANEL = "filepanel";
    // 文件上传面板
    public static final String UPLOAD_PANEL = "uploadpanel";

    /**
     * Required fields for the deduction template, handed to the invoice check as the field set of
     * sheet 0.
     */
    private static Set<String> deductCheckSet = Sets.newHashSet(
            "checkFlag",
            "invoiceDate",
            "invoiceAmount",
            "totalTaxAmount",
            "effectiveTaxAmount",
            "buyerTaxNo",
            "invoiceType");
    /**
     * Required fields for the non-deduction template; unlike the deduction set it asks for the
     * seller name and tax number instead of the buyer tax number.
     */
    private static Set<String> notDeductCheckSet = Sets.newHashSet(
            "checkFlag",
            "invoiceDate",
            "salerName",
            "salerTaxNo",
            "invoiceAmount",
            "totalTaxAmount",
            "effectiveTaxAmount",
            "invoiceType");
    /**
     * Required fields for the first sheet of a statistical-confirmation file.
     */
    private static Set<String> mustFirstSheetSet = Sets.newHashSet(
            "invoiceDate",
            "invoiceAmount",
            "totalTaxAmount",
            "invoiceType");
    /**
     * Required fields for the second sheet of a statistical-confirmation file, which resolveExcel
     * parses with the "customs" import type.
     */
    private static Set<String> mustSecondSheetSet = Sets.newHashSet(
            "invoiceNo",
            "invoiceDate",
            "totalTaxAmount");


    /**
     * Description:页面创建数据方法
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller must pass the Excel type; without it the dialog fails at creation, so every
        // later step can assume a non-blank type.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String excelType = (String) customParams.get(EXCEL_TYPE);
        if (StringUtils.isBlank(excelType)) {
            throw new MsgException("0001", ResManager.loadKDString("导入Excel文件类型不能为空", "DeductInvoiceImportPlugin_12", "imc-rim-common", new Object[]{}));
        }
        //默认登录用户的核算组织
        this.getModel().setValue(ORG, RequestContext.get().getOrgId());
        // Cached because afterBindData, excelUpload and resolveExcel read the type from the page
        // cache rather than from the show parameters.
        getPageCache().put(EXCEL_TYPE, excelType);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The file info panel stays hidden until upload() shows it after a file is chosen.
        this.getView().setVisible(Boolean.FALSE, new String[]{UPLOAD_FILEPANEL});
        // 统计确认导入excel的时候不显示税期
        if ("import_authenticate_excel".equals(getPageCache().get(EXCEL_TYPE))) {
            // Statistical-confirmation imports never read the tax period, so excelUpload skips its
            // check for this type.
            this.getView().setVisible(false, new String[]{TAX_PERIOD});
        }
        super.afterBindData(e);
    }

    /**
     * Description:注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{BTN_RESET_FILE, BTN_UPLOAD, BTN_CANCEL});
        // The file picker is an Image control; registering this plugin routes its upload events to
        // upload().
        Image uploadImage = this.getControl(BTN_FILE_UPLOAD);
        uploadImage.addUploadListener(this);
    }

    /**
     * Description:监听
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        switch (c.getKey()) {
            // 重新选择文件
            case BTN_RESET_FILE:
            // Reset and cancel share one path: both delete the uploaded file and restore the empty
            // upload panel, and neither closes the dialog here.
            case BTN_CANCEL:
                resetFile();
                break;
            // 导入
            case BTN_UPLOAD:
                excelUpload();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }


    /**
     * 导入excel
     */
    protected void excelUpload() {
        // Start time for the total-duration log written after parsing.
        long t = System.currentTimeMillis();
        JSONObject param = new JSONObject();
        String excelType = getPageCache().get(EXCEL_TYPE);
        Date tax_period = (Date) getModel().getValue(TAX_PERIOD);
        String taxPeriod = null;
        InputStream fileInputStream = null;
        // Single result object returned to the parent; resolveExcel receives it, and the catch
        // below overwrites its code on failure.
        JSONObject result = new JSONObject();
        try {
            //税期
            if ("import_deduct_excel".equals(excelType) || "import_not_deduct_excel".equals(excelType)) {
                // The tax period is required only for the deduction and non-deduction types,
                // matching the field being hidden for statistical confirmation.
                if (Objects.isNull(tax_period)) {
                    throw new MsgException("0001", ResManager.loadKDString("税期不能为空", "DeductInvoiceImportPlugin_13", "imc-rim-common", new Object[]{}));
                }
                // Formatted as six digits, year followed by two-digit month; analyzeTaxExcelDeduct
                // copies it into every non-authentication invoice.
                taxPeriod = DateUtils.format(tax_period, "yyyyMM");
                param.put("taxPeriod", taxPeriod);
            }
            param.put("excelType", excelType);
            //获取上传文件地址
            String filepath = (String) getModel().getValue(UPLOAD_FILEPATH);
            // Empty until upload() stores a URL, and cleared again by resetFile().
            if (StringUtils.isBlank(filepath)) {
                throw new MsgException("0001", ResManager.loadKDString("请上传数据文件后操作", "DeductInvoiceImportPlugin_14", "imc-rim-common", new Object[]{}));
            }
            //组织
            DynamicObject orgObject = (DynamicObject) getModel().getValue(ORG);
            if (Objects.isNull(orgObject)) {
                throw new MsgException("0001", ResManager.loadKDString("核算组织不能为空", "DeductInvoiceImportPlugin_15", "imc-rim-common", new Object[]{}));
            }
            //核算组织id
            long orgId = orgObject.getLong("id");
            param.put("orgId", orgId);
            param.put("filePath", filepath);
            // 选择的组织的税号
            String taxNoByOrgId = TenantUtils.getTaxNoByOrgId(orgId);
            // 税号不能为空
            if (StringUtils.isBlank(taxNoByOrgId)) {
                throw new MsgException("0001", ResManager.loadKDString("所选组织无税号信息", "DeductInvoiceImportPlugin_16", "imc-rim-common", new Object[]{}));
            }
            param.put("taxNoInput", taxNoByOrgId);
            //获取上传文件名称
            Object fileName = getView().getModel().getValue(UPLOAD_FILENAME);
            param.put("fileName", fileName);
            FileService service = FileServiceFactory.getAttachmentFileService();
            // Success code set before parsing; any exception below replaces it with 0001 and the
            // exception message.
            result.put("code", "0000");
            fileInputStream = service.getInputStream(filepath);
            // Apache POI's WorkbookFactory detects the workbook format from the stream itself.
            Workbook book = WorkbookFactory.create(fileInputStream);
            resolveExcel(book, param, result);
        } catch (Exception e) {
            logger.error("解析excel异常，message: " + e.getMessage(), e);
            result.put("code", "0001");
            result.put("message", e.getMessage());
        } finally {
            // Closed in finally so the stream is released even when validation or parsing throws.
            IOUtils.closeQuietly(fileInputStream);
        }
        logger.info(String.format("%s抵扣、不抵扣，excel解析导入，总耗时%s", RequestContext.get().getTraceId(), System.currentTimeMillis() - t));
        // The parent gets the result in both the success and the failure case, then the dialog
        // closes.
        getView().returnDataToParent(result);
        getView().close();
    }


    private JSONObject resolveExcel(Workbook book, JSONObject param, JSONObject result) {
        try {
            if (book == null) {
                throw new MsgException("0001", ResManager.loadKDString("文件不存在，请重新上传", "DeductInvoiceImportPlugin_0", "imc-rim-common", new Object[]{}));
            }
            //sheet数量
            int sheetCounts = book.getNumberOfSheets();
            // 获取第一个sheet
            Sheet sheet = book.getSheetAt(0);
            if (sheet == null) {
                throw new MsgException("0001", ResManager.loadKDString("导入的数据格式有误(sheet信息为空)，请按照下载的excel模板填写", "DeductInvoiceImportPlugin_1", "imc-rim-common", new Object[]{}));
            }
            String excelType = param.getString("excelType");
            //起始第几行开始解析 默认从第二行
            int baseInfoRow = 1;
            int fieldNameRow = 0;
            Sheet sheetSecond = null;
            // 导入类型
            String type = "deduct";
            //统计确认时会有两个sheet 授权抵扣tab  与 海关缴款书tab
            if("import_authenticate_excel".equals(excelType)){
                baseInfoRow = 3;
                fieldNameRow = 2;
                type = "auth";
                // With a single sheet only the first sheet is processed; a second sheet must have
                // a non-empty first cell in its field-name row.
                if (sheetCounts >= 2) {
                    sheetSecond = book.getSheetAt(1);
                    if (sheetSecond == null) {
                        throw new MsgException("0001", ResManager.loadKDString("读取第二个sheet失败","DeductInvoiceImportPlugin_7",
                                "imc-rim-common", new Object[]{}));
                    } else {
                        //字段名列
                        Row fieldRow = sheetSecond.getRow(fieldNameRow);
                        if (fieldRow == null || fieldRow.getCell(0) == null) {
                            throw new MsgException("0001", ResManager.loadKDString("第二个sheet，导入的数据格式有误（%1$s的首行信息为空），请按照下载的excel模板填写","DeductInvoiceImportPlugin_8",
                                    "imc-rim-common", new Object[]{}));
                        }
                    }
                }
            }
            // 获取第一个sheet，用来取字段信息
            Row baseRow = sheet.getRow(fieldNameRow);
            // The header row of the first sheet must exist and have a first cell, otherwise the
            // template is treated as malformed.
            if (baseRow == null || baseRow.getCell(0) == null) {
                String msg = String.format(ResManager.loadKDString("导入的数据格式有误（%1$s的首行信息为空），请按照下载的excel模板填写",
                        "DeductInvoiceImportPlugin_11", "imc-rim-common", new Object[]{}), sheet);
                throw new MsgException("0001", msg);
            }
            // 获取表格数据，首行排除  校验  转换后发票json数组
            JSONObject[] invoiceArray = analyzeTaxExcelDeduct(sheet, param, baseInfoRow, fieldNameRow, type);
            JSONObject[] invoiceArraySecond = null;
            if (sheetSecond != null) {
                // 获取表格数据，首行排除  校验  转换后发票json数组
                invoiceArraySecond = analyzeTaxExcelDeduct(sheetSecond, param, baseInfoRow, fieldNameRow, "customs");
            }
            // 设施字段校验，根据不同模板判断调用校验
            Set<String> checkFiledSet = null;
            Map<Integer, JSONObject[]> checkDataParam = new HashMap<>();
            Map<Integer, Set<String>> checkFieldMap = new HashMap<>();
            // Deduction and non-deduction imports need data on sheet 0; the required-field set is
            // chosen by type and keyed by sheet index 0.
            if ("import_deduct_excel".equals(excelType) || "import_not_deduct_excel".equals(excelType)) {
                // 数据没有解析到，则抛出异常
                if (ObjectUtils.isEmpty(invoiceArray)) {
                    throw new MsgException("0002", ResManager.loadKDString("关键字段缺失！请检查文件是否有发票数据", "DeductInvoiceImportPlugin_6", "imc-rim-common", new Object[]{}));
                }
                // 根据不同文件类别处理
                if ("import_deduct_excel".equals(excelType)) {
                    checkFiledSet = deductCheckSet;
                } else {
                    checkFiledSet = notDeductCheckSet;
                }
                checkDataParam.put(0, invoiceArray);
                checkFieldMap.put(0, checkFiledSet);
            } else if ("import_authenticate_excel".equals(excelType)) {
                // 数据没有解析到，则抛出异常
                if (ObjectUtils.isEmpty(invoiceArray) && ObjectUtils.isEmpty(invoiceArraySecond)) {
                    throw new MsgException("0002", ResManager.loadKDString("关键字段缺失！请检查文件是否有发票数据", "DeductInvoiceImportPlugin_6", "imc-rim-common", new Object[]{}));
                }
                if (!ObjectUtils.isEmpty(invoiceArray)) {
                    checkDataParam.put(0, invoiceArray);
                    checkFieldMap.put(0, mustFirstSheetSet);
                }
                if (!ObjectUtils.isEmpty(invoiceArraySecond)) {
                    checkDataParam.put(1, invoiceArraySecond);
                    checkFieldMap.put(1, mustSecondSheetSet);
                }
            } else {
                throw new MsgException("0001", ResManager.loadKDString("请从抵扣勾选/不抵扣、统计确认，进行导入发票文件", "DeductInvoiceImportPlugin_4", "imc-rim-common", new Object[]{}));
            }

            // 发票字段校验
            invoiceArray = ExcelInvoiceImportUtil.checkInvoice(book, param, checkFieldMap, fieldNameRow,checkDataParam);
            if (ObjectUtils.isEmpty(invoiceArray)) {
                throw new MsgException("0001",ResManager.loadKDString("需要导入的发票数据为空！请到'查看发票引入结果'，查看结果", "DeductInvoiceImportPlugin_2", "imc-rim-common", new Object[]{}));
            }
            // The buyer tax number of the first returned invoice is used for the whole batch.
            String buyerTaxNo = invoiceArray[0].getString("buyerTaxNo");
            // 生成批次号
            String uuid = randomUUID();
            // Converts the object array into a JSONArray by serialising it to a JSON string and
            // parsing it back.
            JSONArray jsonInvoiceArray = JSONArray.parseArray(JSONObject.toJSONString(invoiceArray));
            // 输入核算组织
            Long orgId = (Long) param.get("orgId");
            // 数据入库，
            DeductionUtils.saveInvoiceToInputTable(jsonInvoiceArray, orgId, buyerTaxNo, uuid, CollectTypeEnum.TAX_EXCEL_IMPORT.getName(), CollectTypeEnum.TAX_EXCEL_IMPORT.getCode(), "1");

            //加入到进度条查询线程池
            DealInputTableTask dealTask = new DealInputTableTask(RequestContext.get(), uuid);
            // The task is queued with the current request context and the batch id; processing
            // continues after this method returns and the dialog closes.
            ThreadPools.executeOnce("InvoiceDownProgressPool-deduct", dealTask);
            logger.info("抵扣/非抵扣转换完成，已输出到 发票引入结果");
            return result;
        } catch (Exception e) {
            logger.error("解析excel异常：", e);
            if (e instanceof MsgException) {
                MsgException ex = (MsgException) e;
                String errorCode = ex.getErrorCode();
                // Errors coded 0002 (no invoice data) or 0003 (buyer tax number mismatch) keep
                // their own message; every other failure becomes the generic template-changed
                // message with the cause attached.
                if ("0003".equals(errorCode) || "0002".equals(errorCode)) {
                    throw new MsgException(e.getMessage());
                }
            }
            throw new MsgException(e, ResManager.loadKDString("解析失败，税局模板可能已经变化，请联系管理员处理", "DeductInvoiceImportPlugin_3", "imc-rim-common", new Object[]{}));
        }
    }

    /**
     * 随机生成uuid
     *
     * @return 去掉连字符的小写uuid
     */
    public static synchronized String randomUUID() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        return uuid.toLowerCase();
    }


    /**
     * 解析和校验发票excel数据
     *
     * @param sheet      解析的sheet
     * @param param      参数
     * @param firstRow   起始第几行开始解析
     * @param baseRow    字段名在第几行
     * @param importType 获取发票字段的类型
     * @return 发票json数组
     */
    private JSONObject[] analyzeTaxExcelDeduct(Sheet sheet, JSONObject param, int firstRow, int baseRow, String importType) {
        logger.info("抵扣/不抵扣、统计确认， 解析excel开始");
        long t = System.currentTimeMillis();
        //发票数据起始第几行开始解析
        int start = firstRow;
        //终止行
        int end = sheet.getLastRowNum();
        //所选组织税号
        String taxNoInput = param.getString("taxNoInput");
        // 导入类型
        String excelType = param.getString("excelType");
        String deductionPurpose = null;
        boolean checkNotDeductType = false;
        //发票公共默认字段
        JSONObject commonDeductInvoice = new JSONObject();
        // Deduction sets purpose "1"; non-deduction sets "2" and turns on the non-deduction check
        // flag passed to the row converter.
        if ("import_deduct_excel".equals(excelType) || "import_not_deduct_excel".equals(excelType)) {
            if ("import_deduct_excel".equals(excelType)) {
                //抵扣
                deductionPurpose = "1";
            } else {
                //不抵扣
                deductionPurpose = "2";
                checkNotDeductType = true;
            }
            // Shared fields collected here are handed to the row converter together with the row
            // range.
            commonDeductInvoice.put("deductionPurpose", deductionPurpose);
            commonDeductInvoice.put("checkAuthenticateFlag", "0");
            commonDeductInvoice.put("manageStatus", "0");
            commonDeductInvoice.put("taxPeriod", param.getString("taxPeriod"));
        } else if ("import_authenticate_excel".equals(excelType)) {
            // Statistical-confirmation rows are marked for deduction with fixed check and
            // authentication flags, and the buyer details are read from the sheet.
            deductionPurpose = "1";
            commonDeductInvoice.put("deductionPurpose", deductionPurpose);
            commonDeductInvoice.put("manageStatus", "0");
            commonDeductInvoice.put("checkFlag", "1");
            commonDeductInvoice.put("authenticateFlag", "2");
            commonDeductInvoice.put("checkAuthenticateFlag", "1");
            getBuyerInfo(sheet,importType, commonDeductInvoice);
            //所选组织对应的税号和导入的发票的购方税号一致才能导入
            String buyerTaxNo = commonDeductInvoice.getString("buyerTaxNo");
            // taxNoInput is non-blank because excelUpload rejects a blank one; a missing or
            // different buyer tax number on the sheet raises error 0003.
            if (!taxNoInput.equals(buyerTaxNo)) {
                throw new MsgException("0003", ResManager.loadKDString("购方税号和所选组织税号不一致，请检查", "DeductInvoiceImportPlugin_10", "imc-rim-common", new Object[]{}));
            }
            // Statistical confirmation always reads field names from row 2 and data from row 3,
            // whatever the caller passed.
            start = 3;
            baseRow = 2;
        } else {
            // 导入类型不正确，抛出异常
            throw new MsgException("0001", ResManager.loadKDString("请从抵扣勾选/不抵扣、统计确认，进行导入发票文件", "DeductInvoiceImportPlugin_4", "imc-rim-common", new Object[]{}));
        }
        Row baseInvoiceRow = sheet.getRow(baseRow);
        //获取字段名与excel列的map
        JSONObject[] invoiceArray = ExcelInvoiceImportUtil.getInvoiceObjectArray(sheet, importType, start, end, baseInvoiceRow, commonDeductInvoice, checkNotDeductType, taxNoInput);
        logger.info("抵扣/不抵扣、统计确认， 解析excel完成");
        logger.info("抵扣/不抵扣、统计确认, 解析excel耗时: {}", System.currentTimeMillis() - t);
        return invoiceArray;
    }

    /**
     * Reads the taxpayer row (row 1) of a statistical-confirmation sheet as label/value pairs side
     * by side, storing each value under the invoice field name mapped from its label.
     */
    private static void getBuyerInfo(Sheet sheet, String importType, JSONObject invoice) {
        // sheet第二行为纳税人信息
        Row buyerInfoRow = sheet.getRow(1);
        // Example: labels in columns 0 and 2 with values in columns 1 and 3; j visits 0 and 2,
        // because the j++ at the end plus the loop step skip each value cell.
        for (int j = 0; j < buyerInfoRow.getLastCellNum(); j++) {
            Cell tempCell = buyerInfoRow.getCell(j);
            if (null == tempCell) {
                continue;
            }
            // 统计确认导入模板 纳税人信息是单独一行的key value 可以按顺序拿到  key，value都不应该为空
            String taxInfoName = tempCell.getStringCellValue();
            // Blank label cells are skipped one cell at a time, so a pair may start in any column.
            if (kd.bos.dataentity.utils.StringUtils.isBlank(taxInfoName)) {
                continue;
            }
            // 纳税人信息的value在 key的下一个list，所以拿到纳税人信息的key值判断有值的情况下，同一行下一个list拿到value，没有则跳过下一个list
            Cell tempCellNext = buyerInfoRow.getCell(j + 1);
            String taxInfoValue = tempCellNext.getStringCellValue();
            if (kd.bos.dataentity.utils.StringUtils.isBlank(taxInfoName)) {
                throw new MsgException("0001", ResManager.loadKDString("统计确认发票数据导入--纳税人信息没有对应", "ExcelInvoiceUploadHelper_23", "imc-rim-common", new Object[]{}));
            }
            // The label text is translated to an invoice field key according to the import type,
            // e.g. the buyer tax number label ends up as the buyerTaxNo key read by
            // analyzeTaxExcelDeduct.
            String invoiceFieldKey = ExcelInvoiceImportUtil.invoiceCell2Name(taxInfoName, importType);
            invoice.put(invoiceFieldKey, taxInfoValue);
            j++;
        }
    }

    /**
     * Description:清除文件信息
     */
    protected void resetFile() {
        String filePath = (String) this.getView().getModel().getValue(UPLOAD_FILEPATH);
        // Deletes the stored upload, then clears the name and path so excelUpload rejects the form
        // until a new file is chosen.
        FileUploadUtils.delete(filePath);

        this.getView().getModel().setValue(UPLOAD_FILENAME, "");
        this.getView().getModel().setValue(UPLOAD_FILEPATH, "");
        this.getView().setVisible(Boolean.FALSE, new String[]{UPLOAD_FILEPANEL});
        // Brings the panel state back to what afterBindData set up, with the file info panel
        // hidden.
        this.getView().setVisible(Boolean.TRUE, new String[]{UPLOAD_PANEL});
    }

    /**
     * Description: 选择上传文件后
     */
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is used when several are delivered.
        if (urls.length > 0) {
            String url = (String) urls[0];
            this.getView().setVisible(Boolean.TRUE, new String[]{UPLOAD_FILEPANEL});
            this.getView().setVisible(Boolean.FALSE, new String[]{UPLOAD_PANEL});
            // The file name is the text after the last '/'; for "dir/inv.xlsx" that gives
            // "inv.xlsx", and a URL without '/' is used whole because lastIndexOf returns -1.
            this.getModel().setValue(UPLOAD_FILENAME, url.substring(url.lastIndexOf('/') + 1));
            this.getModel().setValue(UPLOAD_FILEPATH, url);
        }
    }
}
