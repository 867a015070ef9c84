package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.TenantUtils;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private ExpenseService expenseService = new ExpenseService();
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();
    private InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
    private AttachSaveService attachSaveService = new AttachSaveService();

    private void validateSign(JSONObject invoiceJson, Map<String, String> expenseSerialNoMap, Set<String> failExpenseSerialNoSet,
                              Iterator<Map.Entry<String, ExpenseDTO>> it, boolean isValidate) {
        Map.Entry<String, ExpenseDTO> entry = it.next();
        String expenseSerialNo = entry.getKey();
        ExpenseDTO expenseDTO = entry.getValue();

        //判断校验是否针对该报销单
        boolean signFlag = true;

        String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
        boolean expenseRelationExitst = true;
        Set<String> extraSerials = Sets.newHashSet();
        String resource = "";
        //单据编号非空的逻辑
        if (StringUtils.isNotEmpty(expenseNumTemp)) {
            QFilter qFilters = new QFilter("expense_num", "=", expenseNumTemp);
            expenseRelationExitst = expenseService.isExitst(qFilters);

            if (expenseRelationExitst) {
                //获取业务单据ID和单据来源
                DynamicObjectCollection expenseCollection = expenseService.findByFilter(
                        "expense_id,resource", qFilters);
                if (!CollectionUtils.isEmpty(expenseCollection)) {
                    resource = expenseCollection.get(0).getString("resource");
                    expenseDTO.setExpenseId(expenseCollection.get(0).getString("expense_id"));
                }

                //查询已经存在的发票流水号
                QFilter expenseRelationFilters = new QFilter("expense_num", "=", expenseNumTemp);
                DynamicObjectCollection expenseRelation = expenseRelationService.findByFilter(
                        "serial_no", expenseRelationFilters);
                List<String> serialNos = expenseRelation.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());

                //存在关系数据时逐张核对
                if (!CollectionUtils.isEmpty(serialNos)) {
                    for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                        String serialNo = expenseInvoiceDTO.getSerialNo();
                        JSONObject invoice = invoiceJson.getJSONObject(serialNo);

                        //验证前端的发票流水号和数据层面的是否一致
                        if (!serialNos.contains(serialNo) && !"6".equals(resource)) {
                            signFlag = false;
                            if (isValidate) {
                                failExpenseSerialNoSet.add(expenseSerialNo);
                            }
                            extraSerials.add(serialNo);
                            addVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("多扫或错扫", "InvSignByExpensePlugin_96", "imc-rim-formplugin"), ResManager.loadKDString("该单据前端业务人员没有采集该发票，不能做签收操作，请检查是否多扫或错扫", "InvSignByExpensePlugin_97", "imc-rim-formplugin"));
                            continue;
                        } else {
                            clearVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("多扫或错扫", "InvSignByExpensePlugin_96", "imc-rim-formplugin"));
                        }
                    }

                    //是否缺少纸质发票的判断
                    if (signFlag && !"6".equals(resource)) {
                        QFilter qFilter = new QFilter("serial_no", "in", serialNos);
                        qFilter.and("invoice_type", "in", InputInvoiceTypeEnum.getPaperTypes());
                        DynamicObjectCollection paperInvoices = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());
                        List<String> paperSerialNos = paperInvoices.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
                        //本次签收的发票数据
                        List<String> signSerialNos = expenseDTO.getInvoiceList().stream().map(ExpenseInvoiceDTO::getSerialNo).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(paperSerialNos) && !signSerialNos.containsAll(paperSerialNos)) {
                            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                                String serialNo = expenseInvoiceDTO.getSerialNo();
                                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                                signFlag = false;
                                if (isValidate) {
                                    failExpenseSerialNoSet.add(expenseSerialNo);
                                }
                                addVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("缺少纸质发票", "InvSignByExpensePlugin_98", "imc-rim-formplugin"), ResManager.loadKDString("该单据缺少纸质发票，请检查", "InvSignByExpensePlugin_99", "imc-rim-formplugin"));
                            }
                        } else {
                            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                                String serialNo = expenseInvoiceDTO.getSerialNo();
                                JSONObject invoice = invoiceJson.getJSONObject(serialNo);

                                clearVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("缺少纸质发票", "InvSignByExpensePlugin_98", "imc-rim-formplugin"));
                            }
                        }
                    } else {
                        for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                            String serialNo = expenseInvoiceDTO.getSerialNo();
                            JSONObject invoice = invoiceJson.getJSONObject(serialNo);

                            clearVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("缺少发票", "InvSignByExpensePlugin_100", "imc-rim-formplugin"));
                        }
                    }
                } else {
                    expenseRelationExitst = false;
                }
            }

            //关系表不存在
            if (!expenseRelationExitst || "6".equals(resource)) {
                for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                    String serialNo = expenseInvoiceDTO.getSerialNo();
                    //判断是否重复报销
                    QFilter expenseRelationFilters = new QFilter("serial_no", "=", serialNo);
                    expenseRelationFilters.and("status", "!=", "1");
                    DynamicObjectCollection expenseRelation = expenseRelationService.findByFilter(
                            "expense_num", expenseRelationFilters);
                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    if (CollectionUtils.isEmpty(expenseRelation)) {
                        continue;
                    } else {
                        if (!expenseNumTemp.equals(expenseRelation.get(0).getString("expense_num"))) {
                            signFlag = false;
                            if (isValidate) {
                                failExpenseSerialNoSet.add(expenseSerialNo);
                            }
                            addVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("重复报销", "InvSignByExpensePlugin_101", "imc-rim-formplugin"), ResManager.loadKDString("重复报销", "InvSignByExpensePlugin_101", "imc-rim-formplugin"));
                            continue;
                        } else {
                            clearVerifyMsg(invoiceJson, serialNo, invoice, ResManager.loadKDString("重复报销", "InvSignByExpensePlugin_101", "imc-rim-formplugin"));
                        }
                    }
                }
            }

            //发票校验结果
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if ("0".equals(invoice.getString("errorLevel"))) {
                    signFlag = false;
                    if (isValidate) {
                        failExpenseSerialNoSet.add(expenseSerialNo);
                    }
                }
            }
        }

        //附件的校验结果
        for (ExpenseAttachDTO expenseAttachDTO : expenseDTO.getAttachDTOList()) {
            String serialNo = expenseAttachDTO.getSerialNo();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            if ("0".equals(invoice.getString("errorLevel"))) {
                signFlag = false;
                if (isValidate) {
                    failExpenseSerialNoSet.add(expenseSerialNo);
                }
            }
        }

        //单据编号为空
        if (StringUtils.isEmpty(expenseNumTemp)) {
            signFlag = false;
            logger.info("单据编号是空");
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if ("0".equals(invoice.getString("errorLevel")) && isValidate) {
                    failExpenseSerialNoSet.add(expenseSerialNo);
                }
            }
        }

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
        //信息核对不通过进行下一条处理
        if (!signFlag && isValidate) {
            return;
        }

        logger.info("签收规则通过：[{}]", expenseNumTemp);

        if (isValidate) {
            extraSerials.clear();
        }

        beginSignInvoice(invoiceJson, expenseDTO, expenseRelationExitst, resource, extraSerials, isValidate);
    }

    private void addVerifyMsg(JSONObject invoiceJson, String serialNo, JSONObject invoice, String msgKey, String msgValue) {
        List<VerifyResultDto> resultList = (List<VerifyResultDto>) invoice.get("verifyResult");
        if (CollectionUtils.isEmpty(resultList)) {
            resultList = new ArrayList<>(2);
        } else {
            String validateMessage = invoice.getString("validateMessage");
            if (StringUtils.isNotEmpty(validateMessage) && validateMessage.indexOf(msgKey) != -1) {
                return;
            }
        }

        VerifyResultDto dto = new VerifyResultDto();
        dto.setName(msgValue);
        dto.setConfig("0");
        dto.setMsg(msgValue);
        resultList.add(dto);
        invoice.put("errorLevel", "0");
        invoice.put("validateMessage", VerifyService.getResultMsg(resultList));
        invoice.put("verifyResult", resultList);
        invoice.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
        invoiceJson.put(serialNo, invoice);
    }

    private void clearVerifyMsg(JSONObject invoiceJson, String serialNo, JSONObject invoice, String msgKey) {
        List<VerifyResultDto> verifyList = JSON.parseArray(JSON.toJSONString(invoice.get("verifyResult")), VerifyResultDto.class);

        if (CollectionUtils.isEmpty(verifyList)) {
            return;
        } else {
            boolean haveError = false;
            Iterator<VerifyResultDto> iterator = verifyList.iterator();
            while (iterator.hasNext()) {
                VerifyResultDto dto = iterator.next();
                String msg = dto.getMsg();
                if (StringUtils.isNotEmpty(msg) && msg.indexOf(msgKey) != -1) {
                    haveError = true;
                    iterator.remove();
                    break;
                }
            }
            if (haveError) {
                String level = "3";
                for (VerifyResultDto dto : verifyList) {
                    if (Integer.parseInt(dto.getConfig()) < Integer.parseInt(level)) {
                        level = dto.getConfig();
                    }
                }
                invoice.put("errorLevel", level);
                invoice.put("validateMessage", VerifyService.getResultMsg(verifyList));
                invoice.put("verifyResult", verifyList);
                invoice.put("validateMessage_html", VerifyService.getResultMsgHtml(verifyList));
                invoiceJson.put(serialNo, invoice);
            }
        }
    }

    private void beginSignInvoice(JSONObject invoiceJson, ExpenseDTO expenseDTO, boolean expenseRelationExitst, String resource, Set<String> extraSerials, boolean isValidate) {
        //保存封面和附件
        attachSaveService.save(expenseDTO);
        expenseDTO.setDeleteAttachRelation(true);

        if (expenseRelationExitst && !"6".equals(resource)) {
            //更新批次号
            if (getBatchPattern() != null) {
                QFilter filer = new QFilter("expense_id", "=", expenseDTO.getExpenseId());
                if (!StringUtils.isEmpty(resource)) {
                    filer = filer.and(new QFilter("resource", "=", resource));
                }
                DynamicObject[] expenses = BusinessDataServiceHelper.load("rim_expense",
                        "id,batch,expense_id,update_time", filer.toArray());
                if (expenses != null && expenses.length > 0) {
                    for (DynamicObject expense : expenses) {
                        expense.set("batch", expenseDTO.getBatch());
                        expense.set("update_time", new Date());
                    }
                    SaveServiceHelper.save(expenses);
                }
            }

            expenseService.saveCoverAndAttachmentRelation(expenseDTO);
        } else {
            //保存单据数据
            expenseService.save(expenseDTO);

            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                QFilter qFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
                String serialNo = expenseInvoiceDTO.getSerialNo();
                qFilter.and("serial_no", "=", serialNo);
                DynamicObject invoiceMain = invoiceQueryService.queryOne("expense_num, expense_status, invoice_info", qFilter);
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                invoice.put("expenseNum", invoiceMain.get("expense_num"));
                invoice.put("expenseStatus", invoiceMain.get("expense_status"));
                invoice.put("invoice_info", invoiceMain.get("invoice_info"));
                invoiceJson.put(serialNo, invoice);
            }
        }

        List<String> serialNosList = new ArrayList<>(2);

        //往缓存中变更发票 “已签收状态” 和 发票那边的删除标识
        for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
            String serialNo = expenseInvoiceDTO.getSerialNo();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            if (StringUtils.isNotEmpty(serialNo) && !"0".equals(invoice.getString("isStorage"))) {
                serialNosList.add(serialNo);
                logger.info("刷新签收状态的发票号码：[{},delete:{},list:{}]", invoice.getString("invoiceNo"), invoice.getString("fdelete"), serialNosList);
                String invoice_info = invoice.getString("invoice_info");
                if (invoice_info.indexOf("or_0") != -1) {
                    invoice_info = invoice_info.replace("or_0", "or_1");
                } else if (invoice_info.indexOf("or_1") == -1) {
                    invoice_info += "or_1,";
                }
                invoice.put("invoice_info", invoice_info);
                invoice.put("originalState", "1");
                invoice.put("delete", "1");
                VerifyUtil.updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck");
                invoiceJson.put(serialNo, invoice);
            }
        }

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));

        //调用发票签收服务
        logger.info("循环签收发票的数量是：[{}]", serialNosList.size());

        if (!CollectionUtils.isEmpty(serialNosList)) {
            boolean signResult = invoiceCollectService.signInvoice(serialNosList, "1");
            if (signResult) {
                ExpenseCallBackService.signInvoiceBatch(serialNosList, "1");
            }
        }

        saveSignLog(expenseDTO, invoiceJson, isValidate);
    }

}
