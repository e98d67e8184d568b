package com.example.appgt85;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's statics reset, the main screen's buttons and incoming SMS. */
final class TestSupport {
    private TestSupport() { }

    static void reset() {
        MainActivity.MODE_WORK = MainActivity.MODE.MODE_SETTING;
        MainActivity.masterPhone = "";
        MainActivity.slavePhone = "";
        BlueActivity.myThreadConnected = null;
        BlueActivity.listLOG.clear();
        GSMActivity.listMSG.clear();
        InfoActivity.active = false;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // the default SmsManager outlives a test
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the Bluetooth threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Types the numbers on the main screen, presses a button and starts what it asked for. */
    static <T extends Activity> ActivityController<T> openFromMain(Class<T> screen, int buttonId,
                                                                   String master, String slave) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editMasterPhone)).setText(master);
        ((EditText) main.findViewById(R.id.editSlavePhone)).setText(slave);
        main.findViewById(buttonId).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        while (shadowOf(main).getNextStartedActivity() != null) continue; // the permission request
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** The last SMS sent since the previous call, as "number:text", or null. */
    static String sentSms() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        sms.clearLastSentTextMessageParams();
        return params == null ? null : params.getDestinationAddress() + ":" + params.getText();
    }

    /** The phone's answer to a sent SMS: the broadcast of its PendingIntent with a result code. */
    static void smsResult(String action, int code) {
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(action), null, null, null, code, null, null);
        idle();
    }

    /** Delivers an SMS as the phone does: an ordered SMS_RECEIVED, an SMS-DELIVER PDU for each part. */
    static void receiveSms(String from, String... parts) {
        String digits = from.replace("+", "");
        Object[] pdus = new Object[parts.length];
        for (int part = 0; part < parts.length; part++) {
            byte[] text = parts[part].getBytes(StandardCharsets.UTF_16BE);
            byte[] pdu = new byte[3 + 1 + (digits.length() + 1) / 2 + 9 + 1 + text.length];
            int n = 0;
            pdu[n++] = 0x00; // no SMSC
            pdu[n++] = 0x04; // SMS-DELIVER
            pdu[n++] = (byte) digits.length();
            pdu[n++] = (byte) (from.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int low = digits.charAt(i) - '0';
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                pdu[n++] = (byte) (high << 4 | low);
            }
            pdu[n++] = 0x00; // PID
            pdu[n++] = 0x08; // UCS-2
            byte[] time = {0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00};
            System.arraycopy(time, 0, pdu, n, time.length);
            n += time.length;
            pdu[n++] = (byte) text.length;
            System.arraycopy(text, 0, pdu, n, text.length);
            pdus[part] = pdu;
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        idle();
    }
}
