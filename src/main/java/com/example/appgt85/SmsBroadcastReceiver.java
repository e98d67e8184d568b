/*
 * Filters incoming SMS broadcasts by sender and by MainActivity.MODE_WORK, then routes the joined
 * message text to a mode-specific parser. In MODE_BLUE, texts from masterPhone are logged to
 * BlueActivity and turned into its commands. In MODE_GSM, texts from slavePhone become INFO or
 * ALARM entries in GSMActivity's list, shown through InfoActivity. Matching messages are consumed
 * with abortBroadcast and shown as a toast, and nothing is done in MODE_SETTING.
 */
package com.example.appgt85;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsBroadcastReceiver";
    private SmsMessage smsMessage;


    public void onReceive(Context context, Intent intent) {
        if(MainActivity.MODE_WORK==MainActivity.MODE.MODE_SETTING) return;
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus == null) {
                    Log.e(TAG, "SmsBundle had no pdus key");
                    return;
                }
                String message = "";
                msgs = new SmsMessage[pdus.length];
                // A long SMS arrives as several PDUs, and their bodies are appended in order to
                // rebuild one message.
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    message+=msgs[i].getMessageBody();
                }

                // Only process if SMS comes from known number
                String senderNum = msgs[0].getOriginatingAddress();
                // Senders with fewer than 10 characters are ignored. Longer ones are cut to their
                // last 10, so a number with a country prefix still matches the end of the stored
                // phone.
                if (senderNum.length() >= 10) {
                    senderNum = senderNum.substring(senderNum.length() - 10);
                    boolean s1 = (MainActivity.masterPhone.endsWith(senderNum))&(MainActivity.MODE_WORK==MainActivity.MODE.MODE_BLUE);
                    boolean s2 = (MainActivity.slavePhone.endsWith(senderNum))&(MainActivity.MODE_WORK==MainActivity.MODE.MODE_GSM);
                    // Each phone only counts in its own mode, so the master number sending during
                    // GSM mode is dropped.
                    if(s1|s2){
                        // Stops lower-priority receivers from getting this SMS when it is
                        // delivered as an ordered broadcast.
                        this.abortBroadcast();
                        Toast.makeText(context.getApplicationContext(), message,Toast.LENGTH_SHORT).show();
                        if(MainActivity.MODE_WORK==MainActivity.MODE.MODE_BLUE)AnalisSMSforBLUE(message);
                        else if(MainActivity.MODE_WORK==MainActivity.MODE.MODE_GSM)AnalisSMSforGSM(context, intent, message);
                    }

                }
            }
        }
    }
    public void AnalisSMSforBLUE(String message){
        String currentTime = DateFormat.getTimeInstance().format(new Date());
        BlueActivity.adapterLOG.add(currentTime+" <- "+message.replace('\n',' '));
        if(message.startsWith("SET")){
            // The length check guards charAt(3), since a bare "SET" has only indices 0 to 2. For
            // example, "SET1..." goes to GSMtoBLUE and "SET0..." goes to GenOff, each receiving
            // the full text.
            if(message.length()>=4){
                if(message.charAt(3)=='0')BlueActivity.GenOff(message);
                else if(message.charAt(3)=='1')BlueActivity.GSMtoBLUE(message);
            }
        }else if(message.startsWith("INFO?")){
            BlueActivity.GenINFO();
        }
    }

    public void AnalisSMSforGSM(Context context, Intent intent, String message){
        if(message.startsWith("INFO")){
            GSMActivity.AddListSMS("Состояние:\n"+message.replace("INFO\n",""));
            if(!InfoActivity.active){
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity.
                Intent i = new Intent();
                i.setClassName(context.getPackageName(), InfoActivity.class.getName());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("listMSG", GSMActivity.listMSG);
                context.startActivity(i);
            }else {
                InfoActivity.updateView();
            }
        }else if(message.startsWith("ALARM")){
            // For example, "ALARM4" selects alarm4 while "ALARM9" keeps "Error". Either way the
            // entry is added and the info screen is shown or updated.
            String str="Error";
            // alarm number follows "ALARM"; a bare "ALARM" falls through to "Error"
            switch(message.length() > 5 ? message.charAt(5) : ' '){
                case '1':str=context.getResources().getString(R.string.alarm1);break;
                case '2':str=context.getResources().getString(R.string.alarm2);break;
                case '3':str=context.getResources().getString(R.string.alarm3);break;
                case '4':str=context.getResources().getString(R.string.alarm4);break;
                case '5':str=context.getResources().getString(R.string.alarm5);break;
                case '6':str=context.getResources().getString(R.string.alarm6);break;
                default:break;
            }
            GSMActivity.AddListSMS("Внимание!\n"+str);
            if(!InfoActivity.active){
                Intent i = new Intent();
                i.setClassName(context.getPackageName(), InfoActivity.class.getName());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("listMSG", GSMActivity.listMSG);
                context.startActivity(i);
            }else {
                InfoActivity.updateView();
            }
        }
        // Reached for every GSM-mode message from the slave phone, including ones that are neither
        // INFO nor ALARM.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
        if (r != null) r.play();
    }
}
