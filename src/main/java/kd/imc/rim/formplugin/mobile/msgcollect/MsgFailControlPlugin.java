/*
 * Serves a mobile dialog for one failed SMS task, with three labels: retry, delete and close. Each
 * click reads the task JSON that the opener placed in the form's custom parameters under
 * "taskInfo". Retry or delete posts that JSON, with the current org id, to the matching app
 * service. On success the task's index goes back to the parent and the dialog closes. On failure
 * the service's description is shown and the dialog stays open.
 */
package kd.imc.rim.formplugin.mobile.msgcollect;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

import org.apache.commons.lang.StringUtils;

public class MsgFailControlPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(MsgFailControlPlugin.class);

    private static final String RETRY_LABEL = "retry_label";
    private static final String DEL_LABEL = "del_label";
    private static final String CLOSE_LABEL = "close_label";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each label is bound to this plugin as its click listener, so every press of the three
        // labels lands in click, where the control key picks the action.
        Label retry = this.getControl(RETRY_LABEL);
        retry.addClickListener(this);
        Label del = this.getControl(DEL_LABEL);
        del.addClickListener(this);
        Label close = this.getControl(CLOSE_LABEL);
        close.addClickListener(this);
    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);

        Control control = (Control) eventObject.getSource();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> parentCustomParams = formShowParameter.getCustomParams();
        // The task is read before the key is checked, so a missing or empty taskInfo stops all
        // three actions with an error, close included.
        JSONObject taskInfo = (JSONObject) parentCustomParams.get("taskInfo");
        if (ObjectUtils.isEmpty(taskInfo)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("未获取到任务信息", "MsgFailControlPlugin_0", "imc-rim-formplugin"));
            return;
        }


        // Retry sends the whole taskInfo unchanged to "msg_task_retry"; the delete branch below
        // differs only in the action name "msg_task_del" and its messages.
        if (StringUtils.equals(control.getKey(), RETRY_LABEL)) {
            // 重试
            JSONObject resData = AwsFpyService.newInstance().postAppJson("msg_task_retry", RequestContext.get().getOrgId(),
                    taskInfo);

            LOGGER.info("短信失败任务重试接口返回参数:" + resData);

            // On success the parent gets a map holding only the task's "index", so it can tell
            // which row was handled.
            if (ResultContant.isSuccess(resData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("重试成功", "MsgFailControlPlugin_1", "imc-rim-formplugin"));
                JSONObject data = new JSONObject();
                data.put("index", taskInfo.getString("index"));
                this.getView().returnDataToParent(data);
                this.getView().close();
            } else {
                // On a failed call the service's own "description" text is shown as a tip, and the
                // dialog stays open for another try.
                String msg = resData.getString("description");
                this.getView().showTipNotification(msg);
            }
        } else if (StringUtils.equals(control.getKey(), DEL_LABEL)) {
            // 删除
            JSONObject resData = AwsFpyService.newInstance().postAppJson("msg_task_del", RequestContext.get().getOrgId(),
                    taskInfo);

            LOGGER.info("短信失败任务删除接口返回参数:" + resData);

            if (ResultContant.isSuccess(resData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功", "MsgFailControlPlugin_2", "imc-rim-formplugin"));
                JSONObject data = new JSONObject();
                data.put("index", taskInfo.getString("index"));
                this.getView().returnDataToParent(data);
                this.getView().close();
            } else {
                String msg = resData.getString("description");
                this.getView().showTipNotification(msg);
            }
        } else if (StringUtils.equals(control.getKey(), CLOSE_LABEL)) {
            // 关闭
            this.getView().close();
        }
    }
}
