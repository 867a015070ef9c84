/*
 * Lists invoice labels (rim_invoice_class records) in an entry grid where the user can add,
 * delete, enable and disable labels and pick some of them. On confirm, the picked labels go back
 * to the caller or are written onto invoices. afterCreateNewData and propertyChanged both call
 * initEntity, which fills the grid and leaves the row indices to preselect in the page cache under
 * "selectedIds". afterBindData then reads that entry and selects those rows. Toolbar actions write
 * enable changes and deletions to the database at once, then reload the grid. The btnok click
 * saves new rows first and then gathers the ids of the enabled selected rows.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 批量修改发票标签
 */
public class InvoiceClassChosePlugin extends AbstractFormPlugin {

    /**
     * Toolbar item clicks on "advcontoolbarap" reach itemClick, and clicks on "btnok" reach click.
     */
    @Override
    public void registerListener(EventObject e) {
        //分录工具栏：新增、删除、启用、禁用
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom parameters come from the opening form; initEntity reads "ids" from them as the
        // label ids to preselect.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        initEntity(customParams);
    }

    @Override
    public void afterBindData(EventObject e) {
        //默认选中
        String selectedIdsStr = this.getView().getPageCache().get("selectedIds");
        // initEntity writes this entry only when at least one loaded label matched a preselected
        // id, so the array is never empty and ints[0] exists.
        if (StringUtils.isNotEmpty(selectedIdsStr)) {
            JSONArray selectRows = JSONArray.parseArray(selectedIdsStr);
            int[] ints = new int[selectRows.size()];
            for (int j = 0; j < selectRows.size(); j++) {
                // The cast relies on fastjson parsing these small row indices as Integer.
                ints[j] = (int) selectRows.get(j);
            }
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            entryGrid.selectRows(ints, ints[0]);
            // Removed after use so a later bind does not select the same rows again.
            this.getView().getPageCache().remove("selectedIds");
        }
    }

    /**
     * 初始化分录
     */
    private void initEntity(Map<String, Object> customParams) {
        // Clears the grid first because this also runs on every reload, and the rebuilt rows would
        // otherwise be appended to the old ones; unsaved new rows are dropped as well.
        this.getModel().deleteEntryData("entryentity");
        List<String> ids = (List<String>) customParams.get("ids");
        //只显示当前用户和系统预置的标签
        String userId = RequestContext.get().getUserId();
        //启用状态筛选
        String enableQuery = (String) this.getModel().getValue("enable_query");
        QFilter enableFilter = null;
        if (StringUtils.isNotEmpty(enableQuery)) {
            // With an enable filter chosen, labels whose enable is blank or a single space are
            // kept alongside those matching the chosen value.
            enableFilter = new QFilter("enable", QCP.equals, enableQuery).or(new QFilter("enable", QCP.equals, "")).or(new QFilter("enable", QCP.equals, " "));
        }
        // Keeps system preset labels (isdefault "1") plus labels created by the current user; the
        // user id must parse as a long or this throws.
        QFilter qFilter = new QFilter("isdefault", QCP.equals, "1").or(new QFilter("creator", QCP.equals, Long.parseLong(userId)));
        // Presets sort first because of "isdefault desc"; when no enable filter is chosen, the
        // second filter element is null.
        DynamicObject[] invoiceClasses = BusinessDataServiceHelper.load("rim_invoice_class", "id,number,name,isdefault,enable", new QFilter[]{qFilter, enableFilter}, "isdefault desc");
        if (invoiceClasses.length == 0) {
            return;
        }
        // All rows are created up front and then filled by index i, so grid order follows load
        // order.
        this.getModel().batchCreateNewEntryRow("entryentity", invoiceClasses.length);
        int i = 0;
        List<Integer> selectRows = Lists.newArrayList();
        for (DynamicObject obj : invoiceClasses) {
            String id = obj.getString("id");
            this.getModel().setValue("id", id, i);
            this.getModel().setValue("number", obj.getString("number"), i);
            this.getModel().setValue("name", obj.getString("name"), i);
            this.getModel().setValue("isdefault", obj.getString("isdefault"), i);
            this.getModel().setValue("enable", obj.getString("enable"), i);
            // Rows loaded from the database carry an id, so their number, name and isdefault
            // become read-only; only rows made by "add" stay editable.
            if (StringUtils.isNotEmpty(obj.getString("id"))) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"number", "name", "isdefault"});
            }
            // Records grid positions, e.g. ids ["5"] matching the third loaded label gives
            // selectRows [2].
            if (ids != null && ids.contains(id)) {
                selectRows.add(i);
            }
            i++;
        }
        //默认选中
        if (selectRows.size() > 0) {
            // Rows cannot be selected before the grid is bound, so the indices wait in the page
            // cache for afterBindData.
            this.getView().getPageCache().put("selectedIds", JSON.toJSONString(selectRows));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changing the enable filter rebuilds the grid from the database.
        if ("enable_query".equals(name)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            initEntity(customParams);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        EntryGrid list = this.getView().getControl("entryentity");
        // The selection is read once and used by every branch below.
        int[] selectRows = list.getSelectRows();
        if ("add".equals(item)) {
            //3.新增
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String format = sdf.format(date);
            // The new row is appended, so after this the row count minus one is its index.
            this.getModel().batchCreateNewEntryRow("entryentity", 1);
            int index = this.getModel().getEntryRowCount("entryentity");
            // The number is "class_", the current day as eight digits, "_" and the value of
            // UUID.getRandomNum(5).
            this.getModel().setValue("number", "class_" + format + "_" + UUID.getRandomNum(5), index - 1);
            //定焦到新增行
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            entryGrid.focusCell(index - 1, "");
        } else if ("del".equals(item)) {
            //4.删除
            List<Integer> delRows = Lists.newArrayList();
            List<Integer> checkRows = Lists.newArrayList();
            List<String> ids = Lists.newArrayList();

            // A single preset among the selected rows aborts the whole delete with a tip, and no
            // row is removed.
            boolean flag = false;
            for (int index : selectRows) {
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", index);
                if ("1".equals(entryentity.getString("isdefault"))) {
                    flag = true;
                    continue;
                }

                String id = entryentity.getString("id");
                // Rows never saved have no id and only need removing from the grid; saved rows
                // must first pass the usage check.
                if (StringUtils.isEmpty(id)) {
                    delRows.add(index);
                } else {
                    checkRows.add(index);
                    ids.add(id);
                }
            }
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("默认标签不能删除", "InvoiceClassChosePlugin_1", "imc-rim-formplugin"));
                return;
            }
            // checkUsed also deletes the unused labels from the database, but only when none of
            // them is in use. So either every saved label is deleted, or nothing changes and the
            // tip below is shown.
            List<String> usedList = checkUsed(ids);
            if (CollectionUtils.isNotEmpty(usedList)) {
                StringBuilder sb = new StringBuilder();
                for (String s : usedList) {
                    // Used label names are joined like 【A】【B】 for the message.
                    sb.append("【").append(s).append("】");
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("标签：%1$s 已被发票使用中，不允许删除", "InvoiceClassChosePlugin_4", "imc-rim-formplugin"), sb));
                return;
            }
            delRows.addAll(checkRows);

            int[] rows = delRows.stream().mapToInt(Integer::intValue).toArray();

            // Unsaved row indices come first and saved ones follow; both go to a single
            // deleteEntryRows call.
            this.getModel().deleteEntryRows("entryentity", rows);
            int[] initRows = new int[0];
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // Clears the selection because the remaining rows have shifted to new indices.
            entryGrid.selectRows(initRows, 0);
        } else if ("use".equals(item)) {
            //5.启用
            List<String> updateNumbers = Lists.newArrayList();
            for (int index : selectRows) {
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", index);
                // Only rows not already enabled are updated; updateEnable matches by number, so
                // unsaved new rows find no record.
                if (!"1".equals(entryentity.getString("enable"))) {
                    updateNumbers.add(entryentity.getString("number"));
                }
            }
            updateEnable(updateNumbers, "1");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Reloads from the database so the grid shows the saved enable values.
            initEntity(customParams);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "QueryExportConfigPlugin_21", "imc-rim-formplugin"));
        } else if ("unuse".equals(item)) {
            boolean showTips = false;
            for (int index : selectRows) {
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", index);
                // Any preset among the selected rows stops the disable before anything is written.
                if ("1".equals(entryentity.getString("isdefault"))) {
                    showTips = true;
                    break;
                }
            }
            if (showTips) {
                this.getView().showTipNotification(ResManager.loadKDString("所选标签存在系统预置标签，不允许禁用", "InvoiceClassChosePlugin_6", "imc-rim-formplugin"));
                return;
            }
            //6.禁用
            List<String> updateNumbers = Lists.newArrayList();
            for (int index : selectRows) {
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", index);
                // Only rows not already disabled are collected, so a blank enable value counts as
                // needing the update.
                if (!"0".equals(entryentity.getString("enable"))) {
                    updateNumbers.add(entryentity.getString("number"));
                }
            }
            updateEnable(updateNumbers, "0");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            initEntity(customParams);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "QueryExportConfigPlugin_21", "imc-rim-formplugin"));
        }
    }

    /**
     * 校验标签是否已被发票使用，未被使用则删除
     */
    private List<String> checkUsed(List<String> checkIds) {
        // Returns the names of labels that invoices use. When none are used, it also physically
        // deletes every checked label.
        List<String> labelList = Lists.newArrayList();
        if (checkIds == null || checkIds.size() == 0) {
            return labelList;
        }
        // Each id goes through Long.parseLong and back, so the joined list (e.g. "101,102") holds
        // only digits, and a non-numeric id throws before any SQL is built.
        String ids = checkIds.stream().map(s -> String.valueOf(Long.parseLong(s))).collect(Collectors.joining(","));
        //校验如果存在发票，不让删除
        String sql = "select distinct a.fid, a.fname from t_rim_invoice_class a left join t_rim_invoice_mul_class b on a.fid = b.fbasedataid  where b.fbasedataid in (%s)";
        List<Map<String, Object>> result = DBUtils.query("taxc", String.format(sql, ids));
        if (CollectionUtils.isNotEmpty(result)) {
            for (Map c : result) {
                // The name column is read under the upper-case key "FNAME".
                String fname = (String) c.get("FNAME");
                labelList.add(fname);
                String fid = (String) c.get("id");
                //删除id
                checkIds.remove(fid);
            }
        }

        //如果没有使用的标签，作物理删除
        if (labelList.size() == 0) {
            long[] delIds = checkIds.stream().mapToLong(Long::parseLong).toArray();
            DeleteServiceHelper.delete("rim_invoice_class", new QFilter[]{new QFilter("id", QCP.in, delIds)});
        }
        return labelList;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("btnok", key)) {
            //保存分录数据
            saveEntity();

            EntryGrid list = this.getView().getControl("entryentity");
            int[] selectRows = list.getSelectRows();
            Set<String> ids = Sets.newHashSet();
            Map<String, Object> returnMap = new HashMap<>();
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", selectRow);
                    //启用状态如果禁用不允许选择
                    if (!"0".equals(entryentity.getString("enable"))) {
                        String id = entryentity.getString("id");
                        if (StringUtils.isEmpty(id)) {
                            //新增后没保存id，需要通过number查询
                            String number = entryentity.getString("number");
                            // If no record has this number, for instance a new row with an empty
                            // name that saveEntity skipped, id stays empty and the row is ignored.
                            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_class", "id", new QFilter[]{new QFilter("number", QCP.equals, number)});
                            if (object != null) {
                                id = object.getString("id");
                            }
                        }
                        if (StringUtils.isNotEmpty(id)) {
                            ids.add(id);
                        }
                    }
                }
            }

            //获取系统预置的标签，不可取消勾选
            checkSysMulClass(ids);

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONArray mainIds = (JSONArray) customParams.get("mainIds");
            JSONArray uncheckIds = (JSONArray) customParams.get("uncheckIds");
            // uncheckIds are appended to the mainIds array itself, so those invoices get the same
            // label set, and the merged array is what is returned.
            if (mainIds != null && uncheckIds != null) {
                mainIds.addAll(uncheckIds);
            }
            //如果发票id为空，将选中的标签返回，设置给外部的发票
            if (mainIds == null || mainIds.size() <= 0) {
                // With no invoices to edit, the chosen ids are handed to the parent to apply
                // itself.
                returnMap.put("choseIds", ids);
            } else {
                editInvoiceClass(mainIds, ids);
                returnMap.put("mainIds", mainIds);
                returnMap.put("uncheckIds", uncheckIds);
            }
            // The parent receives either choseIds, or mainIds and uncheckIds after the invoices
            // have been saved.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();

        }
    }

    /**
     * 获取系统预置的标签，不可取消勾选
     */
    private void checkSysMulClass(Set<String> ids) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // If either set is absent nothing is added; otherwise every sysIds entry ends up in ids.
        List<String> sysIds = (List<String>) customParams.get("sysIds");
        if (ids == null || sysIds == null) {
            return;
        }
        if (ids.containsAll(sysIds)) {
            return;
        }
        ids.addAll(sysIds);
    }

    /**
     * 修改发票上的发票标签
     */
    private void editInvoiceClass(JSONArray invoiceIds, Set<String> ids) {
        if (invoiceIds == null) {
            return;
        }
        // Invoice ids may arrive as numbers or strings; toString then parseLong handles both.
        long[] longs = invoiceIds.stream().mapToLong(m -> Long.parseLong(m.toString())).toArray();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, mul_class, ext_info", new QFilter[]{new QFilter("id", QCP.in, longs)});
        if (invoices != null) {
            for (DynamicObject invoice : invoices) {
                DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
                // The invoice's label list is cleared and fully rebuilt, so labels not selected
                // here are removed.
                mul_class.clear();
                // A fresh copy per invoice keeps one invoice's system labels from leaking into the
                // next.
                Set<String> classIds = Sets.newHashSet(ids);

                String extInfo = invoice.getString("ext_info");
                if (StringUtils.isNotEmpty(extInfo)) {
                    try {
                        JSONObject extInfoObj = JSONObject.parseObject(extInfo);
                        String sysMulClass = extInfoObj.getString("sys_mulclass");
                        if (StringUtils.isNotEmpty(sysMulClass)) {
                            // sys_mulclass holds comma-separated label ids, e.g. "11,12" adds 11
                            // and 12 to this invoice only.
                            List<String> sysIds = Arrays.asList(sysMulClass.split(","));
                            classIds.addAll(sysIds);
                        }
                    } catch (Exception ignore) {
                    }
                }

                for (String classid : classIds) {
                    DynamicObject classInfo = mul_class.addNew();
                    // Each label id must parse as a long; the set has already removed duplicates.
                    classInfo.set("fbasedataid_id", Long.parseLong(classid));
                }
                // Each invoice is saved on its own, one save call per invoice.
                SaveServiceHelper.save(new DynamicObject[]{invoice});
            }
        }
    }

    /**
     * 保存分录数据
     */
    private void saveEntity() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        List<DynamicObject> saveList = Lists.newArrayList();
        for (DynamicObject obj : entryentity) {
            String id = obj.getString("id");
            // Only rows without an id are new; rows loaded from the database are not saved again.
            if (StringUtils.isEmpty(id)) {
                saveList.add(obj);
            }
        }
        if (CollectionUtils.isNotEmpty(saveList)) {
            for (DynamicObject obj : saveList) {
                String name = obj.getString("name");
                // Rows left without a name are not created, so they get no id in click and are
                // left out of the result.
                if (StringUtils.isEmpty(name)) {
                    continue;
                }
                // The new label is created with the current user id.
                InvoiceClassService.getInstance().addInvoiceClass(obj.getString("name"), obj.getString("number"), obj.getString("enable"), RequestContext.get().getCurrUserId());
            }
        }
    }

    private void updateEnable(List<String> numbers, String enable) {
        // An empty or null list means no database call.
        if (CollectionUtils.isEmpty(numbers)) {
            return;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load("rim_invoice_class", "enable", new QFilter[]{new QFilter("number", QCP.in, numbers)});
        if (objects.length > 0) {
            for (DynamicObject f : objects) {
                // An empty enable value falls back to "1"; both callers pass "1" or "0".
                f.set("enable", StringUtils.isEmpty(enable) ? "1" : enable);
            }
            SaveServiceHelper.save(objects);
        }
    }


    /**
     * 子页面关闭后刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 清除勾选
        BillList billlist = this.getControl("billlistap");
        // Runs when a child form opened from this view closes: the list's selection is cleared,
        // then the list is reloaded so it shows current data.
        billlist.clearSelection();
        billlist.refresh();
    }

}
