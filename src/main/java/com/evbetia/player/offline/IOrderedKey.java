/*
 * Orders IOrderedKey objects by their long order key, placing a null object or a null key at a
 * fixed position of 1073741823.
 */
package com.evbetia.player.offline;

import java.util.Comparator;

public interface IOrderedKey {

    Long getOrderKey();

    class OrderComparator implements Comparator<IOrderedKey> {
        public final static Comparator<IOrderedKey> instance = new OrderComparator();

        public static long getCompareOrder(IOrderedKey ord1) {
            if (ord1 == null || ord1.getOrderKey() == null) {
                return 1073741823;
            }

            return ord1.getOrderKey();
        }

        @Override
        public int compare(IOrderedKey lhs, IOrderedKey rhs) {
            // Reduces the long difference to its sign, so the int result cannot be cut down from a
            // large long gap.
            final long res = getCompareOrder(lhs) - getCompareOrder(rhs);
            return res > 0 ? 1 : (res < 0 ? -1 : 0);
        }
    }
}
