/*
 * Loads the two saved phone numbers and the report flag into the main form and asks for SMS and
 * location permissions. Either mode button writes the form back to preferences and to the static
 * fields, then starts the chosen screen. Other classes read MODE_WORK, masterPhone and slavePhone.
 * onStart puts MODE_WORK back to the settings mode each time this screen becomes visible. Because
 * saveSettings runs before startActivity, the started screen finds the numbers just typed, already
 * trimmed.
 */
package com.example.appgt85;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

/**
 * Main screen: the two phone numbers, the report flag and the choice of the working mode.
 */
public class MainActivity extends AppCompatActivity {

    public enum MODE { MODE_SETTING, MODE_BLUE, MODE_GSM }

    // режим работы: SmsBroadcastReceiver по нему решает, чьи SMS принимать
    public static MODE MODE_WORK = MODE.MODE_SETTING;
    public static String masterPhone = ""; // телефон оператора: ему отвечает BlueActivity
    public static String slavePhone = "";  // телефон генератора: ему шлёт команды GSMActivity

    public static final String APP_PREFERENCES_MASTER = "masterPhone";
    public static final String APP_PREFERENCES_SLAVE = "slavePhone";
    public static final String APP_PREFERENCES_OTCHET = "otchet"; // нужен ли отчет

    private SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_form);

        // Both numbers default to the empty string, so on a first launch the fields are blank and
        // the statics hold empty strings rather than leftovers.
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        masterPhone = mSettings.getString(APP_PREFERENCES_MASTER, "");
        slavePhone = mSettings.getString(APP_PREFERENCES_SLAVE, "");
        ((EditText) findViewById(R.id.editMasterPhone)).setText(masterPhone);
        ((EditText) findViewById(R.id.editSlavePhone)).setText(slavePhone);
        ((CheckBox) findViewById(R.id.checkOtchet)).setChecked(mSettings.getBoolean(APP_PREFERENCES_OTCHET, false));

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MODE_WORK = MODE.MODE_SETTING; // на главном экране SMS не обрабатываются
    }

    public void onClickBlue(View v) {
        saveSettings();
        startActivity(new Intent(this, BlueActivity.class));
    }

    public void onClickGSM(View v) {
        saveSettings();
        startActivity(new Intent(this, GSMActivity.class));
    }

    // сохранение номеров и признака отчета
    private void saveSettings() {
        // Trimming keeps stray spaces around a number out of the SMS address. apply writes to
        // storage in the background, but the statics are set at once, so the next screen sees the
        // new values immediately.
        masterPhone = ((EditText) findViewById(R.id.editMasterPhone)).getText().toString().trim();
        slavePhone = ((EditText) findViewById(R.id.editSlavePhone)).getText().toString().trim();
        mSettings.edit()
                .putString(APP_PREFERENCES_MASTER, masterPhone)
                .putString(APP_PREFERENCES_SLAVE, slavePhone)
                .putBoolean(APP_PREFERENCES_OTCHET, ((CheckBox) findViewById(R.id.checkOtchet)).isChecked())
                .apply();
    }
}
