package com.galdara.taxi.fragments;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CreateNewOrderFragmentOldTest extends AppTestBase {

    private void openOldNewOrder() {
        registerFromSim();
        // Places the device so the pickup can be found from its location; the test later expects
        // проспект Абая.
        locate(43.2404, 76.949);
        UserInfo.getInstance(app).newOrder();
        activity.pushFragment(new CreateNewOrderFragmentOld());
        waitForScreen(CreateNewOrderFragmentOld.class);
    }

    @Test
    public void preorderTimeKeepsItsDay() {
        openOldNewOrder();
        // Two days ahead at 00:05, which is less than 48 hours away.
        Calendar planned = Calendar.getInstance();
        planned.add(Calendar.DAY_OF_MONTH, 2);
        planned.set(Calendar.HOUR_OF_DAY, 0);
        planned.set(Calendar.MINUTE, 5);
        ApiStructures.OrderInfo info = UserInfo.getInstance(app).getOrder().getOrderInfo();
        info.Preorder = true;
        info.PlannedSupply = planned.getTime();

        click(R.id.btn_time);
        waitForScreen(ChooseTimeFragment.class);
        // Saving with no changes must give back the same planned time.
        click(R.id.button_save);
        waitForScreen(CreateNewOrderFragmentOld.class);
        Calendar saved = Calendar.getInstance();
        saved.setTime(info.PlannedSupply);
        assertEquals(planned.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        assertEquals(5, saved.get(Calendar.MINUTE));
    }

    @Test
    public void closingTheAppBehindTheRouteEditorKeepsThePickup() {
        openOldNewOrder();
        final List<Address> route = UserInfo.getInstance(app).getOrder().getChosenAddressList();
        // Waits until the placeholder first address is replaced by the located pickup.
        waitFor("the pickup", () -> route.get(0).type != Address.TYPE_FAKE);
        click(R.id.image_edit);
        waitForScreen(RouteFragment.class);
        // Leaving with the route editor open must keep the route down to the pickup alone.
        leave();
        assertEquals(1, route.size());
        assertEquals("проспект Абая", route.get(0).street);
    }
}
