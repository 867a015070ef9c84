/*
 * Manages invoice tags stored in rim_invoice_class and linked to invoices through the multi-select
 * mul_class field, and drives the mobile tag picker and the tag-name editor. A user sees the
 * default tags plus the tags they created. Tags travel as JSON objects {class_id, class_name,
 * class_isedit} built by toJson, and names and ids turn such arrays into comma-separated strings
 * for page fields. The picker is opened by openSelect or openSelectAll; its result comes back
 * through selectCloseCallBack, which rewrites the invoice's tags and refreshes the page. One
 * shared instance without mutable state serves all callers.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票标签（rim_invoice_class，发票的 mul_class）：默认标签（isdefault 1，不可编辑）、用户的自定义标签、
 * 常用标签（用户发票上用过的）；移动端的标签选择（rim_mobile_inv_class）与命名（rim_mobile_class_edit）
 */
public class InvoiceClassService {

    /** 标签被删时发票改用的标签：其他 */
    private static final Long OTHER_CLASS = 10L;
    private static final String ENTITY = "rim_invoice_class";
    private static final String ENTRY = "entity";
    private static final InvoiceClassService INSTANCE = new InvoiceClassService();

    private InvoiceClassService() {
    }

    public static InvoiceClassService getInstance() {
        return INSTANCE;
    }

    /**
     * 打开标签选择，选中发票（页面缓存 invoiceInfo+pageId 的 mainId）已有的标签，回调 select_class
     */
    public void openSelect(AbstractFormPlugin plugin) {
        // The invoice is read from the page cache under "invoiceInfo" plus the page id. A missing
        // entry gives an empty object and a null mainId, so no tags are preselected.
        String cache = plugin.getPageCache().get("invoiceInfo" + plugin.getView().getPageId());
        JSONObject invoice = cache == null ? new JSONObject() : JSON.parseObject(cache);
        List<Long> classIds = new ArrayList<>(4);
        for (Object c : classesOfInvoice(invoice.getLong("mainId"))) {
            classIds.add(((JSONObject) c).getLong("class_id"));
        }
        openSelect(plugin, classIds);
    }

    /**
     * 多张发票打标签：打开标签选择，不预选标签，回调 select_class
     */
    public void openSelectAll(AbstractFormPlugin plugin) {
        openSelect(plugin, new ArrayList<>(0));
    }

    /**
     * The picker receives the preselected ids as a JSON array string, plus the rim_user passed to
     * the current form. On closing it calls back the plugin's "select_class" action.
     */
    private void openSelect(AbstractFormPlugin plugin, List<Long> classIds) {
        MobileFormShowParameter param = new MobileFormShowParameter();
        param.setFormId("rim_mobile_inv_class");
        param.setCustomParam("classId", JSON.toJSONString(classIds));
        param.setCustomParam("rim_user", plugin.getView().getFormShowParameter().getCustomParams().get("rim_user"));
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setCloseCallBack(new CloseCallBack(plugin, "select_class"));
        plugin.getView().showForm(param);
    }

    /**
     * 标签选择返回 {classId: [id...]}：发票的标签改为所选，页面显示新标签
     */
    public void selectCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent evt, Long invoiceId) {
        Object data = evt.getReturnData();
        // Nothing changes when the picker closed without returning data or no invoice id is known.
        if (data == null || invoiceId == null) {
            return;
        }
        List<Long> classIds = JSON.parseArray(JSON.parseObject(String.valueOf(data)).getString("classId"), Long.class);
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "rim_invoice");
        if (invoice == null || classIds == null) {
            return;
        }
        DynamicObjectCollection classes = invoice.getDynamicObjectCollection("mul_class");
        // The chosen tags replace the old ones entirely, so an empty classId list leaves the
        // invoice with no tags. Each id is loaded as a rim_invoice_class object to fill the
        // base-data column.
        classes.clear();
        for (Long id : classIds) {
            classes.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, ENTITY));
        }
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        // A fresh object holding only mainId makes initInvoiceClass reload the tags just saved,
        // before the page fields are updated.
        JSONObject info = new JSONObject();
        info.put("mainId", invoiceId);
        initInvoiceClass(info);
        setValueInvoiceClass(plugin, info);
    }

    /**
     * 发票报文补上标签 invoiceClass [{class_id, class_name, class_isedit}]（按 mainId 取）
     */
    /**
     * 发票主表对象的多选标签名（mul_class.name，逗号分隔）记入 mainMap 的 invoiceClassName，标签 id 记入 invoiceClass
     */
    public void dealClassName(Map<String, Object> mainMap, DynamicObject invoice, boolean withId) {
        if (invoice == null) {
            return;
        }
        List<String> names = new ArrayList<>(4);
        List<String> ids = new ArrayList<>(4);
        // Rows whose tag reference is null are skipped, so names and ids stay aligned; an invoice
        // without tags gives empty strings. With withId false, invoiceClass is left untouched.
        for (DynamicObject row : invoice.getDynamicObjectCollection("mul_class")) {
            DynamicObject cls = row.getDynamicObject("fbasedataid");
            if (cls != null) {
                names.add(cls.getString("name"));
                ids.add(cls.getString("id"));
            }
        }
        mainMap.put("invoiceClassName", String.join(",", names));
        if (withId) {
            mainMap.put("invoiceClass", String.join(",", ids));
        }
    }

    public void initInvoiceClass(JSONObject invoice) {
        // An invoiceClass already on the object is kept as is; only a missing one is loaded from
        // the invoice by mainId.
        if (invoice.get("invoiceClass") == null) {
            invoice.put("invoiceClass", classesOfInvoice(invoice.getLong("mainId")));
        }
    }

    /**
     * 页面字段 invoice_class（标签 id，逗号分隔）、invoice_class_show（标签名）
     */
    public void setValueInvoiceClass(AbstractFormPlugin plugin, JSONObject invoice) {
        JSONArray classes = invoice.getJSONArray("invoiceClass");
        // Does nothing when the object has no tag array or the form has no invoice_class_show
        // field. invoice_class is written only if the form also has that field.
        if (classes == null || plugin.getModel().getProperty("invoice_class_show") == null) {
            return;
        }
        plugin.getModel().setValue("invoice_class_show", names(classes));
        if (plugin.getModel().getProperty("invoice_class") != null) {
            plugin.getModel().setValue("invoice_class", ids(classes));
        }
    }

    /**
     * 卡片分录各行（行的 idField 为发票 id）显示发票的标签
     */
    public void refreshListRow(AbstractFormPlugin plugin, String classField, String showField, String idField) {
        // Refreshes every entry of the form whose row type contains showField. Each row loads its
        // invoice by the id in idField, then runs one query per tag.
        for (IDataEntityProperty p : plugin.getModel().getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) || ((EntryProp) p).getItemType().getProperty(showField) == null) {
                continue;
            }
            DynamicObjectCollection rows = plugin.getModel().getEntryEntity(p.getName());
            for (int i = 0; i < rows.size(); i++) {
                JSONArray classes = classesOfInvoice(BigDecimalUtil.transDecimal(rows.get(i).get(idField)).longValue());
                plugin.getModel().setValue(showField, names(classes), i);
                if (((EntryProp) p).getItemType().getProperty(classField) != null) {
                    plugin.getModel().setValue(classField, ids(classes), i);
                }
            }
        }
    }

    public JSONObject getClassInfoJson(Long id) {
        // An unknown id gives an empty JSONObject rather than null. getCommonClassList relies on
        // this to drop tags that no longer exist.
        DynamicObject c = QueryServiceHelper.queryOne(ENTITY, "id,name,isdefault", new QFilter("id", "=", id).toArray());
        return c == null ? new JSONObject() : toJson(c);
    }

    /**
     * 用户可见（默认或其自定义）的同名标签，excludeId 除外；没有时为 null
     */
    public JSONObject getClassInfoJson(String name, Long user, Long excludeId) {
        // Candidates come in the order from visible, default tags first, so a default tag is
        // returned ahead of a custom tag with the same name. excludeId lets a rename ignore the
        // tag being renamed.
        for (DynamicObject c : visible(user)) {
            if (c.getString("name").equals(name) && (excludeId == null || c.getLong("id") != excludeId)) {
                return toJson(c);
            }
        }
        return null;
    }

    /**
     * 标签填入选择框：分录 entity 的 classtype 行重建（classid、check_key），多余的选择框隐藏
     */
    public void initCheck(AbstractFormPlugin plugin, JSONArray classes, List<String> checkKeys, String classType) {
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(ENTRY);
        // Rows of this classType are removed from the last index down so that earlier indexes stay
        // valid while deleting; rows of other types stay.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (classType.equals(rows.get(i).getString("classtype"))) {
                plugin.getModel().deleteEntryRow(ENTRY, i);
            }
        }
        for (int i = 0; i < checkKeys.size(); i++) {
            String key = checkKeys.get(i);
            // The i-th check box shows the i-th tag. Example: with five keys and three tags, boxes
            // 0 to 2 get the tag names as captions, and boxes 3 and 4 are hidden along with any
            // matching vt_ control. Tags beyond the number of keys get no box.
            boolean used = i < classes.size();
            plugin.getView().setVisible(used, key);
            if (plugin.getControl(key.replace("check_", "vt_")) != null) {
                plugin.getView().setVisible(used, key.replace("check_", "vt_"));
            }
            if (!used) {
                continue;
            }
            JSONObject c = classes.getJSONObject(i);
            // Each shown box gets an entry row recording the tag id, the classType and the box
            // key, so a checked box can be mapped back to its tag.
            int row = plugin.getModel().createNewEntryRow(ENTRY);
            plugin.getModel().setValue("classid", c.getLong("class_id"), row);
            plugin.getModel().setValue("classtype", classType, row);
            plugin.getModel().setValue("check_key", key, row);
            Map<String, Object> meta = new HashMap<>(2);
            meta.put("caption", c.getString("class_name"));
            plugin.getView().updateControlMetadata(key, meta);
        }
    }

    /**
     * 选择框：面板 group 中的 check_ 控件；group 为空时为页面全部 check_ 字段
     */
    public List<String> getCheckList(AbstractFormPlugin plugin, String group) {
        // With a group, keys come from that container's child controls; without one, from the
        // form's data properties whose names begin with check_.
        if (StringUtils.isNotEmpty(group)) {
            return getFieldKeyList(plugin, group, "check_", c -> true);
        }
        return plugin.getModel().getDataEntityType().getProperties().stream().map(IDataEntityProperty::getName)
                .filter(n -> n.startsWith("check_")).collect(Collectors.toList());
    }

    /**
     * 面板 flexKey 中键以 prefix 开头、满足 filter 的控件
     */
    public List<String> getFieldKeyList(AbstractFormPlugin plugin, String flexKey, String prefix, Predicate<Control> filter) {
        Control flex = plugin.getControl(flexKey);
        // A missing key, or a control that is not a container, gives an empty list.
        if (!(flex instanceof Container)) {
            return new ArrayList<>(0);
        }
        return ((Container) flex).getItems().stream().filter(c -> c != null && c.getKey() != null && c.getKey().startsWith(prefix))
                .filter(filter).map(Control::getKey).collect(Collectors.toList());
    }

    public JSONArray getDefaultClassList(Long user) {
        // Both lists come from visible, so they include default tags and this user's tags only;
        // the split is on isdefault "1".
        return toJson(visible(user).stream().filter(c -> "1".equals(c.getString("isdefault"))).collect(Collectors.toList()));
    }

    public JSONArray getCustomClassList(Long user) {
        return toJson(visible(user).stream().filter(c -> !"1".equals(c.getString("isdefault"))).collect(Collectors.toList()));
    }

    /**
     * 常用标签：用户的发票用过的标签
     */
    public JSONArray getCommonClassList(Long user) {
        // The LinkedHashMap keeps each tag once, in the order it was first met across the user's
        // invoices. Tags that no longer load come back empty and are dropped below.
        Map<Long, JSONObject> used = new LinkedHashMap<>(8);
        // The user's invoices are those with the user in either the rim_user or the collect_user
        // column of collect_user_entry.
        for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice", "id,mul_class", userInvoices(user).toArray())) {
            for (DynamicObject c : invoice.getDynamicObjectCollection("mul_class")) {
                DynamicObject cls = c.getDynamicObject("fbasedataid");
                if (cls != null && !used.containsKey(cls.getLong("id"))) {
                    used.put(cls.getLong("id"), getClassInfoJson(cls.getLong("id")));
                }
            }
        }
        JSONArray array = new JSONArray();
        used.values().stream().filter(j -> !j.isEmpty()).forEach(array::add);
        return array;
    }

    /**
     * 参数 rim_user（无时为当前用户）的发票用过的标签
     */
    public JSONArray getUserAllInvoiceUesedClass(Map<String, Object> params) {
        return getCommonClassList(currentUser(params));
    }

    /**
     * 打开标签命名（rim_mobile_class_edit），回调 actionId
     */
    public void openEditView(String name, Long id, String actionId, String user, AbstractFormPlugin plugin) {
        MobileFormShowParameter param = new MobileFormShowParameter();
        param.setFormId("rim_mobile_class_edit");
        param.setCustomParam("className", name);
        // The id is sent as text, so a null id arrives as "null".
        param.setCustomParam("classId", String.valueOf(id));
        param.setCustomParam("classUser", user);
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(param);
    }

    /** 管理页新增的标签：编码、启用状态由页面给出 */
    public void addInvoiceClass(String name, String number, String enable, long user) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        c.set("number", number);
        c.set("name", name);
        c.set("isdefault", "0");
        c.set("enable", enable);
        c.set("creator", user);
        c.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {c});
    }

    public void addInvoiceClass(String name, Long user) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The number is "C" followed by the current time in milliseconds; the new tag is enabled
        // and non-default.
        c.set("number", "C" + System.currentTimeMillis());
        c.set("name", name);
        c.set("isdefault", "0");
        c.set("enable", "1");
        c.set("creator", user);
        c.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {c});
    }

    public void updateInvoiceClass(String name, Long id, Long user) {
        // Only a tag created by this user is loaded; for any other id the call does nothing.
        DynamicObject c = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("id", "=", id).and("creator", "=", user).toArray());
        if (c != null) {
            c.set("name", name);
            SaveServiceHelper.save(new DynamicObject[] {c});
        }
    }

    /**
     * 删除用户的自定义标签，用它的发票改用标签“其他”
     */
    public void delInvoiceClass(long id, Long user) {
        // The filter limits the delete to this user's own non-default tag. If none matches, no
        // invoice is touched.
        QFilter filter = new QFilter("id", "=", id).and("creator", "=", user).and("isdefault", "!=", "1");
        if (!QueryServiceHelper.exists(ENTITY, filter.toArray())) {
            return;
        }
        DynamicObject other = BusinessDataServiceHelper.loadSingle(OTHER_CLASS, ENTITY);
        // Every invoice is loaded, but only those that actually carried the tag are changed and
        // saved.
        for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice", "id,mul_class", null)) {
            DynamicObjectCollection classes = invoice.getDynamicObjectCollection("mul_class");
            if (classes.removeIf(c -> c.getDynamicObject("fbasedataid") != null && c.getDynamicObject("fbasedataid").getLong("id") == id)) {
                // The fallback tag is added only if the invoice lacks it, so it never appears
                // twice. Example: tags {id, 10} become {10}, and tags {id, 7} become {7, 10}.
                if (classes.stream().noneMatch(c -> c.getDynamicObject("fbasedataid") != null && c.getDynamicObject("fbasedataid").getLong("id") == OTHER_CLASS)) {
                    classes.addNew().set("fbasedataid", other);
                }
                SaveServiceHelper.save(new DynamicObject[] {invoice});
            }
        }
        // The tag row itself is deleted only after the invoices have been moved off it.
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }

    private JSONArray classesOfInvoice(Long invoiceId) {
        JSONArray classes = new JSONArray();
        // A null id or a missing invoice gives an empty array.
        DynamicObject invoice = invoiceId == null ? null : BusinessDataServiceHelper.loadSingle(invoiceId, "rim_invoice");
        if (invoice != null) {
            for (DynamicObject c : invoice.getDynamicObjectCollection("mul_class")) {
                if (c.getDynamicObject("fbasedataid") != null) {
                    classes.add(getClassInfoJson(c.getDynamicObject("fbasedataid").getLong("id")));
                }
            }
        }
        return classes;
    }

    private static List<DynamicObject> visible(Long user) {
        // Default tags plus the tags this user created. Sorting by isdefault descending puts
        // default tags first; ties are ordered by number.
        QFilter filter = new QFilter("isdefault", "=", "1").or(new QFilter("creator", "=", user));
        return new ArrayList<>(QueryServiceHelper.query(ENTITY, "id,name,isdefault", filter.toArray(), "isdefault desc,number"));
    }

    private static QFilter userInvoices(Long user) {
        return new QFilter("collect_user_entry.rim_user", "=", user).or(new QFilter("collect_user_entry.collect_user", "=", user));
    }

    private static Long currentUser(Map<String, Object> params) {
        // A rim_user that converts to zero or less falls back to the user of the current request.
        long rimUser = BigDecimalUtil.transDecimal(params == null ? null : params.get("rim_user")).longValue();
        return rimUser > 0L ? rimUser : RequestContext.get().getCurrUserId();
    }

    private static JSONObject toJson(DynamicObject c) {
        JSONObject json = new JSONObject();
        json.put("class_id", c.getLong("id"));
        json.put("class_name", c.getString("name"));
        // class_isedit is the inverse of isdefault: default tags get "0", all others "1".
        json.put("class_isedit", "1".equals(c.getString("isdefault")) ? "0" : "1");
        return json;
    }

    private static JSONArray toJson(List<DynamicObject> classes) {
        JSONArray array = new JSONArray();
        classes.forEach(c -> array.add(toJson(c)));
        return array;
    }

    /**
     * Joined in array order, so names and ids built from the same array line up position by
     * position.
     */
    private static String names(JSONArray classes) {
        return classes.stream().map(c -> ((JSONObject) c).getString("class_name")).collect(Collectors.joining(","));
    }

    private static String ids(JSONArray classes) {
        return classes.stream().map(c -> ((JSONObject) c).getString("class_id")).collect(Collectors.joining(","));
    }

    /**
     * 标签改动后启动父页面的进度条 probarupdateclass，父页面在其 onProgress 中刷新标签
     */
    public void callBackProBar(AbstractFormPlugin plugin) {
        // Nothing happens when there is no parent view or the parent lacks the probarupdateclass
        // control. sendFormAction pushes the started bar to the parent page.
        kd.bos.form.IFormView parent = plugin.getView().getParentView();
        kd.bos.form.control.ProgressBar bar = parent == null ? null : parent.getControl("probarupdateclass");
        if (bar != null) {
            bar.start();
            plugin.getView().sendFormAction(parent);
        }
    }
}
