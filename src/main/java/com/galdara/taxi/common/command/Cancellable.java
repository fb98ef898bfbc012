package com.galdara.taxi.common.command;

/**
 * Cancelling a command that is already running only takes effect if its execute() polls the flag.
 */
public interface Cancellable {
    /**
     * If `isCancelled()` call in `execute()` command can cancel itself inside
     */
    void cancel();
}
