// Stand-in for the Kingdee Cosmic platform: what an upgrade step reports (its log).
package kd.bos.service.upgrade;

public class UpgradeResult {

    private String log;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
