/*
 * Holds shared constants: the location permission request code, intent action strings for the
 * service, and payment-type labels that an EditText selects by its Integer tag.
 */
package ru.obsator.taxiv2clientmain;

import android.widget.EditText;

public class Constants
{
    /**
     * Matched again in MainActivity.onRequestPermissionsResult.
     */
    static final int REQUEST_COARSE_FINE = 5001;

    public interface ACTION {
        String STARTFOREGROUND_ACTION = Package.class.getName() + ".action.startforeground";
        String STOPFOREGROUND_ACTION = Package.class.getName() + ".action.stopforeground";
        String setInterval = Package.class.getName() + ".action.setInterval";
        String START_LOCATION = Package.class.getName() + ".action.START_LOCATION";
    }
    public static class typesPay {
        public static String[] names = {"Наличные", "Терминал", "Сбербанк Онлайн", "Терминал или Сбербанк Онлайн", "Без оплаты"};

        /**
         * The tag must be an Integer index from 0 to 4; for tag 2 this returns the third label.
         */
        public static String getName(EditText editTextTypePay) {
            int id = (Integer) editTextTypePay.getTag();
            return names[id];
        }

        public static String getId(EditText editTextTypePay) {
            int id = ((Integer) editTextTypePay.getTag()).intValue();
            return "" + id;
        }
    }
}
