/*
 * Starts a file upload by having the client click the upload control whose key was given at
 * construction.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceUploadOperateService extends FpzsOperateService{

    /**
     * Key of the upload control on the hosting page, set once by the constructor.
     */
    private String uploadKey;

    public InvoiceUploadOperateService(AbstractFormPlugin plugin, String uploadKey) {
        this.plugin = plugin;
        this.uploadKey = uploadKey;
    }

    @Override
    public void operate() {
        // 在客户端点击上传控件选择文件，上传的文件经 uploadfile_upload 事件回到页面识别
        IClientViewProxy client = this.plugin.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod(uploadKey, "click");
    }
}
