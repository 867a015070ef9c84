// Stand-in for the Kingdee Cosmic platform: how serious a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
