// Stand-in for the Kingdee Cosmic platform: the languages of a session.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
