/*
 * A form plugin for entering or editing one expense record tied to the invoice serials passed in
 * by the parent page. When the parent supplies an expenseId, the form is filled from the stored
 * record, and the original number is cached in the page cache. On confirm, the form values become
 * a map, and the old id is reused only when the number is unchanged. "btnok" hands the map back to
 * the parent and closes; "btnok_add" saves through ExpenseRelationService, clears the form for
 * another entry and sets a flag. On cancel, that flag tells the parent to refresh its list.
 */
package kd.imc.rim.formplugin.query;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 手动维护报销信息
 *
 */
public class AddExpensePlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(AddExpensePlugin.class);

    /**
     * Page-cache key for the expense number as first loaded. The model field can be edited, so
     * this cached copy is what confirm compares against.
     */
    private static final String EXPENSE_NUM_CACHE = "expense_num";

    /**
     * Page-cache key set to "1" after a successful save-and-add and read on cancel.
     */
    private static final String UPDATE_FLAG = "update_flag";

    @Override
    public void registerListener(EventObject e) {
        // These three keys are the only controls handled in click.
        this.addClickListeners("btnok", "btncancel", "btnok_add");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String expenseId = (String) formShowParameter.getCustomParam("expenseId");
        // Without an expenseId the form opens blank as a new entry, and no number is cached.
        if (StringUtils.isNotEmpty(expenseId)) {
            QFilter filter = new QFilter("expense_id", "=", expenseId);

            DynamicObject expenseInfo = QueryServiceHelper.queryOne("rim_expense",
                    "expense_id,expense_num,creator_name,expense_time,remark", filter.toArray());

            if (expenseInfo != null) {
                String expenseNum = expenseInfo.getString("expense_num");
                this.getPageCache().put(EXPENSE_NUM_CACHE, expenseNum);
                this.getModel().setValue("expense_num", expenseNum);
                this.getModel().setValue("expense_id", expenseId);
                this.getModel().setValue("creator_name", expenseInfo.getString("creator_name"));
                this.getModel().setValue("remark", expenseInfo.getString("remark"));
                Date expenseTime = expenseInfo.getDate("expense_time");
                // The stored expense_time is shown in the form's create_time field.
                this.getModel().setValue("create_time", expenseTime);
            } else {
                // The form stays open and empty, and nothing is cached, so a later confirm
                // generates a new id.
                this.getView()
                        .showTipNotification(ResManager.loadKDString("报销单信息数据为空", "AddExpensePlugin_1", "imc-rim-formplugin"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey()) || "btnok_add".equals(control.getKey())) {
            Map<String, Object> data = new HashMap<>(8);

            String expense_num = (String) this.getModel().getValue("expense_num");
            // An empty number stops here before anything is saved or returned to the parent.
            if (StringUtils.isEmpty(expense_num)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("报销单编号不能为空", "AddExpensePlugin_0", "imc-rim-formplugin"));
                return;
            }

            String oldExpenseId = (String) this.getModel().getValue("expense_id");
            String oldExpenseNum = this.getPageCache().get(EXPENSE_NUM_CACHE);

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String serials = (String) formShowParameter.getCustomParam("serials");

            String expenseId;
            // Example: loaded number A with id X. If the user keeps A, id X is reused; if it is
            // changed to B, a new id is built. In both cases X and A still go into the map as the
            // old values.
            if (StringUtils.isNotEmpty(oldExpenseNum) && StringUtils.isNotEmpty(oldExpenseId)
                    && oldExpenseNum.equals(expense_num)) {
                expenseId = oldExpenseId;
            } else {
                expenseId = "rim_invoice" + UUID.randomUUIDZero();
            }

            data.put("creator_name", (String) this.getModel().getValue("creator_name"));
            data.put("serials", serials);
            data.put("expense_num", (String) this.getModel().getValue("expense_num"));
            data.put("remark", (String) this.getModel().getValue("remark"));
            data.put("create_time", this.getModel().getValue("create_time"));
            data.put("expense_id", expenseId);
            data.put("old_expense_id", oldExpenseId);
            data.put("old_expense_num", oldExpenseNum);
            data.put("form_id", "rim_add_expense");

            // Only this button saves directly; the plain confirm leaves saving to the parent.
            if ("btnok_add".equals(control.getKey())) {
                try {
                    ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                    expenseRelationService.updateEnterExpense(data, serials);
                } catch (MsgException e) {
                    // On failure the form keeps its values and the update flag is not set, so the
                    // user can correct and retry.
                    this.getView().showErrorNotification(e.getErrorMsg());
                    return;
                }

                // 标记已更新, 关闭时通知父页面刷新列表
                this.getPageCache().put(UPDATE_FLAG, "1");
                // Clearing expense_id makes the check above fail on the next confirm, so each
                // further entry gets a freshly generated id.
                this.getModel().setValue("expense_id", null);
                this.getModel().setValue("expense_num", null);
                this.getModel().setValue("creator_name", null);
                this.getModel().setValue("creator_name", null);
                // A new entry defaults its time to now.
                this.getModel().setValue("create_time", new Date());
                this.getModel().setValue("remark", null);

                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AddExpensePlugin_2", "imc-rim-formplugin"));
                this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("添加报销信息", "AddExpensePlugin_3", "imc-rim-formplugin")));
                this.getView().updateView();
            } else {
                // The same map, including serials and the old id and number, goes to the parent's
                // close callback.
                this.getView().returnDataToParent(data);
                this.getView().close();
            }

        } else if ("btncancel".equals(control.getKey())) {
            // Only a save-and-add done in this session triggers a list refresh, since plain
            // confirm already returned its data.
            if ("1".equals(this.getPageCache().get(UPDATE_FLAG))) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("updateBillList", "1");
                this.getView().returnDataToParent(data);
            }
            this.getView().close();
        }
    }

}
