package com.galdara.taxi.models;

import com.galdara.taxi.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UserInfoTest extends AppTestBase {

    @Test
    public void ordersAfterARestartCarryTheNameGivenAtRegistration() {
        registerFromSim();
        UserInfo restarted = new UserInfo(app);
        restarted.newOrder();
        assertEquals("Асель", restarted.getOrder().getOrderInfo().Client.Name);
    }
}
