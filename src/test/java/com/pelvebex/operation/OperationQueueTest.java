/*
 * Drives OperationQueue on Robolectric's paused main looper, so nothing runs until idleFor()
 * advances it. Each operation records its ID in ran when operate() runs, and the tests compare
 * that list after each idle. Together they check ordering, matching on type and ID, re-entrant
 * calls from inside operate(), the time-out and removeTasks().
 */
package com.pelvebex.operation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OperationQueueTest {

    private final List<String> ran = new ArrayList<>();
    /**
     * Bound to the main looper, so idleFor() alone decides when the posted steps run.
     */
    private final OperationQueue queue = new OperationQueue(new Handler(Looper.getMainLooper()));

    private Operation op(String id, boolean waits) {
        return new WriteOperation() {
            @Override
            protected boolean operate() {
                // ID is set only when operate() runs, which is early enough because satisfy()
                // compares it only while the operation is running.
                ID = id;
                ran.add(id);
                return waits;
            }
        };
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertRan(String... ids) {
        assertEquals(Arrays.asList(ids), ran);
    }

    @Test
    public void runsInOrderAndGoesOnAtOnceWhenNotWaiting() {
        queue.add(op("a", false));
        queue.add(op("b", false));
        queue.add(op("c", false));
        assertRan();
        // A zero idle still runs every post now due, including the ones finish() makes along the
        // way, so all three run in one call.
        idleFor(0);
        assertRan("a", "b", "c");
    }

    @Test
    public void waitEndsOnlyOnMatchingTypeAndId() {
        queue.add(op("a", true));
        queue.add(op("b", false));
        idleFor(0);
        queue.satisfy(WriteOperation.SATISFY_TYPE, "b");
        // Right ID with the wrong type; the line before had the right type with the wrong ID.
        // Neither ends a's wait.
        queue.satisfy(ConnectOperation.SATISFY_TYPE, "a");
        idleFor(0);
        assertRan("a");
        queue.satisfy(WriteOperation.SATISFY_TYPE, "a");
        // satisfy() only posts the next step, so b has not run until the looper is idled.
        assertRan("a");
        idleFor(0);
        assertRan("a", "b");
    }

    @Test
    public void satisfyAndAddFromInsideOperate() {
        queue.add(new WriteOperation() {
            @Override
            protected boolean operate() {
                ID = "a";
                ran.add(ID);
                queue.satisfy(SATISFY_TYPE, ID);
                queue.add(op("b", false));
                return true;
            }
        });
        idleFor(0);
        assertRan("a", "b");
    }

    @Test
    public void unsatisfiedOperationGoesOnAfterItsOwnTimeOut() {
        queue.add(op("a", true));
        queue.add(op("b", true));
        queue.add(op("c", false));
        idleFor(500);
        queue.satisfy(WriteOperation.SATISFY_TYPE, "a");
        idleFor(0);
        assertRan("a", "b");
        // a's time-out would have ended at 1000 ms; b's ends at 1500 ms.
        idleFor(999);
        assertRan("a", "b");
        idleFor(1);
        assertRan("a", "b", "c");
    }

    @Test
    public void removeTasksDropsWaitingOnesAndLaterOnesRun() {
        queue.add(op("a", true));
        queue.add(op("b", false));
        idleFor(0);
        // Drops the waiting b while a is still running; c is added afterwards and so still runs
        // once a is satisfied.
        queue.removeTasks();
        queue.add(op("c", false));
        queue.satisfy(WriteOperation.SATISFY_TYPE, "a");
        idleFor(0);
        assertRan("a", "c");
    }
}
