/*
 * Shows a compliance-check result view by putting HTML passed in by the opening form into its
 * htmlap control, and holds helpers that turn a check message into tab-indented lines. When new
 * data is created, initView reads validateMessage_html from the custom parameters and sets it as
 * the control's content. getVerifyMsg chooses a layout by configType, and getStrList with
 * substring cuts text into fixed-width pieces.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 合规性校验界面
 */
public class InvoiceVerifyDetailPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(InvoiceVerifyDetailPlugin.class);

    private static final String INVOICE_DETAIL_ENTRYENTITY = "detail_entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        initView();
    }

    private void initView() {
        // These parameters are set by the form that opened this view, and the whole map is logged.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("合规性校验界面数据初始化：" + customParams);
        String resultHtml = (String) customParams.get("validateMessage_html");
        Html html = this.getView().getControl("htmlap");
        html.setConent(resultHtml);
    }

    /**
     * Formats one result's msg into lines that each start with a tab. For buyer_name and
     * buyer_tax_no, msg is split at a localized phrase: the text before it and the phrase form the
     * first line, and each "|"-separated piece after it becomes a line with brackets turned into
     * spaces. For example, "A<phrase>[x]|[y]" becomes "\tA<phrase>\n\t x \n\t y \n". Only the
     * first two split parts are used.
     */
    private String getVerifyMsg(JSONObject verify) {
        String msg = verify.getString("msg");
        String configType = verify.getString("configType");
        StringBuilder msgSb = new StringBuilder();
        if (StringUtils.isNotEmpty(msg) && "buyer_name".equals(configType)) {
            String[] strings = msg.split(ResManager.loadKDString("与企业名称", "InvoiceVerifyDetailPlugin_0", "imc-rim-formplugin"));
            msgSb.append('\t');
            msgSb.append(strings[0]);
            msgSb.append(ResManager.loadKDString("与企业名称", "InvoiceVerifyDetailPlugin_0", "imc-rim-formplugin"));
            msgSb.append('\n');
            String[] msgs = strings[1].split("\\|");
            for (String mg : msgs) {
                msgSb.append('\t');
                if (mg.indexOf('[') != -1) {
                    mg = mg.replace('[', ' ');
                }
                if (mg.indexOf(']') != -1) {
                    mg = mg.replace(']', ' ');
                }
                msgSb.append(mg);
                msgSb.append('\n');
            }
            return msgSb.toString();
        } else if (StringUtils.isNotEmpty(msg) && "buyer_tax_no".equals(configType)) {
            String[] strings = msg.split(ResManager.loadKDString("与企业税号", "InvoiceVerifyDetailPlugin_1", "imc-rim-formplugin"));
            msgSb.append('\t');
            msgSb.append(strings[0]);
            msgSb.append(ResManager.loadKDString("与企业税号", "InvoiceVerifyDetailPlugin_1", "imc-rim-formplugin"));
            msgSb.append('\n');
            String[] msgs = strings[1].split("\\|");
            for (String mg : msgs) {
                msgSb.append('\t');
                if (mg.indexOf('[') != -1) {
                    mg = mg.replace('[', ' ');
                }
                if (mg.indexOf(']') != -1) {
                    mg = mg.replace(']', ' ');
                }
                msgSb.append(mg);
                msgSb.append('\n');
            }
            return msgSb.toString();
        } else if (StringUtils.isNotEmpty(msg) && "repeat_expense".equals(configType)) {
            // For repeat_expense, each comma-separated entry is written on its own line.
            String[] msgs = msg.split(",");
            for (String mg : msgs) {
                msgSb.append('\t');
                msgSb.append(mg);
                msgSb.append('\n');
            }
            return msgSb.toString();
        } else if (StringUtils.isNotEmpty(msg) && "tax_blacklist".equals(configType)) {
            // For tax_blacklist, the message is cut into lines of 26 characters, with the last
            // line holding whatever is left.
            List<String> msgs = getStrList(msg, 26);
            for (String mg : msgs) {
                msgSb.append('\t');
                msgSb.append(mg);
                msgSb.append('\n');
            }
            return msgSb.toString();
        } else {
            // Any other configType, or an empty msg, gives a single tabbed line; a null msg is
            // appended as "null".
            msgSb.append('\t');
            msgSb.append(msg);
            msgSb.append('\n');
            return msgSb.toString();
        }

    }

    /**
     * Rounds the piece count up. A 60-character string with length 26 gives 60/26 = 2 plus one for
     * the remainder of 8, so 3 pieces covering 0–26, 26–52 and 52–60.
     */
    public List<String> getStrList(String inputString, int length) {
        int size = inputString.length() / length;
        if (inputString.length() % length != 0) {
            size += 1;
        }
        return getStrList(inputString, length, size);
    }

    public List<String> getStrList(String inputString, int length, int size) {
        // Piece i covers the range from i*length to (i+1)*length, and substring trims the last
        // piece to the end of the string.
        List<String> list = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            String childStr = substring(inputString, index * length, (index + 1) * length);
            list.add(childStr);
        }
        return list;
    }

    /**
     * Returns null when f is past the end, clamps t to the string length, and returns "" when f
     * equals the length.
     */
    public static String substring(String str, int f, int t) {
        if (f > str.length()) {
            return null;
        }
        if (t > str.length()) {
            return str.substring(f, str.length());
        } else {
            return str.substring(f, t);
        }
    }

}
