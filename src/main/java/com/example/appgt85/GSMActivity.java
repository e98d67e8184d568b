/*
 * Lets the user configure a generator that is controlled by SMS. Spinners and radio groups choose
 * the output type, signal, frequency, power or current limit and voltage, and UpdateSMSstring
 * turns their positions into a command string. Listeners keep the controls consistent: they cap
 * power at high frequencies and switch the form between cable and inductor outputs. Each send goes
 * through a confirmation dialog, then SendSMS hands the text to SmsManager, whose sent and
 * delivered results reach receivers registered in onCreate and removed in onDestroy. Form state is
 * saved to SharedPreferences in onStop and restored in onStart, and each sent command is
 * time-stamped into a static history list.
 */
package com.example.appgt85;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GSMActivity extends AppCompatActivity {

    /**
     * The output-type listener swaps adapterP and adapterPinductor into spinnerPower.
     */
    ArrayAdapter<CharSequence> adapterF, adapterP, adapterPinductor;
    Spinner spinnerF, spinnerPower;
    /**
     * Holds the last frequency position reported by the frequency listener, and the power listener
     * reads it. It stays 0 until the first frequency callback.
     */
    int posF = 0;
    /**
     * Holds the latest send or delivery status text, which both receivers set before showing a
     * toast.
     */
    String tv = null;

    /**
     * Names the private preferences file. Each key below holds either an int spinner position or a
     * 0/1 flag, written in onStop and read back in onStart.
     */
    public static final String APP_PREFERENCES = "settingsGSMform";
    public static final String APP_PREFERENCES_EXIT = "type_exit";//тип выхода : 1 - кабель, 0 - индуктор
    public static final String APP_PREFERENCES_PORI = "pori"; // Pmax - 1, Imax - 0
    public static final String APP_PREFERENCES_SIGNAL = "signal"; // генерация сигнала
    public static final String APP_PREFERENCES_FREQ = "freq"; // частота
    public static final String APP_PREFERENCES_PMAX = "pmax";
    public static final String APP_PREFERENCES_IMAX = "imax";
    public static final String APP_PREFERENCES_UMAX = "umax";
    private SharedPreferences mSettings;// сохранение настроек

    /**
     * These action names are shared by the PendingIntents in SendSMS and the IntentFilters in
     * onCreate, and results arrive only if both sides use the same names.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";
    /**
     * The receivers are kept as fields so onDestroy can unregister the same instances.
     */
    private BroadcastReceiver sent = null;
    private BroadcastReceiver delivered = null;

    // история сообщений
    public static ArrayList<String> listMSG =  new ArrayList<>();
    /**
     * It is static so AddListSMS can reach it without an instance. Each onCreate replaces it with
     * a new adapter over the same static listMSG, so the list outlives any one activity.
     */
    public static CustomAdapter adapterInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gsm_form);
        setTitle (R.string.title_activity_gsm);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);// стрелка назад

        // адаптер для списка сообщений
        adapterInfo = new CustomAdapter (this,
                android.R.layout.simple_list_item_1,
                listMSG);

            // Both power lists are loaded up front so the output-type listener can swap the
            // spinner between them without reloading resources.
            spinnerPower = (Spinner) findViewById(R.id.Pmax_spinner);
            adapterP = ArrayAdapter.createFromResource(this,
                    R.array.power_max, R.layout.freq_spinner);
            adapterPinductor = ArrayAdapter.createFromResource(this,
                    R.array.power_inductor, R.layout.freq_spinner);
            adapterP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPower.setAdapter(adapterP);

            spinnerF = (Spinner) findViewById(R.id.freq_spinner);
            adapterF = ArrayAdapter.createFromResource(this,R.array.freq_array, R.layout.freq_spinner);
            adapterF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerF.setAdapter(adapterF);
            spinnerF.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stored before the checks so that later power callbacks compare against the
                    // new frequency.
                    posF = i;
                    // Frequency positions 4 and up cap power at position 5. Position 6 forces
                    // position 0 with the cable output, as the power listener does.
                    if (i >= 4) {// на старших частотах мощность ограничена
                        if ((i == 6) && ((RadioButton) findViewById(R.id.radioButtonCable)).isChecked()) // последняя частота и кабель - только мин. мощность
                            spinnerPower.setSelection(0);
                        else {
                            if (spinnerPower.getSelectedItemPosition() > 5)
                                spinnerPower.setSelection(5);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Applies the same limits whenever power changes, so a too-high power cannot be picked
            // after the frequency is set. For example, with frequency position 4 and power
            // position 7, the spinner is moved back to 5. Positions 0 and 5 already pass these
            // checks, so the callback caused by setSelection changes nothing more.
            spinnerPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    RadioGroup rg = (RadioGroup) findViewById(R.id.rGrup);
                    int selectedId = rg.getCheckedRadioButtonId();  // узнаем на какую из кнопок нажали
                    if (posF >= 4) {// на старших частотах мощность ограничена
                        if ((posF == 6) && (selectedId == findViewById(R.id.radioButtonCable).getId()))
                            spinnerPower.setSelection(0);    // последняя частота и кабель - только мин. мощность
                        else {
                            if (i > 5)
                                spinnerPower.setSelection(5);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The current, voltage and signal spinners have no cross-checks. Their positions are
            // read only when the SMS string is built and when settings are saved.
            Spinner spinnerI = (Spinner) findViewById(R.id.Imax_spinner);
            ArrayAdapter <CharSequence> adapterI = ArrayAdapter.createFromResource(this,
                    R.array.current_max, R.layout.freq_spinner);
            adapterI.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerI.setAdapter(adapterI);
            spinnerI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            Spinner spinnerU = (Spinner) findViewById(R.id.u_spinner);
            ArrayAdapter <CharSequence> adapterU = ArrayAdapter.createFromResource(this,
                    R.array.U_max, R.layout.freq_spinner);
            adapterU.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerU.setAdapter(adapterU);
            spinnerU.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        // генерация сигнала
        Spinner spinnerGener = (Spinner) findViewById(R.id.generacia_spinner);
        ArrayAdapter <CharSequence> adapterGener = ArrayAdapter.createFromResource(this,
                R.array.generacia, R.layout.freq_spinner);
        adapterGener.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGener.setAdapter(adapterGener);
        spinnerGener.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // выбор типа выхода : кабель или индуктор
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rGrup);
        // Inductor mode hides the current and voltage controls, forces power mode, pins frequency
        // to the last entry with its spinner disabled, and switches to the inductor power list.
        // Cable mode restores those controls and the normal power list.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Reads the group again instead of using checkedId; both name the same button.
                RadioGroup rg = (RadioGroup) findViewById (R.id.rGrup);
                 RadioButton rb;
                int selectedId = rg.getCheckedRadioButtonId();
                if (selectedId == findViewById(R.id.radioButtonInductor).getId()) {// индуктор
                    findViewById(R.id.Imax_spinner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.radioImax).setVisibility(View.INVISIBLE);
                    rb = (RadioButton) findViewById(R.id.radioPmax);
                    // Checking Pmax fires the P/I listener, which shows and enables the power
                    // spinner and hides the current one.
                    rb.setChecked(true);// рабочий режим - мощность
                    findViewById(R.id.u_spinner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.freq_spinner).setEnabled(false);
                    Spinner spinnerFreq = (Spinner) findViewById(R.id.freq_spinner);
                    // Selecting the last frequency also runs the frequency listener's power checks
                    // for that position.
                    spinnerFreq.setSelection(adapterF.getCount() - 1); // последнее значение в списке
                    findViewById(R.id.labelUmax).setVisibility(View.INVISIBLE);
                    spinnerPower.setAdapter(adapterPinductor);
                }
                else {
                    if (selectedId == findViewById(R.id.radioButtonCable).getId()) {
                        findViewById(R.id.Imax_spinner).setVisibility(View.VISIBLE);
                        findViewById(R.id.radioImax).setVisibility(View.VISIBLE);
                        findViewById(R.id.u_spinner).setVisibility(View.VISIBLE);
                        findViewById(R.id.freq_spinner).setEnabled(true);
                        findViewById(R.id.labelUmax).setVisibility(View.VISIBLE);
                        spinnerPower.setAdapter(adapterP);
                    }
                }
            }
        });
        // выбор режима работы : I или Р
        RadioGroup radioGroupPorI = (RadioGroup) findViewById(R.id.radioGroupPorI);
        // Imax starts hidden and disabled. The P/I listener and UpdateSMSstring change this later.
        findViewById(R.id.Imax_spinner).setEnabled(false);
        findViewById(R.id.Imax_spinner).setVisibility(View.INVISIBLE);// сразу выключаем Imax

        // Only one of the power and current spinners is shown and enabled at a time, matching the
        // mode whose value goes into the SMS.
        radioGroupPorI.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioGroup rg = (RadioGroup) findViewById (R.id.radioGroupPorI);
                int selectedId = rg.getCheckedRadioButtonId();  // узнаем на какую из кнопок нажали
                if (selectedId == findViewById(R.id.radioImax).getId()) {
                    findViewById(R.id.Pmax_spinner).setEnabled (false);
                    findViewById(R.id.Pmax_spinner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.Imax_spinner).setEnabled (true);
                      findViewById(R.id.Imax_spinner).setVisibility(View.VISIBLE);
                }
                else
                {
                    if (selectedId == findViewById(R.id.radioPmax).getId()) {
                        findViewById(R.id.Pmax_spinner).setEnabled (true);
                        findViewById(R.id.Pmax_spinner).setVisibility(View.VISIBLE);
                        findViewById(R.id.Imax_spinner).setEnabled (false);
                          findViewById(R.id.Imax_spinner).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });


        // Loaded here because onStart, which runs after onCreate, reads from it.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);// загружаем сохраненные параметры

            // результат отправки сообщения
            IntentFilter intentFilter = new IntentFilter(SENT);
            // Maps the sent result code to a status text. tv is reset first, so an unlisted code
            // shows an empty toast instead of an earlier status.
            sent = new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                   tv = "";
                   int resultSMS = getResultCode();
                   switch (resultSMS) {
                       case Activity.RESULT_OK:
                           tv = "\nSMS отправлено\n";
                           break;
                       case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                       case SmsManager.RESULT_ERROR_NO_SERVICE:
                       case SmsManager.RESULT_ERROR_NULL_PDU:
                       case SmsManager.RESULT_ERROR_RADIO_OFF:
                           tv = "\nSMS не отправлено\n";
                           break;
                   }
                   Toast.makeText(context, tv, Toast.LENGTH_LONG).show();
               }
            };
            // Registered for the activity's lifetime and removed in onDestroy.
            registerReceiver(sent, intentFilter);

            // результат доставки сообщения
            intentFilter = new IntentFilter(DELIVERED);
            delivered = new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                   // Only RESULT_OK and RESULT_CANCELED show a toast; any other code is ignored.
                   switch (getResultCode() ) {
                       case Activity.RESULT_OK:
                           tv = "\nSMS доставлено\n";
                           Toast.makeText(context, tv, Toast.LENGTH_LONG).show();
                           break;
                       case Activity.RESULT_CANCELED:
                           tv = "SMS не доставлено\n";
                           Toast.makeText(context, tv, Toast.LENGTH_LONG).show();
                           break;
                   }
               }
            };
            registerReceiver(delivered, intentFilter);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Records GSM mode in MainActivity's static field each time this screen becomes visible.
        MainActivity.MODE_WORK = MainActivity.MODE.MODE_GSM;
        // onStop writes the exit key together with every other key, so its presence marks a full
        // saved set.
        if (mSettings.contains(APP_PREFERENCES_EXIT)) {
            int typeAntenn = mSettings.getInt(APP_PREFERENCES_EXIT, 0);
            int pori = mSettings.getInt(APP_PREFERENCES_PORI, 0);
            // The radio groups are restored first. RadioGroup.check fires the change listener only
            // when the checked button changes, and that listener may swap the power adapter and
            // move the frequency spinner. The saved frequency and power positions are therefore
            // applied after it.
            if (typeAntenn == 1)
                ((RadioGroup) (findViewById(R.id.rGrup))).check(R.id.radioButtonCable);
            else
                ((RadioGroup) (findViewById(R.id.rGrup))).check(R.id.radioButtonInductor);

            if (pori == 1)
                ((RadioGroup) (findViewById(R.id.radioGroupPorI))).check(R.id.radioPmax);
            else
                ((RadioGroup) (findViewById(R.id.radioGroupPorI))).check(R.id.radioImax);

            int i = mSettings.getInt(APP_PREFERENCES_SIGNAL, 0);
             ((Spinner)(findViewById(R.id.generacia_spinner))).setSelection(i);

             i = mSettings.getInt(APP_PREFERENCES_FREQ, 0);
            ((Spinner)(findViewById(R.id.freq_spinner))).setSelection(i);

            int umax = mSettings.getInt(APP_PREFERENCES_UMAX, 0);
            ((Spinner)(findViewById(R.id.u_spinner))).setSelection(umax);

            i = mSettings.getInt(APP_PREFERENCES_PMAX, 0);
            ((Spinner)(findViewById(R.id.Pmax_spinner))).setSelection(i);

            i = mSettings.getInt(APP_PREFERENCES_IMAX, 0);
            ((Spinner)(findViewById(R.id.Imax_spinner))).setSelection(i);

        }
        else
        {// настройки не сохранены - значения по умолчанию
            ((Spinner)(findViewById(R.id.u_spinner))).setSelection(1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved as 1 for cable and 0 otherwise, matching onStart, which maps 1 to cable and any
        // other value to inductor.
        int exitAntenna = 0;
        if (((RadioButton) findViewById(R.id.radioButtonCable)).isChecked())
            exitAntenna = 1;// кабель
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCES_EXIT, exitAntenna);

        if (((RadioButton) findViewById(R.id.radioPmax)).isChecked())
            editor.putInt(APP_PREFERENCES_PORI, 1);// Pmax
        else
            editor.putInt(APP_PREFERENCES_PORI, 0);// Imax

        editor.putInt(APP_PREFERENCES_SIGNAL, ((Spinner)(findViewById(R.id.generacia_spinner))).getSelectedItemPosition());
        editor.putInt(APP_PREFERENCES_FREQ, ((Spinner)(findViewById(R.id.freq_spinner))).getSelectedItemPosition());
        editor.putInt(APP_PREFERENCES_UMAX, ((Spinner)(findViewById(R.id.u_spinner))).getSelectedItemPosition());
        editor.putInt(APP_PREFERENCES_PMAX, ((Spinner)(findViewById(R.id.Pmax_spinner))).getSelectedItemPosition());
        editor.putInt(APP_PREFERENCES_IMAX, ((Spinner)(findViewById(R.id.Imax_spinner))).getSelectedItemPosition());
        // apply writes asynchronously, so onStop does not wait on storage.
        editor.apply();// быстрое сохранение  настроек
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId();
        // The back arrow enabled in onCreate navigates to the parent activity.
        if(id == android.R.id.home){
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Кнопка SMS для включения генератора
    public void onClickButSMSon (View v)
    {
        // Rebuilds the command into the edit field, then reads the field back, so the text sent is
        // always the freshly built string.
        UpdateSMSstring();
        EditText editText = (EditText) findViewById(R.id.smsedit);
        String sms = editText.getText().toString();
        sendCommand("Отправить SMS для включения генератора?", sms, "Включение генератора\n"+sms);
    }

    //Кнопка SMS для выключения генератора
    public void onClickButSMSoff (View v)
    {
        // The off command is SET0 followed by the report flag: SET01 when the otchet preference is
        // on, SET00 otherwise.
        int otchet = 0; // нужен ли отчет
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("otchet", false)) {
            otchet = 1;
        }
        String sms = "SET0";
        if (otchet == 1)
            sms += '1';
        else
            sms += '0';
        sendCommand("Отправить SMS для выключения генератора?", sms, "Выключение генератора");
    }

    // Запрос состояния генератора
    public void onClickGetInfoSMS (View v)
    {
        sendCommand("Отправить SMS для запроса состояния генератора?", "INFO?", "Запрос состояния генератора");
    }


    /**
     * Prefixes the message with the current date and time in the default locale format and adds it
     * through adapterInfo. It therefore needs onCreate to have run at least once.
     */
    public static void AddListSMS (String msg)
    {
        String s = DateFormat.getDateTimeInstance().format(new Date());
        adapterInfo.add(s + "\n" + msg);
    }


    //Кнопка для просмотра истории отправленных SMS
    public void onClickViewListSMS(View v)
    {
        // Passes the static history list to InfoActivity under the key listMSG.
        Intent intent = new Intent(getBaseContext(), InfoActivity.class);
        intent.putExtra("listMSG", listMSG);
        startActivity(intent);
    }

    /**
     * Shows a yes/no dialog, and "Да" sends the SMS and adds history to the list of messages.
     */
    private void sendCommand (String request, final String sms, final String history)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.YDialog);
        View dialogLayout = getLayoutInflater().inflate(R.layout.alert_form, null);
        TextView textView = (TextView) dialogLayout.findViewById(R.id.textViewAlert);
        textView.setText(request);
        dialogBuilder.setView(dialogLayout);

        // The Да choice is bound to the negative button and Нет to the positive one. The history
        // is added right after SendSMS returns, whether or not the phone number passed its length
        // check.
        dialogBuilder.setNegativeButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                SendSMS(sms);
                AddListSMS(history);
                dialog.dismiss();
            }
        });

        dialogBuilder.setPositiveButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The buttons exist only after the dialog is shown, so getButton and the styling must come
        // after show.
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // One LayoutParams object with weight 10 and 15-pixel side margins is given to both
        // buttons, so they share the row equally.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonNegative.getLayoutParams();
        layoutParams.weight = 10;
        layoutParams.setMargins(15, 0, 15, 0);
        buttonNegative.setLayoutParams(layoutParams);
        buttonPositive.setLayoutParams(layoutParams);

        // The setBackgroundResource calls below then replace this white background with the
        // drawable.
        buttonNegative.setBackgroundColor(Color.WHITE);
        buttonPositive.setBackgroundColor(Color.WHITE);

        buttonPositive.setBackgroundResource(R.drawable.draw_but_alert);
        buttonNegative.setBackgroundResource(R.drawable.draw_but_alert);
    }

    // отправка смс
    private void SendSMS (String sms)
    {
        // A number shorter than 11 characters is rejected with a toast, and nothing is sent.
        String phone = MainActivity.slavePhone;
    if (phone.length() < 11){
        Toast.makeText(GSMActivity.this, "Неверный номер телефона", Toast.LENGTH_LONG).show();
    }
    else{
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action, so every
        // send reports to the same SENT and DELIVERED receivers.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), PendingIntent.FLAG_UPDATE_CURRENT);
        SmsManager smsManager = SmsManager.getDefault();

        // A null service center lets the platform use its default.
        smsManager.sendTextMessage(phone, null, sms, sentPI, deliveredPI);
        }
    }

    //Преобразование настроек в строку смс
    public void UpdateSMSstring ()
    {
        EditText editText;
        editText = (EditText)findViewById (R.id.smsedit);

        RadioGroup radioGroupPorI = (RadioGroup) findViewById(R.id.radioGroupPorI);
        // The P/I choice is read once and used both for the text colors and for which limit goes
        // into the string.
        int variant = radioGroupPorI.getCheckedRadioButtonId(); // pmax или Imax
        // установка доступности в зависимости от выбранного режима работы
        try {
            // getChildAt(0) is the spinner's displayed item view and may be absent. The empty
            // catch lets the string be built anyway.
            if (variant == findViewById(R.id.radioPmax).getId()) {// Pmax
                findViewById(R.id.Pmax_spinner).setEnabled(true);
                ((TextView) ((Spinner) findViewById(R.id.Pmax_spinner)).getChildAt(0)).setTextColor(getResources().getColor(R.color.enableColor));
                findViewById(R.id.Imax_spinner).setEnabled(false);
                ((TextView) ((Spinner) findViewById(R.id.Imax_spinner)).getChildAt(0)).setTextColor(getResources().getColor(R.color.disableColor));// цвет для отключенных параметров
            } else if (variant == findViewById(R.id.radioImax).getId()) { // Imax
                findViewById(R.id.Pmax_spinner).setEnabled(false);
                ((TextView) ((Spinner) findViewById(R.id.Pmax_spinner)).getChildAt(0)).setTextColor(getResources().getColor(R.color.disableColor));
                findViewById(R.id.Imax_spinner).setEnabled(true);
                ((TextView) ((Spinner) findViewById(R.id.Imax_spinner)).getChildAt(0)).setTextColor(getResources().getColor(R.color.enableColor));// цвет для активных параметров
            }
        }
        catch (Exception e) {
        }

        String sms = "SET1";
        // тип выхода - кабель или индуктор
        RadioGroup rg = (RadioGroup) findViewById (R.id.rGrup);
        int selectedId = rg.getCheckedRadioButtonId();  // узнаем на какую из кнопок нажали
        // If neither output button is checked, no letter is added.
        if (selectedId == findViewById(R.id.radioButtonCable).getId())  // C
            sms += 'C';
        else
        if (selectedId == findViewById(R.id.radioButtonInductor).getId()) // I
            sms += 'I';

        int p = ((Spinner)(findViewById(R.id.generacia_spinner))).getSelectedItemPosition();
        sms += p;// выбор сигнала
        sms += 'F';
        p = ((Spinner)(findViewById(R.id.freq_spinner))).getSelectedItemPosition();
        sms += p;// выбор частоты
        if (variant == findViewById(R.id.radioPmax).getId()) {// Pmax
                sms += 'P';
            Spinner spinnerPmax = (Spinner) findViewById(R.id.Pmax_spinner);
                int position = spinnerPmax.getSelectedItemPosition();// позиция выбранного элемента
                sms += position;
        }
        else// Imax
             if (variant == findViewById(R.id.radioImax).getId()) {
                    sms+= 'I';
                Spinner spinnerImax = (Spinner) findViewById(R.id.Imax_spinner);
                    int position = spinnerImax.getSelectedItemPosition();// позиция выбранного элемента
                    sms += position;
             }

            sms+= 'U';
        Spinner spinnerUmax = (Spinner) findViewById(R.id.u_spinner);
            int position = spinnerUmax.getSelectedItemPosition();// позиция выбранного элемента
            sms += position;
        // признак отчета
        boolean otchet = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("otchet", false);
        if (otchet) {
            sms += '1';
        }
        else
            sms += '0';
        // The result goes into the edit field, where onClickButSMSon reads it back.
        editText.setText(sms);
    }

    @Override
    protected void onDestroy() {
        // Each receiver registered in onCreate is unregistered before super.onDestroy, so none
        // stays registered after the activity ends.
        if (sent != null)
            unregisterReceiver(sent);
        if (delivered != null)
            unregisterReceiver(delivered);
        super.onDestroy();
    }
}
