/*
 * Holds one file that failed recognition: its address, a failure description and a tip for the
 * user. It is a plain mutable value with no checks.
 */
package kd.imc.rim.common.invoice.recognition.impl;

/**
 * 识别失败的文件：地址、失败说明、提示
 */
public class RecognitionProgressError {

    private String url;
    private String description;
    private String tipDescription;

    public RecognitionProgressError() {
    }

    /**
     * Stores the three values as given. The no-argument constructor leaves all three null until
     * the setters run.
     */
    public RecognitionProgressError(String url, String description, String tipDescription) {
        this.url = url;
        this.description = description;
        this.tipDescription = tipDescription;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTipDescription() {
        return tipDescription;
    }

    public void setTipDescription(String tipDescription) {
        this.tipDescription = tipDescription;
    }
}
