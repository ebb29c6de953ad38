/*
 * Lets the user enter a host and start or stop PingService, which pings it in the background and
 * draws the result over other apps. The Start handler passes the host to the service through an
 * intent extra and saves it to shared preferences so it comes back on the next launch. Stop and
 * onDestroy both go through stop_service. Button states and the ViewPing flag follow whether the
 * service runs, and ViewPing gates a receiver that copies each broadcast ping output into
 * vTextViewPing. On Android 6 and later, get_permission opens the overlay and battery settings
 * screens when those are not granted.
 */
package lorvemex.pingoverthescreen;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "PING";
    /**
     * Preference file name and key for the last started host; PingService opens the same file name
     * to keep its overlay position.
     */
    public static final String APP_PREFERENCES = "ping";
    public static final String APP_PREFERENCES_IP = "ip";
    private SharedPreferences mSettings;
    Button vButtonStart;
    Button vButtonStop;
    TextView vTextViewPing;
    TextView vTextViewIP;
    private BroadcastReceiver brService = null;
    IntentFilter filter = new IntentFilter();
    /**
     * True only between a successful Start and stop_service; while false, broadcasts from the
     * service are ignored, so the ping text stays cleared.
     */
    boolean ViewPing = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the views are bound; on API 23 and later it may open settings screens, while
        // this onCreate keeps running underneath, since startActivityForResult does not block.
        get_permission();
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        vButtonStart = findViewById(R.id.eButton_Start);
        vButtonStop = findViewById(R.id.eButton_Stop);
        vTextViewIP = findViewById(R.id.eText_View_IP);
        vTextViewPing = findViewById(R.id.eTextViewPing);

        if(mSettings.contains(APP_PREFERENCES_IP)) {
            vTextViewIP.setText(mSettings.getString(APP_PREFERENCES_IP, "8.8.8.8"));
        }
        else
        {
            vTextViewIP.setText("8.8.8.8");
        }
        vButtonStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty field only shows a toast. A tap while the service already runs does
                // nothing, so a running service never gets a new host from here.
                if (!vTextViewIP.getText().toString().isEmpty()) {
                    if (!isMyServiceRunning(PingService.class)) {
                        // The host goes under the extra key held in PingService.Ip_value, which
                        // onStartCommand reads back with the same key.
                        Intent intent = new Intent(MainActivity.this, PingService.class).putExtra(PingService.Ip_value,vTextViewIP.getText().toString());
                        startService(intent);
                        vButtonStop.setEnabled(true);
                        vButtonStart.setEnabled(false);
                        ViewPing = true;
                        vTextViewPing.setText("");
                        // Записываем значения с полей в хранилище
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putString(APP_PREFERENCES_IP, vTextViewIP.getText().toString());
                        // apply writes asynchronously; the saved host is what onCreate shows on
                        // the next launch.
                        editor.apply();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "Enter the IP or URL...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        vButtonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop_service();
            }
        });

        // Receives the complete raw output of each ping, which the service broadcasts about once a
        // second, not only the parsed delay.
        brService = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("PingService")) {
                    String Ping_Value= intent.getStringExtra("Ping_Value");
                    // Empty output, as returned when the ping process cannot be run or read,
                    // leaves the previous text in place.
                    if(!Ping_Value.isEmpty() && ViewPing){
                        vTextViewPing.setText(Ping_Value);
                    }
                }
            }
        };
        filter.addAction("PingService");
        // Registration failures are swallowed, so the activity still starts and stops the service
        // without live ping text.
        try{registerReceiver(brService, filter);}catch (Exception ex){}
    }

    /**
     * Walks every running service reported by ActivityManager and matches on the fully qualified
     * class name. Start relies on it to avoid a second launch, and stop_service relies on it to
     * act only when something runs.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {// Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed with no further action.
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Acts only while the service runs, so a second call, or the call from onDestroy after Stop,
     * leaves the buttons and text as they are.
     */
    public void stop_service() {
        if(isMyServiceRunning(PingService.class)) {
            Intent intent = new Intent(this, PingService.class);
            stopService(intent);
            vButtonStop.setEnabled(false);
            vButtonStart.setEnabled(true);
            ViewPing = false;
            vTextViewPing.setText("");
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the service here means the overlay and ping loop end when this activity is
        // destroyed.
        stop_service();
        try{unregisterReceiver(brService);}catch (Exception ex){}
        finish();
        super.onDestroy();
    }
    @TargetApi(Build.VERSION_CODES.M)
    void get_permission(){
        try {
            //Check if the application has draw over other apps permission or not?
            //This permission is by default available for API<23. But for API > 23
            //you have to ask for the permission in runtime.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (!Settings.canDrawOverlays(this)) {
                    //If the draw over permission is not available open the settings screen
                    //to grant the permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 12344);
                }
            }
        }
        catch (ActivityNotFoundException e){
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //ask for permissions
            final int REQUEST_CODE_SOME_FEATURES_PERMISSIONS = 2;
            List<String> permissionList = new ArrayList<>();

            // When this permission is not granted, the user is sent to the battery optimization
            // settings list and the permission is also requested through the runtime dialog, so
            // both can appear during one onCreate.
            int hasBatteryPermission = checkSelfPermission(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            if (hasBatteryPermission != PackageManager.PERMISSION_GRANTED) {
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 64564);
                }
                catch (ActivityNotFoundException e){
                    e.printStackTrace();
                }
            }
            if(hasBatteryPermission!=PackageManager.PERMISSION_GRANTED){
                permissionList.add(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            }
            if (!permissionList.isEmpty()) {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE_SOME_FEATURES_PERMISSIONS);
            }
        }
    }
}
