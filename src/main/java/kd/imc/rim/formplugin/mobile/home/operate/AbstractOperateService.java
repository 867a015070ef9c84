/*
 * Picks and builds the mobile home page's handler for a button type or camera event, and keeps the
 * invoice box selection for an index page in a shared cache. newInstance and getCameraService
 * first try a class configured under "rim_mobile_service", then fall back to built-in subclasses,
 * which implement operate and may override customEvent and closedCallBack. addSelected and
 * deleteSelected edit two cache entries keyed by the index page id and set a refresh flag. Unless
 * the page polls, they also push a "refresh" message to the websocket id built by
 * getIndexWebsocketId. refreshSelectedInfo reads those entries back to update the total label and
 * the badge counts, then clears the flag.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * Subclasses assign plugin and type in their own constructors, and a configured class must offer a
 * public (String, AbstractFormPlugin) constructor for getCustomService to build it.
 */
public abstract class AbstractOperateService {

    private static Log logger = LogFactory.getLog(AbstractOperateService.class);

    // 常量类型上传
    public static final String OPERATE_TYPE_UPOLAD = "imageap_upload";
    // 附件上传
    public static final String OPERATE_TYPE_ATTACH = "imageap_attach";
    // 扫一扫
    public static final String OPERATE_TYPE_SCAN = "imageap_scan";
    // 手工录入
    public static final String OPERATE_TYPE_HANDWORK = "imageap_handwork";
    // 滴滴发票
    public static final String OPERATE_TYPE_DD = "imageap_dd";
    // 邮箱
    public static final String OPERATE_TYPE_MAIL = "imageap_mail";
    // 短信识别
    public static final String OPERATE_TYPE_MSG = "imageap_msg";
    // 云票儿
    public static final String OPERATE_TYPE_YPE = "imageap_ype";
    // 微信卡包
    public static final String OPERATE_TYPE_WXCARD = "imageap_wxcard";
    // 文件上传
    public static final String OPERATE_TYPE_FILE = "imageap_file";
    // 智能发票列表
    public static final String OPERATE_TYPE_INVOICELIST = "imageap_invoicelist";
    /**
     * 发票盒子已选发票按钮
     */
    public static final String OPERATE_TYPE_SELECT_INVOICE = "select_invoice";
    /**
     * 发票盒子已选附件按钮
     */
    public static final String OPERATE_TYPE_SELECT_ATTACH = "select_attach";

    /**
     * 推送到PC
     */
    public static final String OPERATE_TYPE_PUSH_PC = "push_pc";

    /**
     * 缓存已选发票
     */
    public static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";
    /**
     * 缓存已选附件
     */
    public static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";

    /**
     * 页面标识
     */
    public static final String CACHE_IFRAME_PAGE_ID = "frame_page_id";

    /**
     * Cache lifetime passed to CacheHelper.put, 60*60*2 = 7200; addSelected also writes the
     * invoice entry with the same figure spelled inline.
     */
    private static int timeOut = 60 * 60 * 2;

    /**
     * Form plugin whose view, controls and page cache the instance methods read; set by the
     * subclass constructor.
     */
    protected AbstractFormPlugin plugin;

    /**
     * Operate type this instance was built for; AttachOperateService uses it as the close callback
     * action id.
     */
    protected String type;

    /**
     * 根据type返回实例
     * 
     * @param type
     * @param plugin
     * @return
     */
    public static AbstractOperateService newInstance(String type, AbstractFormPlugin plugin) {
        // A configured class takes precedence over every built-in mapping, including the types the
        // chain below maps to null.
        AbstractOperateService service = getCustomService(type, plugin);
        if (service != null) {
            return service;
        }

        // Types are matched exactly, and the raw "scanQRCode" camera type is also served by
        // ScanOperateService; an unknown type, or the YPE or FILE type, yields null, so callers
        // must check the result.
        if (OPERATE_TYPE_UPOLAD.equals(type)) {
            return new UploadOperateService(type, plugin);
        } else if (OPERATE_TYPE_ATTACH.equals(type)) {
            return new AttachOperateService(type, plugin);
        } else if (OPERATE_TYPE_SCAN.equals(type)) {
            return new ScanOperateService(type, plugin);
        } else if (OPERATE_TYPE_HANDWORK.equals(type)) {
            return new HandworkOperateService(type, plugin);
        } else if (OPERATE_TYPE_DD.equals(type)) {
            return new DdOperateService(type, plugin);
        } else if (OPERATE_TYPE_MAIL.equals(type)) {
            return new MailOperateService(type, plugin);
        } else if (OPERATE_TYPE_MSG.equals(type)) {
            return new MsgOperateService(type, plugin);
        } else if (OPERATE_TYPE_YPE.equals(type) || OPERATE_TYPE_FILE.equals(type)) {
            return null;
        } else if (OPERATE_TYPE_INVOICELIST.equals(type)) {
            return new InvoiceListOperateService(type, plugin);
        } else if (OPERATE_TYPE_SELECT_INVOICE.equals(type)) {
            // 已选发票
            return new SelectedInvoiceOperateService(type, plugin);
        } else if (OPERATE_TYPE_SELECT_ATTACH.equals(type)) {
            // 已选附件
            return new SelectedAttachOperateService(type, plugin);
        } else if (OPERATE_TYPE_PUSH_PC.equals(type)) {
            // 推送至PC端
            return new PushPcOperateService(type, plugin);
        } else if ("scanQRCode".equals(type)) {
            // 相机扫码
            return new ScanOperateService(type, plugin);
        } else if (OPERATE_TYPE_WXCARD.equals(type)) {
            return new WXCardOperateService(type, plugin);
        }
        return null;
    }

    /**
     * 获取相机返回的实例 ，2种： 附件和影像上传
     * 
     * @param plugin
     * @return
     */
    public static AbstractOperateService getCameraService(String eventName, String eventArgs, AbstractFormPlugin plugin) {
        // Null or empty event args give null whatever the event name; any other event name with
        // args gets an attachment service.
        if (StringUtils.isNotEmpty(eventArgs)) {
            // For these three camera and file upload events the handler depends on the flex key
            // carried in the args.
            if ("cameraUploadStart".equals(eventName) || "cameraUpload".equals(eventName)
                || "mobileFileUpload".equals(eventName)) {
                // 主页面的相机使用影像上传服务
                String flex = getFlexKey(eventArgs);
                // 影像上传还是附件上传的key
                AbstractOperateService service = getCustomService(flex, plugin);
                if (service != null) {
                    return service;
                }
                // This is a substring test, not equality, because getFlexKey may return the whole
                // args string: args such as {"x":"imageap_upload"} with no flex field also select
                // image upload, and anything else falls to attachment upload.
                if (flex.contains(OPERATE_TYPE_UPOLAD)) {
                    return new UploadOperateService(OPERATE_TYPE_UPOLAD, plugin);
                } else {

                    return new AttachOperateService(OPERATE_TYPE_ATTACH, plugin);
                }
            } else {
                return new AttachOperateService(OPERATE_TYPE_ATTACH, plugin);
            }
        }
        return null;
    }

    /**
     * 获取flex类型的key
     *
     * @param eventArgs 整个返回事件对象的字符串
     * @return flex类型的key
     */
    private static String getFlexKey(String eventArgs) {
        // Returns the non-empty "flex" field when present; if the args fail to parse or lack that
        // field, the raw args string is returned unchanged.
        try {
            JSONObject json = JSONObject.parseObject(eventArgs);
            String flex = json.getString("flex");
            if (!StringUtils.isNotEmpty(flex)) {
                return eventArgs;
            }
            return flex;
        } catch (Exception e) {
            return eventArgs;
        }
    }

    /**
     * 根据配置 获取实现类
     * 
     * @param type
     * @param plugin
     * @return
     */
    private static AbstractOperateService getCustomService(String type, AbstractFormPlugin plugin) {
        // Looks up a class name in the "rim_mobile_service" config, keyed by the operate type or
        // flex key.
        String serivice = RimConfigUtils.getConfig("rim_mobile_service", type);
        if (StringUtils.isNotEmpty(serivice)) {
            try {
                // Any failure to load the class, find the constructor, build the instance or cast
                // it returns null, so the caller falls back to the built-in services without an
                // error.
                Class<?> className = Class.forName(serivice);
                Constructor<?> constructor = className.getConstructor(String.class, AbstractFormPlugin.class);
                AbstractOperateService service = (AbstractOperateService)constructor.newInstance(type, plugin);
                logger.info("移动端自定义方法{}:{}", type, serivice);
                return service;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 每种实现需要实现的方法
     */
    public abstract void operate();

    /**
     * The default only logs the action id; subclasses override it to take the data returned by
     * forms they opened.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        logger.info("closedCallBack:{}", closedCallBackEvent.getActionId());
    }

    /**
     * For example, index page id "abc" gives "mabcpc"; addSelected and deleteSelected send to this
     * id, so the home page must listen on the same string.
     */
    public static String getIndexWebsocketId(String indexPageId) {
        // pc推送到主页的标识
        return new StringBuilder().append("m").append(indexPageId).append("pc").toString();
    }

    /**
     * The default ignores custom events; AttachOperateService overrides it.
     */
    public void customEvent(CustomEventArgs e) {

    }

    /**
     * 刷新统计信息
     *
     * @param type
     */
    public void refreshSelectedInfo(String type) {
        // The index page id comes from the custom params, and every cache key here is that id plus
        // a suffix.
        String indexPageId = (String)getCustomParams().get("indexPageId");
        String refresh = CacheHelper.get(indexPageId + "refresh");
        logger.info("刷新统计信息pageId{},{},{}", indexPageId, refresh, type);
        // A "poll" call does nothing unless addSelected or deleteSelected left a refresh flag;
        // other types, such as "close", always recompute.
        if ("poll".equals(type) && StringUtils.isEmpty(refresh)) {
            return;
        }

        // The invoice selection is a JSON object mapping invoice id to amount, so the count is its
        // key count and the total is the sum of its values, e.g. {"101":10.5,"102":2} gives 2
        // invoices and 12.5.
        String cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_INVOICE);
        JSONObject array = null;
        int invoiceCount = 0;
        BigDecimal total = BigDecimal.ZERO;
        if (!StringUtils.isEmpty(cacheStr)) {
            array = JSONObject.parseObject(cacheStr);
            invoiceCount = array.size();
            Set<String> keySet = array.keySet();
            for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
                // 每一个key都是一个发票id
                String key = it.next();
                // value代表发票的金额
                total = total.add(array.getBigDecimal(key));
            }
        }
        // The label may be absent from the view; the pattern shows 12.5 as "12.50" and 1234.5 as
        // "1,234.50".
        Label lb = (Label)plugin.getView().getControl("label_amount");
        DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");
        if (lb != null) {
            lb.setText(String.format(ResManager.loadKDString("合计:%1$s", "AbstractOperateService_0", "imc-rim-formplugin", new Object[0]),
                decimalFormat.format(total)));
        }
        // Badge control keys equal the select button type constants.
        setCount(OPERATE_TYPE_SELECT_INVOICE, invoiceCount);

        int attachCount = 0;
        // The attachment selection is a JSON array of ids, so its size is the count.
        cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_ATTACH);
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray attachArray = JSONArray.parseArray(cacheStr);
            attachCount = attachArray.size();
        }
        // Once both badges are set, the refresh flag is removed, so the next "poll" call skips
        // until another change sets it.
        setCount(OPERATE_TYPE_SELECT_ATTACH, attachCount);
        // 清除刷新标识
        CacheHelper.remove(indexPageId + "refresh");
    }

    /**
     * Builds the badge for the image control with the given key; a zero count gets empty badge
     * text and showZero is off, so an empty selection shows no number, and a missing control is
     * ignored.
     */
    private void setCount(String key, int count) {
        Image image = (Image)plugin.getControl(key);

        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);// 角标溢出数
        checkFailInfo.setOffset(new String[] {"-5px", "-5px"});// 坐标
        checkFailInfo.setDot(false);// 显示-点
        checkFailInfo.setCount(count);// 标记数
        checkFailInfo.setShowZero(false);// 显示零

        checkFailInfo.setBadgeText("");// 显示-文本

        if (count > 0) {
            checkFailInfo.setBadgeText(count + "");
        }

        if (image != null) {
            image.setBadgeInfo(checkFailInfo);
        }
    }

    /**
     * 往发票盒子添加数据
     * 
     * @param invoiceIds
     * @param attachIds
     */
    public void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds,
        boolean isInvoiceBox) {
        // Only for the invoice box: when a collection is empty, its cache entry is read and
        // written back, or created as an empty ordered object or array, which renews its lifetime
        // and makes sure the entry exists.
        if (isInvoiceBox) {
            logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
            if (CollectionUtils.isEmpty(invoiceIds)) {
                String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
                JSONObject array = new JSONObject(true);
                if (!StringUtils.isEmpty(cacheStr)) {
                    array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
                }
                CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), (int)(60 * 60 * 2));
                logger.info("已选发票缓存结果：{}", array);
            }
            if (CollectionUtils.isEmpty(attachIds)) {
                String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
                Set<Long> attachSet = new LinkedHashSet<Long>();
                if (!StringUtils.isEmpty(cacheStr)) {
                    JSONArray array = JSONArray.parseArray(cacheStr);
                    for (int i = 0; i < array.size(); i++) {
                        attachSet.add(array.getLong(i));
                    }
                }
                CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);

            }
        }
        // Non-empty collections are then merged by the static overload.
        addSelected(pageId, invoiceIds, attachIds);
    }

    /**
     * 往发票盒子添加数据
     * 
     * @param invoiceIds
     * @param attachIds
     */
    public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        // Needs only the index page id, which prefixes both cache keys.
        logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
        Boolean refresh = Boolean.FALSE;
        if (!CollectionUtils.isEmpty(invoiceIds)) {

            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
            // The ordered JSON object keeps invoices in insertion order; an id already present is
            // overwritten with the new amount rather than added twice.
            JSONObject array = new JSONObject(true);
            if (!StringUtils.isEmpty(cacheStr)) {
                array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            }
            Set<java.util.Map.Entry<Long, BigDecimal>> entrySet = invoiceIds.entrySet();
            for (Map.Entry<Long, BigDecimal> entry : entrySet) {
                Object key = entry.getKey();
                array.put(key.toString(), entry.getValue());
            }

            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), (int)(60 * 60 * 2));
            logger.info("已选发票缓存结果：{}", array);
            refresh = Boolean.TRUE;
        }
        if (!CollectionUtils.isEmpty(attachIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
            // New ids come first and cached ids are appended after them, with the linked set
            // dropping duplicates, e.g. new [3,1] with cache [1,2] stores [3,1,2].
            Set<Long> attachSet = new LinkedHashSet<Long>(attachIds);
            if (!StringUtils.isEmpty(cacheStr)) {
                JSONArray array = JSONArray.parseArray(cacheStr);
                for (int i = 0; i < array.size(); i++) {
                    attachSet.add(array.getLong(i));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
            refresh = Boolean.TRUE;
        }

        // A refresh happens only when something was added: the flag lets a polling page pick up
        // the change in refreshSelectedInfo("poll"), and any other page is pushed a "refresh"
        // message at once.
        if (refresh) {
            // 刷新主页显示记录数，否则下次刷新时再统计差值
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", timeOut);
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send(getIndexWebsocketId(pageId), "refresh");
            }

        }

    }

    /**
     * 往发票盒子删除数据
     * 
     * @param invoiceIds
     * @param attachIds
     */
    public static void deleteSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        logger.info("删除已选发票{},{},{}", pageId, invoiceIds, attachIds);
        // Invoice ids are matched as strings against the cached keys, and ids not in the cache are
        // ignored.
        String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
        Boolean refresh = Boolean.FALSE;
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONObject array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            if (!CollectionUtils.isEmpty(invoiceIds)) {
                Set<java.util.Map.Entry<Long, BigDecimal>> entrySet = invoiceIds.entrySet();
                for (Map.Entry<Long, BigDecimal> entry : entrySet) {
                    Object key = entry.getKey();
                    array.remove(String.valueOf(key));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), timeOut);
            // The flag is set whenever an invoice entry exists, even when no invoice ids were
            // given.
            refresh = Boolean.TRUE;
        }
        cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
        // Attachments are rewritten only when ids to remove were given, and the result comes from
        // a hash set, so the stored order may change, e.g. [1,2,3] minus [2] stores 1 and 3.
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray array = JSONArray.parseArray(cacheStr);
            if (!CollectionUtils.isEmpty(attachIds)) {
                Set<Long> attachSet = new HashSet<Long>(attachIds);
                Set<Long> existsSet = new HashSet<Long>(16);
                for (int i = 0; i < array.size(); i++) {
                    existsSet.add(array.getLong(i));
                }
                // 移除不需要的
                existsSet.removeAll(attachSet);
                CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(existsSet), timeOut);
                refresh = Boolean.TRUE;
            }

        }
        // Uses the same refresh signalling as addSelected.
        if (refresh) {
            // 刷新主页显示记录数，否则下次刷新时再统计差值
            String pushType = CacheHelper.get(pageId + "pushType");
            // 刷新主页显示记录数，否则下次刷新时再统计差值
            CacheHelper.put(pageId + "refresh", "1", timeOut);

            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send(getIndexWebsocketId(pageId), "refresh");
            }
        }
    }

    /**
     * Drops both selections, then recomputes with "close" rather than "poll", so the label shows
     * 0.00 and both badges clear even without a refresh flag.
     */
    protected void clearCache() {
        // 清除缓存
        String indexPageId = (String)getCustomParams().get("indexPageId");
        CacheHelper.remove(indexPageId + CACHE_SELECTED_INVOICE);
        CacheHelper.remove(indexPageId + CACHE_SELECTED_ATTACH);
        refreshSelectedInfo("close");
    }

    /**
     * Assembles the params for opened forms and for the indexPageId lookup. It starts from
     * FpzsMainService's map for this view's page, copies orgId to org_id, adds showAttach from the
     * page cache, and adds customFields when InvoiceCollectService returns any. Each call repeats
     * all of these lookups.
     */
    public Map<String, Object> getCustomParams() {
        String pageId = plugin.getView().getPageId();
        String showAttach = plugin.getPageCache().get("showAttach");
        Map<String, Object> params = FpzsMainService.getCustomParam(pageId);
        params.put("org_id", params.get("orgId"));
        params.put("showAttach", showAttach);
        InvoiceCollectService collect = new InvoiceCollectService();
        Map<String, Object> cust = collect.addCustomField(plugin);
        if (cust != null) {
            params.put("customFields", cust);
        }
        return params;
    }
}
