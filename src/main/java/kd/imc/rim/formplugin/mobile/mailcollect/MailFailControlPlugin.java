/*
 * Handles the action popup for one failed mail collection task passed in by the opener as
 * taskInfo. Retry and delete each post the whole taskInfo to the invoice cloud service, and on
 * success hand the task's index back to the parent and close. The close label just closes. A
 * missing or empty taskInfo stops every action, close included, with an error notification.
 */
package kd.imc.rim.formplugin.mobile.mailcollect;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

import org.apache.commons.lang.StringUtils;

public class MailFailControlPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(MailFailControlPlugin.class);

    private static final String RETRY_LABEL = "retry_label";
    private static final String DEL_LABEL = "del_label";
    private static final String CLOSE_LABEL = "close_label";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Labels are registered one by one through their own addClickListener rather than
        // addClickListeners.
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
        Control control =(Control) eventObject.getSource();
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // Checked before the key is looked at, so with no task info even the close label shows the
        // error and leaves the popup open.
        JSONObject taskInfo = (JSONObject) parentCustomParams.get("taskInfo");
        if (ObjectUtils.isEmpty(taskInfo)){
            this.getView().showErrorNotification(ResManager.loadKDString("未获取到任务信息", "MailFailControlPlugin_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.equals(control.getKey(),RETRY_LABEL)){
            // taskInfo is sent unchanged as the request body.
            JSONObject resData = AwsFpyService.newInstance().postAppJson("mail_retrytask", RequestContext.get().getOrgId(),taskInfo);
            LOGGER.info("邮箱失败任务重试接口返回参数:" + resData);
            // On failure the reply is only logged; the popup stays open and shows nothing.
            if (ResultContant.isSuccess(resData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("重试成功", "MailFailControlPlugin_1", "imc-rim-formplugin", new Object[0]));
                JSONObject data = new JSONObject();
                // Only the index goes back to the parent, as a string, so the parent must locate
                // the entry by it.
                data.put("index",taskInfo.getString("index"));
                this.getView().returnDataToParent(data);
                this.getView().close();
            }

        }else if (StringUtils.equals(control.getKey(),DEL_LABEL)){
            // Follows the same success path as retry, with its own endpoint and message.
            JSONObject resData = AwsFpyService.newInstance().postAppJson("mail_deltask", RequestContext.get().getOrgId(),taskInfo);
            LOGGER.info("邮箱失败任务删除接口返回参数:" + resData);
            if (ResultContant.isSuccess(resData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "MailFailControlPlugin_2", "imc-rim-formplugin", new Object[0]));
                JSONObject data = new JSONObject();
                data.put("index",taskInfo.getString("index"));
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        }else if(StringUtils.equals(control.getKey(),CLOSE_LABEL)){
            // Closes without returning data, so the parent gets no index.
            this.getView().close();
        }
    }
}
