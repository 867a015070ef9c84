/*
 * Base type and factory for the toolbar operations of the invoice collection page. newInstance
 * maps an operation key to a subclass bound to the form plugin. The caller then invokes operate,
 * and closedCallBack receives the child form's close event. Both hooks do nothing here, so each
 * subclass overrides the ones it needs.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FpzsOperateService {

    /**
     * Several keys share one handler; for example, "pc_oversea_company" yields the same company
     * list as "operate_company_invoice". "operate_multi_upload" and unknown keys return null, so
     * callers must check the result before calling operate.
     */
    public static FpzsOperateService newInstance(AbstractFormPlugin plugin, String operateKey) {
        switch (operateKey) {
            //上传发票
            case "operate_upload":
            case "pc_oversea_file_upload":
                return new InvoiceUploadOperateService(plugin, "upload_file");
            //多文件上传
            case "operate_multi_upload":
                return null;
            case "operate_attach_upload":
                return new AttachUploadOperateService(plugin);
            //扫码上传
            case "operate_qrcode":
            case "operate_attach_qrcode":
            case "pc_oversea_phone_upload":
                return new QrCodeOperateService(plugin);
            //发票录入
            case "operate_enter":
                return new InvoiceEnterOperateService(plugin);
            //扫码枪录入（发票连连）
            case "operate_scanner":
            case "pc_oversea_scanner":
                return new ScannerOperateService(plugin);
            case "operate_san_gun":
                return new ScanGunOperateService(plugin);
            //企业&个人发票夹
            case "operate_company_invoice":
            case "pc_oversea_company":
                return new InvoiceListOperateService(plugin, "operate_company_invoice");
            case "operate_person_invoice":
            case "pc_oversea_person":
                return new InvoiceListOperateService(plugin, "operate_person_invoice");
            //附件扫码
            case "operate_attach_scanner":
                return new ScannerOperateService(plugin);
            //附件个人发票夹
            case "operate_attach_person":
                return new AttachListOperateService(plugin);
            default:
                return null;
        }
    }

    /**
     * Form plugin set by each subclass constructor; the no-arg constructor leaves it null.
     */
    protected AbstractFormPlugin plugin;

    public FpzsOperateService() {}

    public void operate(){
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){}
}
