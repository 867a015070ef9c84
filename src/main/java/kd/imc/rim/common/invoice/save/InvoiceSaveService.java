/*
 * Stores an invoice-cloud JSON message as a rim_invoice main row plus a row in the detail entity
 * of its invoice type. Every field the JSON carries is copied by turning entity field names into
 * camelCase keys. save finds an existing invoice by serial number, or by number, type and tenant.
 * It fills and saves the main row first, then copies the main row's org and tax org into the
 * detail row and saves that. Only a newly created invoice gets default deduction flags and is
 * counted in the monthly rim_invoice_sum, while markers placed in the JSON change how an existing
 * invoice's recipients and org are treated.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票保存：发票云报文（驼峰字段，invoiceType 为发票云类型）存为发票主表 rim_invoice 与类型明细表，
 * 并记领用人（collect_user_entry）
 */
public class InvoiceSaveService {

    private static final String MAIN = "rim_invoice";
    private static final String NOT_SET_USER_RELATION = "notSetUserRelationIfExist";
    private static final String NOT_OVERRIDE_ORG = "notOverrideOrg";

    /**
     * Internal invoice type resolved from the cloud type; it is null for the no-argument instance.
     */
    private final Long invoiceType;

    private InvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * 不按类型保存发票的服务（发票文件等）
     */
    public InvoiceSaveService() {
        this(null);
    }

    /**
     * @param awsType 发票云发票类型
     * @return 类型无效时为 null
     */
    public static InvoiceSaveService newInstance(String awsType) {
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        // A type the enum cannot map, or maps to 0, yields no service, so callers must check for
        // null.
        return type == null || type == 0L ? null : new InvoiceSaveService(type);
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * 需查验而未查验的发票存为未查验发票（rim_invoice_uncheck，查验状态 0），来源 resource
     */
    public String saveUncheckInvoice(JSONObject invoice, String resource) {
        // A blank serialNo gets a fresh UUID, and that serial is what the method returns.
        String serialNo = StringUtils.isNotBlank(invoice.getString("serialNo")) ? invoice.getString("serialNo") : UUID.randomUUID();
        DynamicObject uncheck = BusinessDataServiceHelper.loadSingle("rim_invoice_uncheck", "id", new QFilter("serial_no", "=", serialNo).toArray());
        // The first load only finds the primary key; the second loads the full entity so that fill
        // and save act on all its properties.
        uncheck = uncheck == null ? null : BusinessDataServiceHelper.loadSingle(uncheck.getPkValue(), "rim_invoice_uncheck");
        if (uncheck == null) {
            uncheck = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
            uncheck.set("serial_no", serialNo);
        }
        fill(uncheck, invoice);
        uncheck.set("invoice_type", invoiceType);
        // check_status 0 marks the row unchecked; delete is set to 1, as save does for a new main
        // row.
        uncheck.set("check_status", "0");
        uncheck.set("resource", resource);
        uncheck.set("delete", "1");
        uncheck.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {uncheck});
        return serialNo;
    }

    /**
     * 领用人删除发票：去掉发票上该领用人（rimUser 大于 0 时还须是该收票云用户）的行
     */
    public void deleteRelation(Long invoiceId, Long collectUser, Long rimUser) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(invoiceId, MAIN);
        if (main == null) {
            return;
        }
        // Removes every entry row of this collector; a null or non-positive rimUser removes them
        // whatever their rim_user.
        main.getDynamicObjectCollection("collect_user_entry").removeIf(u -> u.getLong("collect_user") == collectUser
                && (rimUser == null || rimUser <= 0L || u.getLong("rim_user") == rimUser));
        SaveServiceHelper.save(new DynamicObject[] {main});
    }

    /**
     * 发票已存在时不再追加领用人
     */
    public static void notSetUserRelationIfExist(JSONObject invoice) {
        // Marker read by save: when the invoice already exists, its recipient and collecting-org
        // entries are left as they are.
        invoice.put(NOT_SET_USER_RELATION, "1");
    }

    /**
     * 发票已存在时不改它的组织
     */
    public void notOverrideOrg(JSONObject invoice) {
        // Marker read by save: an existing invoice keeps its org even when org_id is supplied.
        invoice.put(NOT_OVERRIDE_ORG, "1");
    }

    /**
     * 按流水号，或按发票代码、号码、类型找已存的发票主表
     */
    public DynamicObject getInvoiceDynamicObject(JSONObject invoice) {
        QFilter filter;
        // A serial number takes precedence; otherwise the match uses invoice number, this
        // service's type and the current tenant, adding invoice code only when one is given.
        if (StringUtils.isNotBlank(invoice.getString("serialNo"))) {
            filter = new QFilter("serial_no", "=", invoice.getString("serialNo"));
        } else {
            filter = new QFilter("invoice_no", "=", invoice.getString("invoiceNo")).and("invoice_type", "=", invoiceType)
                    .and("tenant_no", "=", TenantUtils.getTenantNo());
            if (StringUtils.isNotBlank(invoice.getString("invoiceCode"))) {
                filter.and("invoice_code", "=", invoice.getString("invoiceCode"));
            }
        }
        DynamicObject found = BusinessDataServiceHelper.loadSingle(MAIN, "id,serial_no,check_status", filter.toArray());
        // Same two-step load as for unchecked invoices: the key lookup finds the row, and the
        // second load returns the whole invoice.
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.getPkValue(), MAIN);
    }

    public InvoiceSaveResult save(JSONObject invoice) {
        DynamicObject main = getInvoiceDynamicObject(invoice);
        boolean exists = main != null;
        if (!exists) {
            main = BusinessDataServiceHelper.newDynamicObject(MAIN);
            main.set("serial_no", StringUtils.isNotBlank(invoice.getString("serialNo")) ? invoice.getString("serialNo") : UUID.randomUUID());
            main.set("tenant_no", TenantUtils.getTenantNo());
            main.set("expense_status", "1");
            main.set("delete", "1");
            main.set("createtime", new Date());
        }
        fill(main, invoice);
        main.set("invoice_type", invoiceType);
        // org_id drives the org choice: a new invoice takes it when positive, else the context
        // org; an existing one changes only for a positive org_id without the notOverrideOrg
        // marker, e.g. org_id 0 leaves an existing invoice's org untouched.
        long orgId = BigDecimalUtil.transDecimal(invoice.get("org_id")).longValue();
        if (!exists || orgId > 0L && !"1".equals(invoice.getString(NOT_OVERRIDE_ORG))) {
            main.set("org", orgId > 0L ? orgId : RequestContext.get().getOrgId());
        }
        if (!exists || !"1".equals(invoice.getString(NOT_SET_USER_RELATION))) {
            setUserRelation(main, invoice);
            // The collecting org is the supplied org_id when positive, otherwise the org now on
            // the main row.
            setOrgRelation(main, orgId > 0L ? orgId : DynamicObjectUtil.getDynamicObjectLongValue(main.get("org")));
        }
        if (!exists) {
            // Passing main twice makes every missing flag take its default, since main's own value
            // is the empty one being filled.
            setDeductionState(main, main);
        }
        setMainInvoiceInfo(main);
        // The main row is saved before the detail row, which copies its org and tax_org and shares
        // its serial number.
        SaveServiceHelper.save(new DynamicObject[] {main});

        String serialNo = main.getString("serial_no");
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("serial_no", "=", serialNo).toArray());
        // Same two-step load, here for the type's detail entity.
        detail = detail == null ? null : BusinessDataServiceHelper.loadSingle(detail.getPkValue(), entity);
        if (detail == null) {
            detail = BusinessDataServiceHelper.newDynamicObject(entity);
            detail.set("serial_no", serialNo);
            detail.set("tenant_no", main.get("tenant_no"));
            if (detail.containsProperty("createtime")) {
                detail.set("createtime", new Date());
            }
        }
        fill(detail, invoice);
        // Line items replace any stored rows on each save rather than being merged.
        fillItems(detail, invoice);
        if (!exists) {
            // For a new invoice the detail row inherits the deduction flags just set on main,
            // unless the JSON supplied them.
            setDeductionState(detail, main);
        }
        detail.set("org", main.get("org"));
        detail.set("tax_org", main.get("tax_org"));
        detail.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {detail});
        if (!exists) {
            // Only newly created invoices are counted, so resaving an existing invoice leaves the
            // monthly totals unchanged.
            addInvoiceSum(main);
        }
        InvoiceSaveResult result = new InvoiceSaveResult();
        result.setSerialNo(serialNo);
        result.setMainId(main.getLong("id"));
        result.setInvoiceId(detail.getLong("id"));
        result.setInvoiceInfo(main.getString("invoice_info"));
        return result;
    }

    /**
     * 保存主表发票（须带 serial_no、invoice_type、authenticate_flag、effective_tax_amount）的勾选状态变更，可抵扣类型的类型表随之更新勾选状态与有效税额（预勾选按类型表校验）
     */
    public static void saveDeduction(DynamicObject[] invoices) {
        // Main rows are saved first as one batch; each deductible type's detail row is then loaded
        // by serial number and given the same authenticate_flag and effective_tax_amount.
        SaveServiceHelper.save(invoices);
        for (DynamicObject invoice : invoices) {
            Long type = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            DynamicObject detail = !InputInvoiceTypeEnum.canDeduction(type) ? null : BusinessDataServiceHelper.loadSingle(InputInvoiceTypeEnum.getEntity(type),
                    "authenticate_flag,effective_tax_amount", new QFilter("serial_no", "=", invoice.getString("serial_no")).toArray());
            if (detail != null) {
                detail.set("authenticate_flag", invoice.get("authenticate_flag"));
                detail.set("effective_tax_amount", invoice.get("effective_tax_amount"));
                SaveServiceHelper.save(new DynamicObject[] {detail});
            }
        }
    }

    /**
     * 主表的状态标签 invoice_info（ch_查验状态, or_原件状态）与修改时间
     */
    public void setMainInvoiceInfo(DynamicObject main) {
        main.set("invoice_info", StringUtils.append("ch_", main.get("check_status"), ",or_", main.get("original_state"), ","));
        main.set("modifytime", new Date());
    }

    /**
     * 报文中有的字段写入对象：字段 a_b 取报文 aB（或 a_b，或 INVOICE_KEYS 中它的报文名）；主键、流水号、引用与分录不取
     */
    private static void fill(DynamicObject obj, JSONObject invoice) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "serial_no".equals(name) || p instanceof BasedataProp || p instanceof EntryProp) {
                continue;
            }
            StringBuilder key = new StringBuilder();
            for (String part : name.split("_")) {
                // Turns a field name into a camelCase key, e.g. total_tax_amount becomes
                // totalTaxAmount; the raw field name is used when the camel key is absent.
                key.append(key.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
            String jsonKey = invoice.containsKey(key.toString()) ? key.toString() : name;
            for (String[] invoiceKey : InvoiceConvertService.INVOICE_KEYS) {
                // Each INVOICE_KEYS pair is read as message key then field name; an alias is tried
                // only when neither the camel key nor the raw key is present, and the first alias
                // present wins.
                if (invoiceKey[1].equals(name) && !invoice.containsKey(jsonKey) && invoice.containsKey(invoiceKey[0])) {
                    jsonKey = invoiceKey[0];
                }
            }
            if (invoice.containsKey(jsonKey)) {
                // Fields whose key is absent keep their current value, so a partial message does
                // not blank stored data.
                obj.set(name, invoice.get(jsonKey));
            }
        }
    }

    /**
     * 报文的明细行 items 存入类型表的分录 items（有该分录的类型），替换已存的行；每行字段同 fill
     */
    private static void fillItems(DynamicObject detail, JSONObject invoice) {
        JSONArray items = invoice.getJSONArray("items");
        if (items == null || !detail.containsProperty("items")) {
            return;
        }
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("items");
        // Existing item rows are cleared and rebuilt from the message; a message without items
        // leaves them untouched.
        rows.clear();
        for (int i = 0; i < items.size(); i++) {
            fill(rows.addNew(), items.getJSONObject(i));
        }
    }

    /**
     * 领用人：操作人（报文 operate_user_id，否则当前用户）与收票云用户 rim_user
     */
    private static void setUserRelation(DynamicObject main, JSONObject invoice) {
        long userId = BigDecimalUtil.transDecimal(invoice.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (userId <= 0L) {
            // A missing or non-positive operate user falls back to the current user.
            userId = RequestContext.get().getCurrUserId();
        }
        long rimUser = BigDecimalUtil.transDecimal(invoice.get("rim_user")).longValue();
        DynamicObjectCollection users = main.getDynamicObjectCollection("collect_user_entry");
        for (DynamicObject user : users) {
            // A recipient with the same user and rim_user pair is not added twice.
            if (user.getLong("collect_user") == userId && user.getLong("rim_user") == rimUser) {
                return;
            }
        }
        DynamicObject user = users.addNew();
        user.set("collect_user", userId);
        user.set("rim_user", rimUser);
    }

    /**
     * 收票组织（collect_org_entry）：没有该组织时追加
     */
    private static void setOrgRelation(DynamicObject main, long orgId) {
        DynamicObjectCollection orgs = main.getDynamicObjectCollection("collect_org_entry");
        for (DynamicObject org : orgs) {
            // The same check keeps one entry per collecting org.
            if (DynamicObjectUtil.getDynamicObjectLongValue(org.get("collect_org")) == orgId) {
                return;
            }
        }
        orgs.addNew().set("collect_org", orgId);
    }

    /**
     * 新发票报文未带的抵扣标志按系统规则判断（DeductionConstant.canBeDeductionForTaxInvoice），勾选状态为未勾选；
     * 类型表（有这些字段时）取主表的值
     */
    private void setDeductionState(DynamicObject obj, DynamicObject main) {
        JSONObject param = new JSONObject();
        param.put("invoiceStatus", main.getString("invoice_status"));
        param.put("totalTaxAmount", main.get("total_tax_amount"));
        param.put("invoiceType", invoiceType);
        // Each row holds a field and its default: deduction_flag follows the system rule on
        // status, tax amount and type, and the other two default to 0.
        String[][] states = {{"deduction_flag", DeductionConstant.canBeDeductionForTaxInvoice(param)}, {"authenticate_flag", "0"}, {"transport_deduction", "0"}};
        for (String[] state : states) {
            if (obj.containsProperty(state[0]) && StringUtils.isEmpty(obj.getString(state[0]))) {
                // Only empty fields are set, taking main's value when it has one and the default
                // otherwise.
                obj.set(state[0], StringUtils.isEmpty(main.getString(state[0])) ? state[1] : main.getString(state[0]));
            }
        }
    }

    /**
     * 新发票计入当月该组织、该类型的汇总 rim_invoice_sum（首页数量分析），当月没有时新建
     */
    private void addInvoiceSum(DynamicObject main) {
        Object org = main.get("org");
        DynamicObject sum = BusinessDataServiceHelper.loadSingle("rim_invoice_sum", "id,sum_count,total_amount",
                new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(org)).and("input_invoice_type_id", "=", invoiceType)
                        .and("create_date", ">=", DateUtils.getFirstDateOfMonth(new Date())).toArray());
        if (sum == null) {
            sum = BusinessDataServiceHelper.newDynamicObject("rim_invoice_sum");
            sum.set("org", org);
            sum.set("input_invoice_type_id", invoiceType);
            sum.set("create_date", new Date());
        }
        sum.set("sum_count", sum.getInt("sum_count") + 1);
        // Adds one invoice and its total_amount to the running totals; e.g. count 4 and 100.00
        // plus an invoice of 20.00 gives 5 and 120.00.
        sum.set("total_amount", BigDecimalUtil.transDecimal(sum.get("total_amount")).add(BigDecimalUtil.transDecimal(main.get("total_amount"))));
        SaveServiceHelper.save(new DynamicObject[] {sum});
    }

    /**
     * 保存发票的文件（rim_invoice_file）：全票面快照 snapshotUrl、原文件 fileUrl
     *
     * @param fileId  文件摘要，可空
     * @param replace 已有文件时以新文件替换
     */
    public void saveFileSync(String fileId, String serialNo, JSONObject invoice, boolean replace) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "id,file_id,file_hash,snapshot_url,file_url,create_time",
                new QFilter("serial_no", "=", serialNo).toArray());
        // An existing file row is kept unless replace is true.
        if (file != null && !replace) {
            return;
        }
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            file.set("serial_no", serialNo);
        }
        file.set("file_id", fileId);
        // The same fileId is stored as both file_id and file_hash.
        file.set("file_hash", fileId);
        file.set("snapshot_url", invoice.getString("snapshotUrl"));
        file.set("file_url", invoice.getString("fileUrl"));
        file.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {file});
    }
}
