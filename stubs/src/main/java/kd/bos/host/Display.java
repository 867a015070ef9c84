// Stand-in for the Kingdee Cosmic platform: what the pages show (messages, notifications, forms
// opened, data returned, results), in order, for the host to print.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Display {

    private static final List<String> LINES = new ArrayList<>();

    private Display() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    /** Takes the lines shown since the last call. */
    public static synchronized List<String> drain() {
        List<String> list = new ArrayList<>(LINES);
        LINES.clear();
        return list;
    }
}
