/*
 * Serializes operations on one handler thread, using running as the only shared state and checking
 * it only under the object's lock. add() appends to waiting and posts runNext() when nothing is
 * running. runNext() takes the head, calls operate() outside the lock, and then either finishes at
 * once or arms the operation's time-out. satisfy() and the time-out both end an operation through
 * finish(), which posts the next runNext() rather than calling it.
 */
package com.pelvebex.operation;

import android.os.Handler;

import java.util.LinkedList;
import java.util.Objects;

/**
 * Runs operations one at a time, in the order added, on the handler's thread. An operation whose
 * operate() returns true holds the queue until satisfy() names its SATISFY_TYPE and ID, or until
 * its TIME_OUT in milliseconds has passed. Moving on is always posted to the handler, so satisfy()
 * and add() may be called from any thread, and from inside operate() itself.
 */
public class OperationQueue {

    private final Handler handler;
    private final LinkedList<Operation> waiting = new LinkedList<>();
    private Operation running;

    public OperationQueue(Handler handler) {
        this.handler = handler;
    }

    public synchronized void add(Operation operation) {
        waiting.add(operation);
        if (running == null) {
            // Two add() calls before the post runs give two posts; the second finds running set
            // and returns at the guard in runNext().
            handler.post(this::runNext);
        }
    }

    /**
     * Ends the running operation's wait when both its type and its ID match; otherwise does
     * nothing.
     */
    public synchronized void satisfy(int type, String id) {
        if (running == null || running.SATISFY_TYPE != type || !Objects.equals(running.ID, id)) {
            return;
        }
        finish();
    }

    /**
     * Drops every operation still waiting to run; the running one and those added later go on.
     */
    public synchronized void removeTasks() {
        waiting.clear();
    }

    private void runNext() {
        final Operation operation;
        synchronized (this) {
            if (running != null || waiting.isEmpty()) {
                return;
            }
            operation = waiting.poll();
            running = operation;
        }

        // Runs outside the lock so that other threads can call add() or satisfy() while a long
        // operate() is in progress.
        boolean wait = operation.operate();

        synchronized (this) {
            // A satisfy() that arrived inside operate() has already moved on.
            if (running != operation) {
                return;
            }
            if (wait) {
                // Once satisfied, a later operation runs: this time-out then does nothing.
                handler.postDelayed(() -> {
                    synchronized (OperationQueue.this) {
                        if (running == operation) {
                            finish();
                        }
                    }
                }, operation.TIME_OUT);
            } else {
                finish();
            }
        }
    }

    private void finish() {
        // Always reached by a post, never by a direct call, so an operation's operate() never runs
        // nested inside another's.
        running = null;
        handler.post(this::runNext);
    }
}
