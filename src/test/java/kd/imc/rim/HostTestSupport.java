package kd.imc.rim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.host.Display;
import kd.bos.host.Host;
import kd.bos.host.Store;

/**
 * Runs the host's commands on an empty store, as the README's scripts do.
 */
public abstract class HostTestSupport {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    protected Host host;

    @BeforeEach
    void newHost() {
        // a gated page's background work, started by a test itself, ends before the next test's store
        kd.bos.threads.ThreadPools.awaitIdle(30000);
        Store.get().reset();
        Display.drain();
        // Autoflush makes every printed line visible to output() at once. The buffer keeps
        // everything since this host was created.
        host = new Host(new PrintStream(buffer, true));
    }

    /** Runs commands; each must succeed. */
    protected void run(String... commands) {
        for (String c : commands) {
            // The message is built only on failure and carries the whole output so far.
            assertTrue(host.run(c), () -> "command failed: " + c + "\n" + output());
        }
    }

    protected String output() {
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
