/*
 * Shows a stored attachment in the form's custom control once the form's data is created. The file
 * path comes from the "fileUrl" custom show parameter and is used only if the attachment file
 * service reports that it exists. The control then gets a JSON payload with the page id, a flex
 * key, a timestamp, a display flag and a one-entry list of preview data.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class InvoicePreviewPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// If the parameter is absent or the file is missing, nothing is sent, so the control keeps
		// whatever it had.
		if (null != customParams && null != customParams.get("fileUrl")) {
			String url = customParams.get("fileUrl").toString();
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			if (fileService.exists(url)) {
				CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");

				// 设置自定义控件
				JSONObject map = new JSONObject();

				map.put("pageId", this.getView().getPageId());
				// java前端双向交互
				map.put("flexKey", "#invoice_flex_show");
				// The current millis make each payload differ, even when the same file is opened
				// twice.
				map.put("time", System.currentTimeMillis());
				List<Map<String, Object>> urlList = new ArrayList<Map<String, Object>>();
				HashMap<String, Object> urlMap = new HashMap<String, Object>();
				// Both branches fill the entry from the same preview helper; the file type only
				// picks the flag: "showOther" for a pdf, "showImage" for anything else.
				if (FileUtils.checkFileType(url, new String[] { "pdf" })) {
					Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
					urlMap.putAll(previewMap);
					map.put("displayFlag", "showOther");
				} else {
					Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
					urlMap.putAll(previewMap);
					map.put("displayFlag", "showImage");
				}
				// The list always holds exactly one map here.
				urlList.add(urlMap);
				map.put("list", urlList);
				customcontrol.setData(map);
			}
		}
	}
}
