// Stand-in for the Kingdee Cosmic platform: code rules. A rule is a row of bos_coderule for a bill
// entity: prefix, serial length and the next serial; a number is the prefix and the zero-padded
// serial. A recycled number that was the last one given out is given out again.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    /** The next number of the entity's rule; null when the entity has no rule. */
    public static String getNumber(String entityId, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityId);
        if (rule == null) {
            return null;
        }
        int serial = Math.max(1, rule.getInt("next"));
        rule.set("next", serial + 1);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return number(rule, serial);
    }

    public static boolean recycleNumber(String entityId, DynamicObject dataEntity, String orgId, String number) {
        DynamicObject rule = rule(entityId);
        if (rule == null || number == null || !number.equals(number(rule, rule.getInt("next") - 1))) {
            return false;
        }
        rule.set("next", rule.getInt("next") - 1);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return true;
    }

    private static DynamicObject rule(String entityId) {
        return BusinessDataServiceHelper.loadSingle("bos_coderule", "id,entity,prefix,length,next", new QFilter("entity", "=", entityId).toArray());
    }

    private static String number(DynamicObject rule, int serial) {
        String digits = String.valueOf(serial);
        StringBuilder sb = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        for (int i = digits.length(); i < rule.getInt("length"); i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }
}
