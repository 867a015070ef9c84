// Stand-in for the Kingdee Cosmic platform: the client side of a page, for calls on its controls.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
