// Stand-in for the Kingdee Cosmic platform: the rows of an entry the client has loaded (end index exclusive).
package kd.bos.form.control;

public class EntryData {

    private final int endIndex;

    public EntryData(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
