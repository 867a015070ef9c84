/*
 * Applies field updates, sent as a JSON array of objects keyed by serial_no, to stored invoices.
 * doBusiness checks the configured per-call limit and builds a serial_no-to-object map. It then
 * finds the matching rim_invoice rows and groups their serial numbers by the entity that
 * InputInvoiceTypeEnum gives for each invoice type. updateByEntity runs for rim_invoice first,
 * then for each grouped entity. It loads the rows, copies each non-key field converted to the
 * property's type, and saves the rows that changed. Only the rim_invoice save count is reported.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 发票修改
 */
public class InvoiceUpdateOpenService extends AbstractMessageServie {

	private static Log LOGGER = LogFactory.getLog(InvoiceUpdateOpenService.class);

	@Override
	public ApiResult doBusiness(Object reqObject) {
		// The configured value is the largest array one call may send; 0 or less disables the
		// endpoint and leads to the "not available" message at the end.
		int count = BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("rim_api", "invoice_update")).intValue();
		ApiResult result = new ApiResult();
		if(count > 0) {
			String json = null;
			// A String request is taken as JSON text as it is; any other object is serialized to
			// JSON first.
			if(reqObject instanceof String) {
				json = reqObject.toString();
			}
			else {
				json = SerializationUtils.toJsonString(reqObject);
			}
			JSONArray array = JSONArray.parseArray(json);
			// With a limit of 50, a 51-item array fails here before any query, and no error code
			// is set.
			if(array.size() > count) {
				result.setMessage(ResManager.loadKDString("调用失败：数据超限","InvoiceUpdateOpenService_0","imc-rim-formplugin",new Object[0]));
				return result;
			}
			Map<String,JSONObject> map = new HashMap<>(array.size());
			LOGGER.info("根据流水号修改数据");
			List<String> serialList = new ArrayList<>(array.size());
			for(int i = 0; i < array.size(); i++) {
				JSONObject invoice = array.getJSONObject(i);
				String serialNo = invoice.getString("serial_no");
				// An item with a serial_no but only one key carries nothing to change, so it is
				// skipped. If serial_no repeats, the later object replaces the earlier one in the
				// map, while the serial appears twice in serialList.
				if(StringUtils.isEmpty(serialNo) || invoice.size() <= 1) {
					continue;
				}
				map.put(serialNo,invoice);
				serialList.add(serialNo);
			}
			// Reached when every item was skipped, for example an array of objects that hold only
			// serial_no.
			if(serialList.isEmpty()) {
				result.setMessage(ResManager.loadKDString("调用失败：参数错误","InvoiceUpdateOpenService_1","imc-rim-formplugin",new Object[0]));
				return result;
			}
			// 查询数据
			DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice","id,invoice_type.id as invoice_type,serial_no",new QFilter("serial_no","in",serialList).toArray());
			List<Long> mainIdList = new ArrayList<>(invoiceCollection.size());
			// Maps an entity name to the serial numbers of invoices whose type resolves to that
			// entity; a list is made on first sight of an entity and put back after each add.
			Map<String,List<String>> typeMap = new HashMap<>(8);
			for(DynamicObject obj : invoiceCollection) {
				mainIdList.add(obj.getLong("id"));
				String entity = InputInvoiceTypeEnum.getEntity(obj.getLong("invoice_type"));
				List<String> list = typeMap.get(entity);
				if(list == null) {
					list = new ArrayList<>(16);
				}
				list.add(obj.getString("serial_no"));
				typeMap.put(entity,list);
			}
			// The main table is updated first, and its saved-row count is the only count returned;
			// results for the type entities are not checked.
			int count1 = updateByEntity("rim_invoice",map,mainIdList);
			// 按发票类型更新对应实体的数据
			for(Map.Entry<String,List<String>> entry : typeMap.entrySet()) {
				// Ids in each type entity are looked up again by serial number instead of reusing
				// the rim_invoice ids.
				mainIdList = getIdList(entry.getKey(),entry.getValue());
				updateByEntity(entry.getKey(),map,mainIdList);
			}

			// "0000" marks success, and the message carries the number of rim_invoice rows saved.
			result.setErrorCode("0000");
			result.setMessage(String.valueOf(count1));
		}
		else {
			result.setMessage(ResManager.loadKDString("调用失败：接口不可用","InvoiceUpdateOpenService_2","imc-rim-formplugin",new Object[0]));
		}
		return result;
	}

	/**
	 * Returns the ids of rows in the given entity whose serial_no is in the list, or an empty list
	 * when none match.
	 */
	public List<Long> getIdList(String entity,List<String> serialList) {
		DynamicObjectCollection invoiceCollection = QueryServiceHelper.query(entity,"id",new QFilter("serial_no","in",serialList).toArray());
		List<Long> mainIdList = new ArrayList<>(invoiceCollection.size());
		for(DynamicObject obj : invoiceCollection) {
			mainIdList.add(obj.getLong("id"));
		}
		return mainIdList;
	}

	private int updateByEntity(String entity,Map<String, JSONObject> map,List<Long> mainIdList) {
		// A null or empty id list returns 0 without loading anything.
		if(mainIdList != null && mainIdList.size() >= 1) {
			DynamicObject[] updateInvoice = BusinessDataServiceHelper.load(mainIdList.toArray(),
					EntityMetadataCache.getDataEntityType(entity));
			List<DynamicObject> updateList = new ArrayList<>(updateInvoice.length);
			for(DynamicObject inv : updateInvoice) {
				String serialNo = inv.getString("serial_no");
				// Rows were found through the map's serial numbers, so this picks the update
				// object sent for this row.
				JSONObject val = map.get(serialNo);
				int setCount = 0;
				for(Map.Entry<String,Object> entry : val.entrySet()) {
					String fieldName = entry.getKey();
					// id and serial_no identify the row and are never overwritten.
					if("id".equals(fieldName) || "serial_no".equals(fieldName)) {
						continue;
					}
					try {
						// The value is read in the property's own type: for example "12.5" for a
						// DecimalProp field is set as BigDecimal 12.5, and basedata references are
						// set by their long id.
						DynamicProperty property = inv.getDynamicObjectType().getProperty(fieldName);
						if(property instanceof DateTimeProp){
							inv.set(fieldName, val.getDate(fieldName));
						}else if(property instanceof BasedataProp){
							inv.set(fieldName, val.getLong(fieldName));
						}else if(property instanceof LongProp) {
							inv.set(fieldName, val.getLong(fieldName));
						}else if(property instanceof DecimalProp) {
							inv.set(fieldName, val.getBigDecimal(fieldName));
						}else{
							inv.set(fieldName, val.getString(fieldName));
						}
					}catch(Exception e) {
						// Any exception while looking up, converting or setting a field skips only
						// that field, and the field is not counted.
						continue;
					}
					setCount++;
				}
				// A row where no field was set is left out of the save.
				if(setCount > 0) {
					if("rim_invoice".equals(entity)) {
						// Main-table rows are also passed to setMainInvoiceInfo, using the save
						// service chosen by the invoice type's aws type, before saving.
						String awsType = InputInvoiceTypeEnum.getAwsType(inv.get("invoice_type.id"));
						InvoiceSaveService.newInstance(awsType).setMainInvoiceInfo(inv);
					}
					updateList.add(inv);
				}
			}
			if(updateList.size() > 0) {
				SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
			}
			// Returns the number of rows saved, 0 when none changed.
			return updateList.size();
		}
		return 0;
	}

}
