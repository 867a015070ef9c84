// Stand-in for the Kingdee Cosmic platform: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);
}
