package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import org.apache.commons.lang3.StringUtils;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {
    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

    /**
     * 修改附件信息
     */
    private void updateAttachData(Map<String, Object> returnData) {
        int attachIndex = getCurrentAttachIndex();
        Object attachName = returnData.get("attach_name");
        Object remark = returnData.get("attach_remark");
        Object attachCategory = returnData.get("attach_category");
        getModel().setValue("attach_name", attachName, attachIndex);
        getModel().setValue("attach_type", returnData.get("attach_type"), attachIndex);
        getModel().setValue("attach_remark", remark, attachIndex);
        getModel().setValue("attach_category_grid", returnData.get("attach_category"), attachIndex);
        getModel().setValue("attach_category", returnData.get("attach_category_simplify"), attachIndex);
        getModel().setValue("attach_name_grid", returnData.get("attach_name"), attachIndex);
        // 修改附件添加至附件缓存中
        JSONObject attachInfo = new JSONObject();
        attachInfo.put("attach_name", attachName);
        attachInfo.put("remark", remark);
        attachInfo.put("attach_category", attachCategory);
        attachInfo.put("id", getModel().getValue("attachid", attachIndex));
        JSONArray updatedAttachArray = new JSONArray();
        updatedAttachArray.add(attachInfo);
        // 更新附件缓存中
        updateAttachCache(updatedAttachArray);
    }

    /**
     * 附件更新缓存
     *
     * @param newAttachArray 新的附件信息
     */
    private void updateAttachCache(JSONArray newAttachArray) {
        String pageId = this.getView().getPageId();
        JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
        if (attachDataCache == null || attachDataCache.size() == 0 || newAttachArray == null || newAttachArray.size() == 0) {
            return;
        }
        // 根据id匹配是否需要更新附件信息
        Boolean isUpdated = Boolean.FALSE;
        for (int i = 0; i < attachDataCache.size(); i++) {
            JSONObject oldAttachInfo = attachDataCache.getJSONObject(i);
            Long oldId = oldAttachInfo.getLong("id");
            for (int j = 0; j < newAttachArray.size(); j++) {
                JSONObject newAttachInfo = newAttachArray.getJSONObject(j);
                Long newId = newAttachInfo.getLong("id");
                if (oldId.equals(newId)) {
                    String attachName = newAttachInfo.getString("attach_name");
                    // 取出的为long类型，要进行转换
                    Long attachCategoryId = newAttachInfo.getLong("attach_category");
                    String remark = newAttachInfo.getString("remark");
                    if (!StringUtils.isEmpty(attachName)) {
                        oldAttachInfo.put("attach_name", attachName);
                    }
                    if (!StringUtils.isEmpty(remark)) {
                        oldAttachInfo.put("remark", remark);
                    }
                    if (!ObjectUtils.isEmpty(attachCategoryId)) {
                        oldAttachInfo.put("attach_category", attachCategoryId);
                    }
                    isUpdated = Boolean.TRUE;
                    break;
                }
            }
        }
        if (isUpdated) {
            FpzsMainService.setAttachDataCache(pageId, attachDataCache.toJSONString());
        }
    }

    /**
     * 获取当前附件下标
     */
    private int getCurrentAttachIndex() {
        String attachModel = this.getView().getPageCache().get("attach_list_model");
        int attachIndex = -1;
        if (StringUtils.isEmpty(attachModel)) {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_grid_entry");
        } else {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_card_entry");
        }
        return attachIndex;
    }

    /**
     * 修改发票数据
     *
     * @param returnData 发票主信息
     */
    private void updateInvoiceData(Map<String, Object> returnData) {
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            dataJson = new JSONObject();
        }

        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        // 保留原发票的上传序号
        JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
        if (oldInvoice != null) {
            Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
            if (uploadSeq >= 0) {
                invoice.put("uploadSeq", uploadSeq);
            }
        }
        // 更新发票信息
        dataJson.put(newSerialNo, invoice);
        if (!newSerialNo.equals(oldSerialNo)) {
            // 如果修改过序号 需要删除原序号的信息
            dataJson.remove(oldSerialNo);
        }
        saveInvoiceDataCache(dataJson.toJSONString());
        // 修改成功时，需要刷新
        Long mainId = invoice.getLong("mainId");
        Long unCheckId = invoice.getLong("unCheckId");
        if (unCheckId != null) {
            showSelectInvoice(null, Stream.of(unCheckId).collect(Collectors.toList()), null);
        } else {
            showSelectInvoice(Stream.of(mainId).collect(Collectors.toList()), null, null);
        }
    }

    /**
     * 删除当前行
     */
    private void deleteCurrentEntry(String entryId) {
        int attachIndex = getModel().getEntryCurrentRowIndex(entryId);

        if ("attach_grid_entry".equals(entryId)) {
            // 删除附件数据rim_attach
            Object attachid = getModel().getValue("attachid", attachIndex);
            if (attachid != null) {
                Long attachId = Long.valueOf(attachid.toString());
                QFilter deleteFilter = new QFilter("id", "=", attachId);
                DeleteServiceHelper.delete("rim_attach", deleteFilter.toArray());
            }
            getModel().deleteEntryRow(entryId, attachIndex);

            getModel().deleteEntryRow("attach_card_entry", attachIndex);
            calculationSum();
        } else {
            getModel().deleteEntryRow(entryId, attachIndex);
        }
    }

    /**
     * 显示删除确认框
     *
     * @param confirmMsg 提示信息
     * @param callBackId 回调标识
     */
    private void showDeleteConfirm(String confirmMsg, String callBackId) {
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin"));
        getView().showConfirm(confirmMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId), btnNameMaps);
    }

    /**
     * 清空分录数据或删除选中行数据
     *
     * @param entryId 分录标识
     * @param clear 是否清空
     */
    private void deleteEntryData(String entryId, boolean clear) {
        String pageId = getView().getPageId();
        if (clear) {
            if ("attach_grid_entry".equals(entryId)) {
                deleteAttachRelation(Boolean.TRUE, null);
            }
            getModel().deleteEntryData(entryId);
            FpzsMainService.removeAttachDataCache(pageId);
        } else {
            // 获得当前页面显示的附件值
            EntryGrid entryGrid = (EntryGrid)this.getControl(entryId);
            int[] selectRows = entryGrid.getSelectRows();
            if ("attach_grid_entry".equals(entryId)) {
                selectRows = getSelectedRows("attach_grid_entry");
            }
            if (selectRows != null && selectRows.length >= 1) {
                List<String> deleteAttachIds = new ArrayList<>(selectRows.length);
                if ("attach_grid_entry".equals(entryId)) {
                    deleteAttachIds = deleteAttachRelation(Boolean.FALSE, selectRows);
                }
                getModel().deleteEntryRows(entryId, selectRows);
                // 删除缓存中的当前行数据
                JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
                List<String> finalDeleteAttachIds = deleteAttachIds;
                JSONArray newAttachDataCache = attachDataCache.stream().filter(f -> {
                    JSONObject attachInfo = (JSONObject) f;
                    String attach_id = attachInfo.getString("attach_id");
                    if (!finalDeleteAttachIds.contains(attach_id)) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toCollection(JSONArray::new));
                FpzsMainService.setAttachDataCache(pageId, newAttachDataCache.toJSONString());
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin"), 2000);
            }
        }
        calculationSum();
    }

    /**
     * 删除附件文件与发票的关系
     *
     * @param isClear
     * @param selectRows
     */
    private List<String> deleteAttachRelation(Boolean isClear, int[] selectRows) {
        List<String> deleteAttachIds = new ArrayList<>(16);
        List<String> deleteAttachSerialNos = new ArrayList<>(16);

        if (isClear || selectRows == null) {
            int count = this.getModel().getEntryRowCount("attach_grid_entry");
            for (int i = 0; i < count; i++) {
                DynamicObject dynamicObject = (DynamicObject)getView().getModel().getEntryEntity("attach_grid_entry").get(i);
                deleteAttachIds.add(dynamicObject.getString("attachid"));
                Object serialNoObj = this.getModel().getValue("serial_no3", i);
                if (serialNoObj == null || "".equals(serialNoObj)) {
                    continue;
                }
                deleteAttachSerialNos.add(serialNoObj.toString());
            }
        } else {
            for (int i = 0; i < selectRows.length; i++) {
                deleteAttachIds.add(this.getModel().getValue("attachid", selectRows[i]).toString());
                Object serialNoObj = this.getModel().getValue("serial_no3", selectRows[i]);
                if (serialNoObj == null || "".equals(serialNoObj)) {
                    continue;
                }
                deleteAttachSerialNos.add(serialNoObj.toString());
            }
        }
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        String billId = "billId";
        if (!CollectionUtils.isEmpty(param)) {
            billId = (String) param.get("billId");
        }
        // 根据关联id和附件id删除关联关系中的附件数据
        QFilter serialNoFilter = new QFilter("relation_id", "in", deleteAttachSerialNos);
        QFilter deleteFilter = new QFilter("attach_id", "in", deleteAttachIds);
        QFilter relationTypeFilter = new QFilter("relation_type", "=", "3");
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[]{deleteFilter,serialNoFilter,relationTypeFilter});
        if (isClear) {
            getModel().deleteEntryData("attach_card_entry");
        } else {
            getModel().deleteEntryRows("attach_card_entry", selectRows);
        }
        return deleteAttachIds;
    }

    private void showFlex() {
        // 查询所有附件数据
        int attachCount = getModel().getEntryRowCount("attach_grid_entry");
        String tab = "tab_invoice";
        if (null != getPageCache().get("tabSelect")) {
            tab = getPageCache().get("tabSelect");
        }
        if (tab.equalsIgnoreCase("tab_invoice") || tab.equalsIgnoreCase("tab_oversea")) {
            showInvoiceFlex(tab);
        } else if (tab.equalsIgnoreCase("tab_attach")) {
            showAttachFlex(attachCount);
        } else if (tab.equalsIgnoreCase("tab_oversea")) {
            //目前海外和发票一样的。
            showInvoiceFlex(tab);
        }
        calculationSum();
    }

    private void showInvoiceFlex(String tab) {
        int importCount = 0;
        int errorCount = 0;
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        logger.info("scannerProcess showFlex dataJson : " + dataJson);
        if (dataJson == null) {
            // 缓存不存在时计数均为0
            importCount = 0;
            errorCount = 0;
        } else { // 统计导入成功和失败的个数
            Set<String> keySet = dataJson.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = dataJson.getJSONObject(key);
                if (FpzsMainService.isFilter(obj)) {
                    errorCount++;
                } else {
                    importCount++;
                }

            }
        }
        String flex_init_description = ResManager.loadKDString("请从左侧选择导入发票的方式。", "FpzsMainPlugin_149", "imc-rim-formplugin");
        String radioGroup = (String) getModel().getValue("radiogroup");
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
        getView().setVisible(Boolean.FALSE, new String[]{"attach_panel"});
        getView().setVisible(Boolean.TRUE, new String[]{"radio_flex"});
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap131"});
        getView().setVisible(Boolean.TRUE, new String[]{"all_invoice"});// 全部发票信息
        if (importCount > 0 && ("1".equals(radioGroup) || "2".equals(radioGroup))) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap_import"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap_import"});
        }
        if (errorCount > 0 && ("1".equals(radioGroup) || "3".equals(radioGroup))) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap_error"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap_error"});
        }
        if (importCount == 0 && errorCount == 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"flex_init"});
            getView().setVisible(Boolean.FALSE, new String[]{"all_invoice"});// 全部发票信息
            getView().setVisible(Boolean.FALSE, new String[]{"advconap_import"});
            getView().setVisible(Boolean.FALSE, new String[]{"advconap_error"});
            getView().setVisible(Boolean.FALSE, new String[]{"attach_panel"});
            getModel().setValue("flex_init_description", flex_init_description);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"flex_init"});
        }
        showInvoiceModel();
    }

    private void showAttachFlex(int attachCount) {
        // 切换到附件状态
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap11"});
        getView().setVisible(Boolean.FALSE, new String[]{"all_invoice"});// 全部发票信息
        getView().setVisible(Boolean.FALSE, new String[]{"advconap_import"});
        getView().setVisible(Boolean.FALSE, new String[]{"advconap_error"});
        getView().setVisible(Boolean.FALSE, new String[]{"radio_flex"});
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap131"});
        if (attachCount > 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"attach_panel"});
        }
        String flex_init_description = ResManager.loadKDString("请从左侧选择导入附件的方式。", "FpzsMainPlugin_150", "imc-rim-formplugin");
        if (attachCount == 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"flex_init"});
            getView().setVisible(Boolean.FALSE, new String[]{"attach_panel"});
            getModel().setValue("flex_init_description", flex_init_description);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"flex_init"});
        }
        showAttachModel();
    }

    /**
     * 显示发票模式（列表或卡片）
     */
    private void showInvoiceModel() {
        String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
        Map<String, Object> falseCtrl = new HashMap<>(1);
        falseCtrl.put("vi", 0);
        Map<String, Object> trueCtrl = new HashMap<>(1);
        trueCtrl.put("vi", 1);
        // 处理发票显示模式
        if (StringUtils.isEmpty(invoiceModel)) {
            this.getView().updateControlMetadata("list_invoice_flex", trueCtrl);
            this.getView().updateControlMetadata("error_list_invoice_flex", trueCtrl);
            this.getView().updateControlMetadata("error_card_invoice_flex", falseCtrl);
            this.getView().updateControlMetadata("card_invoice_flex", falseCtrl);
        } else {
            this.getView().updateControlMetadata("list_invoice_flex", falseCtrl);
            this.getView().updateControlMetadata("error_list_invoice_flex", falseCtrl);
            this.getView().updateControlMetadata("error_card_invoice_flex", trueCtrl);
            this.getView().updateControlMetadata("card_invoice_flex", trueCtrl);
        }
    }

    /**
     * 显示附件模式（列表或卡片）
     */
    private void showAttachModel() {
        String attachModel = this.getView().getPageCache().get("attach_list_model");
        if (StringUtils.isEmpty(attachModel)) {
            getView().setVisible(Boolean.FALSE, new String[]{"picture_attach"});
            getView().setVisible(Boolean.TRUE, new String[]{"list_attach"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"list_attach"});
            getView().setVisible(Boolean.TRUE, new String[]{"picture_attach"});
        }
    }

    /**
     * 计算金额
     */
    private void calculationSum() {
        JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        BigDecimal importAmount = BigDecimal.ZERO;
        BigDecimal importTaxAmount = BigDecimal.ZERO;
        BigDecimal errorAmount = BigDecimal.ZERO;
        BigDecimal errorTaxAmount = BigDecimal.ZERO;
        int errorTotal = 0;
        int importTotal = 0;
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = cacheJson.getJSONObject(key);
                BigDecimal objTotalAmount = BigDecimal.ZERO;
                BigDecimal objTotalTaxAmount = BigDecimal.ZERO;
                try {
                    objTotalAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalAmount"));
                    objTotalTaxAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalTaxAmount"));
                } catch (Exception e) {
                    logger.info("合计金额计算失败,格式不正确:" + obj.get("totalAmount") + "," + obj.get("totalTaxAmount"));
                }
                if (FpzsMainService.isFilter(obj)) {
                    errorTotal++;
                    errorAmount = errorAmount.add(objTotalAmount);
                    errorTaxAmount = errorTaxAmount.add(objTotalTaxAmount);
                } else {
                    importTotal++;
                    importAmount = importAmount.add(objTotalAmount);
                    importTaxAmount = importTaxAmount.add(objTotalTaxAmount);
                }
            }
        }
        int attachTotal = getModel().getEntryRowCount("attach_grid_entry");
        // 只改下面标签值
        Label labelapImportMsgCount = (Label) this.getView().getControl("labelap_import_msg_count");
        Label labelapErrorMsgCount = (Label) this.getView().getControl("labelap_error_msg_count");
        Label labelapAttachMsgCount = (Label) this.getView().getControl("labelap_attach_msg_count");
        labelapImportMsgCount.setText(String.format(ResManager.loadKDString("共%1$s张,价税合计：%2$s元  税额：%3$s元", "FpzsMainPlugin_151", "imc-rim-formplugin"), importTotal, BigDecimalUtil.format(importAmount, "###,##0.00"), BigDecimalUtil.format(importTaxAmount, "###,##0.00")));
        labelapErrorMsgCount.setText(String.format(ResManager.loadKDString("共%1$s张,价税合计：%2$s元  税额：%3$s元", "FpzsMainPlugin_151", "imc-rim-formplugin"), errorTotal, BigDecimalUtil.format(errorAmount, "###,##0.00"), BigDecimalUtil.format(errorTaxAmount, "###,##0.00")));
        labelapAttachMsgCount.setText(String.format(ResManager.loadKDString("共%s份", "FpzsMainPlugin_152", "imc-rim-formplugin"), attachTotal));

        // 把下面的所有值也修改一下
        Label labelapInvTotal = (Label) this.getView().getControl("labelap_inv_total");
        Label labelapInvamountTotal = (Label) this.getView().getControl("labelap_invamount_total");
        Label labelapInvtaxTotal = (Label) this.getView().getControl("labelap_invtax_total");
        Label labelapAttachTotal = (Label) this.getView().getControl("labelap_attach_total");
        // 加载标签值
        labelapInvTotal.setText((importTotal + errorTotal + ""));
        labelapInvamountTotal.setText(BigDecimalUtil.format(importAmount.add(errorAmount), "###,##0.00"));
        labelapInvtaxTotal.setText(BigDecimalUtil.format(errorTaxAmount.add(importTaxAmount), "###,##0.00"));
        labelapAttachTotal.setText(attachTotal + "");
    }
}
