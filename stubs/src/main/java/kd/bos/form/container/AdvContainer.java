// Stand-in for the Kingdee Cosmic platform: a collapsible panel (its collapse is recorded as state).
package kd.bos.form.container;

public class AdvContainer extends Container {
}
