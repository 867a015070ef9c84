/*
 * Holds one image cover of a document, either as inline base64 content or as a file location, with
 * no check tying the two together.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 单据的影像封面
 */
public class ExpenseCoverDTO {

    /** 封面编号 */
    private String coverNo;
    /** 封面文件 */
    private String base64;
    /** 文件类型：1 pdf，2 图片 */
    private int fileType;

    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    /**
     * fileType is a primitive int, so an unset cover reads 0, which matches neither 1 (pdf) nor 2
     * (image).
     */
    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /** 封面文件地址 */
    private String localUrl;

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }
}
