/*
 * Displays the GSM message list held in GSMActivity.adapterInfo and keeps it scrolled to the
 * newest entry. While started, it switches MainActivity.MODE_WORK to MODE_GSM and sets the static
 * active flag. The SMS receiver reads that flag to choose between launching this screen and
 * calling updateView on the static listView.
 */
package com.example.appgt85;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

public class InfoActivity extends AppCompatActivity {
    static ListView listView;
    protected static final int NO_SELECTED_COLOR = 0xFF191919;
    protected static final int SELECTED_COLOR = 0xFF3366CC;
    /**
     * True between onStart and onStop. listView is assigned only in onCreate, so updateView relies
     * on that having run.
     */
    static boolean active=false;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_form);

        setTitle(R.string.title_activity_log);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        listView = (ListView) findViewById(R.id.listMSG);

        listView.setAdapter(GSMActivity.adapterInfo);
        scrollMyListViewToBottom();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainActivity.MODE_WORK=MainActivity.MODE.MODE_GSM;
        active=true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active=false;
    }
    public static void updateView(){
        listView.setSelection(GSMActivity.adapterInfo.getCount()-1);
    }

    private void scrollMyListViewToBottom() {
        // Posted so the selection runs after the list has laid out its rows. The index is count
        // minus one, so 7 items select position 6.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(GSMActivity.adapterInfo.getCount() - 1);
            }
        });
    }
}
