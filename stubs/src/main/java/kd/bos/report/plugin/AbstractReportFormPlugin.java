// Stand-in for the Kingdee Cosmic platform: the base of report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
}
