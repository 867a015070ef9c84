/*
 * Switches invoice views between the image panel and the sales list panel, and decides whether the
 * sales list controls appear. The clickChange overloads show one panel together with the button
 * that switches to the other, for plain controls, prefixed controls or one row of a card entry.
 * hasSalesList looks for list-category attachments linked to a serial number, and the init methods
 * combine it with clickChange so that a view starts on the image. The two-argument initSaleslist
 * stores the serial number under the page cache key list_serial_no, which the prefixed variant
 * reads back.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;

/**
 * 发票详情页的销货清单与影像切换：按钮 show_saleslist 显示销货清单面板 saleslist_panel，show_image 显示影像面板 image_panel
 */
public class InvoiceSalesListService {

    private static final InvoiceSalesListService INSTANCE = new InvoiceSalesListService();

    public static InvoiceSalesListService getInstance() {
        return INSTANCE;
    }

    public static void clickChange(String key, IFormView view) {
        // Any key other than show_saleslist, null included, selects the image view: image panel
        // and show_saleslist button visible, sales list panel and show_image hidden.
        boolean saleslist = "show_saleslist".equals(key);
        view.setVisible(saleslist, "saleslist_panel", "show_image");
        view.setVisible(!saleslist, "image_panel", "show_saleslist");
    }

    /**
     * 控件前缀为 prefix 的影像/销货清单切换（影像查看的单张发票）
     */
    public static void clickChange(String key, IFormView view, String prefix) {
        boolean saleslist = "show_saleslist".equals(key);
        view.setVisible(saleslist, prefix + "saleslist_panel", prefix + "show_image");
        view.setVisible(!saleslist, prefix + "image_panel", prefix + "show_saleslist");
    }

    /**
     * 卡片分录第 row 行的影像/销货清单切换
     */
    public static void clickChange(String key, int row, CardEntry cardEntry, IFormView view) {
        boolean saleslist = "show_saleslist".equals(key);
        cardEntry.setChildVisible(saleslist, row, "saleslist_panel", "show_image");
        cardEntry.setChildVisible(!saleslist, row, "image_panel", "show_saleslist");
    }

    /**
     * 发票有清单类附件（关联到发票流水号、分类为清单）即为有销货清单
     */
    public static boolean hasSalesList(String serialNo) {
        List<Long> attachIds = new ArrayList<>(4);
        // Attachments are linked to the invoice through relation_id holding the serial number.
        QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter("relation_id", "=", serialNo).toArray())
                .forEach(r -> attachIds.add(r.getLong("attach_id")));
        // An empty id list returns false at once, so no in filter without values is built.
        return !attachIds.isEmpty() && QueryServiceHelper.exists("rim_attach", new QFilter("id", "in", attachIds)
                .and("attach_category", "=", AttachConstant.ATTACH_LIST_CATEGORY_ID).toArray());
    }

    /**
     * 单张发票（页面缓存 list_serial_no）：显示影像，有销货清单时显示销货清单按钮
     */
    public void initSaleslist(IFormView view, String prefix) {
        clickChange("show_image", view, prefix);
        // Reads the serial number that initSaleslist(String, IFormView) put into the page cache.
        view.setVisible(hasSalesList(view.getPageCache().get("list_serial_no")), prefix + "show_saleslist");
    }

    /**
     * 卡片中选中的发票：有销货清单时显示销货清单面板 saleslist_flex
     */
    public void initSaleslist(String serialNo, IFormView view) {
        view.getPageCache().put("list_serial_no", serialNo);
        view.setVisible(hasSalesList(serialNo), "saleslist_flex");
    }

    /**
     * 卡片分录第 row 行显示影像，有销货清单时显示销货清单按钮
     */
    public void initShow(String serialNo, int row, IFormView view, CardEntry cardEntry) {
        clickChange("show_image", row, cardEntry, view);
        cardEntry.setChildVisible(hasSalesList(serialNo), row, "show_saleslist");
    }

    /**
     * 打开时显示影像；销货清单按钮只在有销货清单（页面参数 isSaleListInvoice 为 1）时可见
     */
    public void initSaleslist(IFormView view) {
        clickChange("show_image", view);
        Object saleList = view.getFormShowParameter().getCustomParams().get("isSaleListInvoice");
        // String.valueOf turns a missing parameter into "null", which hides the button; 1 given as
        // a number or as text both show it.
        view.setVisible("1".equals(String.valueOf(saleList)), "show_saleslist");
    }
}
