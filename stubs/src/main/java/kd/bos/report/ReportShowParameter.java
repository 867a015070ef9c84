// Stand-in for the Kingdee Cosmic platform: what to open as a report form.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
