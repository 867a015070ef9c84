// Stand-in for the Kingdee Cosmic platform: the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Conflict
}
