/*
 * Drives BlueActivity, the relay screen, under Robolectric with shadow Bluetooth and SMS. Each
 * test opens the screen from the main screen with a master number and makes a device named GT85-1
 * appear. The test then plays the generator by writing lines into the socket's input stream and
 * reading what the activity writes back. Reading runs on BlueActivity's own thread, so checks go
 * through waitFor, which turns the main looper until a condition holds. Statics are reset before
 * each test, and every opened controller is destroyed afterwards with the connected thread joined,
 * so no thread outlives its test.
 */
package com.example.appgt85;

import static com.example.appgt85.TestSupport.idle;
import static com.example.appgt85.TestSupport.receiveSms;
import static com.example.appgt85.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/** The relay phone: the generator is played through the Bluetooth socket's streams. */
@RunWith(RobolectricTestRunner.class)
public class BlueActivityTest {
    private static final String MASTER = "89001112233";

    /**
     * Every controller opened by a test, so tearDown can stop and destroy each one even when an
     * assertion failed midway.
     */
    private final List<ActivityController<BlueActivity>> opened = new ArrayList<>();
    private BluetoothSocket socket;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        for (ActivityController<BlueActivity> controller : opened) controller.pause().stop().destroy();
        // Joining lets the connected thread finish its last posts before the next test's reset
        // clears the statics it writes to.
        if (BlueActivity.myThreadConnected != null) BlueActivity.myThreadConnected.join(5000);
        idle();
    }

    private BlueActivity open(String master) {
        ActivityController<BlueActivity> controller =
                TestSupport.openFromMain(BlueActivity.class, R.id.buttonBlue, master, "");
        opened.add(controller);
        return controller.get();
    }

    /**
     * Broadcasts ACTION_FOUND for a shadow device with the given name, as discovery would, and
     * runs the looper so the activity's receiver sees it at once.
     */
    private static void found(String name) throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private BlueActivity connected(String master) throws Exception {
        BlueActivity activity = open(master);
        link(activity);
        return activity;
    }

    private void link(BlueActivity activity) throws Exception {
        found("GT85-1");
        // Connection happens off the main thread, so the test waits until both the thread reports
        // isConnect and the status line has switched to the connected text.
        waitFor(() -> BlueActivity.myThreadConnected != null && BlueActivity.myThreadConnected.isConnect
                && text(activity, R.id.textViewMsg).equals(activity.getString(R.string.generator_connect)));
        // feed and received work through this socket's shadow stream feeder and sink.
        socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the next SMS and returns its number and text. */
    private static String nextSms() throws InterruptedException {
        // The SMS is sent from work started by the reading thread, so it may not exist yet when
        // the line has been fed. sentSms then clears it, so each call waits for a fresh one.
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        return TestSupport.sentSms();
    }

    private void feed(byte[] line) throws IOException {
        OutputStream generator = shadowOf(socket).getInputStreamFeeder();
        generator.write(line);
        // The activity splits input on CRLF, so every fed line, frame or text, ends with one.
        generator.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        generator.flush();
    }

    private String received(int count) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[count];
        // A single read may return fewer bytes than asked for, so the loop keeps reading until
        // count bytes have come; it blocks while the activity has written less.
        for (int n = 0; n < count; ) n += sink.read(bytes, n, count - n);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static byte[] frame(int out, int signal, int freq, float... values) {
        // Little-endian layout of 30 bytes: output, signal and frequency codes, one zero byte,
        // then up to six floats of 4 bytes each. With six floats that is 28 bytes, and the last
        // two bytes stay zero.
        ByteBuffer frame = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) out).put((byte) signal).put((byte) freq).put((byte) 0);
        for (float value : values) frame.putFloat(value);
        return frame.array();
    }

    @Test
    public void findsGeneratorByNameAndConnects() throws Exception {
        BlueActivity activity = open(MASTER);
        // Opening the relay screen switches the shared mode to MODE_BLUE, starts discovery and
        // hides the connect button until a search fails.
        assertEquals(MainActivity.MODE.MODE_BLUE, MainActivity.MODE_WORK);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(activity.getString(R.string.connecting_blue), text(activity, R.id.textViewMsg));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonConnect).getVisibility());

        found("Headset");
        // A device with another name starts no connection, and discovery goes on.
        assertNull(BlueActivity.myThreadConnected);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        found("GT85-1");
        waitFor(() -> text(activity, R.id.textViewMsg).equals(activity.getString(R.string.generator_connect)));
        // Finding the matching name stops discovery before the connection is made.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(BlueActivity.myThreadConnected.isConnect);
    }

    @Test
    public void noGeneratorWithin30sShowsFailureAndConnectSearchesAgain() throws Exception {
        BlueActivity activity = open(MASTER);
        // A stale log line that the reconnect click at the end must clear.
        BlueActivity.adapterLOG.add("old line");
        // the 30 s are up: the timer's task runs now instead
        Field timer = BlueActivity.class.getDeclaredField("mTimer");
        Field task = BlueActivity.class.getDeclaredField("mMyTimerTask");
        timer.setAccessible(true);
        task.setAccessible(true);
        ((Timer) timer.get(activity)).cancel();
        ((Runnable) task.get(activity)).run();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connect_fail), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnect).getVisibility());

        // Discovery is stopped by hand, so isDiscovering being true afterwards proves the click
        // restarted it.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        activity.findViewById(R.id.buttonConnect).performClick();
        assertEquals(0, BlueActivity.adapterLOG.getCount());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(activity.getString(R.string.connecting_blue), text(activity, R.id.textViewMsg));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonConnect).getVisibility());
    }

    @Test
    public void statusFrameFillsPanelAndIsReportedToMaster() throws Exception {
        BlueActivity activity = connected(MASTER);

        // Output 2, signal 1 and frequency 2 with I=1.5, U=220, 99, Ubat=12.5, 24, 0. The expected
        // report shows P=330W, the product 1.5 × 220, not the third float 99, and the panel fields
        // show the same parts. Across these three frames Uext follows the nonzero one of the fifth
        // and sixth floats and is left out when both are zero.
        feed(frame(2, 1, 2, 1.5f, 220f, 99f, 12.5f, 24f, 0f));
        assertEquals(MASTER + ":INFO\nUbat=12.5V\nUext=24V\nРозетка F=1024Hz\nНепрерывная\nI=1.5A U=220V\nP=330W",
                nextSms());
        assertEquals("Розетка", text(activity, R.id.tvOUT));
        assertEquals("Непрерывная", text(activity, R.id.tvPULSE));
        assertEquals("F=1024Hz", text(activity, R.id.tvFREQ));
        assertEquals("I=1.5A", text(activity, R.id.tvCURRENT));
        assertEquals("U=220V", text(activity, R.id.tvVOLTAGE));
        assertTrue(BlueActivity.listLOG.get(BlueActivity.listLOG.size() - 1).endsWith(" -> INFO Ubat=12.5V Uext=24V "
                + "Розетка F=1024Hz Непрерывная I=1.5A U=220V P=330W"));

        // Signal 0 expects "генерация выключена" with no current or voltage line, and P comes from
        // the third float with its fraction cut off: 42.7 gives 42.
        feed(frame(1, 0, 4, 0.5f, 100f, 42.7f, 11f, 0f, 30f));
        assertEquals(MASTER + ":INFO\nUbat=11V\nUext=30V\nКабель F=8192Hz\nгенерация выключена\nP=42W", nextSms());

        feed(frame(0, 2, 1, 0f, 0f, 5f, 12f, 0f, 0f));
        assertEquals(MASTER + ":INFO\nUbat=12V\nИндуктор F=33kHz\nИмпульсная\nP=5W", nextSms());
    }

    @Test
    public void alarmLineIsSentToMasterWithItsText() throws Exception {
        BlueActivity activity = connected(MASTER);
        // Dropping the empty line means the next SMS must be the one for ALARM5.
        feed(new byte[0]); // an empty line is dropped
        feed("ALARM5".getBytes(StandardCharsets.US_ASCII));
        assertEquals(MASTER + ":ALARM5\n" + activity.getString(R.string.alarm5), nextSms());
    }

    /** The generator's end of the link is a thread of its own: when it is gone, the stream breaks. */
    private void generatorGoesAway(String lastLine) throws Exception {
        // Feeding from a thread that then ends makes the shadow stream break after the line. The
        // join makes sure both the line and the break have happened before the test waits on the
        // activity.
        Thread generator = new Thread(() -> {
            try {
                feed(lastLine.getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        generator.start();
        generator.join();
    }

    @Test
    public void lostLinkBringsConnectBackAndAlarmsMasterUnlessAfterAlarm3() throws Exception {
        BlueActivity activity = connected(MASTER);
        // An empty last line means the only SMS afterwards is the ALARM1 about the lost link.
        generatorGoesAway("");
        waitFor(() -> !BlueActivity.myThreadConnected.isConnect);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnect).getVisibility());
        assertEquals(activity.getString(R.string.alarm1), text(activity, R.id.textViewMsg));
        assertEquals(MASTER + ":ALARM1\n" + activity.getString(R.string.alarm1), nextSms());

        // Clearing the shadow devices lets found create the device again and connect afresh.
        ShadowBluetoothDevice.reset(); // the generator is back
        activity.findViewById(R.id.buttonConnect).performClick();
        link(activity);
        generatorGoesAway("ALARM3");
        waitFor(() -> !BlueActivity.myThreadConnected.isConnect);
        assertEquals(MASTER + ":ALARM3\n" + activity.getString(R.string.alarm3), nextSms());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnect).getVisibility());
        // After an ALARM3 the loss of the link sends nothing further, so no SMS is left once the
        // ALARM3 report has been read.
        assertNull(TestSupport.sentSms());
    }

    @Test
    public void leavingTheScreenClosesTheLinkWithoutAlarm() throws Exception {
        connected(MASTER);
        // Removed from opened so tearDown does not destroy it twice. No SMS means closing the link
        // on leaving the screen is not reported as a loss.
        opened.remove(0).pause().stop().destroy();
        BlueActivity.myThreadConnected.join(5000);
        idle();
        assertNull(TestSupport.sentSms());
    }

    @Test
    public void commandsFromMasterReachGenerator() throws Exception {
        connected(MASTER);
        // The master is recognised both with +7 and with a leading 8. SET01 reaches the generator
        // as "O\n" and SET00 as "o\n", while INFO? becomes "?\n" and any other command is passed
        // whole with a newline.
        receiveSms("+79001112233", "SET01");
        assertEquals("O\n", received(2));
        assertTrue(BlueActivity.listLOG.get(BlueActivity.listLOG.size() - 1).endsWith(" <- SET01"));
        receiveSms("+79001112233", "SET00");
        assertEquals("o\n", received(2));
        receiveSms("89001112233", "SET1C0F3P2U10");
        assertEquals("SET1C0F3P2U10\n", received(14));
        receiveSms("89001112233", "INFO?");
        assertEquals("?\n", received(2));
        // Nothing beyond the four expected writes was sent to the generator.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void commandsWithoutGeneratorAnswerAlarm1AndStrangersAreIgnored() throws Exception {
        BlueActivity activity = open(MASTER);
        String alarm1 = MASTER + ":ALARM1\n" + activity.getString(R.string.alarm1);
        // With no connected generator, each kind of command is answered to the master with ALARM1
        // instead.
        for (String command : new String[]{"SET01", "SET1C0F3P2U10", "INFO?"}) {
            receiveSms("+79001112233", command);
            assertEquals(alarm1, nextSms());
        }

        int lines = BlueActivity.listLOG.size();
        // An unknown sender is ignored. Starting MainActivity sets the mode back to settings in
        // onStart, after which even the master's SMS is ignored; the unchanged log size shows
        // neither was processed.
        receiveSms("+79005556677", "INFO?");
        Robolectric.buildActivity(MainActivity.class).setup();
        receiveSms("+79001112233", "INFO?");
        assertNull(TestSupport.sentSms());
        assertEquals(lines, BlueActivity.listLOG.size());
    }

    @Test
    public void smsResultsAreLoggedAndClearButtonEmptiesLog() {
        BlueActivity activity = open(MASTER);
        // Each sent or delivered result lands in the log, four lines for four broadcasts, whatever
        // its code.
        TestSupport.smsResult("SMS_SENT", SmsManager.RESULT_ERROR_NO_SERVICE);
        assertTrue(BlueActivity.listLOG.get(0).endsWith("SMS не отправлено"));
        TestSupport.smsResult("SMS_SENT", Activity.RESULT_OK);
        TestSupport.smsResult("SMS_DELIVERED", Activity.RESULT_OK);
        TestSupport.smsResult("SMS_DELIVERED", Activity.RESULT_CANCELED);
        assertEquals(4, BlueActivity.listLOG.size());

        // A null view is enough here, since the click only clears the log.
        activity.onClickSend(null);
        assertEquals(0, BlueActivity.adapterLOG.getCount());
    }

    @Test
    public void shortMasterNumberSendsNothing() throws Exception {
        // A ten-digit master number sends no SMS for an alarm or for a status frame. Waiting on
        // tvOUT shows the frame was still processed before checking that nothing went out.
        BlueActivity activity = connected("1234567890");
        feed("ALARM2".getBytes(StandardCharsets.US_ASCII));
        feed(frame(1, 0, 4, 0.5f, 100f, 42.7f, 11f, 0f, 30f));
        waitFor(() -> text(activity, R.id.tvOUT).equals("Кабель"));
        assertNull(TestSupport.sentSms());
    }

    @Test
    public void crc16GivesStandardCheckValue() {
        short[] data = new short[9];
        // Each character is widened to a short, as crc16 takes shorts. 0x29B1 is the
        // CRC-16/CCITT-FALSE check value for "123456789", so this pins CRC.crc16 to that variant.
        for (int i = 0; i < 9; i++) data[i] = (short) ("123456789".charAt(i));
        assertEquals(0x29B1, CRC.crc16(data, 9));
    }
}
