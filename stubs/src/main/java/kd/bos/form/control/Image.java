// Stand-in for the Kingdee Cosmic platform: an image with an optional badge.
package kd.bos.form.control;

import kd.bos.entity.BadgeInfo;

public class Image extends Control {

    public void setUrl(String url) {
        state("url", url);
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        state("badge", badgeInfo.getCount());
    }
}
