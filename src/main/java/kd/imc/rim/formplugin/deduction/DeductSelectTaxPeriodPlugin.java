/*
 * A dialog that fills in a default deduction tax period and, on confirm, returns the chosen period
 * to the calling form; cancel closes it without returning anything.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 选择抵扣所属期
 */
public class DeductSelectTaxPeriodPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default is the first day of the current month. If DeductionConstant has a period for
        // the current org, that period is parsed as year and month (yyyyMM) and used instead.
        String skssq = DeductionConstant.getSkssq(Long.valueOf(RequestContext.get().getOrgId()));
        Date date = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            date = DateUtils.stringToDate(skssq, "yyyyMM");
        }

        this.getModel().setValue("tax_period", date);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            //校验税期必填
            Object tax_period = this.getModel().getValue("tax_period");
            // A cleared period shows an error and keeps the dialog open.
            if (null == tax_period) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "抵扣税期不能为空", "DeductSelectTaxPeriodPlugin_0", "imc-rim-formplugin"));
                return;
            }
            // The period is returned before the view closes.
            this.getView().returnDataToParent(tax_period);
            this.getView().close();
        }
        if ("btncancel".equals(control.getKey())) {
            this.getView().close();
        }
    }
}
