/*
 * Keeps the queue of days waiting for dashboard statistics in rim_idb_task, one row per day and
 * statistic type. init adds a day, queryTaskParam lists the queue for the statistics run, and
 * deleteTaskParam removes a finished day and type. Changed invoices feed the queue in two steps:
 * createParam collects their days inside this instance, then saveParam turns those days into queue
 * rows and clears the collection. saveParam must therefore follow the createParam calls on the
 * same instance.
 */
package kd.imc.rim.common.invoice.input;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 进项数据看板的待统计日期队列（rim_idb_task）：每天按创建日期、开票日期、认证日期各统计一次，
 * 统计完从队列中删除；发票变动时也可把某天放入队列重算
 */
public class InputInvoiceDataService {

    /** 统计口径：创建日期、开票日期、认证日期（t_rim_invoice 的列） */
    private static final String[] QUERY_TYPES = {"fcreatetime", "finvoice_date", "fauthenticate_time"};
    private static final String ENTITY = "rim_idb_task";

    /**
     * 把 start 所在的一天的三种统计放入队列（已在队列中的不重复放）
     */
    public void init(Date start, Date end) {
        String day = DateUtils.format(start);
        // Each of the three types is checked separately, so a day that already has one type gets
        // only the missing ones. If all three exist, an empty array is saved.
        List<DynamicObject> added = new ArrayList<>(QUERY_TYPES.length);
        for (String type : QUERY_TYPES) {
            QFilter filter = new QFilter("data_date", "=", day).and("query_type", "=", type);
            if (!QueryServiceHelper.exists(ENTITY, filter.toArray())) {
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                task.set("data_date", day);
                task.set("query_type", type);
                task.set("createtime", new Date());
                added.add(task);
            }
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
    }

    /**
     * 队列中的统计：{dataDate yyyy-MM-dd, queryType}，按日期先后
     */
    public List<JSONObject> queryTaskParam() {
        Set<String> seen = new LinkedHashSet<>();
        List<JSONObject> params = new ArrayList<>(8);
        for (DynamicObject task : QueryServiceHelper.query(ENTITY, "data_date,query_type", null, "data_date")) {
            // A date-and-type pair seen before is skipped, so duplicate queue rows yield one
            // parameter. The data_date order of the query is kept.
            if (seen.add(task.getString("data_date") + task.getString("query_type"))) {
                JSONObject param = new JSONObject();
                param.put("dataDate", task.getString("data_date"));
                param.put("queryType", task.getString("query_type"));
                params.add(param);
            }
        }
        return params;
    }

    /**
     * 统计完（或不再统计）的一天从队列中删除
     */
    public void deleteTaskParam(String queryType, Date start, Date end, long orgId) {
        // Removes every queue row for that day and type, duplicates included.
        QFilter filter = new QFilter("data_date", "=", DateUtils.format(start)).and("query_type", "=", queryType);
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }

    /**
     * Days collected by createParam for this instance; the LinkedHashSet keeps each day once, in
     * the order first recorded.
     */
    private final Set<String> changedDays = new LinkedHashSet<>();

    /**
     * 记下发票的创建、开票、认证日期，saveParam 时这些天放入队列重算
     */
    public void createParam(DynamicObject invoice) {
        for (String field : new String[]{"createtime", "invoice_date", "authenticate_time"}) {
            // A field that is missing from the loaded object, or that holds a non-date value, is
            // ignored.
            Object value = invoice.getDataEntityType().getProperty(field) == null ? null : invoice.get(field);
            if (value instanceof Date) {
                changedDays.add(DateUtils.format((Date) value));
            }
        }
    }

    public void saveParam() {
        for (String day : changedDays) {
            // The day string is parsed back to a Date so that init can format it again as the
            // queue key.
            Date date = DateUtils.stringToDate(day);
            init(date, date);
        }
        changedDays.clear();
    }

    /**
     * 删除发票（逻辑删除：delete 置 2），其日期放入看板队列重算
     */
    public void deleteInvoice(Object[] ids) {
        // Loads only the fields needed to collect the days and to mark the logical delete.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "delete,createtime,invoice_date,authenticate_time,modifytime",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject invoice : invoices) {
            createParam(invoice);
            invoice.set("delete", "2");
            invoice.set("modifytime", new Date());
        }
        // The invoices are saved before their days are queued.
        SaveServiceHelper.save(invoices);
        saveParam();
    }
}
