/*
 * Shows the current user's Excel invoice-import results in an entry grid and lets the user
 * download or delete them. On new data, initView reads a JSON array of result ids cached under
 * "excel_file_id" plus the user id and builds one grid row per cached result owned by that user.
 * It then writes the id list back without the ids whose result entries have expired. Hyperlink
 * clicks and the download_excel operation open a row's url only when its resolve_status is "2".
 * The excel_del toolbar item clears the selected rows' cache entries, removes their ids from the
 * same per-user list and deletes those rows.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 发票采集 EXCEL导入结果列表
 */
public class InvoiceImportResultPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	private static final String importResultList = "import_result_list";

	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin for toolbar item clicks and grid hyperlink clicks, which itemClick
		// and hyperLinkClick then handle.
		Toolbar toolbarap = this.getControl("toolbarap");
		toolbarap.addItemClickListener(this);

		EntryGrid entryGrid = this.getView().getControl(importResultList);
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.initView();
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Reads the row from the event's row index, so the clicked row is used rather than the
		// grid's current row.
		DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(importResultList)
				.get(event.getRowIndex());
		String url = dynamicObject.getString("url");
		String excelImportStatus = dynamicObject.getString("resolve_status");
		if(StringUtils.isBlank(url)){
			this.getView().showTipNotification(ResManager.loadKDString("您所下载的导出结果不存在","InvoiceImportResultPlugin_0","imc-rim-formplugin"));
			return;
		}
		// Only status "2" opens the url; any other value, including null, shows a tip instead.
		if ("2".equals(excelImportStatus)) {
			this.getView().openUrl(url);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("当前无可下载数据","InvoiceImportResultPlugin_1","imc-rim-formplugin"));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("excel_del".equals(evt.getItemKey())) {
			EntryGrid entryGrid = this.getControl(importResultList);
			int[] selectRows = entryGrid.getSelectRows();
			// An empty selection stops here, before any cache entry is touched.
			if (selectRows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据!","InvoiceImportResultPlugin_2","imc-rim-formplugin"), 3000);
				return;
			}
			// Both lists are appended in the same step, so they stay parallel: one holds cache
			// ids, the other grid row indexes.
			List<String> needRemoveKey = new ArrayList<>(selectRows.length);
			List<Integer> removedKeysList = new ArrayList<>(selectRows.length);
			for (int i = 0 ; i < selectRows.length ; i++) {
				DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(importResultList)
						.get(selectRows[i]);
				String exportFileName = dynamicObject.getString("export_file_name");
				if (!StringUtils.isBlank(exportFileName)) {
					CacheFactory.getCommonCacheFactory().getTempFileCache().remove(exportFileName);
				}

				String fileId = dynamicObject.getString("file_num");
				// Rows without a file_num are skipped and stay in the grid. For example, selecting
				// rows 0 and 2 when only row 2 has a file_num deletes only row 2.
				if(!StringUtils.isBlank(fileId)){
					CacheHelper.remove(fileId);
					needRemoveKey.add(fileId);
					removedKeysList.add(selectRows[i]);
				}
			}
			// When no selected row has a file_num, no row is deleted, although temp-file cache
			// entries may already have been removed above.
			if(CollectionUtils.isEmpty(needRemoveKey)){
				this.getView()
						.showErrorNotification(ResManager.loadKDString("找不到需要删除的excel的id", "InvoiceImportResultPlugin_3",
								"imc-rim-formplugin"));
				return;
			}
			// Uses the same key format as initView, so the id list written there is the one pruned
			// here.
			String fileKey = "excel_file_id" + RequestContext.get().getUserId();
			String idsStr = CacheHelper.get(fileKey);
			if(StringUtils.isNotBlank(idsStr)){
				JSONArray ids = JSONArray.parseArray(idsStr);
				ids.removeAll(needRemoveKey);
				// The pruned list is written back with a timeout argument of 864000, while
				// initView writes it without one.
				CacheHelper.put(fileKey, ids.toJSONString() , 864000);
			}
			// Copies the collected indexes into the int array that deleteEntryRows takes.
			int[] removedKeys = new int[removedKeysList.size()];
			for(int i = 0 ; i < removedKeysList.size() ; i++){
				removedKeys[i] = removedKeysList.get(i);
			}
			this.getView().getModel().deleteEntryRows(importResultList,removedKeys);
		} else {
			// Any other toolbar item only shows a notification and changes no data.
			this.getView().showSuccessNotification(ResManager.loadKDString("功能开发中。。。","InvoiceImportResultPlugin_4","imc-rim-formplugin"));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if ("download_excel".equals(operateKey)) {
			// Uses the grid's current row, not the selection, to decide what to download.
			int index = this.getModel().getEntryCurrentRowIndex(importResultList);
			DynamicObject dynamicObject = this.getModel().getEntryRowEntity(importResultList, index);
			String url = dynamicObject.getString("url");
			String excelImportStatus = dynamicObject.getString("resolve_status");
			if(StringUtils.isBlank(url)){
				this.getView().showTipNotification(ResManager.loadKDString("您所下载的导出结果不存在","InvoiceImportResultPlugin_0","imc-rim-formplugin"));
				return;
			}
			if(!"2".equals(excelImportStatus)){
				// The message states that only files in the parse-complete state can be
				// downloaded, which is what status "2" gates here and in hyperLinkClick.
				this.getView().showTipNotification(ResManager.loadKDString("只有处于解析完成状态的文件才可下载","InvoiceImportResultPlugin_5","imc-rim-formplugin"));
				return;
			}
			this.getView().openUrl(url);
		}

	}

	/**
	 * 从缓存加载当前用户的EXCEL导入结果
	 */
	private void initView() {
		String userId = RequestContext.get().getUserId();
		String fileKey = "excel_file_id" + userId;
		JSONArray fileResultIds = JSONArray.parseArray(CacheHelper.get(fileKey));
		List<String> needRemoveFileIds = new ArrayList<>(8);
		// A missing or empty id list returns here, so nothing is rewritten to the cache.
		if (CollectionUtils.isEmpty(fileResultIds)) {
			return;
		}
		// 获取缓存数据 , 如果存在已经过期的fileId则移除
		for(int i = fileResultIds.size()-1 ; i >= 0 ; i--){
			String fileResultId = fileResultIds.getString(i);
			if(StringUtils.isEmpty(fileResultId)){
				continue;
			}
			// An id whose result entry is blank counts as expired and is dropped from the list
			// below.
			if(StringUtils.isBlank(CacheHelper.get(fileResultId))){
				needRemoveFileIds.add(fileResultId);
			}else {

				JSONObject importResult = JSONObject.parseObject(CacheHelper.get(fileResultId));
				// With an empty userId, any parsed result is accepted; otherwise operate_user must
				// match. A result that parses to null is skipped but kept in the list.
				boolean userIdCheck = importResult != null && (!StringUtils.isNotEmpty(userId) || userId.equals(importResult.getString("operate_user")));
				if (userIdCheck) {
					int row = this.getModel().createNewEntryRow(importResultList);
					this.getModel().setValue("excel_name", importResult.getString("excel_name"),
							row);
					this.getModel().setValue("upload_time", importResult.getDate("upload_time"),
							row);
					this.getModel().setValue("resolve_status", importResult.getString("resolve_status"),
							row);
					this.getModel().setValue("operate_user", importResult.getString("operate_user"),
							row);
					this.getModel().setValue("url", importResult.getString("url"), row);
					this.getModel().setValue("file_num", importResult.getString("file_num"), row);
					this.getModel().setValue("export_file_name", importResult.getString("export_file_name"), row);
				}
			}
		}

		if(!CollectionUtils.isEmpty(needRemoveFileIds)){
			fileResultIds.removeAll(needRemoveFileIds);
		}
		// Always rewrites the list, even when nothing was removed.
		CacheHelper.put(fileKey , fileResultIds.toJSONString());
	}

}
