/*
 * Handles an electronic accounting voucher package: a file whose name does not end in zip is
 * rejected with code 0001, otherwise the package's ofd and pdf entries run through the same
 * extract, upload and recognize loop as EInvoiceZipXmlDealService, so XML entries in it are
 * skipped.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.FileUtils;

/**
 * 电子会计凭证包（zip：版式文件 ofd/pdf 与其 XML）：识别、查验并保存包中的发票；不是凭证包的文件不处理
 */
public class ElectAccVoucherService {

    /**
     * @return {errcode, description, data: 发票报文}
     */
    public JSONObject dealVoucher(String url, String fileName, Long orgId, JSONObject businessParam, Map<String, Object> customParam) {
        if (!FileUtils.checkFileType(fileName, new String[] {"zip"})) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("不是电子会计凭证", "ElectAccVoucherService_0", "imc-rim-common"));
        }
        return EInvoiceZipXmlDealService.recognitionZip(url, businessParam, new String[] {"ofd", "pdf"});
    }
}
