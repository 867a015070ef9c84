// Stand-in for the Kingdee Cosmic platform: a tab control; its items are its tab pages.
package kd.bos.form.container;

public class Tab extends Container {
}
