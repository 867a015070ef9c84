/*
 * Drives a mobile filter form for invoice collection. When the form opens, it ticks the checkbox
 * fields that match the sort, status, date and type parameters passed in. While the user edits, it
 * keeps each checkbox group consistent: sort, status and date act as single choice, types are
 * multi-choice with an "all" box, and a custom date range excludes the preset dates. On OK it
 * packs the ticked values into JSON for the parent and closes. Field keys are found by name prefix
 * and cached in the page cache, so cacheAllKeyList must run before any getCheckKeyList call.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCollectFilterMbPlugin extends AbstractMobFormPlugin {

    /**
     * These values are page-cache keys and also substrings matched against property names in
     * propertyChanged, e.g. "check_status" is contained in "check_status_2".
     */
    private static final String CACHE_CHECK_SORT_KEY_LIST = "check_sort";
    private static final String CACHE_CHECK_DATE_KEY_LIST = "check_date";
    private static final String CACHE_CHECK_STATUS_KEY_LIST = "check_status";
    private static final String CACHE_CHECK_TYPE_KEY_LIST = "check_type";

    @Override
    public void registerListener(EventObject e) {
        // Only these two toolbar items reach click; any other key is ignored there.
        this.addClickListeners(new String[]{"item_cancel", "item_ok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化缓存KEY
        cacheAllKeyList();
        // 赋初始化值
        setFindValue(CACHE_CHECK_SORT_KEY_LIST, (String) getView().getFormShowParameter().getCustomParam("sort"));
        // A status of "2" ticks the first cached status field ending in "_2"; with no match
        // nothing is ticked.
        setFindValue(CACHE_CHECK_STATUS_KEY_LIST, (String) getView().getFormShowParameter().getCustomParam("status"));
        String date = (String) getView().getFormShowParameter().getCustomParam("date");
        // Date "7" means a custom range, with start and end passed as epoch-millisecond strings;
        // any other value selects a preset date field by suffix.
        if (StringUtils.equals(date, "7")) {
            String startdate = (String) getView().getFormShowParameter().getCustomParam("startdate");
            if (StringUtils.isNotBlank(startdate)) {
                getModel().setValue("startdate", new Date(Long.parseLong(startdate)));
            }
            String enddate = (String) getView().getFormShowParameter().getCustomParam("enddate");
            if (StringUtils.isNotBlank(enddate)) {
                getModel().setValue("enddate", new Date(Long.parseLong(enddate)));
            }
        } else {
            setFindValue(CACHE_CHECK_DATE_KEY_LIST, date);
        }

        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        // The type parameter is a comma list; blanks and "0" are dropped, so "1,0,,3" yields
        // ["1","3"].
        List<String> typeList = Arrays.stream(type.split(",")).filter(v -> StringUtils.isNotBlank(v) && !StringUtils.equals("0", v)).collect(Collectors.toList());
        int count = 0;
        for (String typeKey : typeList) {
            // Codes that getInvoiceType cannot map return null and are skipped without counting;
            // mapped ones tick the field whose suffix is the enum's getAwsType value.
            InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(typeKey);
            if (invoiceType != null) {
                count++;
                setFindValue(CACHE_CHECK_TYPE_KEY_LIST, invoiceType.getAwsType());
            }
        }
        // If any specific type was ticked, the "_0" box is cleared; otherwise suffix "0" ticks it.
        if (count >= 1) {
            Optional<String> find = getCheckKeyList(CACHE_CHECK_TYPE_KEY_LIST).stream().filter(v -> v.endsWith("_0")).findFirst();
            if (find.isPresent()) {
                getModel().setValue(find.get(), false);
            }
        } else {
            setFindValue(CACHE_CHECK_TYPE_KEY_LIST, "0");
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Exact field names are tested before the substring group checks.
        String key = e.getProperty().getName();
        if (StringUtils.equals("startdate", key)) {
            Date startDate = (Date) e.getChangeSet()[0].getNewValue();
            Date endDate = (Date) getModel().getValue("enddate");
            if (startDate != null && endDate != null) {
                // The check uses strict before, so equal start and end dates are kept; the tip
                // shows for 5000 ms.
                if (endDate.before(startDate)) {
                    getModel().setValue("enddate", null);
                    getView().showTipNotification(ResManager.loadKDString("结束时间不能大于开始时间，已清除结束时间。", "InvoiceCollectFilterMbPlugin_0", "imc-rim-formplugin"), 5000);
                }
            }
            if (startDate != null) {
                // An empty clickKey removes nothing, so every preset date box in the group is
                // unticked.
                setFalse(CACHE_CHECK_DATE_KEY_LIST, "");
            }
        } else if (StringUtils.equals("enddate", key)) {
            Date endDate = (Date) e.getChangeSet()[0].getNewValue();
            Date startDate = (Date) getModel().getValue("startdate");
            if (startDate != null && endDate != null) {
                if (endDate.before(startDate)) {
                    getModel().setValue("startdate", null);
                    getView().showTipNotification(ResManager.loadKDString("结束时间不能大于开始时间，已清除开始时间。", "InvoiceCollectFilterMbPlugin_1", "imc-rim-formplugin"), 5000);
                }
            }
            if (endDate != null) {
                setFalse(CACHE_CHECK_DATE_KEY_LIST, "");
            }
        } else if (StringUtils.equals("check_sort_createtime", key)) {
            // Sort works as a radio pair: ticking createtime clears invoice_date, and unticking
            // createtime ticks it again so it cannot be left off here.
            boolean checkSortCreatetime = (boolean) e.getChangeSet()[0].getNewValue();
            if (checkSortCreatetime) {
                getModel().setValue("check_sort_invoice_date", false);
            } else {
                getModel().setValue("check_sort_createtime", true);
            }
        } else if (StringUtils.equals("check_sort_invoice_date", key)) {
            boolean checkSortInvoiceDate = (boolean) e.getChangeSet()[0].getNewValue();
            // The change is made between beginInit and endInit, and updateView then pushes the new
            // value of check_sort_createtime to the client.
            getModel().beginInit();
            if (checkSortInvoiceDate) {
                getModel().setValue("check_sort_createtime", false);
            } else {
                getModel().setValue("check_sort_createtime", true);
            }
            getModel().endInit();
            getView().updateView("check_sort_createtime");
        } else if (StringUtils.contains(key, CACHE_CHECK_STATUS_KEY_LIST)) {
            List<String> falseKeyList = getCheckKeyList(CACHE_CHECK_STATUS_KEY_LIST);
            String keepKey = key;
            getModel().beginInit();
            if (!(boolean) e.getChangeSet()[0].getNewValue()) {
                String keyAll = falseKeyList.stream().filter(v -> v.endsWith("_0")).findFirst().get();
                falseKeyList.remove(keyAll);
                getModel().setValue(keyAll, true);
                keepKey = keyAll;
            }
            getModel().endInit();
            getView().updateView(keepKey);
            setFalse(CACHE_CHECK_STATUS_KEY_LIST, keepKey);
        } else if (StringUtils.contains(key, CACHE_CHECK_DATE_KEY_LIST)) {
            // Choosing a preset date clears the custom range first, then unticks the other preset
            // boxes.
            getModel().setValue("enddate", null);
            getModel().setValue("startdate", null);
            setFalse(CACHE_CHECK_DATE_KEY_LIST, key);
        } else if (StringUtils.contains(key, CACHE_CHECK_TYPE_KEY_LIST)) {
            // Types are multi-choice: ticking "_0" clears every other type box, and ticking a
            // specific type clears "_0". Unticking does nothing more, so all boxes may end up
            // clear.
            boolean newCheckValue = (boolean) e.getChangeSet()[0].getNewValue();
            boolean isAll = key.endsWith("_0");
            if (newCheckValue) {
                // 全选
                if (isAll) {
                    setFalse(CACHE_CHECK_TYPE_KEY_LIST, key);
                    // 其他 类型
                } else {
                    // 去掉 全部
                    Optional<String> find = getCheckKeyList(CACHE_CHECK_TYPE_KEY_LIST).stream().filter(v -> v.endsWith("_0")).findFirst();
                    if (find.isPresent()) {
                        getModel().setValue(find.get(), false);
                    }
                }
            }
        }
    }

    /**
     * Unticks every key of the group except clickKey inside an init block, then refreshes each one
     * in the view. Removing from the list is safe because getCheckKeyList returns a fresh list.
     */
    private void setFalse(String keyType, String clickKey) {
        List<String> keyList = getCheckKeyList(keyType);
        keyList.remove(clickKey);
        getModel().beginInit();
        for (String key : keyList) {
            getModel().setValue(key, false);
        }
        getModel().endInit();
        for (String key : keyList) {
            getView().updateView(key);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "item_cancel")) {
            JSONObject returnData = new JSONObject();
            // Cancel sends only {"all_not":"1"} back, so the parent gets no filter values.
            returnData.put("all_not", "1");
            getView().returnDataToParent(returnData.toJSONString());
            getView().close();
        } else if (StringUtils.equals(key, "item_ok")) {
            JSONObject returnData = new JSONObject();
            getCheckKeyList(CACHE_CHECK_TYPE_KEY_LIST);
            if ((boolean) getModel().getValue("check_sort_invoice_date")) {
                returnData.put("sort", "invoice_date");
            } else {
                returnData.put("sort", "createtime");
            }

            // Status and date are the suffix after the last underscore of the first ticked field,
            // e.g. check_date_3 gives "3"; if none is ticked the key is left out.
            getFindValue(returnData, CACHE_CHECK_STATUS_KEY_LIST, "status");
            getFindValue(returnData, CACHE_CHECK_DATE_KEY_LIST, "date");
            // Each ticked type key's suffix is mapped through getInvoiceType, unmapped suffixes
            // are dropped, and the codes are joined with commas, giving "" when none remain.
            returnData.put("type", getCheckKeyList(CACHE_CHECK_TYPE_KEY_LIST).stream()
                    .filter(v -> (boolean) getModel().getValue(v))
                    .map(v -> InputInvoiceTypeEnum.getInvoiceType(v.substring(v.lastIndexOf("_") + 1)))
                    .filter(v -> v != null)
                    .map(v -> v.getCode().toString()).collect(Collectors.joining(",")));
            // With no preset date ticked, the range is sent as date "7" plus millisecond strings,
            // the same form that afterCreateNewData parses.
            if (returnData.get("date") == null) {
                returnData.put("date", "7");
                Date startdate = (Date) getModel().getValue("startdate");
                if (startdate != null) {
                    returnData.put("startdate", startdate.getTime() + "");
                }

                Date enddate = (Date) getModel().getValue("enddate");
                if (enddate != null) {
                    returnData.put("enddate", enddate.getTime() + "");
                }
            }
            getView().returnDataToParent(returnData.toJSONString());
            getView().close();
        }
    }

    /**
     * 初始化KEY
     */
    private void cacheAllKeyList() {
        // Groups the entity's property names by substring; the else-if chain puts each name in at
        // most one list, in the order the properties are listed.
        DataEntityPropertyCollection properties = getModel().getDataEntity(true).getDynamicObjectType().getProperties();
        List<String> sortKeyList = Lists.newArrayList();
        List<String> statusKeyList = Lists.newArrayList();
        List<String> typeKeyList = Lists.newArrayList();
        List<String> dateKeyList = Lists.newArrayList();
        for (IDataEntityProperty prop : properties) {
            String propKey = prop.getName();
            if (propKey.contains("check_sort_")) {
                sortKeyList.add(propKey);
            } else if (propKey.contains("check_status_")) {
                statusKeyList.add(propKey);
            } else if (propKey.contains("check_date_")) {
                dateKeyList.add(propKey);
            } else if (propKey.contains("check_type_")) {
                typeKeyList.add(propKey);
            }
        }
        // Each list is stored as a JSON array string under the same constant that names its group.
        getPageCache().put(CACHE_CHECK_SORT_KEY_LIST, JSONObject.toJSONString(sortKeyList));
        getPageCache().put(CACHE_CHECK_STATUS_KEY_LIST, JSONObject.toJSONString(statusKeyList));
        getPageCache().put(CACHE_CHECK_TYPE_KEY_LIST, JSONObject.toJSONString(typeKeyList));
        getPageCache().put(CACHE_CHECK_DATE_KEY_LIST, JSONObject.toJSONString(dateKeyList));
    }

    /**
     * 获取KEY
     */
    private List<String> getCheckKeyList(String keyType) {
        // A missing or blank entry gives an empty list; every call parses a new list, so callers
        // may change it without touching the cache.
        String keyListCaceh = getPageCache().get(keyType);
        if (StringUtils.isNotBlank(keyListCaceh)) {
            return JSONArray.parseArray(keyListCaceh).toJavaList(String.class);
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * 赋初始值
     */
    private void setFindValue(String qfTypeKey, String key) {
        // The first key ending in "_" plus the value wins, e.g. "createtime" matches
        // check_sort_createtime.
        Optional<String> find = getCheckKeyList(qfTypeKey).stream().filter(v -> v.endsWith("_" + key)).findFirst();
        if (find.isPresent()) {
            getModel().setValue(find.get(), true);
        }
    }

    /**
     * 获取选中的 KEY
     */
    private void getFindValue(JSONObject returnData, String qfTypeKey, String paramKey) {
        // Scans in cached order, so when several boxes are ticked only the first one counts.
        Optional<String> find = getCheckKeyList(qfTypeKey).stream().filter(v -> (boolean) getModel().getValue(v)).findFirst();
        if (find.isPresent()) {
            int index = find.get().lastIndexOf("_");
            returnData.put(paramKey, find.get().substring(index + 1));
        }
    }

}
