package com.galdara.taxi.common.command;

/**
 * Base realisation of a cancellable Command.
 *
 * @see Command
 */
public abstract class AbstractCommand<Result> implements Command<Result>, Cancellable {
    /**
     * Volatile so a worker thread reading the flag inside execute() sees a cancel() made from
     * another thread.
     */
    private volatile boolean cancelled = false;

    /**
     * All commands have equal priority by default.
     */
    @Override
    public int compareTo(Command another) {
        // Returning 0 makes every command equal in the priority queue, so the order among them is
        // not defined.
        return 0;
    }

    /**
     * If `isCancelled()` call in `execute()` command can cancel itself inside
     */
    @Override
    public synchronized void cancel() {
        cancelled = true;
    }


    public synchronized boolean isCancelled() {
        return cancelled;
    }
}
