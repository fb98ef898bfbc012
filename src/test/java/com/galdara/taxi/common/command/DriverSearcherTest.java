package com.galdara.taxi.common.command;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.common.api.RestApiService;
import com.galdara.taxi.common.network.NetworkCommandDispatcher;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Listener callbacks are collected into errors and found, so each test can wait on their count and
 * then check their contents.
 */
public class DriverSearcherTest extends AppTestBase {
    private final List<String> errors = new ArrayList<>();
    private final List<ApiStructures.OrderEstimatedDriver[]> found = new ArrayList<>();
    private DriverSearcher searcher;

    @After
    public void stopSearch() {
        // Stops any search the test started, whether the test passed or failed.
        if (searcher != null) searcher.stopSearch();
    }

    /** Registers, and searches for the drivers of order id, placed on this phone. */
    private void searchFor(int id) {
        registerFromSim();
        waitFor("towns saved", () -> UserInfo.getInstance(app).isTownsSaved());
        UserInfo.getInstance(app).newOrder();
        UserInfo.getInstance(app).getOrder().setId(id);
        searcher = new DriverSearcher(activity, new DriverSearcher.OnDriverSearchListener() {
            @Override
            public void onDriversFound(ApiStructures.OrderEstimatedDriver[] drivers) {
                found.add(drivers);
            }

            @Override
            public void onError(Throwable e, boolean isNetworkError) {
                // Network errors are recorded as "network" and not as their message, so tests can
                // tell them apart from the server's own refusals.
                errors.add(isNetworkError ? "network" : e.getMessage());
            }
        });
    }

    /** Sends the app's API calls to the given server from now on. */
    private void useServer(String host) {
        NetworkCommandDispatcher.getInstance(app).registerService(RestApiService.class, host);
    }

    @Test
    public void repliesWithoutTheirResponseAreToldAsErrors() throws Exception {
        // Order id 5 does not need to exist, because the failing server gives every call the same
        // answer.
        searchFor(5);
        // A server that answers every call with an error and no Response.
        try (AutoCloseable failing = serverReplying(body -> "{\"Result\":\"ServerError\",\"Reason\":\"Try later\"}")) {
            searcher.addOrder();
            // One tick of the driver choice: order info, drivers and status.
            searcher.setSearchState(DriverSearcher.SearchState.CAR_SEARCH);
            searcher.resumeSearch();
            // One error comes from addOrder, and one comes from each of the three calls in the
            // tick.
            waitFor("four errors", () -> errors.size() == 4);
        }
        // Each error carries the server's Reason, not a generic message.
        assertEquals(Collections.nCopies(4, "Try later"), errors);
    }

    @Test
    public void failedOrderInfoIsToldAndAskedForAgain() {
        searchFor(placeOrderOnServer("{CarClass:'Standard'}"));
        // Port 1 on localhost leaves the call with nowhere to connect, so it fails as a network
        // error.
        useServer("http://localhost:1");
        searcher.getOrderInfoById(UserInfo.getInstance(app).getOrder().getId());
        waitFor("the error", () -> errors.size() == 1);
        assertEquals("network", errors.get(0));

        // Pointing back at the real server shows that the search recovers after a failed order
        // info.
        useServer(app.getString(R.string.server_url));
        searcher.setSearchState(DriverSearcher.SearchState.CAR_SEARCH);
        searcher.resumeSearch();
        pollUntil("the drivers", () -> !found.isEmpty());
        assertTrue(found.get(0).length > 0);
    }
}
