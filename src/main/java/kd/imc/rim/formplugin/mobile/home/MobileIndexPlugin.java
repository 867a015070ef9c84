/*
 * Runs the mobile invoice-collection home page. On creation it works out the page parameters from
 * one of three entry routes, caches them and decides which capture buttons show. It then starts a
 * websocket listener and fills in the user, organization and badge display. Clicks, closed
 * callbacks and custom events are looked up by control key, action id or event name to find an
 * AbstractOperateService. When no service matches, customEvent handles tips, poll and websocket
 * refreshes, card push data and app authentication itself. State is shared through the cached
 * custom parameters, keyed by indexPageId, and the page cache entries "checkAppAuth", "showAttach"
 * and "frame_page_id".
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.InvoiceListOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.WXCardOperateService;

/**
 * 移动端发票采集首页
 */
public class MobileIndexPlugin extends LicenseFormPlugin {

	private static Log logger = LogFactory.getLog(MobileIndexPlugin.class);

	/**
	 * Registers click listeners on twelve controls, two per call; every click then goes through
	 * click(), which picks the handling service by the control key.
	 */
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("imageap_scan", "imageap_handwork");
		addClickListeners("imageap_dd", "imageap_mail");
		addClickListeners("imageap_ype", "imageap_invoicelist");
		addClickListeners("imageap_file", "imageap_wxcard");
		addClickListeners("select_invoice", "select_attach");
		addClickListeners("push_pc", "imageap_msg");
	}

	/**
	 * Picks one of three parameter sources. A non-empty eventCode wins over fpzsPageId, and the
	 * last branch caches this view's own parameters. The resulting param map, socketId and
	 * billType drive button visibility, the websocket id and the upload plugin below.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String jsonStr = SerializationUtils.toJsonString(customParams);
		logger.info("MobileIndexPlugin-cacheCustomParam:" + jsonStr);
		logger.info("首页pageId" + getView().getPageId());
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String fpzsPageId = jsonObj.getString("fpzsPageId");
		String appType = (String) customParams.get("appType");
		String eventCode = jsonObj.getString("eventCode");
		Map<String, Object> param;
		String socketId;
		String billType = "";
		// Event-code entry: the socket id is the cached "linkKey" rather than indexPageId, and the
		// push button is relabeled.
		if (StringUtils.isNotEmpty(eventCode)) {
			param = FpzsMainService.cacheCustomParam(this);
			socketId = (String) param.get("linkKey");
			billType = (String) param.get("billType");
			Map<String, Object> ctrl = new HashMap<>(2);
			ctrl.put("text", new LocaleString(ResManager.loadKDString("导入单据", "MobileIndexPlugin_0",
					"imc-rim-formplugin", new Object[] {})));
			getView().updateControlMetadata("push_pc", ctrl);
		}
		else if (fpzsPageId != null) {
			param = FpzsMainService.getCustomParam(fpzsPageId);
			logger.info("发票助手扫码进入移动端首页参数:{}", param);
			// When appType is "0" the index page id stays the scanning page's id, so the websocket
			// id and later cache keys follow that page; otherwise they follow this page.
			if (!"0".equals(appType)) {
				param.put("indexPageId", getView().getPageId());
			}
			else {
				param.put("indexPageId", fpzsPageId);
			}
			param.put("fpzsPageId", fpzsPageId);
			String sourceSys = (String) param.get("sourceSys");
			billType = (String) param.get("billType");
			// An empty source, or the assistant's own source name, is replaced with the
			// mobile-collection source so saved records show the mobile route.
			if (StringUtils.isEmpty(sourceSys) || "发票助手".equals(sourceSys)) {
				param.put("sourceSys", "移动端采集");
			}
			socketId = (String) param.get("indexPageId");
			FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(param));
		}
		else {
			param = FpzsMainService.cacheCustomParam(this);
			logger.info("移动端进入移动端首页参数:{}", param);
			socketId = (String) param.get("indexPageId");
			String sourceSys = (String) param.get("sourceSys");
			if (StringUtils.isEmpty(sourceSys) || "发票助手".equals(sourceSys)) {
				param.put("sourceSys", "移动端采集");
				// Re-caching only happens when sourceSys was changed; otherwise the cached
				// parameters are already current.
				FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(param));
			}
			billType = (String) param.get("billType");
			Map<String, Object> ctrl = new HashMap<>(2);
			ctrl.put("text", new LocaleString(ResManager.loadKDString("导入单据", "MobileIndexPlugin_0",
					"imc-rim-formplugin", new Object[] {})));
			getView().updateControlMetadata("push_pc", ctrl);
		}
		// Must run before loadUploadPlugin, because the comma-joined key list it returns is passed
		// to that plugin.
		String flexKey = showAndHideButton(billType);
		Object resource = customParams.get("resource");
		String showWxCard = RimConfigUtils.getConfig("show_wxcard");
		// The card entry shows for the "expense_mobile" resource or when config show_wxcard is
		// "1", and is hidden in every other case.
		if ("expense_mobile".equals(resource) || "1".equals(showWxCard)) {
			getView().setVisible(true, "mob_invoice_wxcard");
		}
		else {
			getView().setVisible(false, "mob_invoice_wxcard");
		}
		CustomControl customControl = this.getControl("custom_interval");
		// Pushed messages on this socket come back as customEvent "pushData" or "onMessage".
		ScannerService.startWebScoket(customControl, AbstractOperateService.getIndexWebsocketId(socketId));
		Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");

		loadUserAndOrgInfo(param);
		// Both badges start at zero before the selection refresh below runs.
		initCount("select_invoice");
		initCount("select_attach");
		new InvoiceListOperateService("imageap_invoicelist", this).refreshSelectedInfo("close");

		loadUploadPlugin(fpzsConfig, param, flexKey);
		// The app-auth control is only loaded for a non-empty appType other than "0".
		loadAppAuthCustonPlugin(appType, fpzsConfig);
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		// Controls with no matching service return null and the click is ignored.
		AbstractOperateService operate = AbstractOperateService.newInstance(control.getKey(), this);
		if (operate != null) {
			operate.operate();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// The action id is looked up the same way as a control key, so a callback reaches the
		// service type registered under that id.
		AbstractOperateService operate = AbstractOperateService.newInstance(actionId, this);
		if (operate != null) {
			operate.closedCallBack(closedCallBackEvent);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		logger.info("MobileIndexPlugin.customEvent:{},{}", eventName, eventArgs);
		// Service lookup comes first, so an event name that matches a service key never reaches
		// the built-in branches below.
		AbstractOperateService operate = AbstractOperateService.newInstance(eventName, this);
		if (operate != null) {
			operate.customEvent(e);
		}
		else if ("showmsg".equals(eventName)) {
			getView().showTipNotification(eventArgs, 4000);
		}
		else if ("interval".equals(eventName)) {
			InvoiceListOperateService service = new InvoiceListOperateService("imageap_invoicelist", this);
			String indexPageId = (String) service.getCustomParams().get("indexPageId");
			CacheHelper.put(indexPageId + "pushType", "poll", 3600);
			service.refreshSelectedInfo("poll");
		}
		else if ("pushData".equals(eventName) || "onMessage".equals(eventName)) {
			// Push data is first tried as card data; only when that returns false is it treated as
			// a websocket refresh signal.
			if (!dealWxCardPushData(eventArgs)) {
				InvoiceListOperateService service = new InvoiceListOperateService("imageap_invoicelist", this);
				String indexPageId = (String) service.getCustomParams().get("indexPageId");
				CacheHelper.put(indexPageId + "pushType", "websocket", 3600);
				service.refreshSelectedInfo("websocket");
			}
		}
		else if ("appauth".equals(eventName)) {
			// Only handled after loadAppAuthCustonPlugin has stored "checkAppAuth", so an auth
			// event without that app setup is ignored.
			String checkAppAuth = getPageCache().get("checkAppAuth");
			if (StringUtils.isNotEmpty(checkAppAuth)) {
				JSONObject auth = JSONObject.parseObject(e.getEventArgs());
				// On errcode "0000", the cached rim_user is passed with type, openId and name to
				// RimUserService, and the returned user id and openId are written back into the
				// cached parameters.
				if ("0000".equals(auth.getString("errcode"))) {
					JSONObject result = auth.getJSONObject("result");
					String type = auth.getString("type");
					JSONObject data = result.getJSONObject("data");
					String openId = data.getString("openId");
					String openName = data.getString("name");
					Map<String, Object> map = FpzsMainService.getCustomParam(this);
					Long oldRimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
					Long rimUser = RimUserService.createRimUser(oldRimUser, type, openId, openName);
					map.put("rim_user", rimUser);
					map.put("openId", openId);
					FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(map));
				}
				else {
					getView().showTipNotification(
							ResManager.loadKDString("获取移动端用户信息失败", "MobileIndexPlugin_1", "imc-rim-formplugin", new Object[] {}),
							4000);
				}
			}
		}
		else {
			// Any other event name is offered to a camera service chosen from the name and
			// arguments; null means it is dropped.
			AbstractOperateService service = AbstractOperateService.getCameraService(eventName, eventArgs, this);
			if (service != null) {
				service.customEvent(e);
			}
		}
	}

	/**
	 * Resets the badge on the given image to zero with a -5px offset; counts above 99 display as
	 * overflowing.
	 */
	private void initCount(String key) {
		Image image = this.getControl(key);
		BadgeInfo checkFailInfo = new BadgeInfo();
		checkFailInfo.setOverflowCount(99);
		checkFailInfo.setOffset(new String[] { "-5px", "-5px" });
		checkFailInfo.setDot(false);
		checkFailInfo.setCount(0);
		image.setBadgeInfo(checkFailInfo);
	}

	/**
	 * Sets the visibility of the invoice and attachment groups and returns the comma-joined keys
	 * of upload controls for the upload plugin. LinkedHashSet keeps insertion order: with the
	 * invoice group shown, camera allowed, attachments hidden and both file controls present, the
	 * result is "imageap_upload,imageap_upload_file,imageap_attach_file".
	 */
	private String showAndHideButton(String billType) {
		String formId = this.getView().getEntityId();
		JSONObject mobileConfig = FpzsMainService.getOperateConfigMap(billType, "mobile_config_tag");
		Boolean showAttachFlex = true;
		Set<String> flexKeySet = new LinkedHashSet<>(4);
		Boolean showInvoiceFlex = true;

		List<String> mobileInvoiceConfigKey = Arrays.asList(FpzsConstant.default_mob_invoice_operate);

		Boolean allHide = initMobileFlex(mobileConfig, mobileInvoiceConfigKey, "invoice");
		if (allHide) {
			showInvoiceFlex = false;
		}

		// 采集发票(相机权限)
		String invoiceCameraShowType = mobileConfig.getString("mob_invoice_camera");
		Boolean showInvoiceCamera = FpzsMainService.getPermissionResult(invoiceCameraShowType, "2V02RZGF97HS", formId);

		List<String> mobileAttachConfigKey = Arrays.asList(FpzsConstant.default_mob_attach_operate);

		allHide = initMobileFlex(mobileConfig, mobileAttachConfigKey, "attach");
		if (allHide) {
			showAttachFlex = false;
		}

		// 采集附件(相机权限)
		String attachCameraShowType = mobileConfig.getString("mob_attach_camera");
		Boolean showAttachCamera = FpzsMainService.getPermissionResult(attachCameraShowType, "2V031VW2NS9Q", formId);

		if (showInvoiceFlex) {
			this.getView().setVisible(true, "invoice_flex");
		}
		if (showAttachFlex) {
			this.getView().setVisible(true, "attach_flex");
		}
		// Hiding the invoice group also hides its badge image and amount label.
		if (!showInvoiceFlex) {
			this.getView().setVisible(false, "invoice_flex");
			this.getView().setVisible(false, "select_invoice");
			this.getView().setVisible(false, "label_amount");
		}
		else {
			if (showInvoiceCamera) {
				flexKeySet.add("imageap_upload");
			}
		}
		if (!showAttachFlex) {
			this.getView().setVisible(false, "attach_flex");
			this.getView().setVisible(false, "select_attach");
			// Other code can read "showAttach" = "0" from the page cache to know attachments are
			// hidden.
			this.getPageCache().put("showAttach", "0");
		}
		else {
			if (showAttachCamera) {
				flexKeySet.add("imageap_attach");
			}
		}
		// The file-upload keys are added whenever the controls exist, regardless of group
		// visibility.
		Control control = this.getControl("imageap_upload_file");
		if (control != null) {
			flexKeySet.add("imageap_upload_file");
		}
		control = this.getControl("imageap_attach_file");
		if (control != null) {
			flexKeySet.add("imageap_attach_file");
		}
		String flexKey = String.join(",", flexKeySet);
		// With both groups hidden the user sees an error, but the key list is still returned and
		// the page keeps loading.
		if (!showAttachFlex && !showInvoiceFlex) {
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("没有采集发票和采集附件的权限，请先配置好权限后再进行采集!", "MobileIndexPlugin_2",
									"imc-rim-formplugin", new Object[] {}));
		}
		return flexKey;
	}

	/**
	 * Returns TRUE only for JSON whose type is "updateSelected" with a data object. Unparsable,
	 * null or other payloads return FALSE, so the caller falls back to a websocket refresh.
	 */
	private Boolean dealWxCardPushData(String eventArgs) {

		JSONObject result = null;
		try {
			result = JSON.parseObject(eventArgs);
		}
		catch (Exception ex) {
			return Boolean.FALSE;
		}
		if (null == result) {
			return Boolean.FALSE;
		}
		result.getString("resource");
		JSONObject data = result.getJSONObject("data");
		String type = result.getString("type");
		if (null != data && "updateSelected".equals(type)) {
			JSONArray invoiceJSONArray = data.getJSONArray("invoiceData");
			WXCardOperateService operateService = new WXCardOperateService("imageap_wxcard", this);
			String indexPageId = (String) operateService.getCustomParams().get("indexPageId");
			// Business parameters for the card collect type are looked up by indexPageId and
			// merged into each invoice before saving.
			JSONObject businessParam = FpzsMainService.getBusinessParam(indexPageId, CollectTypeEnum.WEIXIN.getCode());
			Map<Long, BigDecimal> invoiceIdsMap = new HashMap<>(16);
			for (int i = 0; i < invoiceJSONArray.size(); i++) {
				JSONObject invoiceJson = invoiceJSONArray.getJSONObject(i);
				// Each invoice is saved by the service for its invoiceType. Unknown types and
				// saves that throw MsgException are skipped; the failure is only logged.
				InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
				if (service != null) {
					try {
						// putAll lets business parameter values overwrite invoice fields with the
						// same key.
						invoiceJson.putAll(businessParam);
						InvoiceSaveResult saveResult = service.save(invoiceJson);
						// Saved ids map to their totalAmount; two invoices saving to the same main
						// id leave only the last amount.
						invoiceIdsMap.put(BigDecimalUtil.transDecimal(saveResult.getMainId()).longValue(),
								invoiceJson.getBigDecimal("totalAmount"));
					}
					catch (MsgException e) {
						logger.error("MobileIndexPlugin发票保存失败", e.getMessage());
					}
				}
			}

			// Adds the saved invoices to the selection under indexPageId, even when none were
			// saved, then refreshes the display.
			AbstractOperateService.addSelected(indexPageId, invoiceIdsMap, new ArrayList<>());
			operateService.refreshSelectedInfo("close");
			// If a frame page id was cached, that child view is closed once the card data is
			// handled.
			String framePageId = getPageCache().get("frame_page_id");
			if (!StringUtils.isEmpty(framePageId)) {
				IFormView frameView = (IFormView) this.getView().getView(framePageId);
				if (frameView != null) {
					frameView.close();
				}
			}
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Fills the user name, avatar and organization name.
	 */
	private void loadUserAndOrgInfo(Map<String, Object> param) {
		RequestContext requestContext = RequestContext.get();
		List<Long> userIds = new ArrayList<>(1);
		String userName = requestContext.getUserName();
		// The user comes from the OPERATE_USER_ID parameter; a value of zero or less falls back to
		// the request user.
		Long userId = BigDecimalUtil.transDecimal(param.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
		if (userId <= 0) {
			userId = Long.parseLong(requestContext.getUserId());
		}
		userIds.add(userId);
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		if (!CollectionUtils.isEmpty(userInfoList)) {
			Map<String, Object> userInfo = userInfoList.get(0);
			ILocaleString name = (ILocaleString) userInfo.get("name");
			// A user without a name shows an empty string rather than the login name read earlier.
			if (name != null) {
				userName = name.getLocaleValue();
			}
			else {
				userName = "";
			}
			Image image = this.getControl("imageap");
			String picturefield = (String) userInfo.get("picturefield");
			String fileServerUrl = ConfigurationFactory.getGlobalConfiguration().getProperty("fileserver");
			if (picturefield != null) {
				// Relative picture paths are prefixed with the configured file server address;
				// values starting with "http" are used as they are.
				if (!picturefield.startsWith("http")) {
					image.setUrl(fileServerUrl + (String) userInfo.get("picturefield"));
				}
				else {
					image.setUrl(picturefield);
				}
			}
		}
		long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
		// An orgId parameter below 1 falls back to the request context's organization.
		if (orgId < 1) {
			orgId = RequestContext.get().getOrgId();
		}
		Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(new Object[] { orgId },
				"bos_org");
		Label username = this.getView().getControl("username");
		username.setText(userName);
		Label orgname = this.getView().getControl("orgname");
		DynamicObject org = orgMap.get(orgId);
		orgname.setText(org.getString("name"));
	}

	/**
	 * Stores appType as "checkAppAuth" so the later "appauth" event is accepted. The script url
	 * comes from config "appjs", with a built-in default when that is empty.
	 */
	private void loadAppAuthCustonPlugin(String appType, Map<String, String> fpzsConfig) {
		if (StringUtils.isNotEmpty(appType) && !"0".equals(appType)) {
			getPageCache().put("checkAppAuth", appType);
			JSONObject authUploadParam = new JSONObject();
			String jsurl = fpzsConfig.get("appjs");
			if (StringUtils.isEmpty(jsurl)) {
				authUploadParam.put("url", "https://static.yunzhijia.com/public/js/qing/latest/qing.js");
			}
			else {
				authUploadParam.put("url", jsurl);
			}
			authUploadParam.put("urlType", appType);
			CustomControl authControlAp = this.getControl("customcontrolap_app");
			authControlAp.setData(authUploadParam);
		}
	}

	/**
	 * Hands the config, the cached parameters and the flexKey list to the shared camera/upload
	 * plugin loader.
	 */
	private void loadUploadPlugin(Map<String, String> fpzsConfig, Map<String, Object> customParams, String flexKey) {
		CustomControl uploadCustomControlAp = this.getControl("customcontrolap_upload");
		InvoiceAttachCaremaService.loadPlugin(fpzsConfig, customParams, uploadCustomControlAp, flexKey);
	}

	/**
	 * Returns TRUE when the whole group should be hidden. The group-level permission
	 * ("mobile_attach" or "mobile_invoice") is checked first. When it is denied, the method
	 * returns early and leaves each operation control's visibility as it was. Otherwise each
	 * default key's visibility is set from its own permission, and any visible key makes the
	 * result FALSE. An empty key list returns TRUE.
	 */
	private Boolean initMobileFlex(JSONObject fpzsConfig, List<String> defaultConfigList, String flexType) {
		String entityId = getView().getEntityId();
		Map<String, String> permMap = FpzsConstant.createPermMap();
		Boolean allHide = true;
		if ("attach".equals(flexType)){
			String attachShowType = fpzsConfig.getString("mobile_attach");
			Boolean attachShowFlag = FpzsMainService.getPermissionResult(attachShowType, permMap.get("mobile_attach"), entityId);
			if (!attachShowFlag){
				return allHide;
			}
		}
		if("invoice".equals(flexType)){
			String invoiceShowType = fpzsConfig.getString("mobile_invoice");
			Boolean invoiceShowFlag = FpzsMainService.getPermissionResult(invoiceShowType, permMap.get("mobile_invoice"), entityId);
			if (!invoiceShowFlag){
				return allHide;
			}
		}
		for (String defaultConfig : defaultConfigList) {
			String showType = fpzsConfig.getString(defaultConfig);
			Boolean showFlag = FpzsMainService.getPermissionResult(showType, permMap.get(defaultConfig), entityId);
			getView().setVisible(showFlag, defaultConfig);
			if (showFlag){
				allHide = false;
			}
		}
		return allHide;
	}

}
