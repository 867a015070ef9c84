/*
 * Edits one compliance-check configuration stored as a rim_verify record, moving it between that
 * record's JSON and comma-joined string fields and this form's header fields and entry grids. On
 * open, loadData reads the record named by the configId show parameter and fills the form from it.
 * Buttons, toolbar items and custom-grid hyperlinks open modal child forms, and closedCallBack
 * writes each returned value into a grid, choosing the grid by the callback's action id. After a
 * successful billsave, afterDoOperation checks permission, validates the name and scope, and
 * serializes the form back into the record before saving it. It then caches the record id in the
 * page cache so that later saves in the same view update that record.
 */
package kd.imc.rim.formplugin.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 合规校验配置
 */

public class VerifyPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Control keys. Only BTN_ADD_SENSE, BTN_ADD_BLACKLIST and BTN_SAVE are registered for click;
     * BTN_ADD_CUSTOM and BTN_ADD_FILETYPE are matched only in itemClick, from the registered
     * toolbars.
     */
    private static final String BTN_SAVE = "save";
    private static final String BTN_ADD_SENSE = "add_sense";
    private static final String BTN_ADD_BLACKLIST = "add_blacklist";
    private static final String BTN_ADD_CUSTOM = "add_custom";
    private static final String BTN_ADD_FILETYPE = "add_filetype_custom";

    /**
     * ENTRY_SENSE and ENTRY_BLACKLIST also serve as close-callback action ids, so closedCallBack
     * can append to the grid named by the action id. KEY_SENSE and KEY_BLACKLIST are the single
     * value column of those two grids.
     */
    private static final String ENTRY_SENSE = "sensitive_word_entry";
    private static final String ENTRY_BLACKLIST = "blacklist_entry";
    private static final String ENTRY_CUSTOM = "custom_entry";
    private static final String ENTRY_FILETYPE = "filetype_entry";
    private static final String KEY_SENSE = "sensitive_word_value";
    private static final String KEY_BLACKLIST = "black_list_value";
    public static final String CUSTOM_TOOLBAR = "customtoolbarap";
    public static final String CUSTOM_TOOLBAR1 = "customtoolbarap1";
    /**
     * These form ids double as close-callback action ids, which is how closedCallBack tells the
     * custom and file type dialogs apart.
     */
    public static final String PAGE_CUSTOM = "rim_verify_custom";
    public static final String PAGE_FILETYPE = "rim_verify_filetype";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_ADD_SENSE, BTN_ADD_BLACKLIST, BTN_SAVE);
        this.addItemClickListeners(CUSTOM_TOOLBAR, CUSTOM_TOOLBAR1, "toolbarap", "orgtoolbarap");
        // Hyperlink cells of the custom grid lead to hyperLinkClick. The org picker's F7 lookup
        // leads to beforeF7Select.
        AbstractGrid grid = this.getView().getControl(ENTRY_CUSTOM);
        grid.addHyperClickListener(this);
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The org panel starts hidden, matching the group-wide scope. It is hidden before loadData
        // runs so that loadData can reopen it for a stored scope of "2".
        this.getView().setVisible(false, "org_advconap");
        loadData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // If more than five rows already exist, the dialog is never opened. The five-row limit is
        // checked against the row count at the moment the dialog opens, because the row itself is
        // only created later in closedCallBack.
        String key = evt.getItemKey();
        if(BTN_ADD_CUSTOM.equals(key)){
            int row = this.getModel().getEntryRowCount(ENTRY_CUSTOM);
            // 最多只能添加5行
            if(row >= 5){
                this.getView().showTipNotification(ResManager.loadKDString("最多可以配置5个个性化配置", "VerifyPlugin_0", "imc-rim-formplugin"), 3000);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(PAGE_CUSTOM);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_CUSTOM);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if(BTN_SAVE.equals(key)){

        }else if(BTN_ADD_FILETYPE.equals(key)){
            int row = this.getModel().getEntryRowCount(ENTRY_FILETYPE);
            // 最多只能添加5行
            if(row >= 5){
                this.getView().showTipNotification(ResManager.loadKDString("最多可以配置5个个性化配置", "VerifyPlugin_0", "imc-rim-formplugin"), 3000);
                return;
            }
            // The child form receives the current file type rows as the entryInfo custom
            // parameter.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_FILETYPE);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(PAGE_FILETYPE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_FILETYPE);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("entryInfo", entryEntity);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Without a configId show parameter, nothing is loaded and the form stays blank for a new
     * configuration.
     */
    private void loadData() {
        // 加载数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object configId =  customParams.get("configId");
        if(configId != null){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(configId, "rim_verify");
            String baseConfig = object.getString("base_config");
            if(StringUtils.isNotEmpty(baseConfig)){
                // base_config is a flat JSON object keyed by model property name, which is the
                // shape afterDoOperation writes from baseMap. Each property of this form that has
                // a non-empty entry gets that string value. Missing or empty entries leave the
                // field at its default.
                JSONObject baseObject = JSONObject.parseObject(baseConfig);
                MainEntityType entityType = this.getModel().getDataEntityType();
                // 回显基础配置
                for(IDataEntityProperty property: entityType.getProperties()){
                    String value = baseObject.getString(property.getName());
                    if(StringUtils.isNotEmpty(value)){
                        this.getModel().setValue(property.getName(), value);
                    }
                }
            }
            // 回显票种配置
            String billType = object.getString("bill_type");
            if(StringUtils.isNotEmpty(billType)){
                // bill_type holds numbers joined with trailing commas, for example "01,02,".
                // String.split drops the trailing empty piece, giving ["01","02"]. A checkbox is
                // ticked only when a control named bill_type_ plus the number exists.
                String [] types = billType.split(",");
                for(String type:types){
                    Control con = this.getControl("bill_type_" + type);
                    if(con != null){
                        this.getModel().setValue("bill_type_"+type, true);
                    }
                }

                // The same numbers are looked up in rim_expense_type to get primary keys for the
                // multi-select bill_type field. At most 100 keys are fetched. Numbers with no
                // matching expense type are simply absent from the result.
                QFilter filter = new QFilter("number", QCP.in, types);
                List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense_type", new QFilter[]{filter}, "id", 100);
                this.getModel().setValue("bill_type", list.toArray());
            }
            //回显敏感词
            String sensitive_word = object.getString("sensitive_word");
            if(StringUtils.isNotEmpty(sensitive_word)){
                // sensitive_word and black_list are JSON arrays of strings, as produced by
                // getEntryValues. Each element becomes one new row. An empty array "[]" passes the
                // non-empty check but adds no rows.
                JSONArray secArray = JSONObject.parseArray(sensitive_word);
                for(int i = 0; i < secArray.size();i++){
                    int index = this.getModel().createNewEntryRow(ENTRY_SENSE);
                    this.getModel().setValue(KEY_SENSE, secArray.getString(i), index);
                }
            }
            //回显黑名单
            String black_list = object.getString("black_list");
            if(StringUtils.isNotEmpty(black_list)){
                JSONArray blackArray = JSONObject.parseArray(black_list);
                for(int i = 0; i < blackArray.size();i++){
                    int index = this.getModel().createNewEntryRow(ENTRY_BLACKLIST);
                    this.getModel().setValue(KEY_BLACKLIST, blackArray.getString(i), index);
                }
            }
            // 方案名称
            this.getModel().setValue("name", object.getString("name"));
            // 默认适用范围为集团，回显时关闭了
            String scope = object.getString("scope");
            if("2".equals(scope)){
                this.getView().setVisible(true, "org_advconap");
                this.getModel().setValue("scope", false);
                // 组织数据
                DynamicObjectCollection collect =  object.getDynamicObjectCollection("org_entry");
                if(!CollectionUtils.isEmpty(collect)){
                    for(DynamicObject dy:collect){
                        int index = this.getModel().createNewEntryRow("org_entry");
                        this.getModel().setValue("org", dy.getDynamicObject("org"), index);
                    }
                }
            }else{
                this.getModel().setValue("scope", true);
            }
            // 个性化配置数据恢复
            String custom_config;
            // custom_config_tag is a JSON array of objects with five string keys, the same keys
            // afterDoOperation writes. Any exception while parsing or filling stops the loop. Rows
            // added before that point remain in the grid.
            if(StringUtils.isNotEmpty((custom_config = object.getString("custom_config_tag")))){
                try{
                    JSONArray customArray = JSONArray.parseArray(custom_config);
                    // 回显自定义配置
                    for(int i = 0; i < customArray.size(); i++){
                        JSONObject obj = customArray.getJSONObject(i);
                        int index = this.getModel().createNewEntryRow(ENTRY_CUSTOM);
                        this.getModel().setValue("custom_name", obj.getString("custom_name"), index);
                        this.getModel().setValue("custom_desc", obj.getString("custom_desc"), index);
                        this.getModel().setValue("custom_level", obj.getString("custom_level"), index);
                        this.getModel().setValue("custom_invoice_type", obj.getString("custom_invoice_type"), index);
                        this.getModel().setValue("custom_config", obj.getString("custom_config"), index);
                    }
                }catch (Exception e){}

            }
            String filetype_config;
            // filetype_config_tag follows the same pattern with four keys. Errors are handled the
            // same way.
            if(StringUtils.isNotEmpty((filetype_config = object.getString("filetype_config_tag")))){
                try{
                    JSONArray fileTypeArray = JSONArray.parseArray(filetype_config);
                    // 回显文件类型配置
                    for(int i = 0; i < fileTypeArray.size(); i++){
                        JSONObject obj = fileTypeArray.getJSONObject(i);
                        int index = this.getModel().createNewEntryRow(ENTRY_FILETYPE);
                        this.getModel().setValue("file_custom_name", obj.getString("file_custom_name"), index);
                        this.getModel().setValue("file_custom_level", obj.getString("file_custom_level"), index);
                        this.getModel().setValue("file_invoice_type", obj.getString("file_invoice_type"), index);
                        this.getModel().setValue("file_type", obj.getString("file_type"), index);
                    }
                }catch (Exception e){}

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read, and it matters only for scope.
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        if ("scope".equals(propertyName)) {
            // Only Boolean.TRUE hides the org panel. False or null shows it, so orgs can be
            // picked.
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setVisible(false, "org_advconap");
            } else {
                this.getView().setVisible(true, "org_advconap");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Each button opens a single-value input dialog. The callback action id is the entry key
        // that closedCallBack appends the returned text to.
        Control control = (Control)evt.getSource();
        // 添加敏感词
        if(BTN_ADD_SENSE.equals(control.getKey())){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_add_word");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTRY_SENSE);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        // 添加黑名单
        }else if(BTN_ADD_BLACKLIST.equals(control.getKey())){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_add_black_list");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTRY_BLACKLIST);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id selects the branch. Each branch does nothing when the dialog returns no
        // data, so cancelling a dialog leaves the grids unchanged.
        String actionId = closedCallBackEvent.getActionId();
        if(PAGE_CUSTOM.equals(actionId)){
            Object result = closedCallBackEvent.getReturnData();
            if(result != null){
                // An "index" key means an edit started from hyperLinkClick, which sends the row
                // index as a string. That row is overwritten in place. Without it a new row is
                // appended. For example, index "2" rewrites the third row.
                Map<String, String> map = (Map<String, String>) result;
                String oldIndex = map.get("index");
                int index = 0;
                if(oldIndex != null){
                    index = Integer.parseInt(oldIndex);
                } else {
                    index = this.getModel().createNewEntryRow(ENTRY_CUSTOM);
                }
                this.getModel().setValue("custom_name", map.get("custom_name"), index);
                this.getModel().setValue("custom_level", map.get("custom_level"), index);
                this.getModel().setValue("custom_invoice_type", map.get("custom_invoice_type"), index);
                this.getModel().setValue("custom_desc", map.get("custom_desc"), index);
                this.getModel().setValue("custom_config", map.get("custom_config"), index);
            }
        } else if(ENTRY_SENSE.equals(actionId)){
            // The dialog returns one string. Only a non-empty string creates a row, in the grid
            // named by actionId.
            String result = (String)closedCallBackEvent.getReturnData();
            if(StringUtils.isNotEmpty(result)){
                int i = this.getModel().createNewEntryRow(actionId);
                this.getModel().setValue(KEY_SENSE, result, i);
            }
        } else if(ENTRY_BLACKLIST.equals(actionId)){
            String result = (String)closedCallBackEvent.getReturnData();
            if(StringUtils.isNotEmpty(result)){
                int i = this.getModel().createNewEntryRow(actionId);
                this.getModel().setValue(KEY_BLACKLIST, result, i);
            }
        } else if(PAGE_FILETYPE.equals(actionId)){
            Object result = closedCallBackEvent.getReturnData();
            if(result != null){
                Map<String, String> map = (Map<String, String>) result;
                // For file types, an empty or absent index appends a row. Otherwise the parsed
                // index selects the row to overwrite.
                String index = map.get("index");
                int i = 0;
                if(StringUtils.isNotEmpty(index)){
                     i = Integer.parseInt(index);
                }else{
                     i = this.getModel().createNewEntryRow(ENTRY_FILETYPE);
                }
                this.getModel().setValue("file_custom_name", map.get("file_custom_name"), i);
                this.getModel().setValue("file_custom_level", map.get("file_custom_level"), i);
                this.getModel().setValue("file_invoice_type", map.get("file_invoice_type"), i);
                this.getModel().setValue("file_type", map.get("file_type"), i);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after the form's own operation. The rim_verify record is written here, and only
        // after billsave has succeeded.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if("billsave".equals(operateKey) && operationResult != null && operationResult.isSuccess()){
            // 判断权限
            RequestContext context = RequestContext.get();
            // Checks a function permission on rim_verify for the current user and org. A result
            // below 1 stops here with an error, before anything is read or saved.
            int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(context.getUserId()), context.getOrgId(), "rim", "rim_verify", "47156aff000000ac");
            if(checkPerm < 1){
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“合规性校验配置”的“新增”操作的功能权限", "VerifyPlugin_1", "imc-rim-formplugin"));
                return;
            }
            // 基础配置
            MainEntityType entityType = this.getModel().getDataEntityType();
            Map<String, String> baseMap = new HashMap<>();
            StringBuilder billtype = new StringBuilder();
            StringBuilder seqtype = new StringBuilder();
            // Each form property is inspected by type and name. Non-empty combo values and
            // non-null integers go into baseMap as strings. Ticked checkboxes named bill_type_X or
            // sequence_type_X contribute X plus a comma; for example, a ticked "bill_type_01"
            // appends "01,".
            for(IDataEntityProperty property: entityType.getProperties()){
                String name = property.getName();
                if(property instanceof ComboProp){
                    String value = (String)this.getModel().getValue(name);
                    if(StringUtils.isNotEmpty(value)) {
                        baseMap.put(name, (String)this.getModel().getValue(name));
                    }
                }
                if(property instanceof IntegerProp && this.getModel().getValue(name) != null){
                    baseMap.put(name, this.getModel().getValue(name) + "");

                }
                // 适用票种 存单据类型名称字符串
                if(name.startsWith("bill_type_")) {
                    Boolean value = (Boolean)this.getModel().getValue(name);
                    if(Boolean.TRUE.equals(value)) {
                        billtype.append(name.replace("bill_type_", "")).append(',');
                    }
                }
                // 序列号类型
                if(name.startsWith("sequence_type_")){
                    Boolean value = (Boolean)this.getModel().getValue(name);
                    if(Boolean.TRUE.equals(value)){
                        seqtype.append(name.replace("sequence_type_", "")).append(',');
                    }
                }
            }
            // 多选票种控件
            DynamicObjectCollection type = (DynamicObjectCollection)this.getModel().getValue("bill_type");
            // Multi-select rows carry the selected expense type id in fbasedataid_id. Those ids
            // are turned back into numbers by a query, and the numbers are appended to the same
            // billtype string that loadData later splits.
            if(CollectionUtils.isNotEmpty(type)) {
                List<Object> typeId = new ArrayList<>(type.size());
                for (DynamicObject typeObject : type) {
                    typeId.add(typeObject.get("fbasedataid_id"));
                }
                QFilter filter = new QFilter("id", QCP.in, typeId);
                DynamicObjectCollection list = QueryServiceHelper.query("rim_expense_type", "number", new QFilter[]{filter});
                for (DynamicObject typeObject : list) {
                    billtype.append(typeObject.getString("number")).append(',');
                }
            }
            // 判断是否需要存序列号类型和序列号长度
            if(VerifyConstant.needVerify(baseMap.get("sequence_no"))){
                baseMap.put("sequence_type", String.valueOf(this.getModel().getValue("sequence_type")));
                baseMap.put("sequence_size", String.valueOf(this.getModel().getValue("sequence_size")));
            }else{
                baseMap.remove("sequence_type");
                baseMap.remove("sequence_size");
            }
            // 更新数据
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // An existing configuration comes in through the show parameter. Otherwise the page
            // cache supplies the id saved earlier in this view, so a second save updates that
            // record instead of creating another.
            Object configId =  customParams.get("configId");
            if(configId == null){
                configId = this.getPageCache().get("configId");
            }
            String name = (String) this.getModel().getValue("name");
            // The name checks run before any record is created or loaded. A blank name, or a name
            // taken by another record, ends the method without saving.
            if(StringUtils.isBlank(name)){
                this.getView().showTipNotification(ResManager.loadKDString("请输入方案名称", "VerifyPlugin_2", "imc-rim-formplugin"), 3000);
                return;
            }
            QFilter nameFilter = new QFilter("name", "=", name);
            DynamicObject exists = QueryServiceHelper.queryOne("rim_verify", "id", new QFilter[]{nameFilter});
            // The duplicate test compares ids as strings. When configId is null it becomes "null",
            // so any existing record with this name blocks a new configuration. A record matching
            // its own id is allowed.
            if(exists != null && !exists.get("id").toString().equals(configId + "")){
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称不能重复", "VerifyPlugin_3", "imc-rim-formplugin"));
                return;
            }

            DynamicObject object = null;
            RequestContext requestContext = RequestContext.get();
            // A new record gets a creation time and creator. An existing record is reloaded and
            // gets an update time and modifier.
            if(configId == null){
                object = BusinessDataServiceHelper.newDynamicObject("rim_verify");
                object.set("create_time", new Date());
                object.set("creater", requestContext.getUserId());
            }else{
                object = BusinessDataServiceHelper.loadSingle(configId, "rim_verify");
                object.set("update_time", new Date());
                object.set("modifier", requestContext.getUserId());
            }
            // 保存基础配置
            object.set("base_config", SerializationUtils.toJsonString(baseMap));
            object.set("name", this.getModel().getValue("name"));
            object.set("bill_type", billtype.toString());
            object.set("sequence_type", seqtype.toString());
            // Every save marks the configuration usable with status "1", whatever its previous
            // status.
            object.set("status", "1"); // 默认可用
            if(Boolean.FALSE.equals(this.getModel().getValue("scope"))) {
                // 处理适用范围
                object.set("scope", "2");
                // 组织分录字段
                DynamicObjectCollection orgEntry = object.getDynamicObjectCollection("org_entry");
                // The stored org entries are cleared and rebuilt from the grid. If the grid is
                // empty, the method returns with a tip before anything is saved.
                orgEntry.clear();
                int count = this.getModel().getEntryRowCount("org_entry");
                if(count < 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择适用组织", "VerifyPlugin_4", "imc-rim-formplugin"), 2000);
                    return;
                }
                // The set drops repeated orgs. For example, grid rows A, B, A produce two entries,
                // A and B.
                Set<Object> set = new HashSet<>(8);
                for (int i = 0; i < count; i++) {
                    Object obj = this.getModel().getValue("org", i);
                    if(set.add(obj)) {
                        DynamicObject orgObject = orgEntry.addNew();
                        orgObject.set("org", obj);
                    }
                }

            }else{
                // 全局
                DynamicObjectCollection collect =  object.getDynamicObjectCollection("org_entry");
                collect.clear();
                object.set("scope", "1");
            }

            // Every custom row is written, in grid order, as an object with five string keys.
            // loadData reads this array back. An empty grid stores "[]".
            int count = this.getModel().getEntryRowCount(ENTRY_CUSTOM);
            JSONArray customArray = new JSONArray();
            for(int i = 0; i < count; i++){
                JSONObject obj = new JSONObject();
                String custom_name = (String)this.getModel().getValue("custom_name", i);
                String custom_desc = (String)this.getModel().getValue("custom_desc", i);
                String custom_level = (String)this.getModel().getValue("custom_level", i);
                String custom_invoice_type = (String)this.getModel().getValue("custom_invoice_type", i);
                String custom_config = (String)this.getModel().getValue("custom_config", i);
                obj.put("custom_name", custom_name);
                obj.put("custom_desc", custom_desc);
                obj.put("custom_level", custom_level);
                obj.put("custom_invoice_type", custom_invoice_type);
                obj.put("custom_config", custom_config);
                customArray.add(obj);
            }
            object.set("custom_config_tag", customArray.toJSONString());

            // Every file type row is serialized the same way with four keys.
            int fileTypeCount = this.getModel().getEntryRowCount(ENTRY_FILETYPE);
            JSONArray fileTypeArray = new JSONArray();
            for(int i = 0; i < fileTypeCount; i++){
                JSONObject obj = new JSONObject();
                String file_custom_name = (String)this.getModel().getValue("file_custom_name", i);
                String file_custom_level = (String)this.getModel().getValue("file_custom_level", i);
                String file_invoice_type = (String)this.getModel().getValue("file_invoice_type", i);
                String file_type = (String)this.getModel().getValue("file_type", i);
                obj.put("file_custom_name", file_custom_name);
                obj.put("file_custom_level", file_custom_level);
                obj.put("file_invoice_type", file_invoice_type);
                obj.put("file_type", file_type);
                fileTypeArray.add(obj);
            }
            object.set("filetype_config_tag", fileTypeArray.toJSONString());

            // 敏感词、黑名单
            object.set("sensitive_word", getEntryValues(ENTRY_SENSE, KEY_SENSE));
            object.set("black_list", getEntryValues(ENTRY_BLACKLIST, KEY_BLACKLIST));

            // 保存
            SaveServiceHelper.save(new DynamicObject[]{object});
            // 更新configId
            this.getPageCache().put("configId", object.get("id").toString());
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "VerifyPlugin_5", "imc-rim-formplugin"), 3000);

        } else if("edit".equals(operateKey)){
            // 编辑事件
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_FILETYPE);
            DynamicObject entryEntity = this.getModel().getEntryRowEntity(ENTRY_FILETYPE, index);
            if(entryEntity == null){
                return;
            }
            Map<String, Object> stringObjectMap = DynamicObjectUtil.dynamicObjectToMap(entryEntity);
            stringObjectMap.put("index",index);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(PAGE_FILETYPE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_FILETYPE);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("currentEntryInfo", stringObjectMap);
            this.getView().showForm(showParameter);
        }


    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Collects the orgs the user may access for rim_invoice under the given permission item.
        // Unless the user has all orgs, the F7 list is limited to those org ids.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", QCP.in, hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

    /**
     * 编辑之前的数据
     */
    public void hyperLinkClick(HyperLinkClickEvent rowClickEvent) {
        // Copies the clicked custom row into the dialog's custom parameters, with its index as a
        // string. closedCallBack then finds the index and overwrites this row instead of appending
        // a new one.
        int index = rowClickEvent.getRowIndex();
        Map<String, Object> result = new HashMap<>(8);
        result.put("custom_name", (String)this.getModel().getValue("custom_name", index));
        result.put("custom_level", (String)this.getModel().getValue("custom_level", index));
        result.put("custom_invoice_type", (String)this.getModel().getValue("custom_invoice_type", index));
        result.put("custom_desc", (String)this.getModel().getValue("custom_desc", index));
        result.put("custom_config", (String)this.getModel().getValue("custom_config", index));
        result.put("index", index + "");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PAGE_CUSTOM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_CUSTOM);
        showParameter.setCustomParams(result);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 分录一列的值（JSON 数组，如敏感词 ["回扣"]）
     */
    private String getEntryValues(String entry, String key) {
        // Collects one column across all rows, in order, into a JSON array string. An empty grid
        // gives "[]", which loadData turns back into zero rows.
        JSONArray values = new JSONArray();
        for (int i = 0; i < this.getModel().getEntryRowCount(entry); i++) {
            values.add(this.getModel().getValue(key, i));
        }
        return values.toJSONString();
    }
}
