/*
 * Carries one command outcome to ResultDelivery: a returned value, a thrown error, or the shared
 * CANCELLED marker, where both fields are null.
 */
package com.galdara.taxi.common.command;

import retrofit.RetrofitError;

class CommandResult {
    public static final CommandResult CANCELLED = new CommandResult();

    public final Throwable error;
    public final Object result;

    public final boolean cancelled;

    private CommandResult() {
        this(true, null, null);
    }

    CommandResult(Object result) {
        this(false, null, result);
    }

    CommandResult(Throwable throwable) {
        this(false, throwable, null);
    }

    private CommandResult(boolean cancelled, Throwable error, Object result) {
        this.cancelled = cancelled;
        this.error = error;
        this.result = result;
    }

    /**
     * CANCELLED also counts as success here because its error is null, so readers check cancelled
     * first.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public boolean isNetworkError() {
        return (error != null) && (error instanceof RetrofitError);
    }

    /**
     * Unchecked cast to the caller's type; a mismatch shows up as a ClassCastException where the
     * value is used.
     */
    public <Result> Result getResult() {
        return (Result) result;
    }
}
