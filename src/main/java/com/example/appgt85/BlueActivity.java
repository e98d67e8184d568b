/*
 * Runs a Bluetooth link to a device whose name starts with "GT" and relays what it reports by SMS
 * to MainActivity.masterPhone. setup() starts discovery and a 30-second watchdog timer. The
 * broadcast receiver picks the first matching device and starts ThreadConnectBTdevice, which opens
 * an RFCOMM socket and then starts ThreadConnected. That thread reads bytes into lines ending in
 * "\r\n" and turns each line into an alarm SMS or an INFO SMS built from the status TextViews. The
 * static helpers let other code write commands to the shared connected thread or send an alarm SMS
 * when no link exists.
 */
package com.example.appgt85;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BlueActivity extends AppCompatActivity {

    ListView listViewPairedDevice;
    FrameLayout BluePanel;
    /**
     * Wraps the static listLOG and is recreated in each onCreate, so log lines kept in listLOG
     * stay across activity instances.
     */
    ArrayAdapter<String> pairedDeviceAdapter;
    private UUID myUUID;
    private final static int REQUEST_ENABLE_BT = 1;

    BluetoothAdapter bluetoothAdapter;
    ArrayList<String> pairedDeviceArrayList;

    public TextView textViewMsg;
    String deviceName = "";
    private StringBuilder sb = new StringBuilder();


    /**
     * These three statics are set in onCreate; the static SMS helpers use listViewLOG, so onCreate
     * must run before they are called.
     */
    public static CustomAdapterLOG adapterLOG;
    public static ArrayList<String> listLOG = new ArrayList<String>();
    public static ListView listViewLOG;

    /**
     * tv holds the last SMS status text; SENT and DELIVERED are the broadcast actions that SendSMS
     * puts into its PendingIntents and the two receivers listen for.
     */
    String tv = "", SENT = "SMS_SENT", DELIVERED = "SMS_DELIVERED";
    private BroadcastReceiver sent = null, delivered = null;
    /**
     * Set to "ALARM3" when an ALARM3 line arrives and checked when the link drops to decide on the
     * ALARM1 SMS; a successful connect resets it to an empty string.
     */
    String old_SMS = "";

    /**
     * Builds the UI and the SMS status receivers, then starts device search through setup(); if
     * the device has no Bluetooth adapter the activity finishes before any receiver is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blue_form);
        setTitle(R.string.title_activity_blue);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        textViewMsg = (TextView) findViewById(R.id.textViewMsg);
        // Устройство поддерживает Bluetooth ?
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter means no Bluetooth support; returning here leaves sent, delivered and
        // receiver unregistered, which onDestroy checks for.
        if (bluetoothAdapter == null) {
            finish();
            return;
        }
        // Bluetooth включён ?
        if (!bluetoothAdapter.isEnabled()) {
            // Asks the user to turn Bluetooth on; the result code is not handled in this class and
            // setup() still runs.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }


        // Service UUID used by createRfcommSocketToServiceRecord when the socket to the found
        // device is made.
        myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        tvOUT = (TextView) findViewById(R.id.tvOUT);
        tvPULSE = (TextView) findViewById(R.id.tvPULSE);
        tvFREQ = (TextView) findViewById(R.id.tvFREQ);
        tvCURRENT = (TextView) findViewById(R.id.tvCURRENT);
        tvVOLTAGE = (TextView) findViewById(R.id.tvVOLTAGE);
        tvUBAT = (TextView) findViewById(R.id.tvUBAT);
        tvUext1A = (TextView) findViewById(R.id.tvUext1A);
        tvUext10A = (TextView) findViewById(R.id.tvUext10A);
        tvTempHeatSink = (TextView) findViewById(R.id.tvTempHeatSink);

        //————————— Custom Array Adapter

        adapterLOG = new CustomAdapterLOG(this, android.R.layout.simple_list_item_1, listLOG);
        // Each new log line is followed by setSelection(count - 1) so the list scrolls to the
        // newest entry.
        listViewLOG = (ListView) findViewById(R.id.listLOG);
        listViewLOG.setAdapter(adapterLOG);

        // ---SMS sent status---
        IntentFilter filter = new IntentFilter(SENT);
        // Receives the SENT PendingIntent result; RESULT_OK takes the status text for a sent
        // message, the four SmsManager error codes take the not-sent text, and a timestamped line
        // is added to the log.
        sent = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        tv = "SMS \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e";
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        tv = "SMS не отправлено";
                        break;
                }
                String timeStamp = DateFormat.getTimeInstance().format(new Date());
                adapterLOG.add(timeStamp +tv);
                listViewLOG.setSelection(adapterLOG.getCount() - 1);
            }
        };
        registerReceiver(sent, filter);

        // ---ensure delivery of SMS---
        IntentFilter filter2 = new IntentFilter(DELIVERED);
        // Receives the DELIVERED PendingIntent result; only RESULT_OK and RESULT_CANCELED add a
        // timestamped line to the log.
        delivered = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        tv = "SMS \u0434\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u043e";
                        String timeStamp = DateFormat.getTimeInstance().format(new Date());
                        adapterLOG.add(timeStamp + tv);
                        listViewLOG.setSelection(adapterLOG.getCount() - 1);
                        break;
                    case Activity.RESULT_CANCELED:
                        tv = "SMS не доставлено";
                        adapterLOG.add(DateFormat.getTimeInstance().format(new Date()) + tv);
                        listViewLOG.setSelection(adapterLOG.getCount() - 1);
                        break;
                }
            }
        };
        registerReceiver(delivered, filter2);

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent,
                    REQUEST_ENABLE_BT);
        }
        // Records in MainActivity's shared mode field that this Bluetooth screen is active.
        MainActivity.MODE_WORK = MainActivity.MODE.MODE_BLUE;
        setup();
    }
    //----------------------- Отправка SMS --------------------------

    public void SendSMS(String message_text) {
        // Sends message_text to MainActivity.masterPhone; numbers shorter than 11 characters make
        // the call return without sending or logging.
        String number = MainActivity.masterPhone;
        if(number.length() < 11) return;

        // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so every send reuses
        // the same two broadcasts that the sent and delivered receivers handle.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), PendingIntent.FLAG_UPDATE_CURRENT);
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(number, null, message_text, sentPI, deliveredPI);
        String timeStamp = DateFormat.getTimeInstance().format(new Date());
        // Newlines become spaces so a multi-line message fits on one log row, e.g. "ALARM1\ntext"
        // is logged as "12:00:00 -> ALARM1 text".
        adapterLOG.add(timeStamp + " -> " + message_text.replace('\n', ' '));
        listViewLOG.setSelection(adapterLOG.getCount() - 1);

    }

    //--------------------- Специальная Aварийная функция для отправки SMS -------------------------

    public static void SendSMSalarm(String message_text) {
        // Static alarm path with no sent or delivered PendingIntents, so its messages produce no
        // status lines in the log.
        String number = MainActivity.masterPhone;
        if(number.length() < 11) return;
        //сообщение тел. контроля
        message_text += listViewLOG.getContext().getResources().getString(R.string.alarm1);
        // The alarm1 resource text is added first, read through listViewLOG's context because a
        // static method has no activity context of its own.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(number, null, message_text, null, null);
    }

    //--------------------- Специальная функция для включения/выключении генерации ---------------

    public static void GenOff(String message_text) {
        // No reader thread yet means no link, so an ALARM1 SMS is sent instead of a command.
        if (myThreadConnected == null) {
            SendSMSalarm("ALARM1\n");
            return;// выйти из функции
        }
        if (myThreadConnected.isConnect) {
            if (myThreadConnected != null) {
                // The newline is added before the index check, so message_text needs at least four
                // characters: "GEN1" becomes "GEN1\n", charAt(4) is '\n', and 'o' is sent; "GEN 1"
                // gives '1' and sends 'O'.
                message_text += '\n';
                byte[] mbuf = new byte[2];
                // The device receives a two-byte command: 'O' followed by '\n' when the fifth
                // character is '1', otherwise 'o' followed by '\n'.
                if(message_text.charAt(4) == '1') {mbuf[0] = 'O'; mbuf[1] = '\n';}
                else {mbuf[0] = 'o'; mbuf[1] = '\n';}
                myThreadConnected.write(mbuf);
            }
        } else {
            SendSMSalarm("ALARM1\n");
        }

    }
    //--------------------- Запросить Общую информацию ----------------------------------
    public static void GenINFO() {
        // Same link check as GenOff: with no reader thread or a dropped link, an ALARM1 SMS goes
        // out instead.
        if (myThreadConnected == null) {
            SendSMSalarm("ALARM1\n");
            return;// выйти из функции
        }
        if (myThreadConnected.isConnect) {
            if (myThreadConnected != null) {
                // "?\n" asks the device for a status frame, which the reader thread turns into an
                // INFO SMS.
                String s = "?\n";
                byte[] mbuf = s.getBytes();
                myThreadConnected.write(mbuf);
            }
        } else {
            SendSMSalarm("ALARM1\n");
        }
    }


    //--------------------- Специальная функция отправляет данные в блютуз ---------------
    public static void GSMtoBLUE(String message_text) {
        // Forwards arbitrary text to the device, for example a command that arrived by SMS, with
        // an ALARM1 SMS when the link is missing.
        if (myThreadConnected == null) {
            SendSMSalarm("ALARM1\n");
            return;// выйти из функции
        }

        if (myThreadConnected.isConnect) {
            if (myThreadConnected != null) {
                // A newline is added so the device sees the text as one line, e.g. "O" is sent as
                // the bytes 'O','\n'.
                message_text += '\n';
                byte[] mbuf = message_text.getBytes();
                myThreadConnected.write(mbuf);
            }
        } else {
            SendSMSalarm("ALARM1\n");
        }

    }
    //--------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the watchdog first so its dialog cannot be posted after the activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Each receiver is unregistered only if it was registered; when bluetoothAdapter is null
        // onCreate returned before setup() registered receiver.
        if(sent != null) unregisterReceiver(sent);
        if(delivered != null) unregisterReceiver(delivered);
        if(bluetoothAdapter != null) unregisterReceiver(receiver);
        //Закрываем поток чтения передачи данных по блютуз
        if(myThreadConnectBTdevice != null){
            // Interrupt is sent only while the reader thread still reports a live link.
            if(myThreadConnected != null){
                if(myThreadConnected.isConnect) myThreadConnected.interrupt();
            }
            // cancel() closes the socket, which makes the reader thread's blocked read throw and
            // leave its loop.
            if(myThreadConnectBTdevice.isStart){
                myThreadConnectBTdevice.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The action bar home button navigates up to the parent activity.
        if (itemId == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Button handler for a manual reconnect: clears the log and runs the whole search again,
     * including a new watchdog.
     */
    public void clickBtnConnect(View view) {
        adapterLOG.clear();

        setup();

    }

    // соединение с генератором

    private void setup() {
        // Интент для сопоставления найденного блютуз
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Clearing deviceName lets the receiver accept the next device whose name starts with
        // "GT".
        deviceName = "";

        // Зарегистрировать широковещательный приемник для интента
        registerReceiver(receiver, filter);
        // запустить поиск устройств
        bluetoothAdapter.startDiscovery();

        // Ждём подключения 30 секунд, затем проверка по таймеру

        textViewMsg.setVisibility(View.VISIBLE);
        // Shows the connecting status and hides the connect button until the watchdog or the
        // connection changes the UI.
        textViewMsg.setText(R.string.connecting_blue);
        textViewMsg.setTextColor(getResources().getColor(R.color.enableColor));
        findViewById(R.id.buttonConnect).setVisibility(View.GONE);

        // A previous timer is cancelled so that only one watchdog runs when setup() is called
        // again.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // инициализация
        mMyTimerTask = new MyTimerTask();
        // One-shot check 30000 ms later; a successful connect cancels mTimer first, so the check
        // runs only if no link came up in time.
        mTimer.schedule(mMyTimerTask, 30000);// через 30 секунд ловушка

    }


    private Timer mTimer;
    private MyTimerTask mMyTimerTask;

    /**
     * Watchdog run by mTimer on its own thread; it posts to the UI thread because it shows a
     * dialog and changes views.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // No reader thread after 30 seconds means no device was found or the socket
                    // never connected; the dialog is shown and the connect button returns.
                    if(myThreadConnected == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BlueActivity.this);
                        builder.setCancelable(false).setMessage(getString(R.string.connect_fail))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }});
                        AlertDialog alert = builder.create();
                        alert.show();
                        // This branch enlarges the button and message text to 20 after show(),
                        // when the dialog's views exist.
                        Button b1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        b1.setTextSize(20);
                        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                        messageText.setTextSize(20);
                        findViewById(R.id.buttonConnect).setVisibility(View.VISIBLE);
                        textViewMsg.setVisibility(View.GONE);
                    }
                    else  if(!myThreadConnected.isConnect) {
                        // The reader thread exists but its link has dropped; same dialog and UI
                        // reset, with default text sizes.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BlueActivity.this);
                        builder.setCancelable(false).setMessage(R.string.connect_fail)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }});
                        AlertDialog alert = builder.create();
                        alert.show();
                        findViewById(R.id.buttonConnect).setVisibility(View.VISIBLE);
                        textViewMsg.setVisibility(View.GONE);
                    }
                }
            });
        }


    }

    /**
     * The instance field holds the connecting thread; the static field holds the reader thread so
     * the static helpers can write to it.
     */
    ThreadConnectBTdevice myThreadConnectBTdevice;
    static ThreadConnected myThreadConnected;



    // Обнаружение поступающих широковещательных сообщений
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Handles ACTION_FOUND during discovery and connects to the first device whose name starts
        // with "GT".
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Получен интент или действие
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Получить Bluetooth Device Name
                String btDeviceName = device.getName();
                // Devices without a name are skipped, since matching is done on the name.
                if(btDeviceName == null) return;
                String btDeviceHardwareAddress = device.getAddress();
                try {
                    // deviceName acts as a one-shot latch: once a name is stored, later matches
                    // are ignored until setup() clears it.
                    if (btDeviceName.startsWith("GT") && deviceName.length() < 1 ) {
                        deviceName += btDeviceName;
                        // Discovery is stopped before the connecting thread starts, so the search
                        // does not run during the socket connect.
                        bluetoothAdapter.cancelDiscovery();
                        myThreadConnectBTdevice = new ThreadConnectBTdevice(device);
                        myThreadConnectBTdevice.start();

                    }
                } catch (Exception e) {}
            }
        }
    };

    public void onClickSend(View view) {
        adapterLOG.clear();
    }


    //---------------------Соединение Блютуз --------------------------------------

    public class ThreadConnectBTdevice extends Thread {
        /**
         * True only after the socket has connected and the reader thread has started; cancel()
         * closes the socket only when it is set.
         */
        public boolean isStart;
        private BluetoothSocket bluetoothSocket = null;
        /**
         * Creates the RFCOMM socket for the found device; if that throws, bluetoothSocket stays
         * null.
         */
        private ThreadConnectBTdevice(BluetoothDevice device){
            try {
                bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void run() {
            boolean success = false;
            try {
                // connect() blocks this thread until the link is up or fails, which is why it runs
                // off the UI thread.
                bluetoothSocket.connect();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                // On failure a toast is shown on the UI thread and the socket is closed;
                // myThreadConnected stays unset, so the watchdog later shows the failure dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BlueActivity.this,
                                R.string.msg_no_connect,
                                Toast.LENGTH_LONG).show();
                    }});
                try {
                    bluetoothSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (success) {
                //Коннект проведен
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Connected: status text and colour change, the log and old_SMS are reset,
                        // and the watchdog is cancelled.
                        textViewMsg.setTextColor(getResources().getColor(R.color.connectColor));
                        textViewMsg.setText(R.string.generator_connect);
                        old_SMS = "";
                        adapterLOG.clear();
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                    }
                });
                // The reader thread is created after the socket connects and published in the
                // static field used by GenOff, GenINFO and GSMtoBLUE.
                myThreadConnected = new ThreadConnected(bluetoothSocket);
                myThreadConnected.start();// запускаем поток приема и передачи данных
                isStart = true;
            }
        }

        /**
         * Closes the socket if this thread finished connecting; afterwards isStart is false, so a
         * second call does nothing.
         */
        private void cancel() {
            try{
                if(isStart) {
                    // Only a connected socket is closed here.
                    if (bluetoothSocket.isConnected()) bluetoothSocket.close();
                    isStart = false;
                }}catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //  Поток для связи Блютуз------------------------
    byte[] rec;
    private TextView tvOUT;
    private TextView tvPULSE;
    private TextView tvFREQ;
    private TextView tvCURRENT;
    private TextView tvVOLTAGE;
    private TextView tvUBAT;
    private TextView tvUext1A;
    private TextView tvUext10A;
    private TextView tvTempHeatSink;



    /**
     * Reads the device byte stream, splits it into lines on "\r\n", and on the UI thread turns
     * each line into an SMS; write() sends commands back.
     */
    public class ThreadConnected extends Thread {
        private final InputStream connectedInputStream;
        private final OutputStream connectedOutputStream;
        /**
         * Set true when the thread is created and false on the UI thread after a read fails; the
         * static helpers and the watchdog read it.
         */
        public boolean isConnect;
        /**
         * Raw bytes of the current line as unsigned values 0..255, indexed from the first byte
         * after the previous "\r\n".
         */
        short [] r;
        private String sbprint;
        private ThreadConnected(BluetoothSocket socket) {
            InputStream in = null;
            OutputStream out = null;
            // If getting a stream throws, that stream stays null while isConnect is still set
            // true.
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            connectedInputStream = in;
            connectedOutputStream = out;
            isConnect = true;
        }

        @Override
        public void run() {
            // r holds up to 50 bytes per line; a longer line wraps around and overwrites from
            // index 0.
            rec = new byte[50];
            r = new short[50];
            int i = 0;
            int bytes;
            // A one-byte buffer means each read returns at most one byte, so each byte is stored
            // in r and then tested for the end of a line.
            byte[] buffer = new byte[1];
            while (true) {
                try {
                    bytes = connectedInputStream.read(buffer, 0, buffer.length);
                    // The masking keeps the byte unsigned: byte -1 (0xFF) becomes 255 instead of
                    // -1.
                    r[i] = buffer[0];
                    r[i] &= 0x000000FF;
                    i++;
                    // Wraps the write index so r never overflows: after index 49 the next byte
                    // goes to index 0.
                    if(i >= 50) i = 0;
                    rec[i] = (byte)(buffer[0] & 0x000000FF);
                    // The same byte is also appended as text to sb, so "\r\n" can be found by
                    // indexOf.
                    String strIncom = new String(buffer, 0, bytes);
                    sb.append(strIncom);
                    // Index 0 means the line is empty, a bare "\r\n", which is dropped; a positive
                    // index ends a line whose text goes to sbprint.
                    int endOfLineIndex = sb.indexOf("\r\n");

                    if (endOfLineIndex == 0) {
                        sb.delete(0, sb.length());
                        i = 0;
                    } else if (endOfLineIndex > 0) {
                        // sb and i are reset so the next line starts at r[0], giving fixed
                        // positions for the status frame fields.
                        sbprint = sb.substring(0, endOfLineIndex);
                        sb.delete(0, sb.length());
                        // следующая строка снова заполняет буфер с начала
                        i = 0;

                        // Processing runs on the UI thread because it reads resources, sets
                        // TextViews and sends SMS.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Text lines ALARM1 to ALARM6 each send an SMS with the code and
                                // its resource text; any other line is read as a binary status
                                // frame in r.
                                switch (sbprint) {
                                    case "ALARM1":
                                        SendSMS(sbprint + "\n" + getResources().getString(R.string.alarm1));
                                        break;
                                    case "ALARM2":
                                        SendSMS(sbprint + "\n" +getResources().getString(R.string.alarm2));
                                        break;
                                    case "ALARM3":
                                        SendSMS(sbprint + "\n" +getResources().getString(R.string.alarm3));
                                        // Recording ALARM3 stops the later disconnect handler from
                                        // sending an extra ALARM1 SMS.
                                        old_SMS = "ALARM3";
                                        break;
                                    case "ALARM4":
                                        SendSMS(sbprint + "\n" +getResources().getString(R.string.alarm4));
                                        break;
                                    case "ALARM5":
                                        SendSMS(sbprint + "\n" +getResources().getString(R.string.alarm5));
                                        break;
                                    case "ALARM6":
                                        SendSMS(sbprint + "\n" +getResources().getString(R.string.alarm6));
                                        break;
                                    // Status frame layout in r: byte 0 output mode, byte 1 pulse
                                    // mode, byte 2 frequency index, then little-endian floats at
                                    // 4..7 current, 8..11 voltage, 12..15 power, 16..19 battery,
                                    // 20..23 and 24..27 external voltages.
                                    default:
                                        short crcH, crcL;
                                        CRC.crc16(r,28);
                                        crcH = r[29];
                                        crcL = r[28];
                                        // Output mode text comes from out_values indexed by r[0];
                                        // an index past the array end leaves the old text.
                                        String[] out_mode_values = getResources().getStringArray(R.array.out_values);
                                        if (r[0] < out_mode_values.length)
                                        tvOUT.setText(out_mode_values[r[0]]);

                                        String [] pulse_modes = getResources().getStringArray(R.array.generacia);
                                        // Pulse mode is 1-based: r[1] = 2 shows pulse_modes[1],
                                        // r[1] = 0 shows the fixed off text, and a value above the
                                        // array length leaves the old text.
                                        if(r[1] > 0) {
                                            if (r[1] <= pulse_modes.length)
                                                tvPULSE.setText(pulse_modes[r[1]-1]);
                                        }
                                        else tvPULSE.setText("генерация выключена");
                                        String[] freq_modes = getResources().getStringArray(R.array.freq_array);
                                        // Output mode 0 always shows 33 kHz; other modes show
                                        // freq_array[r[2]] with "Hz" appended, when r[2] is in
                                        // range.
                                        if(r[0] == 0) tvFREQ.setText("F=33kHz");
                                        else if (r[2] < freq_modes.length) tvFREQ.setText("F=" + freq_modes[r[2]] +"Hz");

                                        float i;
                                        // Bytes 00 00 80 3F give the int 0x3F800000 and the float
                                        // 1.0, shown as "I=1A" with up to two decimals.
                                        i = Float.intBitsToFloat((getInt(r[4] , r[5], r[6], r[7])));
                                        DecimalFormat twoDForm = new DecimalFormat("#.##");
                                        tvCURRENT.setText("I=" + twoDForm.format(i)+ "A");

                                        float u;
                                        u = Float.intBitsToFloat((getInt(r[8] , r[9] , r[10], r[11])));
                                        // Voltage is cut to a whole number: 229.8 is shown as
                                        // "U=229V".
                                        tvVOLTAGE.setText("U=" + (int)(u) +"V");

                                        float p;
                                        // Reported power, used in the SMS when the output is not
                                        // the socket output.
                                        p = Float.intBitsToFloat((getInt(r[12] , r[13], r[14], r[15])));

                                        DecimalFormat oneDForm = new DecimalFormat("#.#");
                                        // Battery voltage is shown with at most one decimal, e.g.
                                        // 12.46 as "Ubat=12.5V".
                                        tvUBAT.setText("Ubat=" + oneDForm.format(Float.intBitsToFloat((getInt(r[16] , r[17], r[18], r[19])))) +"V");
                                        float uext1;
                                        uext1 = Float.intBitsToFloat((getInt(r[20] , r[21], r[22], r[23])));
                                        float uext2;
                                        uext2 = Float.intBitsToFloat((getInt(r[24] , r[25], r[26], r[27])));
                                        // Only one external voltage is shown, the first one above
                                        // 10 V; when neither exceeds 10 V both views keep their
                                        // old text.
                                        if(uext1 > 10) tvUext1A.setText("Uext=" +oneDForm.format(uext1)+"V");
                                        else if(uext2 > 10) tvUext10A.setText("Uext=" + oneDForm.format(uext2)+"V");

                                        float temp = Float.intBitsToFloat((getInt(r[28] , r[29], r[30], r[31])));


                                        // The INFO SMS has one line each for the battery, the
                                        // external voltage if above 10 V, the output mode with
                                        // frequency, and the pulse mode, then the power data.
                                        String sms_alarm = "INFO\n";
                                        sms_alarm += tvUBAT.getText().toString()+'\n';
                                        if(uext1 > 10) sms_alarm += tvUext1A.getText().toString()+'\n';
                                        else if(uext2 > 10) sms_alarm += tvUext10A.getText().toString()+'\n';
                                        //--------------------
                                        sms_alarm += tvOUT.getText().toString() + " " + tvFREQ.getText().toString()+'\n';
                                        sms_alarm += tvPULSE.getText().toString();
                                        // For the socket output the power is computed as U*I:
                                        // 220.0 V and 2.5 A give "P=550W"; other outputs use the
                                        // reported power float.
                                        if (tvOUT.getText().toString().equals(getString(R.string.socket)))  // выход «розетка»: ток, напряжение и мощность U*I
                                        {
                                            sms_alarm += '\n' + tvCURRENT.getText().toString() + " "+ tvVOLTAGE.getText().toString() +
                                                    "\nP=" +(int)(u*i) + "W";
                                        }
                                        else
                                        {
                                            sms_alarm += "\nP=" + (int)(p) + "W";
                                        }
                                        // Every status frame sends one SMS and adds one log line.
                                        SendSMS(sms_alarm);
                                        break;
                                }
                            }
                        });

                    }
                } catch (IOException e) {
                    // A read error means the link is gone: the socket is closed through the
                    // connecting thread and the UI goes back to the disconnected state.
                    myThreadConnectBTdevice.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.buttonConnect).setVisibility(View.VISIBLE);
                            textViewMsg.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            textViewMsg.setText(R.string.alarm1);
                            // No ALARM1 SMS is sent after an ALARM3 line or when the activity is
                            // already destroyed, as happens when onDestroy closes the socket.
                            if(old_SMS != "ALARM3" && !isDestroyed()) SendSMS("ALARM1\n" +getResources().getString(R.string.alarm1));
                            // isConnect is cleared on the UI thread, so the watchdog and static
                            // helpers see the dropped link only after this runnable has run.
                            isConnect = false;

                        }
                    });
                    // Leaving the loop ends the thread; a new link needs setup() to run again.
                    break;
                }
            }
        }

        // собрать int из четырёх байт (младший байт первый)
        private int getInt(short b0, short b1, short b2, short b3) {
            // Builds an int from four unsigned bytes, lowest first; the bytes do not overlap, so
            // XOR acts as OR: (0x00, 0x00, 0x80, 0x3F) gives 0x3F800000.
            return b0 ^ (b1 << 8) ^ (b2 << 16) ^ (b3 << 24);
        }


        private void write(byte[] buffer) {
            try {
                // Write errors are only printed; the caller gets no result and no SMS is sent.
                connectedOutputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
