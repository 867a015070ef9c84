/*
 * Handles the full-pool invoice import menu. After the base behaviour and checkPermission pass,
 * `operate` either downloads the import template, opens the import-result form as a modal dialog
 * with the close-callback key `importResultCallback`, or does nothing for `import_invoice`, whose
 * work happens in `afterUpload`. `afterUpload` accepts a single Excel upload and opens it through
 * the attachment file service with a decoding wrapper. It passes the stream, file name, URL and an
 * admin flag to ExcelInvoiceUploadHelper with source `full_pool`, and closes the stream
 * afterwards.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 引入服务类
 */
public class ImportOperateService extends InvoiceOperateService {
    /**
     * Records import failures and failures to close the uploaded file stream.
     */
    private static Log logger = LogFactory.getLog(ImportOperateService.class);

    // 模板地址前缀
    private static final String TEMPLATE_DIR = "templates";
    // 模板名称
    private static final String TEMPLATE_NAME = "全票池引入模板.xlsx";

    public ImportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        super.operate();
        // When checkPermission returns false, none of the three branches runs and no message is
        // shown here.
        if (checkPermission()) {
            if ("download_template".equals(type)) {
                // 下载模板
                ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME);
            } else if ("import_invoice".equals(type)) {
                // 引入发票在此不处理
            } else if ("import_result".equals(type)) {
                // 查看引入结果
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setShowTitle(true);
                showParameter.setFormId("rim_collect_import_result");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // When the result form closes, the plugin is called back with the key
                // importResultCallback.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, "importResultCallback");
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        super.afterUpload(evt);
        // Two or more uploaded files are rejected before any of them is read.
        Object[] urls = evt.getUrls();
        if (urls.length >= 2) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("最多只能同时上传一个excel文件", "ImportOperateService_11"
                    , "imc-rim-formplugin"));
            return;
        }
        // With no uploaded URL, nothing happens.
        if (urls.length > 0) {
            // 获取文件名
            String excelUrl = urls[0].toString();
            if (StringUtils.isEmpty(excelUrl)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "ImportOperateService_12", "imc-rim-formplugin"));
                return;
            }
            // The file name is the text after the last '/', so "a/b/c.xlsx" gives "c.xlsx"; with
            // no slash, -1 + 1 = 0 and the whole URL is used.
            int lastSeparator = excelUrl.lastIndexOf('/');
            String fileName = excelUrl.substring(lastSeparator + 1);
            if (!FileUtils.isExcel(fileName)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("只允许导入excel文件", "ImportOperateService_13", "imc-rim-formplugin"));
                return;
            }
            // 获取文件流
            String url = urls[0].toString();
            if (StringUtils.isEmpty(url)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "ImportOperateService_12", "imc-rim-formplugin"));
                return;
            }

            InputStream fileInputStream = null;
            FileService service = FileServiceFactory.getAttachmentFileService();
            // The raw attachment stream is replaced by its decoded wrapper, so the finally block
            // closes the wrapper.
            fileInputStream = service.getInputStream(url);
            fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileInputStream);
            // The admin flag is the result of the permission check for download_template and
            // travels with the file parameters.
            Boolean isAdmin = checkPermission("download_template");
            // 组装引入参数
            JSONObject paramResult = new JSONObject();
            JSONObject fileParam = new JSONObject();
            fileParam.put("fileName", fileName);
            fileParam.put("fileUrl", url);
            fileParam.put("isAdmin", isAdmin);
            try {
                paramResult.put("source", "full_pool");
                // 调用在线引入
                ExcelInvoiceUploadHelper.getResolveResult(fileInputStream, fileParam, null, paramResult);
                // Success is shown once getResolveResult returns; any exception from it is logged
                // and its message is shown instead.
                plugin.getView().showSuccessNotification(ResManager.loadKDString("发票正在引入中，请您耐心等候。您可在【引入发票】的下拉列表中查看进度并下载结果", "ImportOperateService_14"
                        , "imc-rim-formplugin"));
            } catch (Exception e) {
                logger.error(e);
                plugin.getView().showErrorNotification(e.getMessage());
            } finally {
                // The stream is closed whether import succeeded or failed; a close failure is
                // logged and shown as a notification, not rethrown.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        logger.error(e);
                        plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("关闭excel流文件事变%1$s", "ImportOperateService_10"
                                , "imc-rim-formplugin"), e.getMessage()));
                    }
                }
            }

        }
    }

    /**
     * Delegates to the base class only; import-result closing is not handled separately here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

}
