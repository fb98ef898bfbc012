/*
 * Holds a driver's state and car details as plain fields, close to
 * ApiStructures.OrderEstimatedDriver. It adds the last GPS position and request time, and it keeps
 * CarModelYear as an int where that class uses a string.
 */
package com.galdara.taxi.models;

import java.util.Date;

public class DriverInfo {

    public Enums.DriverShiftStt DriverStatus;
    public int EstimatedDurationToStartPoint;
    public Enums.Gender DriverGender;
    public int LinearDistanceToStartPoint;
    public int ProviderId;
    public String CarMakerModel;
    public int DriverId;
    public String CarColorName;
    public int CarModelYear;
    public String CarNumber;
    public String DriverName;
    public String DriverWorkPhone;
    public int DriverWorkingPeriod;
    public Date LastGPSReq;
    public String DriverFirstName;
    public double GPSLon;
    public double GPSLat;
    public String DriverLastName;
    public Enums.OrderAssignmentToDriverStt AssignmentStatus;
    public int DriverSign;

}
