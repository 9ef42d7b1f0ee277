/*
 * Owns the priority queue and the single dispatcher thread that drains it, and stamps each added
 * request with a rising sequence number so that requests of equal priority keep their insertion
 * order.
 */
package oblaria.internal.network;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class RequestQueue {

    private final AtomicInteger sequenceGenerator = new AtomicInteger();
    private final PriorityBlockingQueue<Request> networkQueue = new PriorityBlockingQueue<Request>();
    private RequestDispatcher dispatcher;

    /**
     * Any earlier dispatcher is stopped first. The new one uses the same queue, so requests still
     * waiting survive a restart.
     */
    public void start() {
        stop();
        dispatcher = new RequestDispatcher(networkQueue);
        dispatcher.start();
    }

    public void stop() {
        if (dispatcher != null) {
            dispatcher.quit();
        }
    }

    public void shutDown() {
        stop();
        dispatcher = null;
        // Unlike stop, this also drops every request still waiting.
        networkQueue.clear();
    }

    RequestDispatcher getDispatcher() {
        return dispatcher;
    }

    public int size() {
        return networkQueue.size();
    }

    public Request add(Request request) {
        // The sequence must be set before the request enters the queue, because compareTo reads it
        // while the request is inserted.
        networkQueue.add(request.setSequence(sequenceGenerator.incrementAndGet()));
        return request;
    }

    public boolean cancel(Request request) {
        // Succeeds only while the request is still waiting. A request already taken by the
        // dispatcher is not affected.
        return networkQueue.remove(request);
    }

}
