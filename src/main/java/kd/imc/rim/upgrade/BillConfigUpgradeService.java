/*
 * Copies bill configurations from the t_rim_expense_type table into t_rim_fpzs_config and
 * t_rim_fpzs_config_entry as one upgrade step. afterExecuteSqlWithResult first collects the bill
 * numbers already in the entry table and an fseq value. It then reads the old rows into JSON
 * objects, skipping those numbers. For each kept row it builds a PC flag JSON and a mobile flag
 * JSON and queues one header row and one entry row. Both lists are then batch-inserted on the
 * "taxc" route. The anonymous result handlers share state with the method through local
 * collections and a one-element array.
 */
package kd.imc.rim.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

public class BillConfigUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade bill config");
        long startTime = System.currentTimeMillis();

        // Bill numbers already migrated into the entry table; the second query uses them to avoid
        // inserting the same number twice.
        Set<String> newConfigNumberSet = new HashSet<String>(8);
        String newConfigSql = "select fbill_number, fseq from t_rim_fpzs_config_entry";
        // One-element array so the anonymous handler can write to it. It ends holding the fseq of
        // the last row the query returns, or 0 if the table is empty. New entries are numbered
        // after that value.
        Integer[] seq = new Integer[]{0};
        DB.query(DBRoute.of("taxc"), newConfigSql, new ResultSetHandler() {
            public Object handle(ResultSet result) throws Exception {
                while (result.next()) {
                    String configNumber = result.getString(1);
                    seq[0] = result.getInt(2);
                    newConfigNumberSet.add(configNumber);
                }
                return null;
            }
        });

        JSONArray oldConfigArray = new JSONArray();
        Set<String> oldConfigNumberSet = new HashSet<String>(8);
        String oldConfigSql = "select fnumber,fname,foperate_upload,foperate_scanner,foperate_qrcode,foperate_qrcode_type,foperate_enter,foperate_san_gun," +
                "foperate_company_invoice,foperate_person_invoice,foperate_excel_import,foperate_attach_upload,foperate_attach_scanner,foperate_attach_qrcode," +
                "foperate_att_qrcode_type from t_rim_expense_type";
        DB.query(DBRoute.of("taxc"), oldConfigSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet result) throws Exception {
                while (result.next()) {
                    String configNumber = result.getString(1);
                    // A number already in the entry table is skipped. So is a number repeated
                    // within the old table, where only its first row is kept.
                    if (oldConfigNumberSet.contains(configNumber) || newConfigNumberSet.contains(configNumber)) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("number", result.getString(1));
                    jsonObject.put("name", result.getString(2));
                    jsonObject.put("operate_upload", result.getString(3));
                    jsonObject.put("operate_scanner", result.getString(4));
                    jsonObject.put("operate_qrcode", result.getString(5));
                    String oldOperateType = result.getString(6);
                    // Maps the old QR code source to the new code: "weixin" becomes "2", and any
                    // other value, null included, becomes "1".
                    if ("weixin".equals(oldOperateType)) {
                        jsonObject.put("operate_qrcode_type", "2");
                    } else {
                        jsonObject.put("operate_qrcode_type", "1");
                    }
                    jsonObject.put("operate_enter", result.getString(7));
                    jsonObject.put("operate_san_gun", result.getString(8));
                    jsonObject.put("operate_company_invoice", result.getString(9));
                    jsonObject.put("operate_person_invoice", result.getString(10));
                    jsonObject.put("operate_excel_import", result.getString(11));
                    jsonObject.put("operate_attach_upload", result.getString(12));
                    jsonObject.put("operate_attach_scanner", result.getString(13));
                    jsonObject.put("operate_attach_qrcode", result.getString(14));
                    jsonObject.put("operate_att_qrcode_type", result.getString(15));
                    oldConfigNumberSet.add(configNumber);
                    oldConfigArray.add(jsonObject);
                }
                return null;
            }
        });
        // Nothing to migrate, so the method returns without reading the user or inserting
        // anything.
        if (oldConfigArray.size() <= 0) {
            result.setLog("upgrade bill config - configArray is null");
            return result;
        }

        // The current user id is stored as each header's creator. Long.parseLong throws if the id
        // is not numeric.
        Long user = Long.parseLong(RequestContext.get().getUserId());
        if (!CollectionUtils.isEmpty(oldConfigArray)) {
            List<Object[]> configParam = new ArrayList<>(oldConfigArray.size());
            List<Object[]> configEntryParam = new ArrayList<>(oldConfigArray.size());
            String fpzsConfigSql = "insert into t_rim_fpzs_config(fid, fschema_number, fschema_name, fsuitable_bill_types, fqrcode_type, fcreatedate, fmodifydate, fcreater, " +
                    "fstatus, fpc_config_tag, fmobile_config_tag) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            String fpzsConfigEntrySql = "insert into t_rim_fpzs_config_entry(fid, fentryid, fseq, fbill_number, fbill_name) values(?, ?, ?, ?, ?)";
            // Running entry sequence. For example, if seq[0] is 5 and two rows are inserted, they
            // get fseq 6 and 7.
            int seqNum = seq[0];
            for (int i = 0; i < oldConfigArray.size(); i++) {
                JSONObject config = oldConfigArray.getJSONObject(i);
                if (config == null) {
                    continue;
                }
                // The increment and id generation run before the skip checks, so a skipped number
                // still uses up a sequence value. For example, with seq[0] = 5 and rows "fpqs"
                // then "x", "x" gets 7.
                seqNum = seqNum + 1;
                // An 18-digit random string fits in a long, whose maximum has 19 digits, so the
                // parse does not overflow.
                Long id = Long.parseLong(UUID.getRandomNum(18));
                String number = config.getString("number");
                if ("fpqs".equals(number) || "adqs".equals(number)) {
                    continue;
                }
                if ("fpzs".equals(number)) {
                    continue;
                }
                String name = config.getString("name");
                // Every migrated header gets suitable bill types "0".
                String suitableType = "0";
                String qrcodeType = config.getString("operate_qrcode_type");

                // The PC flags copy eleven operate values from the old row. The four pc_* section
                // flags are always "1".
                JSONObject pcConfig = new JSONObject();
                pcConfig.put("operate_upload", config.getString("operate_upload"));
                pcConfig.put("operate_qrcode", config.getString("operate_qrcode"));
                pcConfig.put("operate_enter", config.getString("operate_enter"));
                pcConfig.put("operate_scanner", config.getString("operate_scanner"));
                pcConfig.put("operate_san_gun", config.getString("operate_san_gun"));
                pcConfig.put("operate_company_invoice", config.getString("operate_company_invoice"));
                pcConfig.put("operate_person_invoice", config.getString("operate_person_invoice"));
                pcConfig.put("operate_excel_import", config.getString("operate_excel_import"));
                pcConfig.put("operate_attach_qrcode", config.getString("operate_attach_qrcode"));
                pcConfig.put("operate_attach_upload", config.getString("operate_attach_upload"));
                pcConfig.put("operate_attach_scanner", config.getString("operate_attach_scanner"));
                pcConfig.put("pc_invoice", "1");
                pcConfig.put("pc_oversea", "1");
                pcConfig.put("pc_contract", "1");
                pcConfig.put("pc_attach", "1");

                JSONObject mobileConfig = new JSONObject();
                // Reads the global rim_fpzs settings on each pass of the loop. Each of scan,
                // email, hand and message becomes "1" only when the stored value is exactly "1". A
                // missing or other value gives "0".
                Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
                String sacnConfig = fpzsConfig.get("scan");
                String scan = "0";
                if ("1".equals(sacnConfig)) {
                    scan = "1";
                }
                String emailConfig = fpzsConfig.get("email");
                String email = "0";
                if ("1".equals(emailConfig)) {
                    email = "1";
                }
                String handConfig = fpzsConfig.get("hand");
                String hand = "0";
                if ("1".equals(handConfig)) {
                    hand = "1";
                }
                String message = "0";
                String messageConfig = fpzsConfig.get("message");
                if ("1".equals(messageConfig)) {
                    message = "1";
                }
                // Invoice and attachment camera flags reuse the old row's upload flags. The pocket
                // and mobile section flags are always "1".
                mobileConfig.put("mob_invoice_camera", config.getString("operate_upload"));
                mobileConfig.put("mob_invoice_scan_qrcode", scan);
                mobileConfig.put("mob_invoice_hand_add", hand);
                mobileConfig.put("mob_invoice_message", message);
                mobileConfig.put("mob_invoice_email", email);
                mobileConfig.put("mob_invoice_pocket", "1");
                mobileConfig.put("mob_attach_camera", config.getString("operate_attach_upload"));
                mobileConfig.put("mob_attach_pocket", "1");
                mobileConfig.put("mobile_invoice", "1");
                mobileConfig.put("mobile_attach", "1");
                mobileConfig.put("mobile_oversea", "1");

                // Values follow the column order of fpzsConfigSql. fstatus is 1, and the create
                // and modify dates are taken at the same moment.
                Object[] configParamArray = new Object[]{id, number, name, suitableType, qrcodeType, new Date(), new Date(),
                        user, 1, pcConfig.toJSONString(), mobileConfig.toJSONString()};
                configParam.add(configParamArray);

                // The entry shares the header's id as fid, which ties the two rows together; it
                // gets its own random fentryid.
                Long entryId = Long.parseLong(UUID.getRandomNum(18));
                Object[] configParamEntryArray = new Object[]{id, entryId, seqNum, number, name};
                configEntryParam.add(configParamEntryArray);
            }
            // Headers are inserted before entries. Each batch runs only when its list is
            // non-empty, which can happen when every row was skipped.
            if (configParam.size() > 0) {
                DB.executeBatch(DBRoute.of("taxc"), fpzsConfigSql, configParam);
            }
            if (configEntryParam.size() > 0) {
                DB.executeBatch(DBRoute.of("taxc"), fpzsConfigEntrySql, configEntryParam);
            }
        }
        long endQIdTime = System.currentTimeMillis();
        // Log reports the elapsed time in milliseconds since startTime.
        result.setLog("end upgrade bill config " + (endQIdTime - startTime));
        return result;
    }
}
