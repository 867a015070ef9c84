/*
 * Fills the form's textfield with version text when new data is created. The text is read from the
 * classpath resource templates/rim_version.txt.
 */
package kd.imc.rim.formplugin.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;

import org.apache.commons.io.IOUtils;

public class VersionPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getModel().setValue("textfield", getVersion());
	}

	/**
	 * Returns null when the resource is absent, and wraps read failures in a KDException with code
	 * "0001".
	 */
	private synchronized static String getVersion() {
		try (InputStream inStream = ListConfigUtil.class.getClassLoader().getResourceAsStream("templates/rim_version.txt")) {
			if (null == inStream) {
				return null;
			}
			// Reads the whole file as UTF-8, so any trailing newline stays in the shown text.
			return IOUtils.toString(inStream, "utf-8");
		} catch (IOException ex) {
			throw new KDException(ex,new ErrorCode("0001",ResManager.loadKDString("获取版本失败", "VersionPlugin_0", "imc-rim-formplugin", new Object[0])), new Object[0]);
		}

	}

}
