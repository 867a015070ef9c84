// Stand-in for the Kingdee Cosmic platform: the badge (count mark) shown on an image.
package kd.bos.entity;

import java.util.Arrays;

/**
 * Holds the badge values it is given; only count can be read back, and toString prints all of
 * them.
 */
public class BadgeInfo {

    private int overflowCount;
    private String[] offset;
    private boolean dot;
    private int count;
    private boolean showZero;
    private String badgeText;

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    public void setOffset(String[] offset) {
        this.offset = offset;
    }

    public void setDot(boolean dot) {
        this.dot = dot;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    @Override
    public String toString() {
        return "{count=" + count + ", text=" + badgeText + ", overflow=" + overflowCount + ", offset=" + Arrays.toString(offset)
                + ", dot=" + dot + ", showZero=" + showZero + "}";
    }
}
