/*
 * List-page plugin for invoice snapshot records. Through the toolbar it can create snapshots for
 * the selected rows or reset the processing state of the selected rows. It can also open a row's
 * URL field in an attachment preview. The toolbar listener has to be registered in
 * registerListener before itemClick receives any clicks.
 */
package kd.imc.rim.formplugin.collector;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 描述：发票快照列表插件
 * 
 */

public class InvoiceSnapshotListPlugin extends AbstractListPlugin {
	
	@Override
    public void registerListener(EventObject e) {
		
		// 注册工具栏按钮点击监听
		Toolbar functionToolBarLeft = (Toolbar) this.getControl("toolbarap");
		// The plugin itself handles the clicks, which arrive in itemClick.
		functionToolBarLeft.addItemClickListener(this);
		
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		if ("createimage".equals(evt.getItemKey())) {
			ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();

			// With no rows selected, neither action does anything, but the list is still cleared
			// and refreshed below.
			if (selectCollection.size()>0) {
				Object[] pks = selectCollection.getPrimaryKeyValues();
				List<Object> pklist = new ArrayList<Object>(16);
				for (Object pk : pks) {
					pklist.add(pk);
				}
				
				SnapshotService service = new SnapshotService();
				service.createSnapshot(pklist); 
			}
		}else if("reset".equals(evt.getItemKey())) {
			ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
			if (selectCollection.size()>0) {
				DynamicObject[]dataList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("rim_invoice_snapshot"));
				for(DynamicObject obj : dataList) {
					// Only rows whose status is not "0" get a new status, timestamp and zero deal
					// count. Rows already at "0" keep their update time.
					if(!"0".equals(obj.get("status"))) {
						obj.set("status", "0");
						obj.set("update_time", new Date());
						obj.set("deal_times", 0);
						
					}
				}
				// All loaded rows are saved, including the unchanged ones.
				SaveServiceHelper.save(dataList);
			}
		}
		
		// This runs after every toolbar item, including keys other than these two, so the
		// selection is dropped and the list reloads.
		BillList billlist = (BillList) this.getControl("billlistap");
		billlist.clearSelection();
		billlist.refresh();
	}
	
	/**
	 * 处理列表超连接事件
	 * 
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		String fieldName = args.getFieldName();
		// Only fields whose key ends in "url" get this handling. A field like "pdfurl" qualifies;
		// any other field keeps the default link behaviour.
		if(!fieldName.endsWith("url"))
			return;

		// The default hyperlink action is cancelled so that the preview URL opens instead.
		args.setCancel(true);

		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
		Object pk = currentSelectedRowInfo.getPrimaryKeyValue();

		// Only the clicked field is read, for the row that is currently selected in the list.
		DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_snapshot", fieldName,new QFilter[] { new QFilter("id", "=", pk) } );
		
		this.getView().openUrl(UrlServiceUtils.getAttachmentPreviewUrl(object.getString(fieldName)));
	}
	
}
