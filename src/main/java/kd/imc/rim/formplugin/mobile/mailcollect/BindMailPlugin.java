/*
 * Lets a mobile user bind a mail address to the account identified by the opener's openId, talking
 * to the invoice cloud service through AwsFpyService. The user types an address and taps the
 * send-code button; the address is checked locally, a verify code is requested, and a countdown
 * control replaces the button until it ends. The bind button then posts the address, openId and
 * entered code. On success the form either closes or, when the opener passed mailForwardFlag,
 * opens the mail collect form with the same openId and showAttach.
 */
package kd.imc.rim.formplugin.mobile.mailcollect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

import org.apache.commons.lang.StringUtils;

/**
 * Implements CountDownListener so the countdown control registered in registerListener calls
 * onCountDownEnd on this plugin.
 */
public class BindMailPlugin extends AbstractFormPlugin implements CountDownListener {
    private static Log LOGGER = LogFactory.getLog(BindMailPlugin.class);
    private static final String RIM_MOBILE_BIND_MAIL = "rim_mobile_bind_mail";
    private static final String SEND_CODE = "send_code";
    private static final String BIND_BUTTON = "bind_button";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons route to click, which tells them apart by control key.
        this.addClickListeners(new String[]{SEND_CODE, BIND_BUTTON});
        // Without this listener the send-code button would stay hidden after the countdown runs
        // out.
        CountDown countdown = this.getView().getControl("countdownap");
        countdown.addCountDownListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts with only the send-code button shown; the countdown and the button are kept
        // mutually exclusive from here on.
        this.getView().setVisible(false,new String[]{"countdownap"});
    }

    /**
     * Swaps the controls back when the countdown finishes, so a new code can be requested.
     */
    public void onCountDownEnd(CountDownEvent evt) {
        this.getView().setVisible(true,new String[]{SEND_CODE});
        this.getView().setVisible(false,new String[]{"countdownap"});
    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        Control control =(Control) eventObject.getSource();
        // Custom params come from the opener's show parameter; openId, showAttach and
        // mailForwardFlag are cast to String, so a non-String value there throws
        // ClassCastException.
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        //获取openId
        String openId = (String) parentCustomParams.get("openId");
        //获取showAttach
        String showAttach = (String) parentCustomParams.get("showAttach");
        //获取clientId

        JSONObject awsConfig = AwsFpyService.newInstance().getAwsConfig(RequestContext.get().getOrgId());
        // Read on every click for the current org, but only the send-code request carries the
        // client id.
        String clientId = awsConfig.getString("client_id");
        String mailForwardFlag = (String)parentCustomParams.get("mailForwardFlag");
        if (StringUtils.equals(control.getKey(),SEND_CODE)){
            String mailUser = (String)this.getModel().getValue("mail_address");
            // A null result means the address passed; otherwise its msg entry holds the text to
            // show.
            JSONObject msg = this.checkMailAddressValid(mailUser);
            if(msg!=null){
                this.getView().showErrorNotification(msg.getString("msg"));
                return;
            }
            JSONObject param =new JSONObject();
            param.put("mailUser",mailUser);
            param.put("openId",openId);
            param.put("clientId",clientId);
            JSONObject resData = AwsFpyService.newInstance().postAppJson("send_verify_code", RequestContext.get().getOrgId(),param);
            LOGGER.info("移动端发送验证码返回信息："+resData);
            // Only a successful reply starts the countdown (duration 60) and hides the send
            // button, so failed sends can be retried at once.
            if (ResultContant.isSuccess(resData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发送成功", "BindMailPlugin_0", "imc-rim-formplugin", new Object[0]));
                this.getView().setVisible(true,new String[]{"countdownap"});
                CountDown countdown = this.getView().getControl("countdownap");
                countdown.setDuration(60);
                countdown.start();
                this.getView().setVisible(false,new String[]{SEND_CODE});
            }else{
                // A null reply gets a fixed message; otherwise the service's description is shown.
                if (Objects.nonNull(resData)) {
                    this.getView().showErrorNotification(resData.getString("description"));
                }else {this.getView().showErrorNotification(ResManager.loadKDString("发票云发送验证码返回结果为空", "BindMailPlugin_1", "imc-rim-formplugin", new Object[0]));}
            }

        }else if (StringUtils.equals(control.getKey(),BIND_BUTTON)){
            String verifyCode = (String)this.getModel().getValue("verifycode");
            // An empty code stops the bind here, after an error notification from
            // checkVerifyCodeValid.
            if (StringUtils.isEmpty(verifyCode)) {
                this.checkVerifyCodeValid(verifyCode);
                return;
            }
            String mailUser = (String)this.getModel().getValue("mail_address");
            // Rechecked because the address field can be edited after the code was sent.
            JSONObject msg = this.checkMailAddressValid(mailUser);
            if(msg!=null){
                this.getView().showErrorNotification(msg.getString("msg"));
                return;
            }
            JSONObject param =new JSONObject();
            param.put("mailUser",mailUser);
            param.put("openId",openId);
            param.put("verifyCode",verifyCode);
            // The bind request carries the code but no client id.
            JSONObject resData = AwsFpyService.newInstance().postAppJson("bind_mail", RequestContext.get().getOrgId(),param);
            if (ResultContant.isSuccess(resData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("绑定成功", "BindMailPlugin_2", "imc-rim-formplugin", new Object[0]));
                // Without mailForwardFlag the flow ends here; with it the floating collect form is
                // opened before this view closes.
                if (StringUtils.isEmpty(mailForwardFlag)){
                    this.getView().close();
                    return;
                }
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_mobile_mail_collect2");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                Map<String, Object> customParams = Maps.newHashMap();
                customParams.put("openId",openId);
                customParams.put("showAttach",showAttach);
                showParameter.setCustomParams(customParams);
                this.getView().showForm(showParameter);
                this.getView().close();
            }else if (resData != null) {this.getView().showErrorNotification(resData.getString("description"));}
        }

    }
    /**
     * Shows an error only for an empty code; nonempty codes pass without any check.
     */
    private void checkVerifyCodeValid(String verifycode){
        if (StringUtils.isEmpty(verifycode)){
            this.getView().showErrorNotification(ResManager.loadKDString("验证码错误", "BindMailPlugin_3", "imc-rim-formplugin", new Object[0]));
            return;
        }
    }
    /**
     * Returns null when valid, else a JSON with errcode 0001 for an empty address or 0002 for a
     * bad format plus a msg text.
     */
    private JSONObject checkMailAddressValid(String mailUser) {
        JSONObject jsonObject =new JSONObject();
        if (StringUtils.isEmpty(mailUser)){
            jsonObject.put("errcode","0001");
            jsonObject.put("msg",ResManager.loadKDString("请先输入邮箱地址", "BindMailPlugin_4", "imc-rim-formplugin", new Object[0]));
            return jsonObject;
        }else {
            String check = "^[a-z0-9]+([._\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";
            if (!Pattern.matches(check,mailUser)){
                jsonObject.put("errcode","0002");
                jsonObject.put("msg", ResManager.loadKDString("邮箱地址格式不正确", "BindMailPlugin_5", "imc-rim-formplugin", new Object[0]));
                return jsonObject;
            }
        }
        return null;
    }
}
