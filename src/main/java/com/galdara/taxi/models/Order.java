/*
 * Holds the client-side state of one taxi order: the chosen addresses, status and sub-status, the
 * order info sent to the server and the assigned driver. A single flag starts true and is cleared
 * by every setter, by putAddressToList and by setChanged, so isNeedToRestart can tell an untouched
 * order from one worth restoring. setDriverInfo, and additions made straight to the list returned
 * by getChosenAddressList, leave that flag as it is.
 */
package com.galdara.taxi.models;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс заказов.
 */
public class Order {
    private static final String TAG = Order.class.getSimpleName();

    /**
     * Stays -1 until setId is called.
     */
    private int mId = -1;
    private Enums.OrderStt mOrderStt;
    private Enums.OrderSubStt mOrderSubStt;
    /**
     * True only while nothing has changed the order; isNeedToRestart returns false as long as it
     * holds.
     */
    private boolean base = true;

    private List<Address> chosenAddressList;
    private ApiStructures.OrderInfo mOrderInfo;
    private ApiStructures.OrderEstimatedDriver mDriver;

    /**
     * The order info starts from the values OrderInfo reads out of the given preferences; status,
     * sub-status, driver and the address list start null.
     */
    public Order(SharedPreferences preferences) {
        mOrderInfo = new ApiStructures.OrderInfo(preferences);
    }

    public List<Address> getChosenAddressList() {
        // Created lazily, so callers always get a list, and whatever they add to it stays in the
        // order.
        if (chosenAddressList == null) {
            chosenAddressList = new ArrayList<>();
        }
        return chosenAddressList;
    }

    public String getChosenAddressListString() {
        StringBuilder builder = new StringBuilder();
        // Only the first address is used; with an empty list the result is an empty string.
        if (!getChosenAddressList().isEmpty()) {
            builder.append(getChosenAddressList().get(0).toString());
        }
        return builder.toString();
    }

    public void putAddressToList(Address pOrderPointFinal) {
        getChosenAddressList().add(pOrderPointFinal);
        base = false;
    }

    public void setChosenAddressList(List<Address> pChosenAddressList) {
        chosenAddressList = pChosenAddressList;
        base = false;
    }

    public void setDriver(ApiStructures.OrderEstimatedDriver pItem) {
        mDriver = pItem;
        base = false;
    }

    public ApiStructures.OrderEstimatedDriver getDriver() {
        return mDriver;
    }

    /***
     * Нужно ли восстановить заказ: данные менялись, первый адрес есть и он не типа 5,
     * заказ не выполняется и не завершён, создан не более 30 минут назад
     * и не является созданным предзаказом.
     */
    public boolean isNeedToRestart() {
        if (base) {
            return false;
        }
        // A list with no addresses, or whose first address is of type TYPE_FAKE, has nothing to
        // restore.
        if (getChosenAddressList().size() == 0 || getChosenAddressList().get(0).type == Address.TYPE_FAKE) {
            return false;
        }
        if (mOrderStt != null) {
            if (mOrderStt == Enums.OrderStt.InProgress
                    || mOrderStt == Enums.OrderStt.Complete
                    || mOrderStt == Enums.OrderStt.CompleteSuccessfully
                    || mOrderStt == Enums.OrderStt.CompleteUnsuccessfully) {
                return false;
            }
        }
        // 1800000 ms is 30 minutes: an order created 20 minutes ago gives 1200000 and goes on,
        // while one created 31 minutes ago gives 1860000 and is skipped.
        if (System.currentTimeMillis() - mOrderInfo.Created.getTime() > 1800000L) {
            return false;
        }
        // A null status also reaches here and yields true, since null differs from Created.
        return mOrderStt != Enums.OrderStt.Created || !getOrderInfo().Preorder;
    }

    public void setId(int pId) {
        mId = pId;
        base = false;
    }

    public int getId() {
        return mId;
    }

    public ApiStructures.OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    public void setOrderInfo(ApiStructures.OrderInfo pInfo) {
        mOrderInfo = pInfo;
        base = false;
    }

    public Enums.OrderStt getOrderStt() {
        return mOrderStt;
    }

    public void setOrderStt(Enums.OrderStt pStatus) {
        mOrderStt = pStatus;
        base = false;
    }

    public Enums.OrderSubStt getOrderSubStt() {
        return mOrderSubStt;
    }

    public void setOrderSubStt(Enums.OrderSubStt pOrderSubStatus) {
        mOrderSubStt = pOrderSubStatus;
        base = false;
    }

    public void setDriverInfo(ApiStructures.OrderInfo pDriverInfo) {
        // A DriverId of 0 means no driver, and then the previous driver is kept. Unlike the
        // setters, this does not clear the base flag.
        if (pDriverInfo.DriverId != 0) {
            mDriver = new ApiStructures.OrderEstimatedDriver();
            mDriver.CarColorName = pDriverInfo.CarColorName;
            mDriver.CarMakerModel = pDriverInfo.CarmakerModel;
            mDriver.CarNumber = pDriverInfo.CarNumber;
            mDriver.DriverName = pDriverInfo.DriverName;
            mDriver.DriverWorkPhone = pDriverInfo.DriverWorkPhone;
            mDriver.DriverId = pDriverInfo.DriverId;
            mDriver.DriverSign = pDriverInfo.DriverSign;
            mDriver.ProviderId = pDriverInfo.ProviderId;
        }
    }

    /**
     * Marks the order as changed without touching any field.
     */
    public void setChanged() {
        base = false;
    }
}
