package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceUploadOperateService extends FpzsOperateService{

    private String uploadKey;

    public InvoiceUploadOperateService(AbstractFormPlugin plugin, String uploadKey) {
        this.plugin = plugin;
        this.uploadKey = uploadKey;
    }

    @Override
    public void operate() {
        // 点击上传控件，选择的文件经上传控件回到页面识别
        Control upload = this.plugin.getView().getControl(uploadKey);
        if (upload != null) {
            upload.click();
        }
    }
}
