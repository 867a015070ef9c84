/*
 * Handles an open-API request to download input invoices, either for one whole tax period or for a
 * date range. doBusiness parses the request data into a JSON map and presets it for a range
 * download. checkDownParam then validates that same map and rewrites it in place. The map goes to
 * a deduction service chosen by authorization type and the current organization, and that
 * service's reply becomes the API result. checkParam, getAuthType and convertApiResult are
 * inherited from OpenApiService.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.OpenApiService;

/**
 * @Description 查询时间范围内下载(包括月申报)
 **/
public class DownInvoiceServiceImpl implements OpenApiService {

    /**
     * 业务处理
     */
    @Override
    public ApiResult doBusiness(RequestVo requestVo) {
        // This parsed map is the one object carried through validation and into queryInvoices, so
        // every put on it changes what the deduction service receives.
        JSONObject param = JSON.parseObject(requestVo.getData());
        //jksbz默认为0
        param.put("jksbz", "0");
        //默认日期区间下载
        param.put("synctype", "04");
        // Must run before the query, because for a tax-period request it overwrites the preset
        // jksbz and synctype and replaces searchOpt's contents.
        checkDownParam(param);
        String taxNo = param.getString("taxNo");
        /**
         * 抵扣类型先取请求参数，如果没有以授权的为准。
         */
        String authType = Optional.ofNullable(param.getString("dkType"))
                .filter(StringUtils::isNotEmpty)
                .orElseGet(() -> getAuthType(taxNo));
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType, Long.valueOf(RequestContext.get().getOrgId()));
        JSONObject result = deductService.queryInvoices(param);

        return convertApiResult(result, requestVo);
    }

    /**
     * Throws MsgException with the parameter-error code at the first rule that fails. A non-empty
     * taxPeriod wins over any date range: taxPeriod "202403" with start and end dates also given
     * yields jksbz 1, synctype 03, synccondition "2024-03", and a searchOpt holding only
     * taxPeriod.
     */
    public void checkDownParam(JSONObject param) {
        checkParam(param);
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        if (ObjectUtils.isEmpty(searchOpt)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("查询参数不能为空", "DownInvoiceServiceImpl_15", "imc-rim-formplugin", new Object[0]));
        }
        String startTimeStr = searchOpt.getString("startTime");
        String endTimeStr = searchOpt.getString("endTime");
        String taxPeriodStr = searchOpt.getString("taxPeriod");
        String invoiceType = searchOpt.getString("invoiceType");
        if (StringUtils.isNotEmpty(taxPeriodStr)) {
            // The pattern check gives a message naming the expected format; the try below still
            // reports any parse failure with the parser's own text.
            if (!DateUtils.matchyyyyMM(taxPeriodStr)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "DownInvoiceServiceImpl_14", "imc-rim-formplugin", new Object[0]), taxPeriodStr, "yyyyMM"));
            }
            Date taxperiod;
            try {
                taxperiod = DateUtils.stringToDate(taxPeriodStr, "yyyyMM");
            } catch (Exception e) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), e.getMessage());
            }
            //清空
            searchOpt.clear();
            // Because searchOpt was just emptied, the range dates, invoice type and invoice number
            // are all dropped in period mode and only the period remains as a filter.
            searchOpt.put("taxPeriod", taxPeriodStr);
            param.put("jksbz", "1");
            param.put("synctype", "03");
            param.put("synccondition", DateUtils.format(taxperiod, "yyyy-MM"));
            return;
        }
        //日期区间下载
        param.put("synctype", "04");
        if (StringUtils.isEmpty(startTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("下载开始日期不能为空", "DownInvoiceServiceImpl_16", "imc-rim-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(endTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("下载结束日期不能为空", "DownInvoiceServiceImpl_17", "imc-rim-formplugin", new Object[0]));
        }
        // getDate converts the string values. Any conversion error is reported with one fixed
        // message for both fields, not the parser's text.
        Date startTime = null;
        Date endTime = null;
        try {
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("下载开始日期或结束日期格式非日期格式,请检查", "DownInvoiceServiceImpl_18", "imc-rim-formplugin", new Object[0]));
        }
        // Only a strictly earlier end date is rejected, so equal start and end dates form a valid
        // one-day range.
        if (endTime.compareTo(startTime) < 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("开始日期不能晚于结束日期", "DownInvoiceServiceImpl_19", "imc-rim-formplugin", new Object[0]));
        }
        // Both dates are written back in DateUtils' default format. The search filter and
        // synccondition therefore carry the same text; synccondition joins them start first with a
        // comma.
        searchOpt.put("startTime", DateUtils.format(startTime));
        searchOpt.put("endTime", DateUtils.format(endTime));
        param.put("synccondition", DateUtils.format(startTime) + ',' + DateUtils.format(endTime));
        // A given type must map to a deductible type. With no type at all, jksbz is switched from
        // the preset 0 to 1.
        if (StringUtils.isNotEmpty(invoiceType)) {
            Long typeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if (!InputInvoiceTypeEnum.canDeduction(typeLong)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("参数错误,发票类型非可抵扣发票类型", "DownInvoiceServiceImpl_20", "imc-rim-formplugin", new Object[0]));
            }
        } else {
            //发票类型为空,jksbz置为1
            param.put("jksbz", "1");
        }
        //如果是海关缴款书,且invoiceNo不为空,则作为缴款书号查询
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType) && StringUtils.isNotEmpty(searchOpt.getString("invoiceNo"))) {
            // The number is copied rather than moved, so invoiceNo also stays in searchOpt
            // alongside customDeclarationNo.
            searchOpt.put("customDeclarationNo", searchOpt.getString("invoiceNo"));
            param.put("jksbz", "1");
        }
    }
}
