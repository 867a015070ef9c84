/*
 * List page for records of "rim_invoice_file". Clicking a hyperlink column whose name ends in
 * "url" reads that column for the clicked record and opens a preview of the attachment. The
 * "createimage" toolbar item works on exactly one selected record. If the record has an OFD file,
 * it builds a JPG snapshot from it and, when a PDF URL is also set, a PDF as well. Otherwise it
 * builds a snapshot from the PDF file. Conversion failures show a tip, and exceptions are rethrown
 * as a KDBizException.
 */
package kd.imc.rim.formplugin.collector;

import java.io.InputStream;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceFileListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Covers any column ending in "url", such as pdf_url or snapshot_url. The field name
        // itself becomes the queried column below.
        if (fieldName.endsWith("url")) {
            // Cancelling stops the list's default hyperlink handling, so only the preview opens.
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object pk = currentSelectedRowInfo.getPrimaryKeyValue();
            // Fetches just the clicked column of the record whose id is the clicked row's primary
            // key.
            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", fieldName, new QFilter[]{new QFilter("id", "=", pk)});

            this.getView().openUrl(UrlServiceUtils.getAttachmentPreviewUrl(object.getString(fieldName)));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("createimage".equals(evt.getItemKey())) {

            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection collection = billList.getSelectedRows();
            Object[] pkValues = collection.getPrimaryKeyValues();
            // Exactly one selected row is accepted. Zero or several rows show a tip for 4000 ms
            // and do nothing else.
            if (pkValues.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("没有选择文件", "InvoiceFileListPlugin_0", "imc-rim-formplugin", new Object[0]), 4000);
                return;
            }
            if (pkValues.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("选择文件太多", "InvoiceFileListPlugin_1", "imc-rim-formplugin", new Object[0]), 4000);
                return;
            }

            DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file", "id,pdf_url,ofd_url,image_url,snapshot_url", new QFilter[]{new QFilter("id", "in", pkValues)});
            for (DynamicObject obj : fileCollection) {
                // trimToEmpty turns null and blank columns into "", so the isEmpty checks below
                // cover both.
                String pdfUrl = StringUtils.trimToEmpty(obj.getString("pdf_url"));
                String ofdUrl = StringUtils.trimToEmpty(obj.getString("ofd_url"));
                String snapshotUrl = StringUtils.trimToEmpty(obj.getString("snapshot_url"));
                try {
                    // OFD takes precedence. The PDF branch runs only when no OFD URL is stored.
                    if (!StringUtils.isEmpty(ofdUrl)) {
                        // The attachment stream is passed through getAttachmentDecodedStream and
                        // closed by try-with-resources once the bytes are read.
                        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(ofdUrl))) {
                            byte[] fileContent = FileUtils.getByte(fileInputStream);
                            // The output name is the MD5 hex of snapshotUrl plus ".jpg", so one
                            // snapshot URL always maps to the same file name.
                            String image = FileConvertUtils.ofd2image(fileContent, 0, MD5.md5Hex(snapshotUrl) + ".jpg", snapshotUrl);
                            // An empty result is treated as failure. The method returns here, so
                            // neither the PDF step nor the success tip runs.
                            if (StringUtils.isEmpty(image)) {
                                this.getView().showTipNotification(ResManager.loadKDString("生成快照失败", "InvoiceFileListPlugin_2", "imc-rim-formplugin", new Object[0]), 4000);
                                return;
                            }
                            // The PDF is produced from the same OFD bytes, and only when a PDF URL
                            // is already set on the record.
                            if (!StringUtils.isEmpty(pdfUrl)) {
                                // 生成pdf
                                String pdfimage = FileConvertUtils.ofd2pdf(fileContent, MD5.md5Hex(pdfUrl) + ".pdf", pdfUrl);
                                if (StringUtils.isEmpty(pdfimage)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("生成pdf失败", "InvoiceFileListPlugin_3", "imc-rim-formplugin", new Object[0]), 4000);
                                    return;
                                }
                            }
                        }

                    } else if (!StringUtils.isEmpty(pdfUrl)) {
                        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(pdfUrl))) {
                            byte[] fileContent = FileUtils.getByte(fileInputStream);
                            // This name comes from the MD5 of pdfUrl rather than snapshotUrl,
                            // unlike the OFD branch.
                            String image = FileConvertUtils.pdf2imageAndUpload(fileContent, MD5.md5Hex(pdfUrl) + ".jpg", snapshotUrl);
                            // an empty result means the snapshot was not generated
                            if (StringUtils.isEmpty(image)) {
                                this.getView().showTipNotification(ResManager.loadKDString("生成快照失败", "InvoiceFileListPlugin_2", "imc-rim-formplugin", new Object[0]), 4000);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every exception from reading or converting is wrapped with the same text as
                    // both error code and message, which ends the click handling.
                    throw new KDBizException(e, new ErrorCode(ResManager.loadKDString("生成快照失败", "InvoiceFileListPlugin_2", "imc-rim-formplugin", new Object[0]), ResManager.loadKDString("生成快照失败", "InvoiceFileListPlugin_2", "imc-rim-formplugin", new Object[0])), new Object[0]);
                }
                // Shown after the branches finish without an early return, which includes a record
                // with neither an OFD nor a PDF URL.
                this.getView().showTipNotification(ResManager.loadKDString("操作成功", "InvoiceFileListPlugin_4", "imc-rim-formplugin", new Object[0]), 4000);
            }
        }
    }
}
