/*
 * Plain holder for one file waiting for recognition: its service path, name, raw bytes and digest.
 * No field is derived from another, so a caller that sets the content must also set the hash it
 * wants used.
 */
package kd.imc.rim.common.utils;

/**
 * 待识别的文件：文件服务路径、文件名、内容与内容摘要（SHA-256，可由调用方指定，如按页区分）
 */
public class FormFileEntity {

    private String fileUrl;
    private String fileName;
    private byte[] fileContent;
    private String fileHash;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }
}
