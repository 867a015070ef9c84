/*
 * Maintains voucher (accounting entry) data for invoices: voucher number, account date and account
 * time. When the opener passes a vouchid, the fields are prefilled and the original voucher number
 * is cached so a later save can tell whether it changed. Both confirm buttons check the inputs and
 * build one data map, reusing the old vouchid only if the number is unchanged. "btnok" hands the
 * map to the parent and closes. "btnok_add" saves at once through OpenVoucherDetailService and
 * clears the form for another entry, keeping state across saves in page-cache flags that cancel
 * later reads.
 */
package kd.imc.rim.formplugin.query;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class AddVouchPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the voucher number loaded at open; click compares it with the current
     * number to decide whether the existing vouchid is kept.
     */
    private static final String VOUCH_NO_CACHE = "vouch_no";

    /**
     * Page-cache key that becomes "0" after the first direct save. Later saves then skip deleting
     * the earlier entries, and "btnok" no longer forwards isVouchSerials.
     */
    private static final String DELETE_FLAG = "delete_flag";

    /**
     * Page-cache key set to "1" once a direct save starts, so cancel can ask the parent to reload
     * its list.
     */
    private static final String UPDATE_FLAG = "update_flag";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok", "btncancel", "btnok_add");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // openInvoice is only checked when a vouchid was passed; if present, both confirm buttons
        // are hidden and the form is read-only in effect.
        String  openInvoice = (String)customParams.get("openInvoice");
        String vouchid = (String) customParams.get("vouchid");
        String vouchNo = (String) customParams.get("vouch_no");
        // 已有凭证时回填
        if (StringUtils.isNotEmpty(vouchid)) {
            this.getModel().setValue("vouchid", vouchid);
            this.getModel().setValue("vouch_no", vouchNo);
            // 缓存凭证号, 用于判断是否更改凭证号
            this.getPageCache().put(VOUCH_NO_CACHE, vouchNo);
            this.getModel().setValue("account_date", getDate((String) customParams.get("account_date")));
            this.getModel().setValue("account_time", getDate((String) customParams.get("account_time")));

            if (StringUtils.isNotEmpty(openInvoice)) {
                this.getView().setVisible(false, new String[]{"btnok","btnok_add"});
            }
        }
    }

    /**
     * Missing or empty text yields the current date instead of null, so prefilled date fields are
     * never blank; other text is parsed by DateUtils.stringToDate.
     */
    private Date getDate(String dateText) {
        if (StringUtils.isEmpty(dateText)) {
            return new Date();
        } else {
            return DateUtils.stringToDate(dateText);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey()) || "btnok_add".equals(control.getKey())) {

            Date accountDate = (Date) this.getModel().getValue("account_date");
            if (accountDate == null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("会计属期不能为空", "AddVouchPlugin_3", "imc-rim-formplugin"));
                return;
            }


            Map<String, Object> data = new HashMap<>(8);
            String vouchNo = (String) this.getModel().getValue("vouch_no");
            if (StringUtils.isEmpty(vouchNo)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("凭证号不能为空", "AddVouchPlugin_0", "imc-rim-formplugin"));
                return;
            }

            // An empty account time is filled with now only when the account date is on or after
            // the first day of the current month. An account date in an earlier month leaves it
            // null in the map.
            Date account_time = (Date) this.getModel().getValue("account_time");
            if (account_time == null) {
                Date first = DateUtils.getFirstDateOfMonth(new Date());
                if(first.compareTo(accountDate)<=0) {
                    account_time = new Date();
                }
            }

            data.put("account_date", accountDate);
            data.put("account_time", account_time);

            data.put("vouch_no", vouchNo);

            String oldVouchNo = this.getPageCache().get(VOUCH_NO_CACHE);
            String oldVouchid = (String) this.getModel().getValue("vouchid");

            String vouchid;
            // The vouchid is reused only when the cached number, the existing vouchid and an
            // unchanged number all hold. Otherwise a new id is built as "rim_invoice" plus
            // UUID.randomUUIDZero().
            if (StringUtils.isNotEmpty(oldVouchNo) && StringUtils.isNotEmpty(oldVouchid)
                    && oldVouchNo.equals(vouchNo)) {
                vouchid = oldVouchid;
            } else {
                vouchid = "rim_invoice" + UUID.randomUUIDZero();
            }

            data.put("vouchid", vouchid);
            // The previous vouchid is always sent, null for a new voucher, so the receiver can
            // relate the new id to the old one.
            data.put("old_vouchid", oldVouchid);
            data.put("form_id", "rim_add_vouch");

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            data.put("serials", customParams.get("serials"));
            String isVouchSerials = (String) customParams.get("isVouchSerials");

            String deleteFlag = this.getPageCache().get(DELETE_FLAG);

            if ("btnok_add".equals(control.getKey())) {
                // 维护入账信息
                try {

                    // deleteFlag is absent at first, not "0", so only the first direct save
                    // removes the earlier entries named in the comma-separated isVouchSerials.
                    if (!"0".equals(deleteFlag) && StringUtils.isNotEmpty(isVouchSerials)) {
                        // 修改入账时, 先删除之前的入账信息
                        OpenVoucherDetailService.deleteVouch(isVouchSerials.split(","));
                    }

                    // Both flags are set before updateVouch runs, so they stay set even when it
                    // throws MsgException.
                    this.getPageCache().put(DELETE_FLAG, "0");
                    this.getPageCache().put(UPDATE_FLAG, "1");
                    OpenVoucherDetailService.updateVouch(data);
                } catch (MsgException e) {
                    this.getView().showErrorNotification(e.getErrorMsg());
                    return;
                }

                // After clearing vouchid, the next save has no old vouchid and gets a fresh id.
                // The account date resets to today, but the account time is left as it was.
                this.getModel().setValue("vouchid", null);
                this.getModel().setValue("vouch_no", null);
                this.getModel().setValue("account_date", new Date());

                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AddVouchPlugin_1", "imc-rim-formplugin"));
                this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("维护入账信息", "AddVouchPlugin_2", "imc-rim-formplugin")));
                this.getView().updateView();
            } else {
                // 维护入账
                if (!"0".equals(deleteFlag)) {
                    // The serials go back to the parent only while no direct save in this dialog
                    // has already deleted them.
                    data.put("isVouchSerials", isVouchSerials);
                }
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        }
        if ("btncancel".equals(control.getKey())) {
            // A separate if, not an else, handles cancel. The parent is told to refresh its bill
            // list only after "btnok_add" reached the save step; otherwise the dialog just closes.
            if ("1".equals(this.getPageCache().get(UPDATE_FLAG))) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("updateBillList", "1");
                this.getView().returnDataToParent(data);
            }
            this.getView().close();
        }
    }
}
