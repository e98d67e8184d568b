/*
 * Checks the round trip of MainActivity's settings. What is typed and ticked reaches the statics
 * and preferences when the GSM button is pressed, and a new instance reads it all back.
 */
package com.example.appgt85;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void numbersAndReportFlagReachGsmScreenAndComeBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.MODE.MODE_SETTING, MainActivity.MODE_WORK);
        ((EditText) main.findViewById(R.id.editMasterPhone)).setText("+79001112233");
        ((EditText) main.findViewById(R.id.editSlavePhone)).setText("89004445566");
        ((CheckBox) main.findViewById(R.id.checkOtchet)).performClick();
        main.findViewById(R.id.buttonGSM).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GSMActivity.class.getName(), started.getComponent().getClassName());
        // saveSettings ran before the GSM screen was started, so slavePhone already holds the
        // typed number.
        assertEquals("89004445566", MainActivity.slavePhone);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("otchet", false));

        // reset empties the statics but not the preferences, so the second screen and masterPhone
        // can only get their values from storage, with the plus sign kept.
        TestSupport.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("+79001112233", ((EditText) again.findViewById(R.id.editMasterPhone)).getText().toString());
        assertEquals("89004445566", ((EditText) again.findViewById(R.id.editSlavePhone)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkOtchet)).isChecked());
        assertEquals("+79001112233", MainActivity.masterPhone);
    }
}
