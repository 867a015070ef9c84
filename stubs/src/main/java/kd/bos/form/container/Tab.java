// Stand-in for the Kingdee Cosmic platform: a tab control; its items are its tab pages. The
// current tab is the first item until one is activated.
package kd.bos.form.container;

public class Tab extends Container {

    private String currentTab;

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    private final java.util.List<kd.bos.form.control.events.TabSelectListener> listeners = new java.util.ArrayList<>();

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        state("currentTab", tabKey);
    }

    /** The host's click on a tab page: it becomes current and the listeners hear it. */
    public void select(String tabKey) {
        activeTab(tabKey);
        for (kd.bos.form.control.events.TabSelectListener l : new java.util.ArrayList<>(listeners)) {
            l.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, tabKey));
        }
    }
}
