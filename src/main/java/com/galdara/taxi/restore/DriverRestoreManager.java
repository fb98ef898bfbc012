package com.galdara.taxi.restore;

import com.galdara.taxi.models.ApiStructures;

import java.util.HashMap;

public class DriverRestoreManager {
    /**
     * Keyed by driver id; one driver object per id.
     */
    private HashMap<Integer, ApiStructures.OrderEstimatedDriver> mDrivers;//<id водителя, объект водителя>, предложившего оценку



}
