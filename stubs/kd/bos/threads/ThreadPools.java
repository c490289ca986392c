// Stand-in for the host platform's thread pools: each task runs on a daemon thread of its own,
// named by the pool. The threads started are kept, so that a test can wait for them to end.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadPools {

    private static final List<Thread> STARTED = new CopyOnWriteArrayList<>();

    public static void executeOnce(String poolName, Runnable task) {
        Thread thread = new Thread(task, poolName);
        thread.setDaemon(true);
        STARTED.add(thread);
        thread.start();
    }

    /**
     * Wakes the started threads from a sleep and waits up to the time for them to end: true when
     * none is left running.
     */
    public static boolean awaitTermination(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (Thread thread : STARTED) {
            thread.interrupt();
            thread.join(Math.max(1L, end - System.currentTimeMillis()));
            if (thread.isAlive()) {
                return false;
            }
            STARTED.remove(thread);
        }
        return true;
    }
}
