package com.galdara.taxi.common.command;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandDispatcherTest {

    /** Records what reaches it, in order. */
    static class Recorder implements Callback<String> {
        /**
         * Filled from callbacks that await delivers by idling the main looper.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(String result) {
            events.add("success " + result);
        }

        @Override
        public void onError(Throwable e, boolean isNetworkError) {
            events.add("error " + e.getClass().getSimpleName() + " network=" + isNetworkError);
        }

        @Override
        public void complete() {
            events.add("complete");
        }

        List<String> await() throws InterruptedException {
            // Waits up to five seconds for complete. The events so far are returned either way, so
            // a failing assertion shows what did arrive.
            for (int i = 0; i < 500 && !events.contains("complete"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return events;
        }
    }

    static Command<String> command(final RuntimeException thrown) {
        return new AbstractCommand<String>() {
            @Override
            public String execute(Context context) {
                if (thrown != null) throw thrown;
                return "done";
            }

            @Override
            public Class<String> getResultType() {
                return String.class;
            }
        };
    }

    @Test
    public void resultReachesCallbackThenComplete() throws Exception {
        Recorder recorder = new Recorder();
        // One worker thread runs the command.
        new CommandDispatcher(RuntimeEnvironment.getApplication(), 1).dispatch(command(null), recorder);
        // complete comes last, after the result.
        assertEquals(List.of("success done", "complete"), recorder.await());
    }

    @Test
    public void cancelledCommandDeliversOnlyComplete() throws Exception {
        Recorder recorder = new Recorder();
        // No worker threads: the command stays queued until it is cancelled.
        new CommandDispatcher(RuntimeEnvironment.getApplication(), 0).dispatch(command(null), recorder).cancel();
        // A cancelled command gets neither success nor error, only complete.
        assertEquals(List.of("complete"), recorder.await());
    }

    @Test
    public void onlyRetrofitErrorsAreNetworkErrors() throws Exception {
        // One dispatcher with a single worker serves both commands in turn.
        CommandDispatcher dispatcher = new CommandDispatcher(RuntimeEnvironment.getApplication(), 1);
        Recorder plain = new Recorder();
        dispatcher.dispatch(command(new IllegalStateException()), plain);
        assertEquals(List.of("error IllegalStateException network=false", "complete"), plain.await());

        Recorder retrofit = new Recorder();
        // Only this RetrofitError is reported with isNetworkError true; the IllegalStateException
        // above is reported with false.
        dispatcher.dispatch(command(RetrofitError.networkError("http://localhost/Client", new IOException())), retrofit);
        assertEquals(List.of("error RetrofitError network=true", "complete"), retrofit.await());
    }
}
