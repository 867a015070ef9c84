// Stand-in for the Kingdee Cosmic platform: a tab control; its items are its tab pages. The
// current tab is the first item until one is activated; the host chooses a page (tabSelected).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    private String currentTab;

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        state("currentTab", tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The host's choice of a tab page: it becomes current, then tabSelected. */
    public void select(String tabKey) {
        activeTab(tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
