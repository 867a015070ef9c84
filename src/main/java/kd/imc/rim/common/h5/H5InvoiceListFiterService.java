/*
 * Opens the mobile filter forms for an invoice list page and writes their results back into the
 * page's fields. openInvoiceFilter and openInvoiceClassFiter pass the current field values to a
 * floating form and register a close callback on the calling plugin. closeCallBack takes the data
 * that comes back and tells the two forms apart by the keys it contains. The single instance holds
 * no state.
 */
package kd.imc.rim.common.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 移动端发票列表的筛选：发票筛选（rim_mobile_inv_filter，回调 openInvoiceFilter）与标签筛选（rim_mobile_inv_class，
 * 回调 openInvoiceClassFilter），返回的条件写回列表页的筛选字段
 */
public class H5InvoiceListFiterService {

    private static final H5InvoiceListFiterService INSTANCE = new H5InvoiceListFiterService();

    private H5InvoiceListFiterService() {
    }

    public static H5InvoiceListFiterService getInstance() {
        return INSTANCE;
    }

    /**
     * 打开发票筛选，带上当前的排序、报销状态、日期与发票类型
     */
    public void openInvoiceFilter(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        MobileFormShowParameter param = new MobileFormShowParameter();
        param.setFormId("rim_mobile_inv_filter");
        param.setCustomParam("sort", model.getValue("sort_drop"));
        param.setCustomParam("status", model.getValue("expense_status_muldrop"));
        param.setCustomParam("date", model.getValue("invoice_date_drop"));
        // Dates travel as millisecond strings so that closeCallBack can rebuild them with getLong;
        // an empty date is passed as null.
        Date start = (Date) model.getValue("startdate");
        Date end = (Date) model.getValue("enddate");
        param.setCustomParam("startdate", start == null ? null : String.valueOf(start.getTime()));
        param.setCustomParam("enddate", end == null ? null : String.valueOf(end.getTime()));
        param.setCustomParam("type", model.getValue("invoice_type_muldrop"));
        param.getOpenStyle().setShowType(ShowType.Floating);
        // The action id "openInvoiceFilter" labels this callback on the calling plugin.
        param.setCloseCallBack(new CloseCallBack(plugin, "openInvoiceFilter"));
        plugin.getView().showForm(param);
    }

    /**
     * 打开标签筛选，预选当前筛选的标签
     */
    public void openInvoiceClassFiter(AbstractFormPlugin plugin) {
        List<Object> classIds = new ArrayList<>(4);
        Object value = plugin.getModel().getValue("mul_class");
        // Any value other than a collection, null included, sends the empty array "[]", so no tag
        // is preselected.
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject c : (DynamicObjectCollection) value) {
                classIds.add(c.get("fbasedataid_id"));
            }
        }
        MobileFormShowParameter param = new MobileFormShowParameter();
        param.setFormId("rim_mobile_inv_class");
        param.setCustomParam("classId", JSON.toJSONString(classIds));
        // The rim_user parameter is copied over from the list page's own show parameters.
        param.setCustomParam("rim_user", plugin.getView().getFormShowParameter().getCustomParams().get("rim_user"));
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setCloseCallBack(new CloseCallBack(plugin, "openInvoiceClassFilter"));
        plugin.getView().showForm(param);
    }

    /**
     * 筛选返回：{classId} 为标签筛选；{all_not} 清空发票筛选；否则 {sort, status, date, startdate, enddate, type}
     */
    public void closeCallBack(AbstractFormPlugin plugin, Object returnData) {
        // A null return changes nothing.
        if (returnData == null) {
            return;
        }
        JSONObject data = JSON.parseObject(String.valueOf(returnData));
        IDataModel model = plugin.getModel();
        if (data.containsKey("classId")) {
            // The tag rows are cleared and rebuilt from the returned ids, so an empty array
            // removes every tag; the early return leaves the other filter fields as they were.
            List<Long> ids = JSON.parseArray(data.getString("classId"), Long.class);
            DynamicObjectCollection classes = (DynamicObjectCollection) model.getValue("mul_class");
            classes.clear();
            for (Long id : ids) {
                classes.addNew().set("fbasedataid_id", id);
            }
            return;
        }
        // An all_not value of "1" clears all six filter fields; any other value copies them from
        // the data.
        boolean clear = "1".equals(data.getString("all_not"));
        model.setValue("sort_drop", clear ? null : data.getString("sort"));
        model.setValue("expense_status_muldrop", clear ? null : data.getString("status"));
        model.setValue("invoice_date_drop", clear ? null : data.getString("date"));
        // A blank or missing start date gives null; otherwise the millisecond number is turned
        // back into a Date, matching what openInvoiceFilter sent.
        model.setValue("startdate", clear || StringUtils.isBlank(data.getString("startdate")) ? null : new Date(data.getLong("startdate")));
        model.setValue("enddate", clear || StringUtils.isBlank(data.getString("enddate")) ? null : new Date(data.getLong("enddate")));
        model.setValue("invoice_type_muldrop", clear ? null : data.getString("type"));
    }
}
