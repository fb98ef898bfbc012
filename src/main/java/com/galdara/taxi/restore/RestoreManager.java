package com.galdara.taxi.restore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Этот класс используется для восстановления состояния.
 */
public class RestoreManager {

    /**
     * Inner, non-static class, so each storage belongs to one RestoreManager.
     */
    public BadDriverStorage mBadDrivers=new BadDriverStorage();//менеджер плохих водителей

    public class BadDriverStorage {
        private HashMap<Integer, List<Integer>> mMap;//<id заказа, список id водителей, которые сработали плохо>

        public BadDriverStorage() {
            mMap=new HashMap<>();
        }


        /**
         * Duplicates are not filtered; adding the same driver twice stores it twice.
         */
        public void addDriver(int pOrderId, int pDriverId) {
            if (!mMap.containsKey(pOrderId))
                mMap.put(pOrderId, new ArrayList<Integer>());

            mMap.get(pOrderId).add(pDriverId);
        }

        /**
         * For an unknown order a new detached list is returned, so adding to it stores nothing;
         * for a known order the stored list itself is returned.
         */
        public List<Integer> getDrivers(int pOrderId) {
            if (!mMap.containsKey(pOrderId))
                return new ArrayList<>();//пустой список, если ничего не добавлено еще для заказа
            else
                return mMap.get(pOrderId);//или его и вернем
        }

        public boolean containsDriver(int pOrderId, int pDriverId) {
            for (Integer id : getDrivers(pOrderId)) {
                // Unboxes id for a value comparison rather than comparing Integer references.
                if (pDriverId==id)
                    return true;
            }
            return false;
        }

    }

}
