// Stand-in for the Kingdee Cosmic platform: records a report query's progress for its page.
package kd.bos.mservice.report;

public class ReportProgressRecorder {

    private final String pageId;

    public ReportProgressRecorder(String pageId) {
        this.pageId = pageId;
    }
}
