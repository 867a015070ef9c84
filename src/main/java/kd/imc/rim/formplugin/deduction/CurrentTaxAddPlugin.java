/*
 * Form plugin for the dialog where a user enters an organization's output tax, carried-over credit
 * and sales for one tax period. On the OK button it reads orgId and tax_period from the caller's
 * custom parameters, loads the matching rim_current_tax_add row or creates one, writes the three
 * amounts rounded to two decimals, saves, returns the same amounts to the parent view and closes.
 * One row is kept per organization and period, so entering a period again overwrites its amounts.
 */
package kd.imc.rim.formplugin.deduction;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 本期销项预估：录入组织当期的销项税额、上期留抵税额与销售额，按组织和税款所属期（yyyyMM）保存并返回
 */
public class CurrentTaxAddPlugin extends AbstractFormPlugin {

    private static final String ENTITY = "rim_current_tax_add";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is listened to; click ignores any other key.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Going through String.valueOf accepts the id whether the caller passed a number or a
            // string.
            Long orgId = Long.valueOf(String.valueOf(customParams.get("orgId")));
            // Turns the caller's date string into a six-digit year-month, the form in which
            // tax_period is stored and matched.
            String taxPeriod = DateUtils.format(DateUtils.stringToDate((String) customParams.get("tax_period")), "yyyyMM");
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "org,tax_period,sale_tax_amount,surplus_tax_amount,sale_amount",
                    new QFilter("org", "=", orgId).and("tax_period", "=", taxPeriod).toArray());
            // For a first entry only, the key fields are set; an existing row keeps its own.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("org", orgId);
                row.set("tax_period", taxPeriod);
            }
            Map<String, Object> data = new HashMap<>(4);
            // Half-up rounding, e.g. 12.345 becomes 12.35 and 12.344 becomes 12.34; the rounded
            // value goes to both the saved row and the returned data.
            for (String key : new String[]{"sale_tax_amount", "surplus_tax_amount", "sale_amount"}) {
                // 金额保留两位小数
                BigDecimal amount = ((BigDecimal) this.getModel().getValue(key)).setScale(2, BigDecimal.ROUND_HALF_UP);
                data.put(key, amount);
                row.set(key, amount);
            }
            // Saved before the data is returned, so the parent gets amounts that are already
            // stored.
            SaveServiceHelper.save(new DynamicObject[]{row});
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }
}
