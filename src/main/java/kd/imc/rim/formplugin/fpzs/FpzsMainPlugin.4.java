package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

    /**
     * 获取勾选的行
     *
     * @return 勾选行的index 集合
     */
    private int[] getSelectedRows(String entryId) {
        if (StringUtils.isEmpty(entryId)) {
            return null;
        }

        int[] selectedAttachRows = null;
        if ("attach_grid_entry".equals(entryId)) {
            String attachModel = this.getView().getPageCache().get("attach_list_model");
            if (StringUtils.isEmpty(attachModel)) {
                EntryGrid entryGrid = this.getControl("attach_grid_entry");
                selectedAttachRows = entryGrid.getSelectRows();
            } else {
                CardEntry entryCard = this.getControl("attach_card_entry");
                selectedAttachRows = entryCard.getSelectRows();
            }
        }
        return selectedAttachRows;
    }

    /**
     * 修改附件的分类情况
     *
     * @param selectedBaseDataRows 需要修改的分类
     */
    private void modifyAttachType(ListSelectedRowCollection selectedBaseDataRows) {
        int[] selectedAttachRows = getSelectedRows("attach_grid_entry");
        // check effective of selection
        if (selectedAttachRows == null || selectedAttachRows.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("未选中任何数据", "FpzsMainPlugin_124", "imc-rim-formplugin", new Object[0]));
            return;
        }
        List<Long> selectedAttachIds = new ArrayList<>(selectedAttachRows.length);

        // collect the attach ids of selected rows
        for (int i = 0; i < selectedAttachRows.length; i++) {
            Long attachId = Long.parseLong(getModel().getValue("attachid", selectedAttachRows[i]).toString());
            selectedAttachIds.add(attachId);
        }
        QFilter attachFilter = new QFilter("id", "in", selectedAttachIds);
        DynamicObject[] attachObjs = BusinessDataServiceHelper.load("rim_attach", "id, update_time, attach_category", attachFilter.toArray());

        if (attachObjs == null || attachObjs.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("找不到附件信息", "FpzsMainPlugin_125", "imc-rim-formplugin", new Object[0]));
            return;
        }

        // update database
        JSONArray newAttachArray = new JSONArray();
        Object attachCategoryPk = selectedBaseDataRows.getPrimaryKeyValues()[0];
        List<DynamicObject> listCategoryAttach = new ArrayList<>(8);
        for (DynamicObject attachObj : attachObjs) {
            JSONObject newAttachInfo = new JSONObject();
            String attachCategoryNumber = attachObj.getString("attach_category.number");
            if ("F014".equals(attachCategoryNumber)) {
                listCategoryAttach.add(attachObj);
                continue;
            }
            attachObj.set("attach_category", attachCategoryPk);
            attachObj.set("update_time", new Date());
            newAttachInfo.put("id", attachObj.get("id"));
            newAttachInfo.put("attach_category", attachCategoryPk);
            newAttachArray.add(newAttachInfo);
        }
        if (listCategoryAttach.size() > 0) {
            getView().showTipNotification(ResManager.loadKDString("销货清单附件类型不允许修改", "FpzsMainPlugin_126", "imc-rim-formplugin", new Object[0]));
        }

        // 不修改销货清单明细的附件
        ImcSaveServiceHelper.update(attachObjs);
        // update cache
        updateAttachCache(newAttachArray);

        // flex the new data
        DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryPk, "bdm_attach_type");
        String simplifyName = attachTypeObj.getString("simplify_name");
        String attachId = attachTypeObj.getString("id");

        for (int i = 0; i < selectedAttachRows.length; i++) {
            DynamicObject categoryObj = (DynamicObject) getModel().getValue("attach_category_grid", selectedAttachRows[i]);
            String attachCategoryNumber = categoryObj.getString("number");
            if("F014".equals(attachCategoryNumber)){
                continue;
            }
            getModel().setValue("attach_category", simplifyName, selectedAttachRows[i]);
            getModel().setValue("attach_category_grid", attachId, selectedAttachRows[i]);
        }

    }

    private void showAttachTypeBase() {
        String attachModel = this.getView().getPageCache().get("attach_list_model");
        int[] selectedRows = null;
        if (StringUtils.isEmpty(attachModel)) {
            //列表形式
            EntryGrid entryGrid = this.getControl("attach_grid_entry");
            selectedRows = entryGrid.getSelectRows();
        } else {
            //卡片形式
            EntryGrid entryGrid = this.getControl("attach_card_entry");
            selectedRows = entryGrid.getSelectRows();
        }
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择需要修改分类的附件", "FpzsMainPlugin_127", "imc-rim-formplugin", new Object[0]));
            return;
        }
        int listAttachCount = 0;
        for( int i = 0; i < selectedRows.length; i++ ) {
            int index = selectedRows[i];
            DynamicObject category = (DynamicObject) getModel().getValue("attach_category_grid", index);
            String number = category.getString("number");
            if("F014".equals(number)){
                listAttachCount++;
            }
        }
        if( listAttachCount == selectedRows.length){
            getView().showTipNotification(ResManager.loadKDString("销货清单类型不允许修改", "FpzsMainPlugin_128", "imc-rim-formplugin", new Object[0]));
            return ;
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bdm_attach_type", false);
        listShowParameter.setShowUsed(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setHasRight(true);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter enableFilter = new QFilter("enable", "=", "1").and("number","!=","F014");
        listFilterParameter.setFilter(enableFilter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdm_attach_type");
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 把外部数据库的附件数据放到我们的附件库中，并返回附件ID的集合
     *
     * @param attachmentDatas 查询到外部数据库的附件的数据
     * @return 附件ID的集合
     */
    private JSONArray saveAwsAttach(JSONArray attachmentDatas) {
        JSONArray newAttachIds = new JSONArray();

        if (!CollectionUtils.isEmpty(attachmentDatas)) {
            for (int i = 0; i < attachmentDatas.size(); i++) {
                JSONObject attachmentData = (JSONObject) attachmentDatas.get(i);
                if (ObjectUtils.isEmpty(attachmentData)) {
                    continue;
                }

                //  判断我们的库中有没有这个附件，通过attach_no来判断，存在就获取附件的ID
                QFilter attachNoFilter = new QFilter("attach_no", "=", attachmentData.getString("serialNo"));
                DynamicObject attachObj = QueryServiceHelper.queryOne("rim_attach", "id", attachNoFilter.toArray());

                if (!ObjectUtils.isEmpty(attachObj)) {
                    newAttachIds.add(attachObj.getLong("id"));
                    continue;
                }

                // 在我们自己的数据库中没有查询到目标附件的情况
                attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");

                attachObj.set("attach_no", attachmentData.getString("serialNo"));
                attachObj.set("attach_type", attachmentData.getString("attachmentType"));
                attachObj.set("create_time", attachmentData.getDate("gatherTime"));
                attachObj.set("attach_name", attachmentData.getString("attachmentName"));
                String originalFileName = null;

                String awsLocalUrl = attachmentData.getString("localUrl");
                String awsSnapshotUrl = attachmentData.getString("snapshotUrl");
                String url = null;
                String fileExtension = "";

                String localUrl = FileUtils.downLoadAndUpload(awsLocalUrl);
                String snapshotUrl = FileUtils.downLoadAndUpload(awsSnapshotUrl);


                if (StringUtils.isNotBlank(attachmentData.getString("originalFileName"))) {
                    originalFileName = attachmentData.getString("originalFileName");
                } else {
                    originalFileName = attachmentData.getString("attachmentName");
                }
                if (!StringUtils.isEmpty(awsLocalUrl)) {
                    fileExtension = awsLocalUrl.substring(awsLocalUrl.lastIndexOf('.') + 1);
                    originalFileName = originalFileName.concat(".").concat(fileExtension);
                    url = awsLocalUrl;
                } else if (!StringUtils.isEmpty(awsSnapshotUrl)) {
                    fileExtension = awsSnapshotUrl.substring(awsSnapshotUrl.lastIndexOf('.') + 1);
                    originalFileName = originalFileName.concat(".").concat(fileExtension);
                    url = snapshotUrl;
                }
                String fileHash = null;
                if (StringUtils.isNotBlank(url)) {
                    InputStream inputStream = null;
                    try{
                        inputStream = FileUtils.getInputStreamByGet(url);
                        fileHash = FileUtils.getSHA256(inputStream);
                    } catch (Exception e) {
                        logger.error("读取附件失败", e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                logger.error("获取aws文件的hash值失败", e);
                            }
                        }
                    }
                }
                attachObj.set("attach_hash_value", fileHash);
                attachObj.set("original_name", originalFileName);
                attachObj.set("update_time", new Date());
                attachObj.set("snapshot_url", snapshotUrl);
                attachObj.set("attach_url", localUrl);
                attachObj.set("user", RequestContext.get().getUserId());
                attachObj.set("rim_user", FpzsMainService.getCustomParam(this).get("rim_user"));

                DynamicObject saveObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{attachObj})[0];
                if (!ObjectUtils.isEmpty(saveObj)) {
                    newAttachIds.add(saveObj.getLong("id"));
                }

            }
        }
        return newAttachIds;
    }

    /**
     * 刷新附件列表的视图
     */
    private void updateAttachList(JSONArray attachIds, List<Long> invoiceIds) {
        String pageId = getView().getPageId();
        Set<String> attachSet = new HashSet<>(16);
        Set<Long> attachLongSet = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(attachIds)) {
            for (int i = 0; i < attachIds.size(); i++) {
                attachSet.add(attachIds.getString(i));
                attachLongSet.add(attachIds.getLong(i));
            }
        }

        JSONObject cache = FpzsMainService.getInvoiceDataCache(pageId);
        QFilter serialFilter = new QFilter("relation_id", "in", cache.keySet());
        //附件的关联类型，2：业务单据和附件关联，3：发票与附件的关联
        QFilter typeFilter = new QFilter("relation_type", "=", "2");
        DynamicObjectCollection attachCollection = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", new QFilter[]{serialFilter, typeFilter});

        Map<String, String> attachRelaion = new HashMap<>(16);
        for (DynamicObject obj : attachCollection) {
            String attaId = obj.getString("attach_id");
            attachSet.add(attaId);
            attachRelaion.put(attaId, obj.getString("relation_id"));
        }

        //对于新增加的附件，也要同步除拆分明细的附件来
        if (!CollectionUtils.isEmpty(invoiceIds)) {
            QFilter relationFilter = new QFilter("attach_id", "in", attachSet);
            QFilter type3Filter = new QFilter("relation_type", "=", "3");
            DynamicObjectCollection attach3Collection = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", new QFilter[]{relationFilter, type3Filter});
            if (!CollectionUtils.isEmpty(attach3Collection)) {
                QFilter idFilter = new QFilter("id", "in", invoiceIds);
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,serial_no", new QFilter[]{idFilter});
                if (!CollectionUtils.isEmpty(collection)) {
                    Map<String, Long> serialMap = new HashMap<>(collection.size());
                    for (DynamicObject obj : collection) {
                        serialMap.put(obj.getString("serial_no"), obj.getLong("id"));
                    }
                    for (DynamicObject obj : attach3Collection) {
                        String serialNo = obj.getString("relation_id");
                        Long invoiceId = serialMap.get(serialNo);
                        if (invoiceId != null && invoiceIds.contains(invoiceId)) {
                            String attaId = obj.getString("attach_id");
                            attachRelaion.put(attaId, serialNo);
                        }
                    }

                }
            }
        }
        //先判断是否需要修改视图的附件
        if (CollectionUtils.isEmpty(attachSet)) {
            return;
        }
        //通过单据返回的数据，进行附件的视图更新
        //已经存在的attach列方便后面对于已经绑定的附件进行修改处理
        int count = getModel().getEntryRowCount("attach_grid_entry");
        Set<String> existsAttach = new HashSet<>(16);
        for (int i = 0; i < count; i++) {
            String attachId = String.valueOf(getModel().getValue("attachid", i));
            existsAttach.add(attachId);
            attachSet.remove(attachId);
            String serialNo = attachRelaion.get(attachId);
            if (!StringUtils.isEmpty(serialNo)) {
                getModel().setValue("serial_no3", serialNo, i);
            }
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(attachLongSet.toArray(), mainEntityType);
        for (DynamicObject obj : dynamicObject) {
            Long attachId = obj.getLong("id");
            if (existsAttach.add(String.valueOf(attachId))) {
                //不包含该附件，那么就显示为新添加状态
                //并且需要更新该附件的类型
                // 如果这个附件已经分类的，那么就使用分类
                if (obj.get("attach_category") != null && obj.get("attach_category.id") != null) {
                    obj.set("attach_category", obj.get("attach_category.id"));
                } else {
                    // 没有分类的，我们使用其它的
                    obj.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                }
                this.updateAttachModel(obj, attachRelaion.get(String.valueOf(attachId)));
            }
        }
        this.showFlex();
    }

}
