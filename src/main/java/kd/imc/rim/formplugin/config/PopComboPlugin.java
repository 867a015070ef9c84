/*
 * Shows a pop-up list of options and hands the ones the user picks back to the calling form. When
 * the form's data is created, rows are built from the JSON in the "items" custom parameter. After
 * binding, rows whose value appears in the comma-separated "values" parameter are preselected.
 * Pressing btnok sends the selected rows' values to the parent and closes the form. Preselection
 * relies on row positions, so it must run after the rows have been created.
 */
package kd.imc.rim.formplugin.config;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * 下列下拉列表的弹出界面
 *
 */
public class PopComboPlugin extends AbstractFormPlugin {

	private static final String ENTRYENTITY = "entryentity";
	private static final String VALUE = "value";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click would never receive the OK button's events.
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter params = this.getView().getFormShowParameter();
		String itmes = (String) params.getCustomParam("items");
		if (!StringUtils.isEmpty(itmes)) {
			// Each JSON key becomes the stored value of a row and its mapped value becomes the
			// displayed name, so {"1":"Red"} yields one row with value "1" and name "Red".
			JSONObject json = JSONObject.parseObject(itmes);
			IDataModel model = getModel();
			for (Map.Entry<String, Object> entry : json.entrySet()) {
				int index = model.createNewEntryRow(ENTRYENTITY);
				model.setValue("name", entry.getValue(), index);
				model.setValue(VALUE, entry.getKey(), index);
			}
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		// 选中
		FormShowParameter params = this.getView().getFormShowParameter();
		// A null parameter skips preselection entirely, while an empty string simply matches
		// nothing.
		String selectItems = (String) params.getCustomParam("values");
		if (selectItems != null) {
			DynamicObjectCollection dynColl = this.getModel().getEntryEntity(ENTRYENTITY);
			int i = 0;
			List<Integer> selectRowKeys = new ArrayList<>(10);
			for (DynamicObject dyn : dynColl) {
				String val = dyn.getString(VALUE);
				// Matching is exact after the split with no trimming, so "a, c" selects the row
				// "a" but not "c", because the second piece is " c".
				if (selectItems != null && java.util.Arrays.asList(selectItems.split(",")).contains(val)) {
					selectRowKeys.add(i);
				}
				i++;
			}
			if (!selectRowKeys.isEmpty()) {
				EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
				int[] selRks = new int[selectRowKeys.size()];
				i = 0;
				for (Integer rk : selectRowKeys) {
					selRks[i++] = rk;
				}
				// All matched row indexes are passed to the grid, with the first match given as
				// the second argument.
				grid.selectRows(selRks, selectRowKeys.get(0));
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			AbstractGrid grid = (AbstractGrid) this.getControl(ENTRYENTITY);
			List<String> values = new ArrayList<>(10);
			IDataModel model = this.getModel();
			IFormView view = this.getView();
			// Selected row indexes read the value column directly, because each row's index in the
			// grid equals its index in the model.
			for (int i : grid.getEntryState().getSelectedRows()) {
				values.add((String) model.getValue(VALUE, i));
			}
			// With nothing selected, a tip is shown for 3000 ms and the form stays open.
			if (values.isEmpty()) {
				view.showTipNotification(
						ResManager.loadKDString("请至少选择一条数据。", "PopComboPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
				return;
			} else {
				// 返回选中值
				view.returnDataToParent(values);
				view.close();
			}
		}
	}

}
