/*
 * Holds the check-flag keys and three ordered column-label maps for an input-invoice report, plus
 * a reflective helper that reads a report's page id. All three maps are filled once, in the static
 * block, when the class is first loaded. Each label comes from ResManager under a fixed resource
 * key. getPageId works on its own: it reaches into a report data plugin's private progress
 * recorder and returns that recorder's pageId.
 */
package kd.imc.rim.formplugin.report.rptinput.constant;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.report.ReportProgressRecorder;
import kd.bos.orm.util.ReflectionUtils;
import kd.imc.rim.formplugin.report.rptinput.RptInputListPlugin;

public class RptInputConstant {

    /**
     * The logger is bound to RptInputListPlugin's class, so failures logged here appear under that
     * plugin's logger name.
     */
    private static Log LOGGER = LogFactory.getLog(RptInputListPlugin.class);
    public static final String UNITPRICE_CHECK = "unitprice_check"; //单价check
    public static final String SALER_CHECK = "saler_check"; //销方名称
    public static final String BUYER_CHECK = "buyer_check"; //购方名称
    public static final String INVOICEDATE_CHECK = "invoicedate_check"; //开票日期
    public static final String INVOICETYPE_CHECK = "invoicetype_check"; //发票性质
    public static final String TAX_CHECK = "tax_check"; //税收分类
    public static final String STATUS_CHECK = "status_check";//进销项标识
    public static final String BILL_CHECK = "bill_check";//是否开具红字发票
    public static final String REMARK_CHECK = "remark_check"; //备注栏
    public static final String ORIGINAL_CHECK = "original_check";//是否原始发票
    public static final String AUTH_CHECK = "auth_check";//认证结果



    /**
     * Keys prefixed with "items." address line-item fields, and the other keys address
     * invoice-header fields. LinkedHashMap keeps insertion order, so the column order is the order
     * of the put calls below.
     */
    public static LinkedHashMap<String, String> unitPriceColumnsMap = Maps.newLinkedHashMap();

    public static LinkedHashMap<String,String> normalColumnsMap;

    public static LinkedHashMap<String, String> taxNormalColumnsMap;

    static {
        unitPriceColumnsMap.put("items.goods_name", ResManager.loadKDString("商品名称", "RptInputConstant_0", "imc-rim-formplugin"));
        unitPriceColumnsMap.put("items.spec_model", ResManager.loadKDString("规格型号", "RptInputConstant_1", "imc-rim-formplugin"));
        unitPriceColumnsMap.put("saler_name", ResManager.loadKDString("销方名称", "RptInputConstant_2", "imc-rim-formplugin"));
        unitPriceColumnsMap.put("buyer_name", ResManager.loadKDString("购方名称", "RptInputConstant_3", "imc-rim-formplugin"));
        unitPriceColumnsMap.put("items.unit_price", ResManager.loadKDString("单价(不含税)", "RptInputConstant_4","imc-rim-formplugin"));
        unitPriceColumnsMap.put("items.unit", ResManager.loadKDString("单位", "RptInputConstant_5","imc-rim-formplugin"));
        unitPriceColumnsMap.put("items.tax_rate", ResManager.loadKDString("税率(%)", "RptInputConstant_6", "imc-rim-formplugin"));

        // These amount columns come in a fixed order, and taxNormalColumnsMap below holds two of
        // them.
        normalColumnsMap = Maps.newLinkedHashMap();
        normalColumnsMap.put("total_amount", ResManager.loadKDString("金额合计(含税)", "RptInputConstant_7","imc-rim-formplugin"));
        normalColumnsMap.put("invoice_amount", ResManager.loadKDString("不含税金额", "RptInputConstant_8", "imc-rim-formplugin"));
        normalColumnsMap.put("total_tax_amount", ResManager.loadKDString("票面税额", "RptInputConstant_9", "imc-rim-formplugin"));
        normalColumnsMap.put("entry_amount", ResManager.loadKDString("入账税额", "RptInputConstant_10", "imc-rim-formplugin"));
        normalColumnsMap.put("effective_tax_amount", ResManager.loadKDString("抵扣税额", "RptInputConstant_11", "imc-rim-formplugin"));
        taxNormalColumnsMap = Maps.newLinkedHashMap();
        // The same resource keys as in normalColumnsMap are used here, so both maps show identical
        // labels for these two fields.
        taxNormalColumnsMap.put("invoice_amount", ResManager.loadKDString("不含税金额", "RptInputConstant_8", "imc-rim-formplugin"));
        taxNormalColumnsMap.put("total_tax_amount", ResManager.loadKDString("票面税额", "RptInputConstant_9", "imc-rim-formplugin"));
    }

    /**
     * 获取pageId
     */
    public static String getPageId(Object obj){
        try {
            // The field is looked up on AbstractReportListDataPlugin itself, because
            // getDeclaredField does not search superclasses. The name must match that class's
            // declared spelling exactly.
            Field field = AbstractReportListDataPlugin.class.getDeclaredField("progerssRecorder");
            ReflectionUtils.makeAccessible(field);
            // If obj is not an AbstractReportListDataPlugin, this get throws
            // IllegalArgumentException, which the catch below handles.
            ReportProgressRecorder reportProgressRecorder = (ReportProgressRecorder) field.get(obj);
            Field fieldPage = ReportProgressRecorder.class.getDeclaredField("pageId");
            ReflectionUtils.makeAccessible(fieldPage);
            return (String) fieldPage.get(reportProgressRecorder);
        }catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            LOGGER.error("获取pageId失败", e);
            throw new KDException(e, new ErrorCode("0001", ResManager.loadKDString("获取pageId失败", "RptInputConstant_12", "imc-rim-formplugin")));
        }

    }
}
