/*
 * Adds behaviour to the list of rim_download_center records, which shows only the records the
 * current user applied for. A Delete operation first removes the uploaded files of the selected
 * records from the attachment file service, and any other operation starts background processing
 * through DownLoadService.dealSync. A click on a row hyperlink loads that record and acts on its
 * state: it opens the single file, opens the rim_download_batch modal for several files, or shows
 * a tip. Every hyperlink click is then cancelled.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class BatchListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("_toolbar_");
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation is recognised by the simple class name of its source; only an exact
        // "Delete" takes the file-removal path.
        if ("Delete".equals(args.getSource().getClass().getSimpleName())) {
            ListSelectedRowCollection selectCollection = ((IListView) getView()).getSelectedRows();
            // 根据数据id，反查出下载中心的上传的文件
            QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            // The upload_detail.service_url alias makes the query return one row per uploaded
            // file, so a record with three files yields three rows that share the same state.
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_download_center", "state,upload_detail.service_url as service_url", new QFilter[]{filter});
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            for (DynamicObject file : collect) {
                // State "4" is what DownLoadService.deleteRimFile sets after removing a record's
                // files, so there is nothing left to delete.
                if ("4".equals(file.getString("state"))) {
                    continue;
                }
                String url = file.getString("service_url");
                // A failed file deletion is ignored, so one missing file does not block the
                // remaining deletions.
                try {
                    fileService.delete(url);
                } catch (Exception e) {
                    // do nothing
                }
            }
        } else {
            new DownLoadService().dealSync();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 就查当前登录人申请的
        long userId = UserServiceHelper.getCurrentUserId();
        // Restricts the list to records whose applicant is the current user.
        e.getQFilters().add(new QFilter("applicant.id", "=", userId));

    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Object focusRowPkId = getFocusRowPkId();
        DynamicObject selectData = BusinessDataServiceHelper.loadSingle(focusRowPkId, "rim_download_center");

        // State 2 is finished, 4 means the files were cleaned up, and 3 means processing failed;
        // any other value is reported as still in progress.
        if (selectData.getInt("state") == 2) {
            // 已完成，获取文件列表，跳转到文件列表页面或者直接下载
            DynamicObjectCollection upload_detail = selectData.getDynamicObjectCollection("upload_detail");
            if (upload_detail == null || upload_detail.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("暂无可用下载记录",
                        "BatchListPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
                args.setCancel(true);
                return;
            }
            // With more than one file, the batch form is opened. Source "0" is passed as "excel",
            // so that form opens the URLs unchanged; any other source is passed as "zip", so the
            // URLs are expanded to full attachment URLs.
            if (upload_detail.size() > 1) {
                String source = "";
                if ("0".equals(selectData.get("source"))) {
                    source = "excel";
                } else {
                    source = "zip";
                }
                // 多个文件
                showParameter(upload_detail, source);
            } else {
                // A single file is always expanded to a full attachment URL, whatever the record's
                // source.
                getView().openUrl(UrlServiceUtils.getAttachmentFullUrl(upload_detail.get(0).getString("service_url")));
            }
        } else if (selectData.getInt("state") == 4) {
            getView().showTipNotification(ResManager.loadKDString("文件已清理，请重新下载",
                    "BatchListPlugin_1", "imc-rim-formplugin", new Object[0]), 3000);
        } else if (selectData.getInt("state") == 3) {
            getView().showTipNotification(ResManager.loadKDString("文件处理失败，请重新下载",
                    "BatchListPlugin_2", "imc-rim-formplugin", new Object[0]), 3000);
        } else {
            getView().showTipNotification(ResManager.loadKDString("正在处理中，请耐心等待",
                    "BatchListPlugin_3", "imc-rim-formplugin", new Object[0]), 3000);
        }
        // Reached on every path except an empty file list, which cancels and returns earlier, so
        // the click is always cancelled.
        args.setCancel(true);
    }

    /**
     * Builds the custom parameters that BatchDownloadFormPlugin reads. Files are keyed by file
     * name, so files with the same name collapse into one entry and only the last URL is kept.
     */
    private void showParameter(DynamicObjectCollection upload_detail, String type) {
        Map<String, Object> parameter = new HashMap();
        Map<String, Object> fileDetail = new HashMap();
        for (DynamicObject dynamicObject : upload_detail) {
            fileDetail.put(dynamicObject.getString("filename"), dynamicObject.get("service_url"));
            parameter.put("fileDetail", fileDetail);
            parameter.put("type", type);
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("rim_download_batch");
        formShowParameter.setCustomParams(parameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }
}
