// Stand-in for the Kingdee Cosmic platform: the search box of a mobile list.
package kd.bos.list;

import kd.bos.form.control.Control;

public class MobileSearch extends Control {
}
