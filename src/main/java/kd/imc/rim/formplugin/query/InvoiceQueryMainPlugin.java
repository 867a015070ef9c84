/*
 * Builds an invoice query page: a tree on the left, and an invoice list opened inside the
 * data_flex container on the right. When the page data is created, the tree is filled with the
 * current user's invoice classifications (query type person_ticket) or with the invoice types for
 * the query type. The first node is then focused and clicked. Each node click builds a bos_list
 * show parameter whose filters combine the node, the tenant, the delete flag, the check-status
 * config and any filters passed by the parent page. The list's close callback can close this page
 * or rebuild the tree and reload the list.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceListConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * 发票查询主界面插件：左侧为分类树，右侧容器中打开对应的发票列表
 *
 */
public class InvoiceQueryMainPlugin extends LicenseFormPlugin implements TreeNodeClickListener {

    /**
     * Control key of the left tree; the same key is read again whenever the tree is rebuilt.
     */
    private static final String KEY_TYPE_TREE = "typetree";
    /**
     * Container key that each invoice list is opened into, so a new node click replaces the list
     * shown there.
     */
    private static final String KEY_DATA_FLEX = "data_flex";

    /**
     * Registers this plugin as the tree's click listener, so the treeNodeClick call made later
     * from afterCreateNewData reaches treeNodeClick below.
     */
    @Override
    public void initialize() {
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Parameters passed by the parent page; querytype decides both the tree content here and
        // the filters used in treeNodeClick.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");

        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);

        // 对左侧节点初始化
        List<TreeNode> list = new ArrayList<>(8);

        if ("person_ticket".equals(queryType)) {

            list = getInvoiceClassNodeList();

        } else {

            list = getInvoiceTypeNodeList(queryType);
        }

        tree.addNodes(list);
        // The first node is used both for focus and for the initial list, so the chosen node list
        // must not be empty; the classification list always holds at least the "all" node with id
        // "0".
        tree.focusNode(list.get(0));
        // 初始化发票列表
        tree.treeNodeClick(null, list.get(0).getId());
    }


    /**
     * Builds the classification tree for person_ticket: a fixed "all" node with id "0", then one
     * node per distinct classification found on the current user's invoices. It is also used to
     * rebuild the tree after a refresh.
     */
    public static List<TreeNode> getInvoiceClassNodeList() {

        List<TreeNode> list = new ArrayList<>(8);

        long userId = RequestContext.get().getCurrUserId();

        // Joins the collect-user table on the current user id, so only invoices collected by that
        // user contribute classes. Only classes with a non-blank name and fenable other than '0'
        // are kept; distinct removes repeats when several invoices share a class.
        String sql = "select distinct c.fname, c.fid from t_rim_invoice a \n" +
                "right join t_rim_inv_collect_user d on d.fid = a.fid and d.fcollect_user = %s\n" +
                "left join t_rim_invoice_mul_class b on a.fid = b.fid \n" +
                "left join t_rim_invoice_class c on b.fbasedataid = c.fid \n" +
                "where a.fdelete = '1' and c.fname != ' ' and c.fenable != '0'";

        // The user id is a long, so formatting it into %s gives a plain number inside the SQL
        // text.
        List<Map<String, Object>> result = DBUtils.query("taxc", String.format(sql, userId));

        // 左侧增加全部选项
        TreeNode node = new TreeNode();
        node.setId("0");
        node.setText(ResManager.loadKDString("全部", "InputInvoiceTypeEnum_0", "imc-rim-common"));
        list.add(node);

        // 发票分类
        for (Map<String, Object> map : result) {
            TreeNode nodesub = new TreeNode();
            // Node ids are kept as numeric strings because treeNodeClick parses them back with
            // Long.parseLong.
            nodesub.setId(map.get("FID") + "");
            nodesub.setText(map.get("FNAME") + "");
            list.add(nodesub);
        }
        return list;
    }

    /**
     * Builds one tree node per invoice type returned for the query type, keeping that order; the
     * node id is the type code.
     */
    private List<TreeNode> getInvoiceTypeNodeList(Object queryType) {
        List<TreeNode> list = new ArrayList<>(8);
        InputInvoiceTypeEnum[] invoiceTypes = InvoiceListConstant.getInvoiceType(queryType);

        // Type names from base data, keyed by type code; where a code has an entry it overrides
        // the enum name.
        Map<Long, String> map = InputInvoiceTypeEnum.getInvoiceTypeFormBaseData();

        // 发票类型
        for (InputInvoiceTypeEnum type : invoiceTypes) {

            TreeNode node = new TreeNode();
            node.setId(type.getCode() + "");

            // 优先取基础资料中的名称
            if (map.get(type.getCode())!= null) {
                node.setText(map.get(type.getCode()));
            } else {
                node.setText(type.getName());
            }
            list.add(node);
        }
        return list;
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Every node id is a numeric string (a type code, a class FID or "0"), so it parses to the
        // Long used in the filters below.
        Long nodeId = Long.parseLong((String) evt.getNodeId());

        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");

        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
        // The parent's custom parameters are copied first, so the keys put afterwards (querytype,
        // invoicetype, filters, treePageId, hideColumn) override any of the same name.
        customParams.putAll(parameter);

        String formId = "rim_invoice";
        // 可由父页面指定列表的单据标识
        Object mainFormId = parameter.get("mainformid");
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }
        showParameter.setBillFormId(formId);

        Object queryType = parameter.get("querytype");
        JSONObject parentFilters = (JSONObject) parameter.get("filters");
        customParams.put("querytype", queryType);
        customParams.put("invoicetype", nodeId);
        // 个人票据按分类查询，发票类型固定传0
        if ("person_ticket".equals(queryType)) {
            customParams.put("invoicetype", "0");
            // Clicking the "all" node of a person_ticket tree reloads the classifications, so
            // classes added since the page opened appear.
            if (nodeId.equals(0L)) {
                // 重新刷新左侧 TREE
                TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
                tree.deleteAllNodes();
                List<TreeNode> list = getInvoiceClassNodeList();
                tree.addNodes(list);
                tree.focusNode(list.get(0));
            }
        }
        customParams.put("filters", parentFilters);
        customParams.put("treePageId", this.getView().getPageId());

        //通过当前id过滤不同的单据
        List<QFilter> filters = new ArrayList<>(4);
        // Type filter choice, for example: the "all" node with querytype deduction limits
        // invoice_type to the deduction types; the "all" node with another querytype adds no type
        // filter; a non-all node under person_ticket filters on the classification id instead of
        // invoice_type.
        if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(nodeId) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {
            // 抵扣勾选页面只显示可抵扣的发票类型
            filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes()));
        } else if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(nodeId) && ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType))) {
            // 运输类抵扣页面只显示运输类发票
            filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getTransportTypes()));
        } else if (!InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(nodeId)) {
            // 个人票据按分类过滤，其他按发票类型过滤
            if ("person_ticket".equals(queryType)) {
                filters.add(new QFilter("mul_class.fbasedataid_id", "=", nodeId));
            } else {
                filters.add(new QFilter("invoice_type", "=", nodeId));
            }
        }

        // 按照租户过滤
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");

        // 未配置显示未查验发票时，只显示查验状态为1、4的发票
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        // Example: for a non-person_ticket query, a show_uncheck config that is blank or "0"
        // leaves needShow false and adds the check_status filter; a value of "1" shows every
        // status. person_ticket is never filtered by check status.
        Boolean needShow = Boolean.TRUE;
        if (!"person_ticket".equals(queryType)) {
            if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
                needShow = Boolean.FALSE;
            }
        }

        if (!needShow) {
            QFilter checkFilter = new QFilter("check_status", "in", new String[] {"1", "4"});
            filters.add(checkFilter);
        }

        filters.add(tenantFilter);
        filters.add(delFilter);

        // Starts as the current org, but is replaced by the parent filter's org when parent
        // filters exist, and is then passed to the deduction service lookup.
        Long orgId = RequestContext.get().getOrgId();
        // 按父页面传入的过滤参数过滤
        if (!CollectionUtils.isEmpty(parentFilters)) {
            // All filters in this block apply only when the parent page passed a non-empty filters
            // object, typically from the deduction pages.
            QFilter taxPeriodFilter = new QFilter("tax_period", "=", parentFilters.getDate("tax_period"));
            filters.add(taxPeriodFilter);

            // getLong returns null when the key is absent, in which case no org filter is added
            // and orgId stays null from here on.
            orgId = parentFilters.getLong("org");
            if (orgId != null) {
                QFilter orgfilter = new QFilter("org", "=", orgId);
                filters.add(orgfilter);
            }

            //增加金额为正数的判断
            QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
            filters.add(taxAmountFilter);

            //增加抵扣标志位为1的判断
            QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
            filters.add(dtflagFilter);

            // The transport_deduction filter is added only when transport_flag is present; an
            // explicit transport_deduction value is matched exactly, otherwise values 1 and 2 are
            // both accepted.
            String transport_flag = parentFilters.getString("transport_flag");
            if (!StringUtils.isEmpty(transport_flag)) {
                String transport_deduction = parentFilters.getString("transport_deduction");
                if (StringUtils.isNotEmpty(transport_deduction)) {
                    // 已经传了过来要匹配
                    QFilter tranflagFilter = new QFilter("transport_deduction", "=", transport_deduction);
                    filters.add(tranflagFilter);
                } else {
                    List<String> tranDeductList = Lists.newArrayList();
                    // 未传入时取 1 和 2
                    tranDeductList.add("1");
                    tranDeductList.add("2");
                    QFilter tranflagFilter = new QFilter("transport_deduction", "in", tranDeductList);
                    filters.add(tranflagFilter);
                }
            }

            // 有传入税务组织时按税务组织过滤
            if (parentFilters.getLong("tax_org") != null) {
                QFilter taxOrgIdfilter = new QFilter("tax_org", "=", parentFilters.getLong("tax_org"));
                filters.add(taxOrgIdfilter);
            }
        }

        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);
        // 增加隐藏列
        customParams.put("hideColumn", parameter.get("hideColumn"));
        // 设置自定义参数
        showParameter.setCustomParams(customParams);
        // ticket_pool titles the list with the name of the clicked invoice type; the other query
        // types reuse this page's caption.
        if ("ticket_pool".equals(queryType)) {
            showParameter.setCaption(InputInvoiceTypeEnum.getInvoiceType(nodeId).getName());
        } else if ("deduction".equals(queryType) || "undeduction".equals(queryType)) {
            String caption = this.getView().getFormShowParameter().getCaption();
            // 根据抵扣类型获取抵扣接口
            String dkType = DeductionConstant.getDkType();
            // The service is resolved from the configured deduction type and the org chosen above;
            // it may be null, so it is checked before use.
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId, this);
            if (deductService != null) {
                deductService.getTaxPeriod();
            }
            showParameter.setCaption(caption);
        } else {
            showParameter.setCaption(this.getView().getFormShowParameter().getCaption());
        }
        showParameter.setListFilterParameter(listFilterParameter);
        // Opens the list inside the data_flex container of this page rather than as a separate
        // window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);

        // 页面关闭回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "bos_list");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list page returns a plain string. "close" closes this whole query page. "refresh"
        // rebuilds the tree from the classification list and reloads the list for the "all" node
        // "0". Any other value is ignored.
        String returnData = (String) closedCallBackEvent.getReturnData();
        if("close".equals(returnData)) {
            getView().close();
        } else if("refresh".equals(returnData)) {
            // 重新刷新左侧 TREE
            TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
            tree.deleteAllNodes();
            List<TreeNode> list = getInvoiceClassNodeList();
            tree.addNodes(list);
            tree.focusNode(list.get(0));
            // 初始化发票列表
            tree.treeNodeClick(null, "0");
        }
    }

}
