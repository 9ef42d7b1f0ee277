/*
 * Runs one background thread that takes Requests from the shared priority queue in order and runs
 * each through a new RequestConnection. A request whose execute returns true is put back in the
 * same queue for a second try.
 */
package oblaria.internal.network;

import android.os.Process;

import oblaria.internal.utils.Logger;

import java.util.concurrent.PriorityBlockingQueue;

final class RequestDispatcher extends Thread {

    private final PriorityBlockingQueue<Request> queue;
    private volatile boolean shouldQuit = false;

    public RequestDispatcher(PriorityBlockingQueue<Request> queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            Request request;
            try {
                // An interrupt wakes take. The loop exits only if quit set shouldQuit first;
                // otherwise it waits again.
                request = queue.take();
            } catch (InterruptedException e) {
                if (shouldQuit) return;
                continue;
            }
            boolean shouldRetry = new RequestConnection().execute(request);
            if(shouldRetry) {
               Logger.d("Retrying request - adding to queue.");
                // The request keeps its old sequence, so it sorts ahead of normal requests that
                // were added after it.
                queue.add(request);
            }
        }
    }

    public void quit() {
        shouldQuit = true;
        interrupt();
    }

}
