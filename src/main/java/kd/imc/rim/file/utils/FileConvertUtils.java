/*
 * Converts invoice files between OFD, PDF and image form and uploads each output to the file
 * service through FileUploadUtils.upload, returning the stored path. OFD input is first turned
 * into PDF bytes by OfdConvertUtil, and images are drawn from a PDF page by the private render
 * method. convert is the entry point for a received file: it chooses the outputs by file type and
 * fills a FileConvertResult, rethrowing IOException unchecked. Snapshot and converted-PDF names
 * are the SHA-256 hex of the input bytes, so identical content always gets the same stored name.
 */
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
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

/**
 * 发票文件格式转换并上传到文件服务
 */
public class FileConvertUtils {

    private FileConvertUtils() {
    }

    /**
     * OFD 转为 PDF，上传到文件服务的 path
     *
     * @return 文件服务中的路径
     */
    public static String ofd2pdf(byte[] ofd, String name, String path) throws IOException {
        return FileUploadUtils.upload(path, name, new ByteArrayInputStream(OfdConvertUtil.convertToPdf(ofd)));
    }

    /**
     * PDF 首页转为图片（imageType：jpg、png）上传到文件服务的快照目录
     *
     * @return 文件服务中的路径
     */
    public static String pdf2image(byte[] pdf, String imageType) throws IOException {
        // Naming by content hash means uploading the same PDF again targets the same snapshot
        // path, a 64-hex-character name plus the image extension under the snapshot directory.
        String name = DigestUtils.sha256Hex(pdf) + "." + imageType;
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("snapshot") + name, name, new ByteArrayInputStream(render(pdf, 0, imageType)));
    }

    /**
     * OFD 的一页转为 JPG，上传到文件服务的 path（替换原文件）
     */
    public static String ofd2image(byte[] ofd, int page, String name, String path) throws IOException {
        // page is zero-based, as PDFBox counts pages.
        return FileUploadUtils.upload(path, name, new ByteArrayInputStream(render(OfdConvertUtil.convertToPdf(ofd), page, "jpg")));
    }

    /**
     * PDF 首页转为 JPG，上传到文件服务的 path（替换原文件）
     */
    public static String pdf2imageAndUpload(byte[] pdf, String name, String path) throws IOException {
        return FileUploadUtils.upload(path, name, new ByteArrayInputStream(render(pdf, 0, "jpg")));
    }

    /**
     * Loads the PDF, draws one page at 96 DPI and encodes it with ImageIO under the given format
     * name; try-with-resources closes the document even when rendering fails.
     */
    private static byte[] render(byte[] pdf, int page, String imageType) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(page, 96);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, imageType, out);
            return out.toByteArray();
        }
    }

    /**
     * 发票文件转换：PDF 出首页快照；OFD 转为 PDF 并出首页快照；其他类型不转换
     */
    public static FileConvertResult convert(byte[] file, String fileType) {
        FileConvertResult result = new FileConvertResult();
        try {
            // An IOException from conversion or upload leaves the method as UncheckedIOException,
            // so callers never get a half-filled result back.
            convert(file, fileType, result);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return result;
    }

    private static void convert(byte[] file, String fileType, FileConvertResult result) throws IOException {
        // A PDF only gets a snapshot and pdfUrl stays null; any type other than pdf or ofd leaves
        // both paths null.
        if ("pdf".equalsIgnoreCase(fileType)) {
            result.setImageUrl(pdf2image(file, "jpg"));
        } else if ("ofd".equalsIgnoreCase(fileType)) {
            // The stored PDF is named after the hash of the OFD bytes, not of the converted PDF.
            String name = getSHA256(file) + ".pdf";
            result.setPdfUrl(ofd2pdf(file, name, FileUploadUtils.getInvoiceDir("pdf") + name));
            // The snapshot comes from a second conversion of the OFD, and pdf2image names it by
            // the hash of those PDF bytes.
            result.setImageUrl(pdf2image(OfdConvertUtil.convertToPdf(file), "jpg"));
        }
    }

    /**
     * 内容的 SHA-256 摘要（十六进制）
     */
    public static String getSHA256(byte[] bytes) {
        return DigestUtils.sha256Hex(bytes);
    }
}
