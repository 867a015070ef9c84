/*
 * Holds the two file-service paths that one conversion produces; a path stays null when its output
 * was not made, as FileConvertUtils.convert shows for PDF and unsupported types.
 */
package kd.imc.rim.file.model;

/**
 * 文件转换的结果：快照图片与转成的 PDF 在文件服务中的路径
 */
public class FileConvertResult {

    private String imageUrl;
    private String pdfUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }
}
