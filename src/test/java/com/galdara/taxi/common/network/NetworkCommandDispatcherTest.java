package com.galdara.taxi.common.network;

import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.models.Enums;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkCommandDispatcherTest {

    @Test
    public void innerResponseIsReadFromItsJsonString() {
        // The outer Response field holds JSON as a string, and that string is parsed again into
        // the inner reply type.
        String json = "{\"Result\":\"Success\",\"Response\":\"{\\\"Result\\\":\\\"Success\\\",\\\"Status\\\":\\\"CarOnRoad\\\","
                + "\\\"SubStatus\\\":\\\"CarOnRoadDriverConfirmed\\\",\\\"CarCurrentGPSlat\\\":43.25}\"}";
        Response.OrderStatusQueryResponse reply = NetworkCommandDispatcher.getGson().fromJson(json, Response.OrderStatusQueryResponse.class);
        assertTrue(reply.Response.isSuccess());
        assertEquals(Enums.OrderStt.CarOnRoad, reply.Response.Status);
        assertEquals(Enums.OrderSubStt.CarOnRoadDriverConfirmed, reply.Response.SubStatus);
        assertEquals(43.25, reply.Response.CarCurrentGPSlat, 0);
    }

    @Test
    public void innerDatesAndShiftStatesUseTheServerForms() throws Exception {
        // DriverStatus arrives as a number, and LastGPSReq arrives as text with a 'T' and no time
        // zone.
        String json = "{\"Response\":\"{\\\"Drivers\\\":[{\\\"DriverStatus\\\":2,\\\"LastGPSReq\\\":\\\"2026-08-01T15:04:05\\\"},"
                + "{\\\"DriverStatus\\\":0,\\\"LastGPSReq\\\":\\\"yesterday\\\"}]}\"}";
        Response.AvailableDriversQueryResponse reply = NetworkCommandDispatcher.getGson().fromJson(json, Response.AvailableDriversQueryResponse.class);
        // The number 2 maps to DriverShiftStt.Dining.
        assertEquals(Enums.DriverShiftStt.Dining, reply.Response.Drivers[0].DriverStatus);
        // SimpleDateFormat parses in the default time zone, so the expected date is local time,
        // like the parsed one.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-08-01 15:04:05"), reply.Response.Drivers[0].LastGPSReq);
        // An unreadable date gives null instead of failing the reply.
        assertNull(reply.Response.Drivers[1].LastGPSReq);
    }

    /**
     * The inner Response must be a string: an object there throws instead of giving an empty
     * reply.
     */
    @Test(expected = JsonParseException.class)
    public void innerResponseAsAnObjectFailsTheReply() {
        NetworkCommandDispatcher.getGson().fromJson("{\"Response\":{\"Id\":5}}", Response.AddNewOrderResponse.class);
    }
}
