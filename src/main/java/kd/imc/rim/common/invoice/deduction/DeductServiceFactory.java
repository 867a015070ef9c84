package kd.imc.rim.common.invoice.deduction;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 按收票通道取税局抵扣服务，没有实现的通道为 null
 */
public class DeductServiceFactory {

    private DeductServiceFactory() {
    }

    /**
     * 页面上使用的抵扣服务：所属期取组织税号的
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId, kd.bos.form.plugin.AbstractFormPlugin plugin) {
        DeductService service = newInstanceForDeduct(dkType, orgId);
        return service;
    }

    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
            return new NewEtaxDeductService(orgId);
        }
        return null;
    }

    /**
     * 勾选结果落地的服务：各通道的税局结果报文相同
     */
    public static DeductSelectService newInstanceForDeductSelect(String dkType) {
        return new DeductSelectService();
    }
}
