// Stand-in for the Kingdee Cosmic platform: the client side of a page; calls on controls are recorded by the view.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.invokeControlMethod(key, methodName, args);
    }
}
