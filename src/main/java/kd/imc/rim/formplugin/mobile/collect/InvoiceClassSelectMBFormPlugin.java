/*
 * Drives a mobile page where the user picks invoice labels from three groups (common, default and
 * custom rows of the entry "entity"), manages their own custom labels and returns the selection to
 * the calling page. InvoiceClassService.initCheck builds each group from a type code, and each row
 * links a checkbox field (check_key) to a classid, so the selection is read back by scanning the
 * entry and asking the model for each checkbox value. Adding or editing opens a child view whose
 * result arrives in closedCallBack. Deleting goes through a confirm box, and the page cache holds
 * the pending id between click and confirmCallBack. Every service call is scoped to the user that
 * getCurrentUser resolves.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class InvoiceClassSelectMBFormPlugin extends AbstractMobFormPlugin {

    private static Log logger = LogFactory.getLog(InvoiceClassSelectMBFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("lbl_edit","lbl_del", "lbl_done", "vt_add", "flex_add", "item_cancel", "item_ok");
        // Delete icons have generated keys, so they are collected from the common, default and
        // custom panels each time listeners are registered.
        addClickListeners(getVtDelList().toArray(new String[]{}));
        addItemClickListeners("tool_items");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long currentUser = getCurrentUser();
        // The type codes passed here are what initCheckId filters on: 2 for default rows, 3 for
        // custom rows and 1 for common rows.
        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getDefaultClassList(currentUser), getDefaultCheckList(), "2");
        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCustomClassList(currentUser), getCustomCheckList(), "3");
        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCommonClassList(currentUser), getCommonCheckList(), "1");
        // Preselection runs after all three groups are built because it scans the entry rows they
        // produce.
        initCheckId();//初始化选中数据
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2" });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only checkbox fields that belong to entry rows are handled; other properties pass
        // through untouched.
        if (getAllCheckList().contains(key)) {
            boolean bool = (boolean) e.getChangeSet()[0].getNewValue();
            if (bool) {
                long startTime = System.currentTimeMillis();
                // Despite its name this returns every row's checkbox key, not only the checked
                // ones, so every other checkbox in all groups is refreshed.
                List<String> checkedKeys = getCheckedKeys();
                checkedKeys.remove(key);
                // The model goes through an init cycle, then each other checkbox control is pushed
                // to the client again with updateView; the elapsed milliseconds are logged under
                // the changed key.
                getModel().beginInit();
                getModel().endInit();
                for (String checkedKey : checkedKeys) {
                    getView().updateView(checkedKey);
                }
                logger.info("{}耗时：{}", key, System.currentTimeMillis() - startTime);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "vt_add") || StringUtils.equals(key, "flex_add")) {
            JSONArray customClassList = InvoiceClassService.getInstance().getCustomClassList(getCurrentUser());
            // Counts the user's stored custom labels, not the rows on screen; with 10 already
            // saved the add view is not opened.
            if (customClassList.size() >= 10) {
                getView().showTipNotification(ResManager.loadKDString("最多添加10个自定义标签。",
                        "InvoiceClassSelectMBFormPlugin_19", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // An empty name and id 0 mark a new label; the child's result comes back in
            // closedCallBack under action class_add.
            InvoiceClassService.getInstance().openEditView("", 0L, "class_add", getCurrentUser() + "", this);
        } else if (StringUtils.equals(key, "lbl_edit")){
            List<Long> checkedClassIds = getCheckedClassIds();
            if (checkedClassIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择标签。",
                        "InvoiceClassSelectMBFormPlugin_20", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // When several labels are checked, only the first one in entry order is edited.
            Long singleClassId = checkedClassIds.get(0);
            JSONObject classInfoJson = InvoiceClassService.getInstance().getClassInfoJson(singleClassId);
            String isEdit = classInfoJson.getString("class_isedit");
            // A class_isedit value of 0 marks a built-in label, which is refused here before any
            // view opens.
            if (StringUtils.equals(isEdit, "0")) {
                getView().showTipNotification(ResManager.loadKDString("默认标签不可编辑。",
                        "InvoiceClassSelectMBFormPlugin_21", "imc-rim-formplugin", new Object[0]));
                return;
            }
            Long id = classInfoJson.getLong("class_id");
            String name = classInfoJson.getString("class_name");
            InvoiceClassService.getInstance().openEditView(name, id, "class_edit", getCurrentUser() + "", this);
        } else if (StringUtils.equals(key, "lbl_del")) {
            getModel().setValue("check_del", true);
        } else if (StringUtils.equals(key, "lbl_done")) {
            getModel().setValue("check_del", false);
        } else if (StringUtils.contains(key, "vt_custom_")) {
            // The delete icon and its checkbox share a suffix, e.g. vt_custom_3 maps to
            // check_custom_3, and that key locates the row and its classid.
            String checkKey = key.replace("vt_custom_", "check_custom_");
            List<Long> checkedClassIds = getCheckedClassIds(Lists.newArrayList(checkKey));
            if (checkedClassIds.isEmpty()) {//数据异常
                logger.info("有问题，联系管理员。checkedClassIds:{}", checkedClassIds);
                return;
            }
            Long singleClassId = checkedClassIds.get(0);
            JSONObject classInfoJson = InvoiceClassService.getInstance().getClassInfoJson(singleClassId);
            String className = classInfoJson.getString("class_name");

            // 按钮结果值：6 确认（删除），2 取消
            Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
            btnName.put(6,ResManager.loadKDString("删除",
                    "InvoiceClassSelectMBFormPlugin_22", "imc-rim-formplugin", new Object[0]));
            btnName.put(2,ResManager.loadKDString("取消",
                    "InvoiceClassSelectMBFormPlugin_23", "imc-rim-formplugin", new Object[0]));
            // Label 10 is named in the prompt as the label invoices receive after this deletion;
            // confirmCallBack selects the same id when nothing else stays checked.
            JSONObject otherClassInfo = InvoiceClassService.getInstance().getClassInfoJson(10L);
            getView().showConfirm(String.format(ResManager.loadKDString("删除“%1$s”标签，发票标签将更换为“%2$s”", "InvoiceClassSelectMBFormPlugin_17", "imc-rim-formplugin", new Object[0]), className, otherClassInfo.get("class_name")),
                    "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("del_custom", this), btnName);
            // The id waits in the page cache until the user answers; confirmCallBack reads it and
            // then removes it.
            getPageCache().put("need_delete_id_cache_key", singleClassId + "");
        }else if(StringUtils.equals("item_ok", key)){
            JSONObject returnData = new JSONObject();
            List<Long> classIds = getCheckedClassIds();
            if (classIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择标签。",
                        "InvoiceClassSelectMBFormPlugin_20", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // classId is a JSON array serialised to a string inside the outer JSON, e.g.
            // {"classId":"[3,10]","classUser":1001}.
            returnData.put("classId", JSONArray.toJSONString(classIds));
            returnData.put("classUser", getCurrentUser());
            getView().returnDataToParent(returnData.toJSONString());
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (StringUtils.equals(callBackId, "del_custom")) {
            // Only the Yes answer deletes; any other answer just drops the cached id below.
            if (StringUtils.equals(evt.getResultValue(), "Yes")) {
                try {
                    String singleClassId = getPageCache().get("need_delete_id_cache_key");
                    if (StringUtils.isNotBlank(singleClassId)) {

                        Long currentUser = getCurrentUser();
                        long delId = Long.parseLong(singleClassId);
                        InvoiceClassService.getInstance().delInvoiceClass(delId, currentUser);
                        // The selection is captured before the custom and common groups are
                        // rebuilt so it can be reapplied by class id afterwards.
                        List<Long> checkedClassIds = getCheckedClassIds();
                        //重置
                        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCustomClassList(currentUser), getCustomCheckList(), "3");
                        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCommonClassList(currentUser), getCommonCheckList(), "1");

                        // Reapplying by class id checks every row carrying that id, so a label
                        // shown in two groups gets both rows checked; if no captured id matches a
                        // row, label 10 is selected instead.
                        List<String> checkKeys = getCheckKey(checkedClassIds.stream().map(v -> v + "").collect(Collectors.toList()));
                        if (checkKeys.isEmpty()) {
                            //没有就为发票标签设置选中
                            checkKeys = getCheckKey(Lists.newArrayList(Long.toString(10L)));
                        }
                        for (String checkKey : checkKeys) {
                            getModel().setValue(checkKey, true);
                        }
                    }
                } catch (Exception e) {
                    // Any failure during deletion or rebuilding is logged and rethrown as a
                    // KDException carrying the original message.
                    logger.error("删除报错：", e);
                    throw new KDException(String.format(ResManager.loadKDString("删除报错。%1$s", "InvoiceClassSelectMBFormPlugin_24", "imc-rim-formplugin", new Object[0]), e.getMessage()));
                }
            }
            // Runs after Yes and after any other answer, but is skipped when the delete above
            // throws.
            getPageCache().remove("need_delete_id_cache_key");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String action = evt.getActionId();
        // Only the common and custom groups are reloaded after an add or edit; default labels are
        // left as they are.
        if (StringUtils.equals(action, "class_add") || StringUtils.equals(action, "class_edit")) {
            String str = (String) evt.getReturnData();
            // A child view closed without data leaves everything unchanged.
            if (StringUtils.isEmpty(str)) return;
            JSONObject returnData = JSONObject.parseObject(str);
            String name = returnData.getString("className");
            Long currentUser = getCurrentUser();
            // classId is used only for edits; for adds the service receives just the name and the
            // user.
            Long id = returnData.getLong("classId");
            if (StringUtils.equals(action, "class_add")) {
                InvoiceClassService.getInstance().addInvoiceClass(name, currentUser);
            } else if (StringUtils.equals(action, "class_edit")) {
                InvoiceClassService.getInstance().updateInvoiceClass(name, id, currentUser);
            }
            //更新常用标签
            InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCommonClassList(currentUser), getCommonCheckList(), "1");
            //更新自定义标签
            InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCustomClassList(currentUser), getCustomCheckList(), "3");
        }
    }

    private void initCheckId(){
        String classId = (String) this.getView().getFormShowParameter().getCustomParam("classId");
        // The classId custom parameter is a JSON array of id strings, e.g. ["10","25"]; without it
        // nothing is preselected.
        List<String> classIds = JSONObject.parseArray(classId, String.class);
        if(classIds == null) return;
        // Only default (2) and custom (3) rows are preselected; a common (1) row with a matching
        // classid stays unchecked.
        List<String> checkKeys = getModel().getEntryEntity("entity").stream()
                .filter(v -> classIds.contains(Long.toString(v.getLong("classid"))) && (StringUtils.equals(v.getString("classtype"),"2") || StringUtils.equals(v.getString("classtype"),"3")))
                .map(v -> v.getString("check_key")).collect(Collectors.toList());
        for (String checkKey : checkKeys) {
            getModel().setValue(checkKey, true);
        }
    }

    private List<Long> getCheckedClassIds() {
        // distinct removes repeats when the same classid is checked in more than one group, so
        // item_ok returns each id once.
        return getModel().getEntryEntity("entity").stream().filter(v -> (boolean) getModel().getValue(v.getString("check_key")))
                .map(v -> v.getLong("classid")).distinct().collect(Collectors.toList());
    }

    private List<Long> getCheckedClassIds(List<String> checkKeyLists) {
        // Unlike the no-argument version, this ignores checkbox state and keeps duplicates; it
        // only maps checkbox keys to class ids.
        return getModel().getEntryEntity("entity").stream().filter(v -> checkKeyLists.contains(v.getString("check_key")))
                .map(v -> v.getLong("classid")).collect(Collectors.toList());
    }

    private List<String> getCheckedKeys() {
        // Returns every row's checkbox key regardless of its value, the same result as
        // getAllCheckList.
        return getModel().getEntryEntity("entity").stream().map(v -> v.getString("check_key")).collect(Collectors.toList());
    }

    private List<String> getCheckKey(List<String> classIds) {
        // Matching uses the decimal string form of classid, so callers must pass ids as strings
        // such as "10".
        return getModel().getEntryEntity("entity").stream()
                .filter(v -> classIds.contains(Long.toString(v.getLong("classid"))))
                .map(v -> v.getString("check_key")).collect(Collectors.toList());
    }

    /**
     * 获取当前操作人（如果有传过来的，查询的是传过来的用户数据，就是用户ID；如果没有，查询的是跟当前人想关的数据，就是用户ID）
     */
    private Long getCurrentUser() {
        // A positive rim_user parameter wins; e.g. rim_user 0 falls through to the logged-in
        // user's id from RequestContext.
        Long rim_user = BigDecimalUtil.transDecimal(getView().getFormShowParameter().getCustomParam("rim_user")).longValue();
        if (rim_user > 0) {
            return rim_user;
        }
        return Long.valueOf(RequestContext.get().getUserId());
    }

    private List<String> getAllCheckList() {
        return getModel().getEntryEntity("entity").stream().map(v -> v.getString("check_key")).collect(Collectors.toList());
    }

    private List<String> getCustomCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "custom");
    }

    private List<String> getCommonCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "common");
    }

    private List<String> getDefaultCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "default");
    }

    protected List<String> getVtDelList() {
        List<String> vtDelList = Lists.newArrayList();
        List<String> flexKeyList = Lists.newArrayList("common", "default", "custom");
        // Collects, from each of the three panels, the fields whose key starts with vt_ and that
        // are Vector controls with a non-null key.
        for (String flexKey : flexKeyList) {
            vtDelList.addAll(InvoiceClassService.getInstance().getFieldKeyList(this,
                    flexKey, "vt_", v -> (v instanceof Vector) && v.getKey() != null));
        }
        return vtDelList;
    }
}
