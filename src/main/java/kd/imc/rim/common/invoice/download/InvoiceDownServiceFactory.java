/*
 * Chooses the download and apply service implementations. A download service is returned only when
 * the tax number's deduction type yields a deduction service for the current org.
 */
package kd.imc.rim.common.invoice.download;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.TaxPeriodInvoiceDownServiceImpl;

/**
 * 发票下载服务：表头（head）、统计表（taxperiod）与下载申请
 */
public class InvoiceDownServiceFactory {

    private InvoiceDownServiceFactory() {
    }

    /**
     * @return 下载类型不认识，或税号的收票通道没有税局服务时为 null
     */
    public static InvoiceDownService newInstanceForDown(String downType, String taxNo) {
        // The deduction service is built only as a gate and then discarded.
        if (DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), RequestContext.get().getOrgId()) == null) {
            return null;
        }
        if ("head".equals(downType)) {
            return new HeaderInvoiceDownServiceImpl();
        }
        if ("taxperiod".equals(downType)) {
            return new TaxPeriodInvoiceDownServiceImpl();
        }
        return null;
    }

    /** 期初（inout 6）的申请，同 newInstanceForApply */
    public static InputOutInvoiceApplyService newInstanceForInitApply(String taxNo) {
        return newInstanceForApply(taxNo);
    }

    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        // The tax number does not affect the choice; every call returns a new
        // InputOutInvoiceApplyService.
        return new InputOutInvoiceApplyService();
    }
}
