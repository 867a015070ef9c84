// Stand-in for the Kingdee Cosmic platform: thread pools. Tasks run on daemon threads of this JVM;
// the ...IncludeRequestContext variants hand the caller's RequestContext on. The host waits until
// every task has ended (awaitIdle) before it prints what a command did.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-pool");
        t.setDaemon(true);
        return t;
    });

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }

    static void started() {
        RUNNING.incrementAndGet();
    }

    static void ended() {
        synchronized (RUNNING) {
            RUNNING.decrementAndGet();
            RUNNING.notifyAll();
        }
    }

    public static void executeOnce(String name, Runnable task) {
        submit(name, null, task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        submit(name, RequestContext.get(), task);
    }

    private static void submit(String name, RequestContext ctx, Runnable task) {
        RUNNING.incrementAndGet();
        POOL.execute(() -> {
            try {
                if (ctx != null) {
                    RequestContext.copyAndSet(ctx);
                }
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("task " + name + " failed", e);
            } finally {
                synchronized (RUNNING) {
                    RUNNING.decrementAndGet();
                    RUNNING.notifyAll();
                }
            }
        });
    }

    /** Waits until no task runs (tasks may start others); false when the time ran out. */
    public static boolean awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (RUNNING) {
            while (RUNNING.get() > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    RUNNING.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }
}
