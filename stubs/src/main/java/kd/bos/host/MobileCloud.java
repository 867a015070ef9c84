// Stand-in for the invoice cloud's mobile services (发票云移动端服务), not the real services: user keys,
// the WeChat mini-program link, blockchain invoices, mail collection (bound mailboxes, verify codes,
// mail tasks) and SMS tasks. It works on the register of OutsideServers:
//   "mailboxes": [{mailUser, code}]  mailboxes that exist, with the code their verify mail carries;
//   "mailTasks" / "msgTasks": [{taskId, openId, status: running|fail|finish, subject, reason, invoice}];
//   invoices may carry "txHash" (blockchain invoices).
// Bound mailboxes and user keys are kept in the register too, so loading it again starts afresh.
//   POST /api/get_user_key {client_id, sign = md5(client_id + client_secret + timestamp), timestamp, linkKey}
//        (no access token) -> data.userKey;   GET /api/get_url_scheme?userKey=..&linkKey=.. -> data.miniUrlLink
//   POST /api/<key>?access_token=..  block_chain_check {txHash, invoiceNo, totalAmount, userKey};
//        send_verify_code / bind_mail {mailUser, openId, verifyCode}; mymail_list {openId};
//        mail_task {openId} -> {runningInfo, failInfo, finishInfo: invoices}; mail_retrytask / mail_deltask,
//        msg_task_retry / msg_task_del {taskId}.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class MobileCloud {

    private MobileCloud() {
    }

    /** The keys answered without an access token. */
    static boolean open(String key) {
        return "get_user_key".equals(key) || "get_url_scheme".equals(key);
    }

    static JSONObject api(String key, JSONObject q, JSONObject register, JSONObject unknown) {
        switch (key) {
            case "get_user_key": return userKey(q, register);
            case "get_url_scheme": return urlScheme(q, register);
            case "block_chain_check": return blockChain(q, register);
            case "send_verify_code": return sendCode(q, register);
            case "bind_mail": return bind(q, register);
            case "mymail_list": return mails(q, register);
            case "mail_task": return mailTasks(q, register);
            case "mail_retrytask": case "msg_task_retry": return task(q, register, key.startsWith("mail") ? "mailTasks" : "msgTasks", false);
            case "mail_deltask": case "msg_task_del": return task(q, register, key.startsWith("mail") ? "mailTasks" : "msgTasks", true);
            default: return unknown;
        }
    }

    private static JSONObject answer(String code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description);
    }

    private static JSONArray list(JSONObject register, String key) {
        if (register.getJSONArray(key) == null) {
            register.put(key, new JSONArray());
        }
        return register.getJSONArray(key);
    }

    private static JSONObject userKey(JSONObject q, JSONObject register) {
        String id = HostSettings.get("outside.client_id");
        String sign = DigestUtils.md5Hex(id + HostSettings.get("outside.client_secret") + q.getString("timestamp"));
        if (!id.equals(q.getString("client_id")) || !sign.equals(q.getString("sign"))) {
            return answer("1003", "client_id或签名错误");
        }
        String userKey = UUID.randomUUID().toString().replace("-", "");
        list(register, "userKeys").add(userKey);
        return answer("0000", "成功").fluentPut("data", new JSONObject().fluentPut("userKey", userKey));
    }

    private static JSONObject urlScheme(JSONObject q, JSONObject register) {
        if (!list(register, "userKeys").contains(q.getString("userKey")) || q.getString("linkKey") == null) {
            return answer("1003", "userKey无效");
        }
        String link = "weixin://dl/business/?t=" + DigestUtils.md5Hex(q.getString("userKey") + q.getString("linkKey")).substring(0, 12);
        return answer("0000", "成功").fluentPut("data", new JSONObject().fluentPut("miniUrlLink", link));
    }

    /** 区块链发票: the register's invoice with that number, amount (and hash when it has one). */
    private static JSONObject blockChain(JSONObject q, JSONObject register) {
        if (!list(register, "userKeys").contains(q.getString("userKey"))) {
            return answer("1003", "userKey无效");
        }
        for (Object o : list(register, "invoices")) {
            JSONObject inv = (JSONObject) o;
            boolean hash = inv.getString("txHash") == null || inv.getString("txHash").equals(q.getString("txHash"));
            if (hash && inv.getString("invoiceNo").equals(q.getString("invoiceNo"))
                    && inv.getBigDecimal("totalAmount").compareTo(new BigDecimal(q.getString("totalAmount"))) == 0) {
                return answer("0000", "成功").fluentPut("data", ((JSONObject) inv.clone()).fluentPut("amount", inv.get("invoiceAmount")));
            }
        }
        return answer("0009", "区块链发票不存在");
    }

    private static JSONObject mailbox(JSONObject q, JSONObject register) {
        for (Object o : list(register, "mailboxes")) {
            if (((JSONObject) o).getString("mailUser").equals(q.getString("mailUser"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** 发送验证码: the mailbox must exist; its code is sent to it. */
    private static JSONObject sendCode(JSONObject q, JSONObject register) {
        JSONObject box = mailbox(q, register);
        if (box == null) {
            return answer("1001", "邮箱不存在：" + q.getString("mailUser"));
        }
        box.put("sentTo", q.getString("openId"));
        Display.add("[outside] verify code mailed to " + box.getString("mailUser"));
        return answer("0000", "发送成功");
    }

    private static JSONObject bind(JSONObject q, JSONObject register) {
        JSONObject box = mailbox(q, register);
        if (box == null || box.getString("sentTo") == null || !box.getString("sentTo").equals(q.getString("openId"))
                || !box.getString("code").equals(q.getString("verifyCode"))) {
            return answer("1001", "验证码错误");
        }
        list(register, "mailBindings").add(new JSONObject().fluentPut("openId", q.getString("openId")).fluentPut("mailUser", box.getString("mailUser")));
        return answer("0000", "绑定成功");
    }

    private static JSONObject mails(JSONObject q, JSONObject register) {
        JSONArray mails = new JSONArray();
        for (Object o : list(register, "mailBindings")) {
            if (((JSONObject) o).getString("openId").equals(q.getString("openId"))) {
                mails.add(new JSONObject().fluentPut("mailUser", ((JSONObject) o).getString("mailUser")));
            }
        }
        return answer("0000", "成功").fluentPut("data", mails);
    }

    /** 邮箱取票任务 of the user: running and failed tasks (with their index), invoices of finished ones. */
    private static JSONObject mailTasks(JSONObject q, JSONObject register) {
        JSONArray running = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray finish = new JSONArray();
        for (Object o : list(register, "mailTasks")) {
            JSONObject t = (JSONObject) o;
            if (!t.getString("openId").equals(q.getString("openId"))) {
                continue;
            }
            if ("finish".equals(t.getString("status"))) {
                finish.add(t.getJSONObject("invoice").clone());
            } else {
                JSONArray to = "fail".equals(t.getString("status")) ? fail : running;
                JSONObject info = (JSONObject) t.clone();
                info.remove("invoice");
                to.add(info.fluentPut("index", to.size()));
            }
        }
        JSONObject data = new JSONObject().fluentPut("runningInfo", running).fluentPut("failInfo", fail).fluentPut("finishInfo", finish);
        return answer("0000", "成功").fluentPut("data", data);
    }

    /** Retries (fail to running) or deletes a failed task. */
    private static JSONObject task(JSONObject q, JSONObject register, String tasks, boolean delete) {
        JSONArray list = list(register, tasks);
        for (int i = 0; i < list.size(); i++) {
            JSONObject t = list.getJSONObject(i);
            if (t.getString("taskId").equals(q.getString("taskId")) && "fail".equals(t.getString("status"))) {
                if (delete) {
                    list.remove(i);
                } else {
                    t.put("status", "running");
                }
                return answer("0000", "成功");
            }
        }
        return answer("1001", "失败任务不存在：" + q.getString("taskId"));
    }
}
