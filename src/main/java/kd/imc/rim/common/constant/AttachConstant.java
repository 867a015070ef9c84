/*
 * Holds two attachment category ids and maps an attach_type code to an icon path. All icon paths
 * share one prefix, which isLocalIcon uses to recognise paths that getAttachIconUrl builds.
 */
package kd.imc.rim.common.constant;

/**
 * 附件常量：附件分类与各类附件（attach_type）的图标
 */
public class AttachConstant {

    /** 附件分类：其他 */
    public static final Long ATTACH_OTHER_CATEGORY_ID = 10L;
    /** 附件分类：清单（销货清单，不允许修改分类；采集页面上销货清单卡片的类型亦为此值） */
    public static final Long ATTACH_LIST_CATEGORY_ID = 14L;

    private AttachConstant() {
    }

    /**
     * 是否为本产品自带的附件图标（getAttachIconUrl 给出的路径）
     */
    public static boolean isLocalIcon(String url) {
        // Only the prefix is compared, so any string that starts with it counts; null returns
        // false.
        return url != null && url.startsWith("/rim/attach/fpy_icon_");
    }

    /**
     * 附件类型的图标在文件服务的路径：1 pdf，2 图片，4 ofd，5 word，6 excel，7 ppt，8 txt，其余为通用图标
     */
    public static String getAttachIconUrl(String attachType) {
        String name;
        // Null is switched as the empty string, so it reaches the default case instead of
        // throwing. Code "3" has no case, so "3" yields /rim/attach/fpy_icon_other.png, while "4"
        // yields /rim/attach/fpy_icon_ofd.png.
        switch (attachType == null ? "" : attachType) {
            case "1": name = "pdf"; break;
            case "2": name = "image"; break;
            case "4": name = "ofd"; break;
            case "5": name = "word"; break;
            case "6": name = "excel"; break;
            case "7": name = "ppt"; break;
            case "8": name = "txt"; break;
            default: name = "other";
        }
        return "/rim/attach/fpy_icon_" + name + ".png";
    }
}
