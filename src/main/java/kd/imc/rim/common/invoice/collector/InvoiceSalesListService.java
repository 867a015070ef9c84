package kd.imc.rim.common.invoice.collector;

import kd.bos.form.IFormView;

/**
 * 发票详情页的销货清单与影像切换：按钮 show_saleslist 显示销货清单面板 saleslist_panel，show_image 显示影像面板 image_panel
 */
public class InvoiceSalesListService {

    private static final InvoiceSalesListService INSTANCE = new InvoiceSalesListService();

    public static InvoiceSalesListService getInstance() {
        return INSTANCE;
    }

    public static void clickChange(String key, IFormView view) {
        boolean saleslist = "show_saleslist".equals(key);
        view.setVisible(saleslist, "saleslist_panel", "show_image");
        view.setVisible(!saleslist, "image_panel", "show_saleslist");
    }

    /**
     * 打开时显示影像；销货清单按钮只在有销货清单（页面参数 isSaleListInvoice 为 1）时可见
     */
    public void initSaleslist(IFormView view) {
        clickChange("show_image", view);
        Object saleList = view.getFormShowParameter().getCustomParams().get("isSaleListInvoice");
        view.setVisible("1".equals(String.valueOf(saleList)), "show_saleslist");
    }
}
