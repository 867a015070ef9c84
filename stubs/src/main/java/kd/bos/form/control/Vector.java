// Stand-in for the Kingdee Cosmic platform: a control (Vector).
package kd.bos.form.control;

public class Vector extends Control {
}
