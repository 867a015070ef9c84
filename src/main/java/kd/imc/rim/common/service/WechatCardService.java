package kd.imc.rim.common.service;

import kd.bos.form.control.Html;

/**
 * 微信卡包：小程序页面加载微信 JS-SDK，选中的卡包发票由页面回传
 */
public class WechatCardService {

    /** 微信 JS-SDK */
    private static final String WX_JS = "https://res.wx.qq.com/open/js/jweixin-1.6.0.js";

    private static final WechatCardService INSTANCE = new WechatCardService();

    private WechatCardService() {
    }

    public static WechatCardService getInstance() {
        return INSTANCE;
    }

    /**
     * 在页面的 html 控件加载微信 JS-SDK，页面 id 供回传卡包发票
     */
    public void loadJs(Html html, String pageId) {
        if (html == null) {
            return;
        }
        html.setConent("<script src=\"" + WX_JS + "\"></script><script>window.rimPageId='" + pageId + "';</script>");
    }
}
