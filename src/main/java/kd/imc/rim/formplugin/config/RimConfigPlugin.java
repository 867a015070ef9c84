/*
 * Acts as the container for configuration editing: it fills the typetree control with one node per
 * configuration type and, when a node is clicked, opens that type's edit form inside the data_flex
 * panel. The node id is used both as the "config_type" custom parameter and as the prefix of the
 * form id, which is how RimConfigEditPlugin learns which group of settings to load and save. After
 * the tree is filled, the first node is focused and clicked so that a form is shown at once.
 */
package kd.imc.rim.formplugin.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * 此类仅仅作为引导类，进行通用配置界面化
 * 
 */
public class RimConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

	private static final String KEY_TYPE_TREE = "typetree";

	private static final String KEY_DATA_FLEX = "data_flex";

	/**
	 * Insertion order is kept, so the tree shows the types in this order, and "rim_config" is the
	 * node selected on open.
	 */
	protected final static Map<String, String> typeMap = new LinkedHashMap<String, String>(11) {

		private static final long serialVersionUID = -7284695498195639371L;
		{
			put("rim_config", ResManager.loadKDString("通用配置", "RimConfigPlugin_0", "imc-rim-formplugin", new Object[0]));
			put("rim_fpzs", ResManager.loadKDString("发票助手", "RimConfigPlugin_1", "imc-rim-formplugin", new Object[0]));
			put("rim_deduction", ResManager.loadKDString("税局抵扣", "RimConfigPlugin_2", "imc-rim-formplugin", new Object[0]));
			put("rim_ek", ResManager.loadKDString("二次开发", "RimConfigPlugin_3", "imc-rim-formplugin", new Object[0]));
			put("rim_recog_check", ResManager.loadKDString("识别查验方式", "RimConfigPlugin_4", "imc-rim-formplugin", new Object[0]));
		}
	};

	@Override
	public void afterCreateNewData(EventObject e) {

		// 控制树
		TreeView tree = (TreeView) this.getView().getControl(KEY_TYPE_TREE);
		List<TreeNode> list = new ArrayList<>(8);
		for (Map.Entry<String, String> type : typeMap.entrySet()) {
			TreeNode node = new TreeNode();
			node.setId(type.getKey());
			node.setText(type.getValue());
			list.add(node);
		}
		tree.addNodes(list);
		// 默认选中第一个节点
		tree.focusNode(list.get(0));
		// This click reaches treeNodeClick through the listener registered in initialize, so the
		// first type's form is loaded without any user action.
		tree.treeNodeClick(null, list.get(0).getId());
	}

	@Override
	public void initialize() {
		TreeView tree = (TreeView) this.getView().getControl(KEY_TYPE_TREE);
		// Registered in initialize so the listener is already in place when afterCreateNewData
		// raises the first click.
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		// 加载flex数据
		FormShowParameter showParameter = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(8);
		showParameter.setCustomParams(customParams);
		// 自定义参数表单
		showParameter.setFormId(nodeId + "_edit");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		customParams.put("config_type", nodeId);
		showParameter.setCustomParams(customParams);
		// This overrides the Modal setting above: the last call decides, so the form is embedded
		// in data_flex instead of opening as a dialog.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
		this.getView().showForm(showParameter);
	}

}
