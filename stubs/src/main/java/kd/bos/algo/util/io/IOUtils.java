// Stand-in for the Kingdee Cosmic platform: stream helpers.
package kd.bos.algo.util.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    private IOUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // quietly
        }
    }
}
