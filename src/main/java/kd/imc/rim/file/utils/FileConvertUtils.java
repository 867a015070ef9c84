package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.imc.rim.common.utils.FileUploadUtils;

/**
 * 文件转换
 */
public class FileConvertUtils {

    private FileConvertUtils() {
    }

    /**
     * PDF 首页转为图片（imageType：jpg、png）上传到文件服务的快照目录
     *
     * @return 文件服务中的路径
     */
    public static String pdf2image(byte[] pdf, String imageType) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, 96);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, imageType, out);
            String name = DigestUtils.sha256Hex(pdf) + "." + imageType;
            return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("snapshot") + name, name, new ByteArrayInputStream(out.toByteArray()));
        }
    }
}
