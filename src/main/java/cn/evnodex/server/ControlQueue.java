/*
 * Bounds concurrent control requests with a semaphore: admit hands out a Ticket without blocking,
 * or null when every slot is taken, and closing the ticket returns its slot. A ticket moves once
 * from waiting to either started, if begin runs before its deadline, or expired; close ends it in
 * any stage.
 */
package cn.evnodex.server;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class ControlQueue {
    private final Semaphore slots;

    ControlQueue(int capacity) {
        slots = new Semaphore(capacity);
    }

    Ticket admit(long timeoutNanos) {
        return slots.tryAcquire() ? new Ticket(System.nanoTime() + timeoutNanos) : null;
    }

    final class Ticket implements AutoCloseable {
        private final long deadline;
        // 0 waiting, 1 started, 2 expired, 3 closed
        private final AtomicInteger stage = new AtomicInteger();
        private final AtomicBoolean closed = new AtomicBoolean();

        Ticket(long deadline) {
            this.deadline = deadline;
        }

        boolean begin() {
            // The subtraction keeps the deadline comparison correct when nanoTime wraps; a ticket
            // already expired or closed cannot begin.
            return System.nanoTime() - deadline <= 0 && stage.compareAndSet(0, 1);
        }

        boolean expire() {
            return stage.compareAndSet(0, 2);
        }

        @Override
        public void close() {
            // Setting stage 3 first blocks any later begin or expire, and the closed flag makes
            // repeated close calls release the slot only once.
            stage.set(3);
            if (closed.compareAndSet(false, true)) slots.release();
        }
    }
}
