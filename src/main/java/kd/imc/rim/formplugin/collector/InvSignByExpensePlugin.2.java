package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

	private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

	/**
	 * 按单据排序
	 * @param operate 操作类型（scanner、delete、update 等）
	 */
	private void sortExpenseInvoice(String operate) {
		logger.info("扫描仪识别调用方法次数");
		JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
		String rescanBeginIndex = (String) this.getPageCache().get("rescan_begin_index");// 重扫开始位置
		String rescanEndIndex = (String) this.getPageCache().get("rescan_end_index");// 重扫结束位置
		if (StringUtils.isNotEmpty(rescanBeginIndex) && StringUtils.isNotEmpty(rescanEndIndex)) {
			int beginIndex = Integer.parseInt(rescanBeginIndex);
			int endIndex = Integer.parseInt(rescanEndIndex);
			int imagesNum = ObjectUtils.isEmpty(this.getPageCache().get("dealCount")) ? 0 : Integer.parseInt(this.getPageCache().get("dealCount"));
			int count = 0;
			if ("scanner".equals(operate)) {
				InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");// 初始化流水缓存
				InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");// 初始化校验结果缓存
				this.getPageCache().remove("fileIndex");
				this.getPageCache().remove("serial_no_index");
				this.getPageCache().remove("collect_expenseNum");
				this.getPageCache().remove("collect_expense_max_seq_cache");
				String scannerSerialNoCache = this.getPageCache().get("scanner_serialNo");
				JSONObject scannerSerialNo = new JSONObject();
				if (StringUtils.isNotEmpty(scannerSerialNoCache)) {
					scannerSerialNo = JSON.parseObject(scannerSerialNoCache);
				}
				logger.info("本次扫描的文件：[{}]", scannerSerialNo);
				int rescanIndex = 0;
				// 先处理补扫切入点前面的文件
				for (int i = 0; i < beginIndex; i++) {
					DynamicObject dynamicObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(i);
					String serialNo = dynamicObject.getString("serial_no");
					String imageType = dynamicObject.getString("image_type");
					String expenseNumber = dynamicObject.getString("expense_num");

					if (!ObjectUtils.isEmpty(scannerSerialNo.get(serialNo)) || ("cover".equals(imageType) && !ObjectUtils.isEmpty(scannerSerialNo.get(expenseNumber)))) {
						// 本次上传的文件保持原来的顺序
					} else {
						JSONObject invoice = invoiceJson.getJSONObject(serialNo);
						if (ObjectUtils.isEmpty(invoice)) {
							continue;
						}
						invoice.remove("fileIndex");
						logger.info("补扫之后切入点前面文件[{}]的临时索引是：[{}]", StringUtils.isNotEmpty(expenseNumber) ? expenseNumber : dynamicObject.getString("invoice_no"), rescanIndex);
						invoice.put("tempFileIndex", rescanIndex);// 调整临时index
						invoice.put("reorderFlag", "1");
						rescanIndex++;
					}
				}

				// 处理本次扫描的文件
				for (Map.Entry<String, Object> entry : scannerSerialNo.entrySet()) {
					String value = (String) entry.getValue();
					JSONObject invoice = invoiceJson.getJSONObject(value);
					if (ObjectUtils.isEmpty(invoice)) {
						continue;
					}
					invoice.remove("fileIndex");
					int tempFileIndex = invoice.getIntValue("tempFileIndex");
					invoice.put("tempFileIndex", tempFileIndex + rescanIndex);// 调整临时index
					logger.info("补扫文件[{}]的临时索引是：[{}]", value, tempFileIndex + rescanIndex);
				}
				imagesNum = rescanIndex + scannerSerialNo.keySet().size();
			}

			JSONObject invoiceSeqCache = new JSONObject();
			for (int i = beginIndex; i <= endIndex; i++) {
				DynamicObject dynamicObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(i);
				String serialNo = dynamicObject.getString("serial_no");
				JSONObject invoice = invoiceJson.getJSONObject(serialNo);
				if (ObjectUtils.isEmpty(invoice)) {
					continue;
				}
				invoice.remove("fileIndex");
				if (ObjectUtils.isEmpty(invoice.get("tempFileIndex"))) {
					invoice.put("tempFileIndex", imagesNum + count);// 调整临时index
					invoice.put("reorderFlag", "1");
					logger.info("补扫之后切入点后面文件的重置临时索引是：[{}]", imagesNum + count);
					count++;// 避免切入点后面文件序号重复
					invoiceJson.put(serialNo, invoice);
					//更新流水缓存、页面缓存、发票缓存
					String cache = (String) this.getPageCache().get("serial_no_index");
					invoiceSeqCache.clear();
					if (StringUtils.isNotEmpty(cache)) {
						invoiceSeqCache = JSON.parseObject(cache);
					}
					String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
					JSONObject  expenseMaxIndex;
					if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
						expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
					}else{
						expenseMaxIndex = new JSONObject();
					}
					String imageType=invoice.getString("imageType");
					String expenseNumber = invoice.getString("expenseNum");
					logger.info("补扫之后切入点后面文件影像类型：[{}]", imageType);
					// 业务单据封面：删除流水缓存以及最大的流水缓存
					if ( "cover".equals(imageType) && StringUtils.isNotEmpty(expenseNumber)) {
						logger.info("补扫之后切入点后面文件出现的单据号：[{}]", expenseNumber);
						invoiceSeqCache.remove(expenseNumber);
						expenseMaxIndex.remove(expenseNumber);
						this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
					}
					invoiceSeqCache.remove(serialNo);
					this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
				}
			}

			// 非扫描操作要对切入点之前文件的信息重新设置
			if (!"scanner".equals(operate)) {
				int preRowIndex;
				if ("delete".equals(operate))
					preRowIndex = beginIndex - 2; // 删除影像时取切入点前第二行
				else
					preRowIndex = beginIndex - 1;
				if (preRowIndex >= 0) { //切入点在第一个，不存在切入点前面文件

					DynamicObject preDynamicObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
					String preSerialNo = preDynamicObject.getString("serial_no");
					JSONObject preInvoice = invoiceJson.getJSONObject(preSerialNo);

					boolean noExpenseNum = true;
					//更新流水缓存、页面缓存、发票缓存
					JSONObject expenseMaxIndex=new JSONObject();
					for (int i = preRowIndex; i >= 0; i--) {
						DynamicObject dynamicObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(i);
						String serialNo = dynamicObject.getString("serial_no");
						JSONObject invoice = invoiceJson.getJSONObject(serialNo);
						String imageType = invoice.getString("imageType");
						String expenseNum = invoice.getString("expenseNum");
						if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
							noExpenseNum = false;
							String fileIndex = invoice.getString("fileIndex");
							this.getPageCache().put("fileIndex", fileIndex);
							this.getPageCache().put("collect_expenseNum", expenseNum);
							String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
							expenseMaxIndex.clear();
							if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
								expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
							}
							expenseMaxIndex.put(expenseNum,preInvoice.getString("fileIndex"));
							this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
							break;
						}
					}

					//前面没有业务单据封面时取前一文件的序号
					if (noExpenseNum) {
						String fileIndex = preInvoice.getString("fileIndex");
						this.getPageCache().put("fileIndex", fileIndex);
						this.getPageCache().remove("collect_expenseNum");
					}
				} else if (preRowIndex < 0) { //删除第一页或插入到第一页默认走
					InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");// 初始化流水缓存
					if(!"update".equals(operate))
						InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");// 初始化校验结果缓存
					this.getPageCache().remove("fileIndex");
					this.getPageCache().remove("serial_no_index");
					this.getPageCache().remove("collect_expenseNum");
					this.getPageCache().remove("collect_expense_max_seq_cache");
				}
			}
		}

		//1.将tempFileIndex的索引值和serialNo加入到seqMap集合当中
		Map<Integer, String> seqMap = new HashMap<Integer, String>(invoiceJson.entrySet().size());
		for (Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
			JSONObject obj = (JSONObject) entry.getValue();
			// 判断本张影像是否被重扫过，如果被重扫过则tempFileIndex有值
			if (StringUtils.isNotEmpty(obj.getString("tempFileIndex"))) {
				seqMap.put(obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
				logger.info("扫描仪识别单据发票临时序号：[{}]，流水号：[{}]", obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
			}
		}

		// 2.将seqMap中的有效index进行升序排序
		Map<Integer, String> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.collect(Collectors.toMap(Map.Entry::getKey,
						Map.Entry::getValue,
						(oleValue, newValue) -> oleValue,
						LinkedHashMap::new));
		logger.info("扫描仪识别之后发票的临时排序是[{}]", sortMap);

		// 3.重新排完序需要再对流水号进行计算和更新：封面流水信息重算和更新+发票流水信息重算
		Iterator iter = sortMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = (Map.Entry) iter.next();
			String serialNo = entry.getValue();
			JSONObject invoice = invoiceJson.getJSONObject(serialNo);
			String reorderFlag = invoice.getString("reorderFlag");
			if (StringUtils.isNotEmpty(reorderFlag))
				afterReorder(serialNo, invoice);
			else
				afterScanner(serialNo, invoice);

			JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
			JSONObject verify = new JSONObject();

			// 发票自检结果
			JSONObject invoiceVerify = new JSONObject(4);
			invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
			invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
			invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
			invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
			verify.put("invoice", invoiceVerify);

			// 封面自检结果
			JSONObject expenseVerify = new JSONObject(4);
			String expenseNumber = invoice.getString("expenseNum");
			if (StringUtils.isEmpty(expenseNumber)) {
				List<VerifyResultDto> resultList = new ArrayList<>(2);
				VerifyResultDto dto = new VerifyResultDto();
				dto.setName(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88", "imc-rim-formplugin", new Object[0]));
				dto.setConfig("0");
				dto.setMsg(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88", "imc-rim-formplugin", new Object[0]));
				resultList.add(dto);
				expenseVerify.put("errorLevel", "0");
				expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
				expenseVerify.put("verifyResult", resultList);
				expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
				if ("cover".equals(invoice.getString("imageType"))) {
					invoice.put("errorLevel", "0");
					invoice.put("validateMessage", expenseVerify.get("validateMessage"));
					invoice.put("verifyResult", resultList);
					invoice.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
				}
			} else {
				expenseVerify.put("errorLevel", "3");
				if ("cover".equals(invoice.getString("imageType"))) {
					invoice.put("errorLevel", "3");
				}
			}
			verify.put("cover", expenseVerify);

			// 附件自检结果
			JSONObject attachVerify = new JSONObject(4);
			String fileName = invoice.getString("fileName");
			if (StringUtils.isEmpty(fileName)) {
				List<VerifyResultDto> resultList = new ArrayList<>(2);
				VerifyResultDto dto = new VerifyResultDto();
				dto.setName(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89", "imc-rim-formplugin", new Object[0]));
				dto.setConfig("0");
				dto.setMsg(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89", "imc-rim-formplugin", new Object[0]));
				resultList.add(dto);
				attachVerify.put("errorLevel", "0");
				attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
				attachVerify.put("verifyResult", resultList);
				attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
				if ("attachment".equals(invoice.getString("imageType"))) {
					invoice.put("errorLevel", "0");
					invoice.put("validateMessage", attachVerify.get("validateMessage"));
					invoice.put("verifyResult", resultList);
					invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
				}
			} else {
				attachVerify.put("errorLevel", "3");
				if ("attachment".equals(invoice.getString("imageType"))) {
					invoice.put("errorLevel", "3");
				}
			}
			verify.put("attachment", attachVerify);

			invoiceVerifyJson.put(invoice.getString("serialNo"), verify);
			if (!"update".equals(operate)) {
				InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
			}
			invoice.remove("reorderFlag");
			invoiceJson.put(invoice.getString("serialNo"), invoice);
		}
		clearDoubleAttachment(invoiceJson);
		InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
	}

}
