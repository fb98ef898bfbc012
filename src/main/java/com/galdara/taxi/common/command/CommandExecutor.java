package com.galdara.taxi.common.command;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;

/**
 * Worker thread that repeatedly takes the highest-priority execution and runs it, unless it was
 * cancelled while it waited.
 */
public class CommandExecutor extends Thread {
    public static final String TAG = "YP: CommandExecutor";

    private final BlockingQueue<CommandExecution> queue;
    private final Context context;

    private volatile boolean quit = false;

    /**
     * @param context THREAD-SAFE it is necessary to understand what context you use in the command!!!?
     * @param queue   Priority queue must implement {@link java.util.concurrent.BlockingQueue }
     */
    public CommandExecutor(Context context, BlockingQueue<CommandExecution> queue) {
        super("YP: CommandExecutor");
        this.queue = queue;
        this.context = context;
    }

    /**
     * Stops this worker: sets the quit flag and interrupts the thread.
     */
    public void quit() {
        // The flag is set before the interrupt so the interrupted take() sees it and leaves the
        // loop.
        quit = true;
        interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

        while (!quit) {
            try {
                final CommandExecution<?> commandExecution = queue.take();

                // A cancelled execution is skipped without any further callback, because cancel()
                // has already delivered CANCELLED.
                if (!commandExecution.isCancelled()) {
                    try {
                        Object result = commandExecution.execute(context);
                        commandExecution.onResult(new CommandResult(result));
                    } catch (Throwable error) {
                        Log.d(TAG, "Command failed", error);
                        commandExecution.onResult(new CommandResult(error));
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt without quit is swallowed and the loop goes on.
                if (quit) {
                    return;
                }
            }
        }
    }
}
