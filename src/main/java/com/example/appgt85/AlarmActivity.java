/*
 * Shows an alarm screen. On creation it plays the default notification sound once, then reads a
 * one-character "ALARM" extra from the launching intent and shows the matching alarm string in
 * textALARMcode. The action-bar Up button returns to the parent activity.
 */
package com.example.appgt85;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

public class AlarmActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    Ringtone mRingtone;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alarm_form);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    //Проигрываем звук уведомления
    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    mRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
    // getRingtone may return null, for instance when no notification sound is available, so play
    // is skipped in that case.
    if (mRingtone != null) mRingtone.play();

    TextView textALARMcode=(TextView) findViewById(R.id.textALARMcode);
    // '!' is the fallback when the extra is missing, so such an intent reaches the default branch;
    // for example, '3' shows R.string.alarm3.
    char alarmtest = getIntent().getCharExtra("ALARM", '!');
    switch (alarmtest){
    case '1':
        textALARMcode.setText(getResources().getString(R.string.alarm1));
        break;
    case '2':
        textALARMcode.setText(getResources().getString(R.string.alarm2));
        break;
    case '3':
        textALARMcode.setText(getResources().getString(R.string.alarm3));
        break;
    case '4':
        textALARMcode.setText(getResources().getString(R.string.alarm4));
        break;
    case '5':
        textALARMcode.setText(getResources().getString(R.string.alarm5));
        break;
    case '6':
        textALARMcode.setText(getResources().getString(R.string.alarm6));
        break;
    default:
      textALARMcode.setText("Сбой");
    }
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // navigateUpFromSameTask goes to the parent activity declared in the manifest, and
        // returning true marks the event as handled.
        NavUtils.navigateUpFromSameTask(this);// При нажатии кнопки "Назад" - вернуться к окну программы
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
