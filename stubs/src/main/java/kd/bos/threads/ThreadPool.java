// Stand-in for the Kingdee Cosmic platform: a named pool of a fixed number of threads of this JVM.
// A task runs with the submitter's RequestContext; the host waits for it like for ThreadPools' tasks.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext ctx = RequestContext.get();
        ThreadPools.started();
        return executor.submit(() -> {
            try {
                RequestContext.copyAndSet(ctx);
                return task.call();
            } finally {
                ThreadPools.ended();
            }
        });
    }

    public void execute(Runnable task) {
        submit(() -> {
            task.run();
            return null;
        });
    }
}
