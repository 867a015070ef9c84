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

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        state("currentTab", tabKey);
    }
}
