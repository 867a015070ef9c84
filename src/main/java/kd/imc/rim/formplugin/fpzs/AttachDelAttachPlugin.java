/*
 * Lists the attachments of the bill named by the custom params "billId" and "entityId" in the
 * entry grid. The user can remove one row or several rows, each after a confirm dialog, but
 * nothing is deleted from storage until submit. The ids of removed rows build up as a JSON string
 * list in the page cache under DELETED_KEY. Submit passes that list to AttachQueryService, calls
 * autoUpdateAttach on the view and returns optType "submit" to the parent. Cancel returns "close"
 * and skips both steps, and beforeClosed clears the cache either way.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;

public class AttachDelAttachPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(AttachDelAttachPlugin.class);
	private static final String DELETE_ATTACH="del_attach";
	private static final String ENTRY_ATTACH="entry_attach";
	private static final String CANCEL_BUTTON="cancelbutton";
	private static final String SUBMIT_BUTTON="submitbutton";
	/**
	 * Page-cache key for the JSON list of attachment ids removed from the grid but not yet
	 * deleted.
	 */
	private static final String DELETED_KEY="deleted_attach";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The same two keys are registered as both toolbar items and plain buttons, so clicks
		// reach either itemClick or click.
		super.addItemClickListeners("toolbarap_attach",SUBMIT_BUTTON,CANCEL_BUTTON);
		this.addClickListeners(SUBMIT_BUTTON,CANCEL_BUTTON);
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		showAttachList();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String item = evt.getItemKey();// 获取控件的key值
		if (DELETE_ATTACH.equals(item)) {
			multiDelete();
		}
	}

	@Override
	public void click(EventObject evt) {
		Button button = (Button) evt.getSource();
		String key = button.getKey();
		Map<String, String> map = Maps.newHashMap();
		if (CANCEL_BUTTON.equals(key)){
			map.put("optType","close");
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
		if (SUBMIT_BUTTON.equals(key)){
			// Pending ids are deleted only here, before returnAttachInfo, so the bill update runs
			// after the attachments are gone.
			if(!ObjectUtils.isEmpty(this.getPageCache().get(DELETED_KEY))){
				List<String> needDeleteAttachIds =  SerializationUtils.fromJsonStringToList(this.getPageCache().get(DELETED_KEY), String.class);
				//删除附件
				delete(needDeleteAttachIds);
			}
			returnAttachInfo();
			map.put("optType","submit");
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The "delete_attach" operation only opens the confirm dialog; the row is removed later in
		// confirmCallBack under callback id "delSingle".
		if ("delete_attach".equals(afterDoOperationEventArgs.getOperateKey())) {
			Map<Integer, String> btnNameMaps = new HashMap<>(2);
			btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "AttachDelAttachPlugin_0", "imc-rim-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AttachDelAttachPlugin_1", "imc-rim-formplugin", new Object[0]));
			this.getView().showConfirm(ResManager.loadKDString("确认要删除该附件？", "AttachDelAttachPlugin_2", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delSingle"), btnNameMaps);
		}
	}
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Clearing the list here keeps removed ids from carrying over into a later opening of the
		// form.
		this.getPageCache().remove(DELETED_KEY);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
			if("delSingle".equals(callBackId)){
				singleDelete();
			}
			if("delMulti".equals(callBackId)){
				EntryGrid entryGrid = this.getControl(ENTRY_ATTACH);
				int[] selectRows = entryGrid.getSelectRows();
				// The ids are read before deleteEntryRows, because the selected indexes no longer
				// point at these rows once they are deleted.
				List<String> deleteAttachIds = new ArrayList<>(selectRows.length);
				for (int i = 0; i < selectRows.length; i++) {
					deleteAttachIds.add(this.getModel().getValue("attachid", selectRows[i]).toString());
				}
				// Earlier removals are appended to the new ones, e.g. cache ["a"] plus selected
				// ids "b","d" gives ["b","d","a"].
				if(!ObjectUtils.isEmpty(this.getPageCache().get(DELETED_KEY))){
					List<String> deletedAttachIds = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DELETED_KEY), String.class);
					deleteAttachIds.addAll(deletedAttachIds);
				}
				this.getPageCache().put(DELETED_KEY, SerializationUtils.toJsonString(deleteAttachIds));
				// The count label is refreshed after the rows are removed, so it shows the
				// remaining total.
				this.getModel().deleteEntryRows(ENTRY_ATTACH,selectRows);
				updateAtachNum();
			}
		}else{
			if(MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){

			}
		}

	}

	/**
	 * Checks for a selection before asking for confirmation; with no rows selected it shows a
	 * two-second tip and opens no dialog.
	 */
	private void multiDelete() {
		EntryGrid entryGrid = this.getControl(ENTRY_ATTACH);
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows == null || selectRows.length < 1){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的附件。", "AttachDelAttachPlugin_3", "imc-rim-formplugin", new Object[0]), 2000);
		} else{
			Map<Integer, String> btnNameMaps = new HashMap<>(2);
			btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "AttachDelAttachPlugin_0", "imc-rim-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AttachDelAttachPlugin_1", "imc-rim-formplugin", new Object[0]));
			this.getView().showConfirm(ResManager.loadKDString("确认要删除该附件？", "AttachDelAttachPlugin_2", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delMulti"), btnNameMaps);
		}

	}
	/**
	 * Removes the grid's current row, the one the "delete_attach" operation ran on, and records
	 * its attachid in the cached list.
	 */
	private void singleDelete() {
		int attachIndex = getModel().getEntryCurrentRowIndex(ENTRY_ATTACH);
		// The id is read before deleteEntryRow because the index is no longer valid once the row
		// is removed.
		String attachId = this.getModel().getValue("attachid", attachIndex).toString();

		List<String> attachIds = new ArrayList<>(16);
		attachIds.add(attachId);
		if(!ObjectUtils.isEmpty(this.getPageCache().get(DELETED_KEY))){
			List<String> deletedAttachIds = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DELETED_KEY), String.class);
			attachIds.addAll(deletedAttachIds);
		}
		this.getPageCache().put(DELETED_KEY,SerializationUtils.toJsonString(attachIds));
		this.getModel().deleteEntryRow(ENTRY_ATTACH,attachIndex);
		updateAtachNum();
	}

	/**
	 * Sends the pending ids to AttachQueryService with the bill and entity ids from the show
	 * parameters and null for the third argument.
	 */
	private void delete(List<String> deleteAttachIds){
		Map<String,Object> customParam = this.getView().getFormShowParameter().getCustomParams();
		String expenseId = (String) customParam.get("billId");
		String entityId= (String) customParam.get("entityId");
		AttachQueryService attachQueryService = new AttachQueryService();
		attachQueryService.deleteFpzsAttach(expenseId, entityId, null, deleteAttachIds);
	}
	/**
	 * Fills the grid from AttachQueryService, leaving out attachments whose serialNo appears in
	 * the "delSerialNos" custom param.
	 */
	private void showAttachList(){
		Map<String,Object> customParam = this.getView().getFormShowParameter().getCustomParams();
		String expenseId = (String) customParam.get("billId");
		String entityId= (String) customParam.get("entityId");
		Object delSerialNos = customParam.get("delSerialNos");
		// Returns with an empty grid only when both ids are empty; if just one is empty the query
		// still runs.
		if(StringUtils.isEmpty(expenseId) && StringUtils.isEmpty(entityId)){
			return;
		}else{
			JSONArray delSerials = new JSONArray();
			if (delSerialNos != null) {
				try {
					// The param is parsed through its string form; if parsing fails, delSerials
					// stays an empty array and no attachment is skipped.
					delSerials = JSON.parseArray(delSerialNos + "");
				} catch (Exception e) {
				}
			}
			AttachQueryService attachQueryService = new AttachQueryService();
			JSONArray attaches = attachQueryService.queryFpzsAttach(expenseId, entityId, null, true);
			// When the query returns nothing, no rows are added and the count label is not updated
			// here.
			if(!CollectionUtils.isEmpty(attaches)){
				for (int i = 0; i < attaches.size(); i++) {
					JSONObject jsonObject = attaches.getJSONObject(i);
					// Empty entries in the result are skipped and get no row.
					if(!ObjectUtils.isEmpty(jsonObject)){
						String serialNo = jsonObject.getString("serialNo");
						// Skipped attachments get no grid row, so they are not counted and cannot
						// be selected for removal.
						if (delSerials.contains(serialNo)) {
							continue;
						}
						int attachIndex  = getModel().createNewEntryRow(ENTRY_ATTACH);
						getModel().setValue("attach_name",jsonObject.get("attachName"),attachIndex);
						getModel().setValue("attach_type",jsonObject.get("attachType"),attachIndex);
						getModel().setValue("upload_date",jsonObject.get("createTime"),attachIndex);
						getModel().setValue("attach_remark",jsonObject.get("remark"),attachIndex);
						// attachid is the value the delete paths read back from the row, so each
						// row needs it.
						getModel().setValue("attachid",jsonObject.get("attachId"),attachIndex);

					}
				}
				updateAtachNum();
			}
		}
	}
	/**
	 * Shows the grid's current row count through the localized "共%s张" template, so 3 rows give
	 * "共3张".
	 */
	private void updateAtachNum(){
		Label labelapAttachMsgCount = (Label) this.getView().getControl("labelap_attach_msg_count");
		int rowCount = this.getModel().getEntryRowCount(ENTRY_ATTACH);
		labelapAttachMsgCount.setText(String.format(ResManager.loadKDString("共%s张", "AttachDelAttachPlugin_4", "imc-rim-formplugin", new Object[0]), rowCount));
	}
	/**
	 * Hands the whole view to InvoiceAutoFillBillService.autoUpdateAttach; click calls it only on
	 * submit, after pending deletions have run.
	 */
	private void returnAttachInfo(){
		new InvoiceAutoFillBillService().autoUpdateAttach(this.getView());
	}
}
