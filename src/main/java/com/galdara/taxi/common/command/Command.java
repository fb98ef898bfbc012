/*
 * Unit of work run on a worker with a Context, yielding Result.
 */
package com.galdara.taxi.common.command;

import android.content.Context;

public interface Command<Result> extends Comparable<Command> {
    Result execute(Context context);

    Class<Result> getResultType();
}
