/*
 * Shows one attachment on mobile and lets the user edit its name and remark or delete it. initData
 * takes the id from the custom params, loads the rim_attach record, renders a preview through a
 * custom control, and stores both current and original values. Any property change sets an
 * editFlag in the page cache. submitAttach checks that flag before saving, and cancel restores the
 * original values. Deletion goes through a confirm box whose "delCallBack" id triggers the delete.
 * After a save or delete, the type, rowIndex, name and remark are returned to the parent. When
 * freshAttachNum is true, the parent's entry and its attachIds cache are also changed directly.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * 移动端，费用中录发票附件插件
 */
public class H5AttachDetailPlugin extends AbstractMobFormPlugin {

	/**
     * 按钮标识
     */
    private static final String EDIT_BUTTON = "edit_button";
    /**
     * These keys must match the buttons on the form; click compares the source key against each
     * one.
     */
    private static final String DELETE_BUTTON = "delete";
    private static final String CONFIRM_BUTTON = "confirm";
    private static final String CANCEL_BUTTON = "cancel";

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        Button editButton = this.getControl(EDIT_BUTTON);
        editButton.addClickListener(this);
        Button deleteButton = this.getControl(DELETE_BUTTON);
        deleteButton.addClickListener(this);
        Button confirmButton = this.getControl(CONFIRM_BUTTON);
        confirmButton.addClickListener(this);
        Button cancelButton = this.getControl(CANCEL_BUTTON);
        cancelButton.addClickListener(this);
    }

    /**
     * submitAttach treats "1" as "there are unsaved changes"; the flag is written for any changed
     * property.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 表示有数据被编辑，需要进行标记
        this.getPageCache().put("editFlag", "1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // 编辑附件
        if (EDIT_BUTTON.equals(control.getKey())) {
            this.getView().setEnable(Boolean.FALSE, "attach_name");
            showEdit();
        }
        // 删除附件
        if (DELETE_BUTTON.equals(control.getKey())) {
            // Button captions are keyed by MessageBoxResult values, so "No" shows 取消 and "Yes"
            // shows 确认.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "H5AttachDetailPlugin_0", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "H5AttachDetailPlugin_1", "imc-rim-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？",
            		"H5AttachDetailPlugin_2", "imc-rim-formplugin", new Object[0]),
            		"",MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("delCallBack"), btnNameMaps);
        }

        // 确认附件
        if (CONFIRM_BUTTON.equals(control.getKey())) {
            // The view closes after submitAttach returns, including when it returned early for no
            // changes or a blank name.
            submitAttach();
            this.getView().close();
        }

        // 取消修改附件（恢复为原先的数据）
        if (CANCEL_BUTTON.equals(control.getKey())) {
            // 恢复原始数据
            this.getModel().setValue("attach_name", this.getModel().getValue("original_attach_name") );
            this.getModel().setValue("remark", this.getModel().getValue("original_remark"));
            // 显示详情
            showDetail();
        }


    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a "Yes" answer to the delete confirm acts; any other result or callback id does
        // nothing.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && "delCallBack".equals(callBackId)) {
            // 删除附件
            deleteAttach();
            // The model still holds the name and remark after deletion, so the returned data
            // describes the removed attachment.
            buildReturnData("delete");
            this.getView().close();
        }
    }


    /**
     * 更新附件数据
     */
    private void submitAttach() {
        // 获取标记
        String editFlag = this.getPageCache().get("editFlag");
        // 没有编辑数据，返回
        if( StringUtils.isEmpty(editFlag) || "0".equals(editFlag) ) {
            this.getView().showTipNotification(ResManager.loadKDString("数据未作改动", "H5AttachDetailPlugin_3", "imc-rim-formplugin", new Object[0]));
            showDetail();
            return;
        }
        // 获取原始数据
        String attachIdStr = this.getModel().getValue("attachid").toString();

        Long attachId = Long.parseLong(attachIdStr);
        QFilter idFilter = new QFilter("id", "=", attachId);
        // The stored record is loaded with just the fields that get rewritten, and only those are
        // updated.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_attach", "id, attach_name, remark, update_time", new QFilter[] { idFilter });
        // 获取修改之后的值
        Object attachNameObj = this.getModel().getValue("attach_name");
        Object remarkObj = this.getModel().getValue("remark");
        String attachName = "", remark = "";
        //附件名称为必填项
        if (ObjectUtils.isEmpty(attachNameObj)) {
            this.getView().showErrorNotification(ResManager.loadKDString("附件名不能为空", "H5AttachDetailPlugin_4", "imc-rim-formplugin", new Object[0]));
            return;
        }
        attachName = attachNameObj.toString();
        // A null or empty remark is saved as an empty string.
        if (!ObjectUtils.isEmpty(remarkObj)) {
            remark = remarkObj.toString();
        }
        obj.set("attach_name", attachName);
        obj.set("remark", remark);
        obj.set("update_time", new Date());
        ImcSaveServiceHelper.update(obj);
        // 将修改后的值存入标准的框架字段
        buildDetailData(attachName, remark);
        // 显示详情
        showDetail();
        buildReturnData("edit");
        //刷新父界面的字段值
        refreshParentViewAttachCnt("update", attachId, attachName, remark);
    }

    /**
     * 删除发票附件
     */
    private void deleteAttach() {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        Long attachId = Long.parseLong(this.getModel().getValue("attachid").toString());
        String serialNo = (String) parentCustomParams.get("serialNo");
        // The id comes from the model field set in initData, and serialNo comes from the opener's
        // custom params.
        AttachSaveService.deleteAttach(attachId,serialNo);
        // 刷新父界面数据
        refreshParentViewAttachCnt("delete", attachId, null, null);
    }

    /*
     * 将操作类型及附件信息返回父界面
     */
    private void buildReturnData(String returnType) {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // rowIndex is echoed back unchanged so the parent can find its row; the parent callback
        // receives type "edit" or "delete".
        Object rowIndex = parentCustomParams.get("rowIndex");
        JSONObject returnData = new JSONObject();
        returnData.put("type", returnType);
        returnData.put("rowIndex", rowIndex);
        returnData.put("attach_name", this.getModel().getValue("attach_name"));
        returnData.put("remark", this.getModel().getValue("remark"));
        this.getView().returnDataToParent(returnData);
    }

    /**
     * 填充显示界面
     */
    private void showDetail() {
        this.getView().setEnable(Boolean.FALSE, "attach_name");
        this.getView().setEnable(Boolean.FALSE, "remark");
        this.getView().setVisible(Boolean.FALSE, "edit_pannel");
        this.getView().setVisible(Boolean.TRUE, "detail_pannel");
    }

    /**
     * 填充编辑界面
     */
    private void showEdit() {
        this.getView().setEnable(Boolean.TRUE, "attach_name");
        this.getView().setEnable(Boolean.TRUE, "remark");
        this.getView().setVisible(Boolean.TRUE, "edit_pannel");
        this.getView().setVisible(Boolean.FALSE, "detail_pannel");
    }

    /**
     * 初始化界面数据
     */
    private void initData() {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // The opener must pass "id"; it is parsed as a long whether it arrives as a number or a
        // string.
        long id = Long.parseLong(parentCustomParams.get("id").toString());
        Boolean allowEdit = (Boolean) parentCustomParams.get("allowEdit");
        //不允许编辑时，隐藏编辑区域
        if(allowEdit!=null && !allowEdit) {
            this.getView().setVisible(Boolean.FALSE, "edit_flex");
            this.getView().setVisible(Boolean.FALSE, "detail_pannel");
        }
        //id过滤
        QFilter idFilter = new QFilter("id", "=", id);
        //查询需要显示的附件属性
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                "create_time, attach_name, remark, attach_url, attach_type, snapshot_url, icon_url", idFilter.toArray());

        //附件不存在
        if (ObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据库中找不到附件该附件信息", "H5AttachDetailPlugin_5", "imc-rim-formplugin", new Object[0]));
            return;
        }
        String attachName = dynamicObject.getString("attach_name");
        Date createTime = dynamicObject.getDate("create_time");

        // 获取图片地址
        AttachQueryService attachSaveService = new AttachQueryService();
        String attachUrl = attachSaveService.getAttachUrl(dynamicObject);

        String remark = dynamicObject.getString("remark");
        showInvoiceImage(attachUrl, dynamicObject.getString("attach_type"));
        this.getModel().setValue("create_time", createTime);
        this.getModel().setValue("attachid", id);
        buildDetailData(attachName, remark);

        this.getView().setEnable(Boolean.FALSE, "attach_name");
        this.getView().setEnable(Boolean.FALSE, "remark");
        //进入刚打开的时候，要显示的是详情界面
        this.getView().setVisible(Boolean.FALSE, "edit_pannel");
    }

    private void showInvoiceImage(String url, String attachType) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        String previewUrl = UrlServiceUtils.getDownloadUrl(url, baseUrl);
        // 下载地址为完整url时直接使用
        if (previewUrl.startsWith("http")) {
            urlMap.put("localUrl", previewUrl);
            urlMap.put("snapshotUrl", previewUrl);
        } else {
            // 没有http开头说明是附件的url
            if (StringUtils.isNotEmpty(url)) {
                url = "attachment/download.do?path=" + url;
            }
            urlMap.put("snapshotUrl", url);
            urlMap.put("localUrl", url);
        }

        // 附件类型对应的图标
        String iconUrl = AttachConstant.getAttachIconUrl(attachType);
        // For any attach_type other than "1" that has an icon, the type icon replaces the preview
        // address.
        if (!"1".equalsIgnoreCase(attachType) && StringUtils.isNotEmpty(iconUrl)) {
            // 附件类型不为1时显示类型图标
            url = UrlServiceUtils.getLoaclIconFullUrl(iconUrl, baseUrl);
            urlMap.put("snapshotUrl", url);
            urlMap.put("localUrl", url);
        }

        urlMap.put("rotationAngle", 0);
        urlList.add(urlMap);
        // The control receives the page id, a one-item image list, a target flex key and a display
        // mode.
        CustomControl customcontrol = (CustomControl)this.getControl("viewinvoice_custom");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_attach_show");
        map.put("displayFlag", "cuteImage");
        // 避免控件认为提前渲染过，重新渲染 追加一个时间戳作为标识
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    //将附件的基本内容放入对应框架字段中，后续有其余修改需求可直接修改
    private void buildDetailData(String attachName, String remark) {
        // The current and original values are always set together, which keeps cancel consistent
        // with the last load or save.
        this.getModel().setValue("attach_name", attachName);
        // 暂存原始数据，用于取消编辑
        this.getModel().setValue("original_attach_name", attachName);
        this.getModel().setValue("remark", remark);
        this.getModel().setValue("original_remark", remark);
        this.getView().setEnable(Boolean.FALSE, "attach_name");
        this.getView().setEnable(Boolean.FALSE, "remark");
    }
    /**
     * 刷新父界面的字段值
     *
     */
    private void refreshParentViewAttachCnt(String action, Long attachId, String attachName, String remark) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 是否需要计算附件数，有值，且为true
        if (ObjectUtils.isEmpty(customParams.get("freshAttachNum")) || !(Boolean) customParams.get("freshAttachNum")) {
            return;
        }
        if (attachId == null) {
            return;
        }
        // 获取到父界面对象
        IFormView parentView = this.getView().getParentView();
        // Parent field names and the row index come from the custom params under entryentity, row,
        // attach_name and attach_remark.
        String entryEntityFiled = (String) customParams.get("entryentity");
        int row = (int) customParams.get("row");
        if (StringUtils.equals("update", action)) {
            String attachNameFiled = (String) customParams.get("attach_name");
            String remarkFiled = (String) customParams.get("attach_remark");
            parentView.getModel().setValue(attachNameFiled, attachName, row);
            parentView.getModel().setValue(remarkFiled, remark, row);
        } else if (StringUtils.equals("delete", action)) {
            List<Long> ids = Lists.newArrayList();
            // The parent keeps a JSON list of attachment ids in its page cache. The deleted id is
            // filtered out; for example, [5,7,9] minus 7 is stored as [5,9].
            String cacheValue = parentView.getPageCache().get("attachIds");
            if (StringUtils.isNotBlank(cacheValue)) {
                ids =  JSON.parseObject(cacheValue, List.class);
            }
            List<Long>[] idsfinal = new List[]{ids};
            List<Long> attachIds = Lists.newLinkedList();
            attachIds.add(attachId);
            idsfinal[0] = idsfinal[0].stream().filter((id) -> {
                return attachId.longValue() != id.longValue();
            }).collect(Collectors.toList());
            String indexPageId = (String) customParams.get("indexPageId");
            // The deleted id is also passed, as a one-element list, to the index page given by
            // indexPageId.
            AbstractOperateService.deleteSelected(indexPageId, null, attachIds);
            parentView.getPageCache().remove("attachIds");
            parentView.getPageCache().put("attachIds", JSON.toJSONString(idsfinal[0]));
            // The parent row is removed and the parent view refreshed, so its count reflects the
            // deletion.
            parentView.getModel().deleteEntryRows(entryEntityFiled, new int[]{row});
            parentView.updateView();
        }
        // 刷新父界面
        this.getView().sendFormAction(parentView);
    }
}
