/*
 * Hands Runnables to one process-wide executor, created with the instance on the first getInstance
 * call; postTask returns at once, and a task starts only after the one queued before it has
 * finished.
 */
package app.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread that runs posted tasks in order.
 */
public final class PostingThread {

    private static PostingThread instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private PostingThread() {
    }

    /**
     * Synchronized so that two threads calling first at once cannot create two instances, each
     * with its own thread.
     */
    public static synchronized PostingThread getInstance() {
        if (instance == null) {
            instance = new PostingThread();
        }
        return instance;
    }

    public void postTask(Runnable task) {
        executor.execute(task);
    }
}
