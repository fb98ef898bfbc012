package com.galdara.taxi.common.utils;

import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void placeWithoutATownReadsWithoutIt() {
        ApiStructures.ObjectPlace place = new ApiStructures.ObjectPlace();
        place.Name = "ТРЦ Мега";
        place.StreetName = "улица Розыбакиева";
        place.House = "247";
        // The town "Алматы" is passed in but does not appear: a place gives only its name, street
        // and house.
        assertEquals("ТРЦ Мега, улица Розыбакиева, 247", Helper.getAddressString(new Address(place), "Алматы"));
    }
}
