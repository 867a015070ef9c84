/*
 * Holds the figures of a background recognition run for display. It has only accessors and no
 * logic, so values are neither checked nor derived from each other.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import java.util.List;

/**
 * 后台识别的进度（页面缓存 progress）：进度百分比、正在处理的文件及其序号、文件数、未处理数、失败的文件
 */
public class RecognitionProgress {

    /**
     * progress is a plain int with no range check; like the other counters, it starts at 0.
     */
    private int progress;
    /**
     * The array and the error list are stored and returned as the same references, so changes made
     * by a caller show through; both are null until set.
     */
    private Object[] urls;
    private String handleUrl;
    private int handleUrlIndex;
    private int handleUrlSize;
    private int unHandleSize;
    private int handleSize;
    private List<RecognitionProgressError> recognitionProgressErrors;

    public Object[] getUrls() {
        return urls;
    }

    public void setUrls(Object[] urls) {
        this.urls = urls;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getHandleUrl() {
        return handleUrl;
    }

    public void setHandleUrl(String handleUrl) {
        this.handleUrl = handleUrl;
    }

    public int getHandleUrlIndex() {
        return handleUrlIndex;
    }

    public void setHandleUrlIndex(int handleUrlIndex) {
        this.handleUrlIndex = handleUrlIndex;
    }

    public int getHandleUrlSize() {
        return handleUrlSize;
    }

    public void setHandleUrlSize(int handleUrlSize) {
        this.handleUrlSize = handleUrlSize;
    }

    public int getUnHandleSize() {
        return unHandleSize;
    }

    public void setUnHandleSize(int unHandleSize) {
        this.unHandleSize = unHandleSize;
    }

    public int getHandleSize() {
        return handleSize;
    }

    public void setHandleSize(int handleSize) {
        this.handleSize = handleSize;
    }

    public List<RecognitionProgressError> getRecognitionProgressErrors() {
        return recognitionProgressErrors;
    }

    public void setRecognitionProgressErrors(List<RecognitionProgressError> recognitionProgressErrors) {
        this.recognitionProgressErrors = recognitionProgressErrors;
    }
}
