package com.galdara.taxi.common.command;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Simplified realization of the Work Queue design pattern.
 * <p/>
 * - Simplifying asynchronous execution calls of {@link Command} with results delivered to a {@link Callback}.
 * - Support threads pool
 * - Queue runs until `dispose()` call
 * - Uses {@link java.util.concurrent.PriorityBlockingQueue } to order the queued commands.
 */
public class CommandDispatcher {
    public static final String TAG = "YP: CommandDispatcher";
    private static final int DEFAULT_COMMAND_WORKER_THREAD_POOL_SIZE = 6;
    private static final Object instanceLock = new Object();
    private static CommandDispatcher instance;
    private final Context context;
    private final CommandExecutor[] executors;
    private ResultDelivery resultDelivery;
    private BlockingQueue<CommandExecution> commandQueue;

    /**
     * Lazily creates one shared dispatcher under instanceLock; later context arguments are ignored
     * once it exists.
     */
    public static CommandDispatcher getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new CommandDispatcher(context);
            }
            return instance;
        }
    }

    /**
     * Initializing the queue discipline. Start threads pool.
     */
    private CommandDispatcher(Context context) {
        this(context, DEFAULT_COMMAND_WORKER_THREAD_POOL_SIZE);
    }

    public CommandDispatcher(Context context, int threadPoolSize) {
        // Keeps the application context so that workers do not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.executors = new CommandExecutor[threadPoolSize];
        // Worker threads start here, so the queue and delivery must exist before any dispatch. A
        // pool size of zero leaves commands queued forever.
        initialize();
    }

    /**
     * Stop threads pool and clear the queue of the shared instance.
     */
    public static void destroy() {
        synchronized (instanceLock) {
            if (instance != null) {
                instance.dispose();
                // Clearing the reference lets the next getInstance build a fresh dispatcher with
                // new threads.
                instance = null;
            }
        }
    }

    void initialize() {
        this.resultDelivery = new ResultDelivery();
        this.resultDelivery.initialize();

        // The queue orders executions through CommandExecution.compareTo, which defers to the
        // wrapped command.
        this.commandQueue = new PriorityBlockingQueue<>(); // priority синхронизация

        for (int i = 0; i < executors.length; i++) {
            executors[i] = new CommandExecutor(context, commandQueue);
            executors[i].start();
        }
    }

    /**
     * After dispose the queue and delivery are null, so any later dispatch throws
     * NullPointerException. Queued commands are dropped without a callback.
     */
    public void dispose() {
        for (int i = 0; i < executors.length; i++) {
            if (executors[i] != null) {
                // quit() interrupts a worker blocked in take(); a command that is already
                // executing still runs to its end.
                executors[i].quit();
                executors[i] = null;
            }
        }

        // Cleared commands never run and never reach their callbacks.
        commandQueue.clear();
        commandQueue = null;

        resultDelivery.dispose();
        resultDelivery = null;
    }

    /**
     * The simplest dispatch Command. For the case suitable with no need to catch up or error handling.
     *
     * @param command Executable event
     */
    public <Result> Cancellable dispatch(Command<Result> command) {
        return dispatch(command, null, null);
    }

    public <Result> Cancellable dispatch(Command<Result> command, Callback<Result> observer) {
        return dispatch(command, observer, null);
    }

    /**
     * Dispatch Command with a possibility of callback parameter handle observing.
     * If observer is null - the simplest dispatch Command.
     * On dispatch Command came to `queue`, and then the command proceedings Command in thread pool.
     *
     * @param command     Executable event
     * @param observer    The event handler callback
     * @param handler     Handler on which `callback` is called.
     *                    If null, Callback is called in the main thread.
     * @param <Result>    Type of the result produced by {@code command}
     */
    public <Result> Cancellable dispatch(Command<Result> command, Callback<Result> observer, Handler handler) {
        CommandExecution<Result> execution;
        // Without an observer no ResultDelivery is attached, so results and cancellations are
        // discarded.
        if (observer != null) {
            execution = new CommandExecution<Result>(command, resultDelivery, observer, handler);
        } else {
            execution = new CommandExecution<Result>(command);
        }
        commandQueue.add(execution);
        // The execution is returned so the caller can cancel it while it is queued or running.
        return execution;
    }
}
