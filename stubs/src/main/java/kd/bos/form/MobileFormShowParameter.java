// Stand-in for the Kingdee Cosmic platform: what a mobile form opens with.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
