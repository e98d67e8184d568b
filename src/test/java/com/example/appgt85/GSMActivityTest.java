/*
 * Drives GSMActivity, the operator's screen, and the InfoActivity and AlarmActivity screens it
 * leads to, under Robolectric. Each test opens GSMActivity from the main screen with a slave
 * number, sets the form through spinners and radio buttons, and answers the confirmation dialog.
 * The SMS shadow then shows whether and what was sent, and GSMActivity.listMSG holds the history.
 * Replies are built by TestSupport.receiveSms as SMS-DELIVER PDUs in an ordered broadcast, so they
 * reach the app's SMS receiver the way a phone's broadcast would.
 */
package com.example.appgt85;

import static com.example.appgt85.TestSupport.idle;
import static com.example.appgt85.TestSupport.receiveSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;

/** The operator's phone: commands to the generator's relay phone and their history. */
@RunWith(RobolectricTestRunner.class)
public class GSMActivityTest {
    private static final String SLAVE = "89004445566";

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static ActivityController<GSMActivity> open(String slave) {
        // The master number is left empty, since this screen only uses the slave number.
        ActivityController<GSMActivity> controller =
                TestSupport.openFromMain(GSMActivity.class, R.id.buttonGSM, "", slave);
        idle();
        return controller;
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    /**
     * Idling after setSelection lets the selection listeners run, because the form rules they
     * apply are what the tests check.
     */
    private static void select(Activity activity, int id, int position) {
        spinner(activity, id).setSelection(position);
        idle();
    }

    private static int position(Activity activity, int id) {
        return spinner(activity, id).getSelectedItemPosition();
    }

    private static void check(Activity activity, int id) {
        ((RadioButton) activity.findViewById(id)).performClick();
        idle();
    }

    /** Answers the confirmation dialog: "Да" or "Нет". */
    private static void answer(String caption) {
        // The dialog puts "Да" on the negative button and "Нет" on the positive one. The caption
        // is asserted so a swap of the buttons fails here rather than sending the wrong answer.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View button = dialog.getButton(caption.equals("Да") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        assertEquals(caption, ((TextView) button).getText().toString());
        button.performClick();
        idle();
    }

    private static String lastHistory() {
        String entry = GSMActivity.listMSG.get(GSMActivity.listMSG.size() - 1);
        // Each history entry begins with a date-time line; dropping it leaves only the text the
        // tests compare.
        return entry.substring(entry.indexOf('\n') + 1);
    }

    private static void setReport(boolean otchet) {
        // commit rather than apply, so the flag is stored before the next click reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("otchet", otchet).commit();
    }

    @Test
    public void formFollowsOutputModeAndFrequencyRules() {
        GSMActivity gsm = open(SLAVE).get();
        // On opening, the voltage spinner starts at position 1 and the current limit spinner is
        // hidden, because limiting by power is the default.
        assertEquals(1, position(gsm, R.id.u_spinner));
        assertEquals(View.INVISIBLE, gsm.findViewById(R.id.Imax_spinner).getVisibility());

        select(gsm, R.id.Pmax_spinner, 7);
        // Frequency position 4 pulls a power choice of 7 down to 5, and a later choice of 6 is
        // pulled down to 5 as well. Frequency position 6 resets the power choice to 0.
        select(gsm, R.id.freq_spinner, 4);
        assertEquals(5, position(gsm, R.id.Pmax_spinner));
        select(gsm, R.id.Pmax_spinner, 6);
        assertEquals(5, position(gsm, R.id.Pmax_spinner));
        select(gsm, R.id.freq_spinner, 6);
        assertEquals(0, position(gsm, R.id.Pmax_spinner));

        check(gsm, R.id.radioImax);
        assertEquals(View.INVISIBLE, gsm.findViewById(R.id.Pmax_spinner).getVisibility());
        assertEquals(View.VISIBLE, gsm.findViewById(R.id.Imax_spinner).getVisibility());

        // The inductor output forces power limiting and hides the current and voltage controls. It
        // also fixes the frequency at position 6 with the spinner disabled and cuts the power list
        // to 4 entries.
        check(gsm, R.id.radioButtonInductor);
        assertTrue(((RadioButton) gsm.findViewById(R.id.radioPmax)).isChecked());
        for (int id : new int[]{R.id.Imax_spinner, R.id.radioImax, R.id.u_spinner, R.id.labelUmax}) {
            assertEquals(View.INVISIBLE, gsm.findViewById(id).getVisibility());
        }
        assertFalse(spinner(gsm, R.id.freq_spinner).isEnabled());
        assertEquals(6, position(gsm, R.id.freq_spinner));
        assertEquals(4, spinner(gsm, R.id.Pmax_spinner).getCount());

        // Back on the cable output, the frequency spinner is enabled again, the voltage spinner is
        // shown and the power list regains all 8 entries.
        check(gsm, R.id.radioButtonCable);
        assertTrue(spinner(gsm, R.id.freq_spinner).isEnabled());
        assertEquals(View.VISIBLE, gsm.findViewById(R.id.u_spinner).getVisibility());
        assertEquals(8, spinner(gsm, R.id.Pmax_spinner).getCount());
    }

    @Test
    public void switchOnIsSentAndRecordedOnlyWhenConfirmed() {
        GSMActivity gsm = open(SLAVE).get();
        select(gsm, R.id.freq_spinner, 3);
        select(gsm, R.id.Pmax_spinner, 2);

        gsm.onClickButSMSon(null);
        // The command is written into the edit box before the dialog opens, so it can be checked
        // even when the answer is "Нет".
        assertEquals("SET1C0F3P2U10", ((EditText) gsm.findViewById(R.id.smsedit)).getText().toString());
        // Declining sends nothing and adds no history entry.
        answer("Нет");
        assertNull(TestSupport.sentSms());
        assertTrue(GSMActivity.listMSG.isEmpty());

        gsm.onClickButSMSon(null);
        answer("Да");
        assertEquals(SLAVE + ":SET1C0F3P2U10", TestSupport.sentSms());
        assertEquals(1, GSMActivity.listMSG.size());
        assertEquals("Включение генератора\nSET1C0F3P2U10", lastHistory());

        setReport(true);
        check(gsm, R.id.radioImax);
        select(gsm, R.id.Imax_spinner, 4);
        gsm.onClickButSMSon(null);
        answer("Нет");
        // Current limiting at position 4 replaces P2 with I4. With the report flag set, the last
        // character changes from 0 to 1: SET1C0F3P2U10 becomes SET1C0F3I4U11.
        assertEquals("SET1C0F3I4U11", ((EditText) gsm.findViewById(R.id.smsedit)).getText().toString());
        assertNull(TestSupport.sentSms());
        assertEquals(1, GSMActivity.listMSG.size());
    }

    @Test
    public void switchOffAndStateRequestAreSentAndRecordedOnlyWhenConfirmed() {
        GSMActivity gsm = open(SLAVE).get();
        gsm.onClickButSMSoff(null);
        answer("Да");
        assertEquals(SLAVE + ":SET00", TestSupport.sentSms());
        assertEquals("Выключение генератора", lastHistory());

        setReport(true);
        gsm.onClickButSMSoff(null);
        answer("Да");
        // Switching off is SET00 without the report flag and SET01 with it.
        assertEquals(SLAVE + ":SET01", TestSupport.sentSms());

        gsm.onClickGetInfoSMS(null);
        answer("Нет");
        assertNull(TestSupport.sentSms());
        // The declined request left the history at the two switch-off entries.
        assertEquals(2, GSMActivity.listMSG.size());
        gsm.onClickGetInfoSMS(null);
        answer("Да");
        assertEquals(SLAVE + ":INFO?", TestSupport.sentSms());
        assertEquals("Запрос состояния генератора", lastHistory());
    }

    @Test
    public void shortSlaveNumberIsRefused() {
        GSMActivity gsm = open("1234567890").get();
        gsm.onClickGetInfoSMS(null);
        answer("Да");
        // A ten-digit slave number is refused with a toast even after "Да", and no SMS is sent.
        assertEquals("Неверный номер телефона", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.sentSms());
    }

    @Test
    public void settingsComeBackWhenScreenIsOpenedAgain() {
        ActivityController<GSMActivity> controller = open(SLAVE);
        GSMActivity gsm = controller.get();
        check(gsm, R.id.radioImax);
        select(gsm, R.id.generacia_spinner, 2);
        select(gsm, R.id.freq_spinner, 3);
        select(gsm, R.id.Imax_spinner, 4);
        select(gsm, R.id.u_spinner, 3);
        // Destroying the screen and opening a new one shows that output, limit mode and every
        // spinner position are stored rather than kept in the instance.
        controller.pause().stop().destroy();

        controller = open(SLAVE);
        gsm = controller.get();
        assertTrue(((RadioButton) gsm.findViewById(R.id.radioButtonCable)).isChecked());
        assertTrue(((RadioButton) gsm.findViewById(R.id.radioImax)).isChecked());
        assertEquals(View.VISIBLE, gsm.findViewById(R.id.Imax_spinner).getVisibility());
        assertEquals(2, position(gsm, R.id.generacia_spinner));
        assertEquals(3, position(gsm, R.id.freq_spinner));
        assertEquals(4, position(gsm, R.id.Imax_spinner));
        assertEquals(3, position(gsm, R.id.u_spinner));

        check(gsm, R.id.radioButtonInductor);
        select(gsm, R.id.Pmax_spinner, 2);
        controller.pause().stop().destroy();

        gsm = open(SLAVE).get();
        assertTrue(((RadioButton) gsm.findViewById(R.id.radioButtonInductor)).isChecked());
        assertTrue(((RadioButton) gsm.findViewById(R.id.radioPmax)).isChecked());
        // The inductor's restrictions are applied again on restore: 4 power entries, the saved
        // power position 2, and frequency fixed at 6.
        assertEquals(4, spinner(gsm, R.id.Pmax_spinner).getCount());
        assertEquals(2, position(gsm, R.id.Pmax_spinner));
        assertEquals(6, position(gsm, R.id.freq_spinner));
    }

    @Test
    public void historyScreenListsEntriesColouredAndScrolledToNewest() throws Exception {
        GSMActivity gsm = open(SLAVE).get();
        // Twenty ordinary entries and one alarm entry, so the list has 21 rows and the newest is
        // at index 20.
        for (int i = 0; i < 20; i++) GSMActivity.AddListSMS("Запрос состояния генератора");
        GSMActivity.AddListSMS("Внимание!\n" + gsm.getString(R.string.alarm2));
        gsm.onClickViewListSMS(null);
        Intent started = shadowOf(gsm).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        idle();

        ListView list = info.findViewById(R.id.listMSG);
        assertEquals(21, list.getCount());
        // The list is scrolled so the newest row, index 20, is the last one visible.
        assertEquals(20, list.getLastVisiblePosition());
        String newest = (String) list.getItemAtPosition(20);
        // parse throws on a mismatch, so this checks that the first line of an entry is a
        // date-time in the default format.
        DateFormat.getDateTimeInstance().parse(newest.substring(0, newest.indexOf('\n')));
        // Alarm entries get the red background and ordinary entries the green one.
        assertEquals(R.drawable.draw_alarm_red,
                shadowOf(list.getAdapter().getView(20, null, list).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.draw_alarm_green,
                shadowOf(list.getAdapter().getView(0, null, list).getBackground()).getCreatedFromResId());

        // Robolectric doesn't carry out navigateUpTo: Up is handled, towards the parent in the manifest
        assertTrue(info.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(GSMActivity.class.getName(), NavUtils.getParentActivityName(info));
    }

    @Test
    public void repliesFromSlaveGoToHistory() {
        GSMActivity gsm = open(SLAVE).get();
        // The two parts are joined into one message. The leading INFO is turned into the
        // "Состояние:" heading, and the history screen is started because none is open yet.
        receiveSms("+79004445566", "INFO\nUbat=12V\n", "P=5W"); // a long reply comes in two parts
        assertEquals("Состояние:\nUbat=12V\nP=5W", lastHistory());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());

        // Once InfoActivity is up, later replies only add to the history, and no further screen is
        // started.
        Robolectric.buildActivity(InfoActivity.class, started).setup();
        receiveSms("+79004445566", "ALARM4");
        assertEquals("Внимание!\n" + gsm.getString(R.string.alarm4), lastHistory());
        receiveSms("89004445566", "ALARM9");
        // ALARM9 has no text of its own and is recorded as "Error".
        assertEquals("Внимание!\nError", lastHistory());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // An SMS from another number is ignored. After MainActivity starts, the mode is back to
        // settings, so even the slave's SMS is ignored; the count stays at 3.
        receiveSms("+79001112233", "ALARM4");
        Robolectric.buildActivity(MainActivity.class).setup();
        receiveSms("+79004445566", "ALARM4");
        assertEquals(3, GSMActivity.listMSG.size());
    }

    @Test
    public void smsResultsShowToasts() {
        open(SLAVE);
        TestSupport.smsResult("SMS_SENT", SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("\nSMS не отправлено\n", ShadowToast.getTextOfLatestToast());
        TestSupport.smsResult("SMS_SENT", Activity.RESULT_OK);
        assertEquals("\nSMS отправлено\n", ShadowToast.getTextOfLatestToast());
        TestSupport.smsResult("SMS_DELIVERED", Activity.RESULT_OK);
        assertEquals("\nSMS доставлено\n", ShadowToast.getTextOfLatestToast());
        TestSupport.smsResult("SMS_DELIVERED", Activity.RESULT_CANCELED);
        // The "not delivered" toast has no leading newline, unlike the other three.
        assertEquals("SMS не доставлено\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmScreenShowsAlarmTextAndGoesUpToMain() {
        // The alarm code is passed as a char extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class).putExtra("ALARM", '3');
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        assertEquals(alarm.getString(R.string.alarm3), ((TextView) alarm.findViewById(R.id.textALARMcode)).getText());

        // Without an extra, the screen shows "Сбой".
        AlarmActivity failure = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertEquals("Сбой", ((TextView) failure.findViewById(R.id.textALARMcode)).getText().toString());

        assertTrue(alarm.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(alarm));
    }
}
