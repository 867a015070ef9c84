/*
 * Edits one group of configuration values, chosen by the "config_type" custom parameter, as rows
 * of invsm_param_configuration keyed by "<type>_<field>". loadData reads the group's rows and puts
 * each value into the control of the same name; itemClick toggles between a read-only view and an
 * edit mode and, on save, replaces the group's rows with the current field values. Fields listed
 * in ENCRYPT_FIELDS show the output of CommonUtils.encrypt while their real value sits in the page
 * cache; propertyChanged and loadData keep that cache filled, and save reads it instead of the
 * field.
 */
package kd.imc.rim.formplugin.config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 如果在配置值中有加密字段，请将key配置在此
 * 
 */
public class RimConfigEditPlugin extends AbstractFormPlugin {

	/**
	 * For these keys the form field holds the output of CommonUtils.encrypt and the real value
	 * lives in the page cache under the same key; save writes the cached value.
	 */
	private static final Set<String> ENCRYPT_FIELDS = new HashSet<String>(8) {

		private static final long serialVersionUID = -2012333430055776732L;
		{
			add("aisino_secret");
			add("aisino_encrypt_key");
			add("aisino_3des_key");
			add("rappkey");
			add("rappsecret");
			add("customappkey");
			add("customappsecret");
			add("financialappkey");
			add("financialappsecret");
			add("salelistappkey");
			add("salelistappsecret");
		}
	};

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// 控制前台的按钮
		Boolean endable = Boolean.TRUE, disable = Boolean.FALSE;
		// The form opens read-only with only Edit visible, and is filled from storage afterwards.
		this.enable(disable);
		this.getView().setVisible(disable, "save");
		this.getView().setVisible(endable, "edit");
		this.getView().setVisible(disable, "cancel");
		this.loadData();

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		Boolean endable = Boolean.TRUE, disable = Boolean.FALSE;
		IPageCache page = this.getPageCache();
		// Save rebuilds every record of this config type from the current field values: matching
		// keys are deleted first, then only non-empty values are inserted again.
		if ("save".equals(key)) {
			// 根据定义的key 来保存 类型
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String configType = (String) customParams.get("config_type");
			MainEntityType entityType = this.getModel().getDataEntityType();
			List<DynamicObject> list = new ArrayList<>();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			List<String> keyList = new ArrayList<>(8);
			for (IDataEntityProperty property : entityType.getProperties()) {
				String name = property.getName();
				Object value = this.getModel().getValue(name);
				if (value != null) {
					String valueStr = null;
					if (value instanceof Date) {
						// Dates are stored as text, for example a date field becomes "2020-01-31
						// 08:00:00".
						valueStr = sdf.format(value);
					} else {
						if (ENCRYPT_FIELDS.contains(name)) {
							// The field shows the encrypt output, so the cached real value is
							// taken instead; when nothing was cached, valueStr is null and no row
							// is written for this field.
							valueStr = page.get(name);
						} else {
							valueStr = value.toString();
						}

					}
					// For example, type "rim_fpzs" and field "rappkey" give the key
					// "rim_fpzs_rappkey".
					String config_key = configType + "_" + property.getName();
					keyList.add(config_key);
					// Both the prefixed and the bare key go into the delete list, so stored rows
					// of either shape are removed; loadData accepts both shapes.
					keyList.add(property.getName());
					// An empty value gets no new row, so clearing a field deletes its record
					// instead of storing an empty string.
					if (!StringUtils.isEmpty(valueStr)) {
						// 有值
						DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
						object.set("config_type", configType);
						object.set("config_key", config_key);
						object.set("config_value", valueStr);
						list.add(object);
					}
				} else {
					keyList.add(configType + "_" + name);
					keyList.add(name);
				}
			}
			// 先删除
			QFilter filter = new QFilter("config_type", "=", configType);
			// 按带类型前缀和不带前缀的 config_key 删除
			QFilter keyfilter = new QFilter("config_key", "in", keyList);
			// The delete is limited by both the config type and the collected keys, so rows for
			// keys this form does not own are kept.
			DeleteServiceHelper.delete("invsm_param_configuration", new QFilter[] { filter, keyfilter });
			if (!list.isEmpty()) {
				SaveServiceHelper.save(list.toArray(new DynamicObject[] {}));
			}
			// 保存后需要清空本地的内存缓存
			CacheHelper.remove(configType);

			// After saving, the form returns to read-only mode and reloads from storage, so it
			// shows what was actually persisted.
			this.getView().setVisible(disable, "save");
			this.getView().setVisible(endable, "edit");
			this.getView().setVisible(disable, "cancel");
			this.enable(disable);
			this.loadData();
			this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RimConfigEditPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
		} else if ("cancel".equals(key)) {
			// Cancel discards unsaved edits by reloading the stored values.
			this.getView().setVisible(disable, "save");
			this.getView().setVisible(endable, "edit");
			this.getView().setVisible(disable, "cancel");
			this.enable(disable);
			this.loadData();
		} else if ("edit".equals(key)) {
			this.enable(endable);
			this.getView().setVisible(endable, "save");
			this.getView().setVisible(disable, "edit");
			this.getView().setVisible(endable, "cancel");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (ENCRYPT_FIELDS.contains(name)) {
			ChangeData[] changeData = e.getChangeSet();
			// Only the first entry of the change set is read.
			ChangeData data = changeData[0];
			Object newData = data.getNewValue();
			if (newData != null) {
				String val = newData.toString();
				IPageCache page = this.getPageCache();
				// A value longer than four characters without "**" is cached as entered and the
				// field then shows its encrypt output. A value of four characters or less is
				// cached as it is. A longer value containing "**" leaves the cache unchanged, so
				// the earlier cached value is the one that gets saved.
				if (val.length() > 4 && !val.contains("**")) {
					// 暂存
					page.put(name, val);
					this.getModel().setValue(name, CommonUtils.encrypt(val));
				} else if (val.length() <= 4) {
					// 暂存
					page.put(name, newData.toString());
				}
			}
		}

	}

	private void loadData() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String config_type = (String) customParams.get("config_type");
		// 根据key 加载自定义参数
		QFilter filter = new QFilter("config_type", "=", config_type);
		DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration",
				"config_type,config_key,config_value", new QFilter[] { filter });
		// The prefix length includes the underscore: for "rim_fpzs" it is 9, so "rim_fpzs_rappkey"
		// becomes "rappkey".
		int length = config_type.length() + 1;
		IPageCache page = this.getPageCache();
		this.getModel().beginInit();
		for (DynamicObject object : collection) {
			String type = object.getString("config_key");
			String value = object.getString("config_value");
			String controlKey = type;
			// Keys that do not contain the type name are used unchanged as the control key.
			if (type != null && type.contains(config_type)) {
				controlKey = type.substring(length);
			}
			Control control = this.getView().getControl(controlKey);
			// Stored keys with no matching control on this form, and null values, are skipped.
			if (control != null && value != null) {
				if (ENCRYPT_FIELDS.contains(controlKey)) {
					page.put(controlKey, value);
					// The real value is cached for save, and the field gets only the encrypt
					// output.
					this.getModel().setValue(controlKey, CommonUtils.encrypt(value));
				} else {
					this.getModel().setValue(controlKey, value);
				}
			}
		}
		this.getModel().endInit();
	}

	/**
	 * Turns editing on or off for every property of the form's entity type, not only the ones that
	 * have stored values.
	 */
	private void enable(boolean flag) {
		MainEntityType entityType = this.getModel().getDataEntityType();
		for (IDataEntityProperty property : entityType.getProperties()) {
			this.getView().setEnable(flag, property.getName());
		}
	}

}
