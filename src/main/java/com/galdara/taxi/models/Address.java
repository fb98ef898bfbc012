/*
 * Holds one pickup or destination address, which ORMLite stores as a row of the address table and
 * which is passed around as Serializable. Each data source has its own constructor: a point of
 * interest, a reverse-geocoded GPS result and a street. Each of these sets the type code and
 * builds an id that starts with the source prefix, so rows from different sources never share a
 * key, while the name and type constructor covers the remaining cases. The display methods build
 * text from street, house and name, and equals compares only street and house.
 */
package com.galdara.taxi.models;

import android.location.Location;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Address implements Serializable {
    /**
     * Type codes stored in the type column. AddressDAO writes 4 and 3 as literals for object and
     * street rows, so these values must stay in step with it.
     */
    public static final transient int TYPE_FAKE = 5;
    public static final transient int TYPE_OBJECT = 4;
    public static final transient int TYPE_STREET = 3;
    public static final transient int TYPE_HISTORY = 2;
    public static final transient int TYPE_GPS = 1;
    /**
     * Id prefixes that keep keys from different sources apart; for example, STREET_ plus street
     * code 17 gives STREET_17.
     */
    public static final transient String GPS = "GPS_";
    public static final transient String OBJECT_PLACE = "OBJECT_PLACE_";
    public static final transient String STREET = "STREET_";
    /**
     * Primary key. Insert-or-replace in AddressDAO and createOrUpdate overwrite any row that has
     * the same id.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String street;

    @DatabaseField
    public String streetId;

    @DatabaseField
    public String house;

    @DatabaseField
    public String porch;

    @DatabaseField
    public String flat;

    @DatabaseField
    public String info;
    @DatabaseField
    public int townId;
    @DatabaseField
    public String townName;
    @DatabaseField
    public int type;

    @DatabaseField
    public double latitude;
    @DatabaseField
    public double longitude;

    public Address() {}

    public Address(ApiStructures.ObjectPlace objectPlace) {
        // The id is OBJECT_PLACE_ plus the record id, the same form that
        // AddressDAO.insertAllObjects writes, so both paths refer to the same row.
        setId(OBJECT_PLACE + objectPlace.RecordId);
        setName(objectPlace.Name);
        setStreet(objectPlace.StreetName);
        setNumberHouse(objectPlace.House);
        latitude = objectPlace.GPSLat;
        longitude = objectPlace.GPSLon;
        type = Address.TYPE_OBJECT;
    }

    public Address(ApiStructures.AddressInfo addressInfo) {

        // The key is the street id and the house; for example, street id 12 and house 5a give
        // GPS_12_5a, so two lookups of the same building map to one id.
        this.id = GPS + addressInfo.StreetId + "_" + addressInfo.House;
        this.townId = addressInfo.TownId;
        this.townName = addressInfo.TownName;
        this.street = addressInfo.StreetName;
        this.streetId = addressInfo.StreetId;
        this.house = addressInfo.House;
        this.type = Address.TYPE_GPS;

    }

    public Address(ApiStructures.Street streetInfo) {
        // Uses the same STREET_ id form as AddressDAO.insertAllStreets, so an address built here
        // matches the row that bulk insert wrote.
        setId(STREET + streetInfo.Code);
        setStreet(streetInfo.Name);
        setTown(streetInfo.townName);
        streetId = streetInfo.Code;
        type = Address.TYPE_STREET;

    }

    public Address(String name, int type) {
        // Sets only name and type; every other field, the id included, keeps its default.
        this.name = name;
        this.type = type;
    }

    @Override
    public Address clone() {

        // Builds a new instance field by field instead of calling super.clone, so the class needs
        // no Cloneable. Any persisted field added later must also be copied here, and strings are
        // shared as references.
        Address address = new Address();
        address.id = this.id;
        address.name = this.name;
        address.townId = this.townId;
        address.townName = this.townName;
        address.street = this.street;
        address.streetId = this.streetId;
        address.house = this.house;
        address.porch = this.porch;
        address.flat = this.flat;
        address.info = this.info;
        address.latitude = this.latitude;
        address.longitude = this.longitude;
        address.type = this.type;
        return address;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        // Returns an empty string for a null street, so the display builders and the history
        // delete query in AddressDAO never receive null.
        return street != null ? street : "";
    }

    public void setStreet(String street) {
        this.street = street;
    }


    public String getNumberHouse() {
        return house;
    }

    public void setNumberHouse(String numberOfHouse) {
        house = numberOfHouse;
    }


    public String getObjectName() {
        // Returns empty rather than null, so toString can test it with TextUtils.isEmpty.
        return name != null ? getName() : "";
    }

    public String getObjectAddress() {
        // Street first, then house: street Main and house 5 give "Main, 5", while a null or empty
        // house gives just "Main".
        StringBuilder builder = new StringBuilder();
        builder.append(getStreet());

        if (!TextUtils.isEmpty(house)) {
            builder.append(", ")
                    .append(this.house);
        }
        return builder.toString();
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        // The name is added as a prefix only when present: name Cafe, street Main and house 5 give
        // "Cafe, Main, 5".
        if (!TextUtils.isEmpty(getObjectName())) {
            builder.append(getObjectName()).append(", ");
        }
        builder.append(getObjectAddress());
        // Street-type entries end with a comma and a space, so street Main with no name or house
        // gives "Main, ".
        if (this.type == TYPE_STREET) {
            builder.append(", ");
        }
        return builder.toString();

    }

    public String getLogRepresentation() {
        return new StringBuilder()
                .append("NAME " + name)
                .append("; STREET " + street)
                .append("; STREET_ID " + streetId)
                .append("; HOUSE " + house)
                .toString();
    }

    public void setPorch(String porch) {
        // Null or empty input is ignored, so an existing porch is kept rather than cleared.
        // setFlat works the same way, while setInfo accepts any value.
        if (!TextUtils.isEmpty(porch)) {
            this.porch = porch;
        }
    }

    public void setFlat(String flat) {
        if (!TextUtils.isEmpty(flat)) {
            this.flat = flat;
        }
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPorch() {
        return porch;
    }

    public String getFlat() {
        return flat;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object another) {
        // Equality depends only on the concatenation of street and house; name, id, type and
        // coordinates are ignored. The argument must be an Address or the cast throws
        // ClassCastException, and a null field contributes the text "null".
        String another_street = ((Address) another).street + ((Address) another).house;
        String my_street = street + house;
        return TextUtils.equals(my_street, another_street);
    }

    public void setTown(String town) {
        this.townName = town;
    }

    public String getTown() {
        return this.townName;
    }

    public int getTownId() {
        return this.townId;
    }

    public void setTownId(int townId) {
        this.townId = townId;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;

    }

    public void setLocation(Location location) {
        // Copies only latitude and longitude, and the location must be non-null.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

}
