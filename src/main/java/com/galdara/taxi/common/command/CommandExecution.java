package com.galdara.taxi.common.command;

import android.content.Context;
import android.os.Handler;

/**
 * Wraps a command with its callback, and makes sure that at most one outcome, a result or a
 * cancellation, is delivered.
 */
class CommandExecution<Result> implements Command<Result>, Cancellable {
    final Callback<Result> callback;
    final Handler callbackHandler;
    final Command<Result> command;
    final ResultDelivery resultDelivery;
    private volatile boolean cancelled = false;

    /**
     *
     * @param command      Executable class
     * @param delivery     Result delivery Instance
     * @param observer Wrapper to receive your delay call
     */
    /*package*/
    CommandExecution(Command<Result> command, ResultDelivery delivery, Callback<Result> observer, Handler callbackExecutor) {
        this.command = command;
        this.resultDelivery = delivery;
        this.callback = observer;
        this.callbackHandler = callbackExecutor;
    }

    /**
     * Fire and forget
     */
    CommandExecution(Command<Result> command) {
        this(command, null, null, null);
    }

    @Override
    public Class<Result> getResultType() {
        return command.getResultType();
    }

    @Override
    public Result execute(Context context) {
        return command.execute(context);
    }

    @Override
    public synchronized void cancel() {
        // The guard makes repeated cancel calls deliver CANCELLED only once.
        if (!cancelled) {
            if (command instanceof Cancellable) {
                ((Cancellable) command).cancel();
            }
            if (resultDelivery != null) {
                // CANCELLED carries no payload; delivery skips onSuccess and onError and only
                // calls complete().
                resultDelivery.deliveryResult(callback, callbackHandler, CommandResult.CANCELLED);
            }
            cancelled = true;
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void onResult(CommandResult result) {
        // The cancelled flag is reused as a "finished" flag, so a result that arrives after
        // cancel() is dropped, and a later cancel() becomes a no-op. The check and the set are
        // made under the same lock as cancel(), so only one of them delivers.
        if (!isCancelled()) {
            synchronized (this) {
                cancelled = true;
            }

            if (resultDelivery != null) {
                resultDelivery.deliveryResult(callback, callbackHandler, result);
            }
        }
    }

    @Override
    public int compareTo(Command another) {
        return command.compareTo(another);
    }
}
