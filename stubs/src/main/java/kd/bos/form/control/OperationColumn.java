// Stand-in for the Kingdee Cosmic platform: an operation column of a grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
