/*
 * Draws an invoice's basic fields as text on a white JPG and uploads it to the file service under
 * the serial number. The upload path is then recorded as both snapshot and image URL in the
 * invoice's rim_invoice_file row, and that row is created when none exists. As a Callable it runs
 * on another thread, so it installs the captured request context before making any service calls.
 * The result is a success JSON holding the path, or an error JSON with code 1 when encoding fails.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.FileUploadUtils;

/**
 * 无影像的发票按底账数据生成影像（JPG），存入文件服务并记入发票文件 rim_invoice_file
 */
public class FileGenerateTask implements Callable<JSONObject> {

    /**
     * Each pair holds the invoice JSON key to read and the label drawn before its value, giving
     * one text line per pair in this order.
     */
    private static final String[][] LINES = {{"invoiceCode", "发票代码"}, {"invoiceNo", "发票号码"}, {"invoiceDate", "开票日期"},
        {"salerName", "销方名称"}, {"salerTaxNo", "销方税号"}, {"buyerName", "购方名称"}, {"buyerTaxNo", "购方税号"},
        {"invoiceAmount", "金额"}, {"totalTaxAmount", "税额"}, {"totalAmount", "价税合计"}};

    private final RequestContext context;
    private final String serialNo;
    private final JSONObject invoice;

    public FileGenerateTask(RequestContext context, String serialNo, JSONObject invoice) {
        this.context = context;
        this.serialNo = serialNo;
        this.invoice = invoice;
    }

    @Override
    public JSONObject call() {
        // The service helpers called below read the current thread's request context, so the
        // caller's context must be set first.
        RequestContext.set(context);
        // Height grows with the line count: ten lines give 60 + 10 × 36 = 420 pixels.
        BufferedImage image = new BufferedImage(800, 60 + LINES.length * 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        for (int i = 0; i < LINES.length; i++) {
            Object value = invoice.get(LINES[i][0]);
            // Baselines start at 50 and step by 36 pixels, so the tenth line sits at 374; a
            // missing field draws its label with an empty value.
            g.drawString(LINES[i][1] + ": " + (value == null ? "" : value), 30, 50 + i * 36);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            return ResultContant.createJSONObject("1", ResManager.loadKDString("影像生成失败", "FileGenerateTask_0", "imc-rim-common"));
        }
        String url = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("snapshot") + serialNo + ".jpg", serialNo + ".jpg",
                new ByteArrayInputStream(out.toByteArray()));
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "id,serial_no,snapshot_url,image_url", new QFilter("serial_no", "=", serialNo).toArray());
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            file.set("serial_no", serialNo);
            file.set("create_time", new Date());
        }
        file.set("snapshot_url", url);
        // The same uploaded path serves as snapshot and image URL here, and as local and download
        // URL in the returned data.
        file.set("image_url", url);
        SaveServiceHelper.save(new DynamicObject[] {file});
        JSONObject data = new JSONObject();
        data.put("snapshotUrl", url);
        data.put("localUrl", url);
        data.put("downloadUrl", url);
        data.put("fileType", "jpg");
        return ResultContant.createSuccessJSONObject(data);
    }
}
