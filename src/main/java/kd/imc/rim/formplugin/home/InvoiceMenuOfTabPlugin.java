/*
 * Builds a tab of launch icons for one menu category named by the "menu" custom parameter, then
 * opens the matching form when an icon is clicked. On new data it reads the category's
 * comma-separated form ids from configuration and collects every descendant of that category's
 * parent node in the "rim" app menu tree. It then adds one icon-and-label panel for each menu
 * whose form id is listed, and stores each menu's serialized info in the page cache under its icon
 * key. onGetControl wraps each dynamic icon key as a clickable Button, so clicks reach click().
 * click() reads the cached menu back and either reactivates the page it opened earlier or opens a
 * new tab page, recording that page id in the cache. The cache must therefore be filled by
 * afterCreateNewData before any click can open anything.
 */
package kd.imc.rim.formplugin.home;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.report.ReportShowParameter;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 首页常用功能区左侧tab菜单
 */
public class InvoiceMenuOfTabPlugin extends AbstractFormPlugin {

    private static final String CENTER = "center";
    private static final String ICON_PREFIX = "iconap";
    /**
     * Prefix of the page-cache entries holding each icon's serialized AppMenuInfo, used as
     * "keyIdToApp_iconapN".
     */
    private static final String CACHE_APP = "keyIdToApp";
    private static final String PARAM_MENU = "menu";
    /**
     * Prefix of the page-cache entries holding the page id already opened for an icon, used as
     * "formPage_iconapN".
     */
    private static final String CACHE_FORMPAGE = "formPage";
    private static final String CONFIG_TYPE_KEY = "rim_menu";
    /**
     * Maps each menu category value to the id of the parent menu node whose whole subtree is
     * scanned for entries to show; wrapped unmodifiable after the static block fills it.
     */
    private static final Map<String, String> KEY_IDS;

    static {
        final Map<String, String> keyIds = Maps.newHashMap();
        keyIds.put("sync", "1117307512249428992");
        keyIds.put("collect", "1301408445479519232");
        keyIds.put("deduct", "1112205346694571008");
        keyIds.put("out", "1386086372611232768");
        keyIds.put("warn", "1274461397954069504");
        keyIds.put("report", "1274461397954069504");
        keyIds.put("base", "1204865802348787712");
        keyIds.put("down", "1489184127805854720");
        KEY_IDS = Collections.unmodifiableMap(keyIds);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The category key drives both the configuration lookup and the KEY_IDS lookup, so nothing
        // is built without it.
        final String menu = (String) getView().getFormShowParameter().getCustomParam(PARAM_MENU);
        if (StringUtils.isEmpty(menu)) {
            getView().showErrorNotification(ResManager.loadKDString("打开菜单失败，未设置菜单选项，请联系管理员。", "InvoiceMenuOfTabPlugin_6", "imc-rim-formplugin", new Object[0]));
            return;
        }
        final String menuConfig = ImcConfigUtil
                .getValue(CONFIG_TYPE_KEY, menu);
        if (StringUtils.isEmpty(menuConfig)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("打开菜单失败，未找到当前菜单分类：%1$s，请联系管理员。", "InvoiceMenuOfTabPlugin_5", "imc-rim-formplugin", new Object[0]), menu));
            return;
        }
        // A value made only of commas splits to an empty array, because Java drops trailing empty
        // strings, so it is reported the same way as a missing value.
        final List<String> formIdList = Arrays.asList(menuConfig.split(","));
        if (formIdList == null || formIdList.isEmpty()) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("打开菜单失败，未找到当前菜单分类：%1$s，请联系管理员。", "InvoiceMenuOfTabPlugin_5", "imc-rim-formplugin", new Object[0]), menu));
            return;
        }
        // If menu is not a KEY_IDS key the parent id is null, and the HashMap lookup then starts
        // from menus whose parent id is null.
        final List<AppMenuInfo> needShowList = getShowAllMenu(getMenuMap(AppMetadataCache.getAppMenusInfoByAppId("rim")),
                KEY_IDS.get(menu));
        // Groups the collected menus by form id, so several menus that open the same form all get
        // icons.
        final Map<String, List<AppMenuInfo>> keyMenus = Maps.newHashMapWithExpectedSize(needShowList.size());
        for (final AppMenuInfo appMenuInfo : needShowList) {
            final String formId = appMenuInfo.getFormId();
            List<AppMenuInfo> menuList = keyMenus.get(formId);
            if (menuList == null) {
                menuList = Lists.newArrayListWithExpectedSize(needShowList.size());
                keyMenus.put(formId, menuList);
            }
            menuList.add(appMenuInfo);
        }
        // Running icon index across all groups; config "x,y" with two menus for x and one for y
        // gives iconap0, iconap1, iconap2 in that order.
        int maxCount = 0;
        for (final String formId : formIdList) {
            final List<AppMenuInfo> menuList = keyMenus.get(formId);
            if (menuList == null) {
                continue;
            }
            for (final AppMenuInfo appMenuInfo : menuList) {
                final String nodeName = appMenuInfo.getName().getLocaleValue();
                final String iconUrl = appMenuInfo.getShortcutIcon();
                creatLaunchNode(appMenuInfo.getFormId(), nodeName, iconUrl, maxCount);

                // click() later reads this entry back by the icon's own key, so the index here
                // must match the key that creLaunchNode gives the icon.
                getPageCache().put(CACHE_APP + "_" + ICON_PREFIX + maxCount, JSONObject.toJSONString(appMenuInfo));
                maxCount++;
            }
        }
        // The title is set only when some menu was found under the parent node, and it takes the
        // first configured form id as its text.
        if (!needShowList.isEmpty()) {
            final Label title = (Label) getControl("title");
            if (title != null) {
                title.setText(formIdList.get(0));
            }
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        // Only dynamically created icons carry this prefix; other controls fall through untouched.
        if (key.startsWith(ICON_PREFIX)) {
            final String appStr = getPageCache().get(CACHE_APP + "_" + key);
            if (StringUtils.isBlank(appStr)) {
                return;
            }
            final AppMenuInfo appMenuInfo = JSONObject.parseObject(appStr, AppMenuInfo.class);
            final String formId = appMenuInfo.getFormId();
            final String paramType = appMenuInfo.getParamType();

            FormShowParameter fsp = new FormShowParameter();
            // For list menus the menu's form is passed as the bill form id and the generic list
            // form "bos_list" is opened around it.
            if (StringUtils.equals(paramType, "ListShowParameter")) {
                fsp = new ListShowParameter();
                ((ListShowParameter) fsp).setBillFormId(formId);
                fsp.setFormId("bos_list");
            } else if (StringUtils.equals(paramType, "ReportShowParameter")) {
                fsp = new ReportShowParameter();
                fsp.setFormId(formId);
            } else {
                fsp.setFormId(formId);
            }

            final String pageID = getPageCache().get(CACHE_FORMPAGE + "_" + key);
            final IFormView childView = this.getView().getViewNoPlugin(pageID);
            // A page opened earlier from this icon is reused and brought to front instead of
            // opening a duplicate tab.
            if (pageID != null && childView != null) {
                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                getView().sendFormAction(childView);
            } else {
                final String param = appMenuInfo.getParams();
                if (StringUtils.isNotBlank(param)) {
                    // Menu params are merged first, so the currentPageKey put below overrides any
                    // entry of the same name.
                    final com.alibaba.fastjson.JSONObject paramJson = com.alibaba.fastjson.JSONObject.parseObject(param);
                    fsp.getCustomParams().putAll(paramJson.getInnerMap());
                }
                fsp.getCustomParams().put("currentPageKey", CACHE_FORMPAGE + "_" + key);
                fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
                // Shows the form as a new tab inside this form's own "tabap" tab control.
                fsp.getOpenStyle().setTargetKey("tabap");
                fsp.setCaption(appMenuInfo.getName().getLocaleValue());

                String markId = appMenuInfo.getId();
                String menuPageID = markId;
                boolean existView = true;
                // Runs at least once, because existView starts true, and keeps drawing a
                // menu-id-plus-16-random-digits id until no open view already uses it.
                while (existView) {
                    menuPageID = markId + "_" + kd.bos.login.utils.StringUtils.randomNumber(16);
                    existView = this.getView().existView(menuPageID);
                }
                fsp.setPageId(menuPageID);
                // Remembered so the next click on the same icon finds and reactivates this page.
                this.getPageCache().put(CACHE_FORMPAGE + "_" + key, menuPageID);
                this.getView().showForm(fsp);
            }
        }

    }

    /**
     * Builds a 100px column flex panel holding a 48px rounded icon and a centered, wrapping 31px
     * label, both keyed by maxCount. It then inserts the panel at position maxCount, so panels
     * appear in creation order.
     */
    private void creatLaunchNode(final String formId, final String nodeName, final String iconUrl, final int maxCount) {
        // Overwritten on every call, so after the loop it holds the index of the last node built.
        getPageCache().put("cache_click_key", "" + maxCount);

        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey("dflexpanel" + maxCount);
        flexAp.setDirection("column");
        flexAp.setAlignItems("center");
        flexAp.setGrow(0);
        flexAp.setJustifyContent("center");
        flexAp.setAlignItems("center");
        flexAp.setShrink(0);

        flexAp.setWidth(new LocaleString("100px"));
        flexAp.setOverflow("hidden");

        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("12px");
        margin.setLeft("12px");
        style.setMargin(margin);

        flexAp.setStyle(style);

        IconAp icon = new IconAp();
        icon.setKey(ICON_PREFIX + maxCount);
        icon.setName(new LocaleString(nodeName));
        if (StringUtils.isEmpty(iconUrl)) {
            // Menus without a shortcut icon fall back to the platform's default entrance image.
            icon.setImageKey("/icons/pc/entrance/default_48_48.png");
        } else {
            icon.setImageKey(iconUrl);
        }

        icon.setHeight(new LocaleString("48px"));
        icon.setWidth(new LocaleString("48px"));
        icon.setRadius("6px");
        icon.setImageZoom(true);

        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);

        icon.setStyle(style);

        LabelAp label = new LabelAp();
        label.setKey("dlabel" + maxCount);
        label.setName(new LocaleString(nodeName));
        label.setWidth(new LocaleString("100px"));
        label.setHeight(new LocaleString("31px"));
        label.setTextAlign("center");
        label.setAutoTextWrap(true);
        label.setLineHeight("15px");

        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);

        label.setStyle(style);

        flexAp.getItems().add(icon);
        flexAp.getItems().add(label);

        // Panels go into the first child container of the first item of the "tabap" tab. The code
        // assumes both levels exist and are Containers.
        Container c = (Container) ((Container) ((Tab) getControl("tabap")).getItems().get(0)).getItems().get(0);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(flexAp.createControl());
        c.insertControls(maxCount, list);
    }


    /**
     * Dynamically inserted icons have no server-side control object, so each key with the icon
     * prefix gets a Button with this plugin as click listener; without this, click() would never
     * fire for them.
     */
    @Override
    public void onGetControl(final OnGetControlArgs e) {
        final String key = e.getKey();
        if (key.startsWith(ICON_PREFIX)) {
            final Button button = new Button();
            button.setKey(key);
            button.setView(this.getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }


    /**
     * Indexes all menus by parent id. Menus A(parent P), B(parent P) and C(parent A) give P→[A,B]
     * and A→[C].
     */
    private Map<String, List<AppMenuInfo>> getMenuMap(final List<AppMenuInfo> allMenuList) {
        final Map<String, List<AppMenuInfo>> menuListMap = Maps.newHashMapWithExpectedSize(allMenuList.size());
        for (final AppMenuInfo menuInfo : allMenuList) {
            final String parentd = menuInfo.getParentId();
            List<AppMenuInfo> menuList = menuListMap.get(parentd);
            if (menuList == null) {
                menuList = Lists.newArrayListWithExpectedSize(allMenuList.size());
                menuListMap.put(parentd, menuList);
            }
            menuList.add(menuInfo);
        }
        return menuListMap;
    }

    /**
     * Collects the whole subtree under menuId: first its direct children, then each child's
     * descendants. With the map above and menuId P the result is [A, B, C]. An id with no children
     * gives an empty list.
     */
    private List<AppMenuInfo> getShowAllMenu(final Map<String, List<AppMenuInfo>> menuListMap, final String menuId) {
        final List<AppMenuInfo> menuList = Lists.newArrayList();
        final List<AppMenuInfo> menuIdList = menuListMap.get(menuId);
        if (menuIdList != null) {
            menuList.addAll(menuIdList);
            final int count = menuIdList.size();
            for (int i = 0; i < count; i++) {
                menuList.addAll(getShowAllMenu(menuListMap, menuIdList.get(i).getId()));
            }
        }
        return menuList;
    }


}
