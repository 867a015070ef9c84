/*
 * Defines the common base for message services: a string type code picks one concrete service
 * through newInstance, each service answers a request in doBusiness, and the helpers give a ready
 * success result and an organization lookup. getOrgIdByNumber turns lookup failures into the
 * current request's org id rather than an exception, so services that resolve an org from the
 * request do not fail on a bad number.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.message.constant.ErrorType;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractMessageServie {

    private static Log LOGGER = LogFactory.getLog(AbstractMessageServie.class);

    /**
     * 获取事件编码
     */
    public final static String MSG_EVENTCODE = "getEventCode";
    /**
     * 单据保存
     */
    public final static String MSG_BILL_SAVE = "billSave";
    /**
     * 单据删除
     */
    public final static String MSG_BILL_DELETE = "billDel";
    /**
     * 发票查询
     */
    public final static String MSG_INVOICE_QYERY = "invoiceQuery";

    /**
     * 发票验真
     */
    public final static String MSG_INVOICE_CHECK = "invoiceCheck";

    /**
     * 生成凭证
     */
    public final static String MSG_VOUCHER_SAVE = "voucherSave";

    /**
     * 删除凭证
     */
    public final static String MSG_VOUCHER_DELETE = "voucherDel";

    /**
     * 发票推送
     */
    public final static String MSG_PUSH = "queryPushMsg";

    /**
     * 费控凭证生成
     */
    public final static String MSG_EXPENSE_VOUCHER = "expenseVoucherSave";

    /**
     * 识别校验
     */
    public final static String MSG_RECOGNITIONCHECK = "recognitionCheck";
    /**
     * 文件上传
     */
    public final static String MSG_FILE_UPLOAD = "uploadFile";
    /**
     * 发票编辑
     */
    public final static String MSG_INVOICEEDIT = "invoiceEdit";
    /**
     * 查重接口
     */
    public final static String MSG_CHECKREPEAT = "checkRepeat";

    /**
     * 查询征期
     */
    public final static String MSG_QUERYTAXPERIOD = "queryTaxPeriod";

    /**
     * 抵扣勾选
     */
    public final static String MSG_DEDUCTSELECT = "deductSelect";

    /**
     * 统计操作
     */
    public final static String MSG_STATISTICOPERATE = "statisticOperate";

    /**
     * 勾选确认
     */
    public final static String MSG_SELECTCONFIRM = "selectConfirm";

    /**
     * 税务登录
     */
    public final static String MSG_TAX_LOGIN = "taxLogin";
    /**
     * 附件删除
     */
    public final static String MSG_DELETE_ATTACH = "deleteAttach";
    /**
     * 发票更新
     */
    public final static String MSG_INVOICE_UPDATE = "invoiceUpdate";

    /**
     * Codes below are also matched in newInstance; syncExpenseInfo and syncSerial go to the two
     * Aws sync services, which parse the request as JSON.
     */
    public final static String MSG_SYNC_EXPENSE = "syncExpenseInfo";

    public final static String MSG_SYNC_SERIAL = "syncSerial";

    public final static String MSG_DELETE_INVOICE = "deleteInvoice";

    public final static String MSG_INVOICE_RELAY = "invoiceRelay";

    public final static String MSG_DEL_PERSONINVOICE = "delPersonInvoice";

    /**
     * 换组织
     */
    public final static String MSG_CHANGE_ORG = "changeOrg";


    /**
     * Returns a new service on each call, matching the type code exactly and case-sensitively.
     * Unknown codes return null, including the declared queryTaxPeriod, deductSelect,
     * statisticOperate and selectConfirm, which have no case here; a null type throws
     * NullPointerException because a switch on a String dereferences it.
     */
    public static AbstractMessageServie newInstance(String type) {
        switch (type) {
            case MSG_EVENTCODE:
                return new EventCodeService();
            case MSG_BILL_SAVE:
                return new BillSaveService();
            case MSG_BILL_DELETE:
                return new BillDeleteService();
            case MSG_INVOICE_QYERY:
                return new InvoiceQueryService();
            case MSG_PUSH:
                return new PushMsgService();
            case MSG_INVOICE_CHECK:
                return new InvoiceCheckService();
            case MSG_VOUCHER_SAVE:
                return new VoucherSaveService();
            case MSG_VOUCHER_DELETE:
                return new VoucherDelService();
            case MSG_EXPENSE_VOUCHER:
                return new ExpenseVoucherSaveService();
            case MSG_RECOGNITIONCHECK:
                return new RecognitionCheckOpenService();
            case MSG_INVOICEEDIT:
                return new InvoiceEditOpenService();
            case MSG_CHECKREPEAT:
                return new CheckRepeatOpenService();
            case MSG_DELETE_ATTACH:
                return new DeleteAttachService();
            case MSG_FILE_UPLOAD:
                return new UploadFileService();
            case MSG_TAX_LOGIN:
                return new TaxLoginOpenService();
            case MSG_INVOICE_UPDATE:
                return new InvoiceUpdateOpenService();

            case MSG_SYNC_EXPENSE:
                return new AwsSyncExpenseOpenService();

            case MSG_SYNC_SERIAL:
                return new AwsSyncSerialOpenService();
            case MSG_DELETE_INVOICE:
                return new DeleteInvoiceService();
            case MSG_INVOICE_RELAY:
                return new RelayInvoiceOpenService();
            case MSG_DEL_PERSONINVOICE:
                return new DelPersonInvoiceOpenService();

            case MSG_CHANGE_ORG:
                return new ChangeOrgService();

            default:
                return null;
        }
    }

    /**
     * Receives the request object as given; the services shown serialize it to JSON and read
     * fields by name.
     */
    public abstract ApiResult doBusiness(Object reqObject);

    /**
     * Builds a new result on each call with success true and the SUCCESS code and name, so a
     * caller may add data without affecting other results.
     */
    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }

    /**
     * Resolves an organization number to its bos_org primary key. A null or empty number, a number
     * with no match and a query that throws all fall through to the current request's org id, the
     * last two leaving an info log line; for example an orgNumber of "" returns
     * RequestContext.get().getOrgId() without querying.
     */
    public Long getOrgIdByNumber(String orgNumber) {
        if (!StringUtils.isEmpty(orgNumber)) {
            try {
                QFilter filter = new QFilter("number", "=", orgNumber);
                // At most two keys are fetched and only the first is used, so a number shared by
                // two organizations resolves to whichever key comes first; the key is cast to
                // Long.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter}, null, 2);
                if (!CollectionUtils.isEmpty(pks)) {
                    return (Long) pks.get(0);
                }
                LOGGER.info("组织编码{}不存在", orgNumber);
            } catch (Exception e) {
                LOGGER.info("组织编码{}查询组织失败:{}", orgNumber, e.getMessage());
            }
        }
        return RequestContext.get().getOrgId();
    }

}
