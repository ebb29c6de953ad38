/*
 * Runs a ping loop behind a foreground notification and shows the latest round-trip time in a
 * draggable text view laid over other apps. onCreate builds the overlay at the position saved in
 * shared preferences, along with a main-thread Handler that updates it. The first onStartCommand
 * posts the notification and starts Ping_Thread, which starts the ServiceWorker thread.
 * ServiceWorker runs the system ping once a second, extracts the value after "time=" for the
 * Handler and broadcasts the full output to MainActivity. onDestroy clears running, saves the
 * overlay position and removes the view.
 */
package lorvemex.pingoverthescreen;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingService extends Service {

    private static final String TAG = "PING";
    private WindowManager mwindowManager;
    private TextView Textfloating;
    /**
     * Used as the intent-extra key for the host, both in MainActivity and in onStartCommand; the
     * host itself is held in Receive_Text.
     */
    public static String Ip_value = "8.8.8.8";
    /**
     * Same preference file name MainActivity uses, so the saved host and the overlay position
     * share one file.
     */
    public static final String APP_PREFERENCES = "ping";
    private SharedPreferences mSettings;
    public static final String APP_PREFERENCES_VIDGET_X = "vidget_x";
    public static final String APP_PREFERENCES_VIDGET_Y = "vidget_y";
    String strIncom;
    /**
     * Overlay offset in pixels from the top-left corner. It is loaded in onCreate, updated on
     * every drag move and written back only in onDestroy.
     */
    int vidget_x;
    int vidget_y;
    /**
     * Created in onCreate, before onStartCommand can start the worker that posts to it.
     */
    Handler h;

    public PingService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        h = new Handler() {// Эти действия выполняются в первичном потоке
            // msg.obj holds the parsed delay as bytes and arg1 their count, as packed by
            // ServiceWorker; a failed or unparsed ping arrives as zero bytes.
            public synchronized void handleMessage(Message msg) {
                switch (msg.what) {
                    case DataPing:
                        byte[] readBuf = (byte[]) msg.obj;// преобразуем в массив байт
                        strIncom = new String(readBuf, 0, msg.arg1);// преобразуем в строку
                        // Trimming drops the space the parser leaves before "ms". For example
                        // "23.4 " from "time=23.4 ms" becomes "23.4", and the next line pads it to
                        // " 23.4 ".
                        strIncom = strIncom.trim();
                        strIncom = " " + strIncom + " ";
                        if (strIncom.isEmpty())
                        {
                            if(Textfloating.getPaddingLeft()!=0) {
                                Textfloating.setPadding(0, 0, 0, 0);
                            }
                            Textfloating.setText(" ");
                            Textfloating.setVisibility(View.INVISIBLE);
                        } else {
                            Textfloating.setVisibility(View.VISIBLE);
                            Textfloating.setText(strIncom);
                        }
                        Log.d(TAG, "PingService handler: "+ SetVal);
                        break;
                }
            }
        };
        // Defaults of x 0 and y 100 apply until onDestroy has saved a position for the first time.
        if(mSettings.contains(APP_PREFERENCES_VIDGET_X )) {vidget_x = mSettings.getInt(APP_PREFERENCES_VIDGET_X , 0);}else {vidget_x = 0;}
        if(mSettings.contains(APP_PREFERENCES_VIDGET_Y)) {vidget_y = mSettings.getInt(APP_PREFERENCES_VIDGET_Y, 100);}else {vidget_y = 100;}
        // The view starts invisible with a single space until the first message from ServiceWorker
        // arrives.
        Textfloating = new TextView(this);
        Textfloating.setText(" ");
        Textfloating.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams myParams;
        // From Android O on, overlay windows take TYPE_APPLICATION_OVERLAY, and older versions use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to the apps underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myParams = new WindowManager.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            myParams = new WindowManager.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }
        // TOP|LEFT gravity makes x and y plain offsets from the top-left corner, which the drag
        // arithmetic below relies on.
        myParams.gravity = Gravity.TOP | Gravity.LEFT;
        myParams.x=vidget_x;
        myParams.y=vidget_y;
        // If adding the view throws, the exception is only logged and the service keeps pinging
        // without a visible overlay.
        try {
            mwindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            mwindowManager.addView(Textfloating, myParams);
        }
        catch (IllegalArgumentException e){
            Log.d(TAG, "IllegalArgumentException (WindowManager)getSystemService(WINDOW_SERVICE);: " + e.toString());
        }
        catch (IllegalStateException ex){
            Log.d(TAG, "IllegalStateException: (WindowManager)getSystemService(WINDOW_SERVICE);: " + ex.toString());
        }
        catch (Exception ex){
            Log.d(TAG, "Exception: (WindowManager)getSystemService(WINDOW_SERVICE);: " + ex.toString());
        }
        try {
            // The listener changes this same LayoutParams object, so the position it writes is the
            // one updateViewLayout applies and onDestroy saves.
            final WindowManager.LayoutParams params = myParams;
            Textfloating.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Records where the window and the finger were at touch-down. Each move is
                        // computed from these values, not from the previous move event.
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: window at x 0, finger down at raw x 50 and now at 80 gives
                            // params.x = 0 + 30 = 30. Raw coordinates are relative to the screen,
                            // so moving the window does not shift the delta.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            vidget_x=params.x;
                            vidget_y=params.y;
                            try {
                                mwindowManager.updateViewLayout(v, params);
                            }
                            catch (IllegalArgumentException e){
                                Log.d(TAG, "IllegalArgumentException " + e.toString());
                            }
                            catch (IllegalStateException ex){
                                Log.d(TAG, "IllegalStateException:" + ex.toString());
                            }
                            catch (Exception ex){
                                Log.d(TAG, "Exception:" + ex.toString());
                            }
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Maroon. #8B0000
        Textfloating.setTextColor(Color.parseColor("#8B0000"));
        // Gold. #FFD700
        Textfloating.setBackgroundColor(Color.parseColor("#FFD700"));
        Textfloating.setTextSize(26);
    }
    /**
     * Promotes the service to the foreground with an ongoing notification whose tap brings
     * MainActivity to the front; it is called only from the first onStartCommand.
     */
    private void showForegroundNotification(String contentText) {
// Create intent that will bring our app to the front, as if it was tapped in the app
// launcher
        Intent showTaskIntent = new Intent(this, MainActivity.class);
        showTaskIntent.setAction(Intent.ACTION_MAIN);
        showTaskIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent with request code 0 and replaces its extras
        // if it already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Construct a Builder object for this notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setContentIntent(contentIntent)
// Makes this a persistent notification, which cannot be dismissed by user
                .setOngoing(true)
// Set the app icon into the notification
                .setSmallIcon(getNotificationIcon())
// set the notification title and ticker text
                .setContentTitle("Ping over the screen")
                .setTicker(contentText)
// notification body content text
                .setContentText(contentText)
// set the time for this notification
                .setWhen(System.currentTimeMillis());
// Build the notification object (Ice Cream Sandwich or older)
        Notification notification;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            notification = builder.getNotification();
        }
// Build the notification object (JellyBean or newer)
        else {
            notification = builder.build();
        }
        startForeground(789526, notification);
    }

    // Returns the notification icon; the same icon is used on every Android version
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        if (useWhiteIcon)
        {
            return R.drawable.ping64;
        }
        else {
            return R.drawable.ping64;
        }
    }
    /**
     * Host to ping. Each start intent replaces it, and ServiceWorker reads it fresh on every
     * round, so a later start command changes the target without restarting the thread.
     */
    String Receive_Text = "8.8.8.8";
    /**
     * Runs the system ping once (-c 1) and returns everything it wrote to standard output. It
     * returns an empty string if starting or reading the process throws IOException; standard
     * error is not read.
     */
    public String ping(String url) {
        String str ="";
        try {
            Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 " + url);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            int i;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            // read blocks until ping writes or exits and returns -1 at end of stream, which ends
            // the loop.
            while ((i = reader.read(buffer)) > 0)
                output.append(buffer, 0, i);
            reader.close();
            str = output.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }
    /**
     * Message code the Handler's switch checks; it ignores any other code.
     */
    final int DataPing = 1;
    String SetVal = "";
    /**
     * Built with the service instance. A Thread can be started only once, so first_start lets
     * Ping_Thread start it a single time.
     */
    Thread thr = new Thread(null, new ServiceWorker(), "PingService");
    /**
     * Cleared in onDestroy. The loop checks it only at the top of each round, so one more ping,
     * message and broadcast can follow.
     */
    boolean running = true;
    boolean first_start = true;

    class ServiceWorker implements Runnable {
        public void run() {
            while(running){
                String delay_ping_ms="";
                // Sleeping first spaces the rounds about one second plus the ping's own run time
                // apart.
                try{Thread.sleep(1000);}catch (InterruptedException e){Log.d(TAG, e.toString());}
                String buffer_rc = ping(Receive_Text);
                // Example: for output containing "time=23.4 ms", the ten characters after "time="
                // start with "23.4 ms". "ms" is found at index 5, so delay_ping_ms becomes "23.4 "
                // with its trailing space.
                int begin_first_time = buffer_rc.indexOf("time=");
                if(begin_first_time!=-1){
                    try {
                        // If fewer than ten characters follow "time=", substring throws, the error
                        // is logged and delay_ping_ms stays empty for this round.
                        String tmp_delay_ping_ms = buffer_rc.substring(begin_first_time + 5, (begin_first_time + 5) + 10);
                        int begin_first_ms = tmp_delay_ping_ms.indexOf("ms");
                        if (begin_first_ms != -1) {
                            try {
                                delay_ping_ms = tmp_delay_ping_ms.substring(0, begin_first_ms);
                            } catch (Exception ex) {
                                Log.d(TAG, "begin_first_ms " + ex.toString());
                            }
                        }
                    }
                    catch (Exception ex){
                        Log.d(TAG, "begin_first_time " + ex.toString());
                    }
                }
                // Posts the parsed delay to the main thread as bytes with their length in arg1. An
                // empty delay is still sent, so the overlay is updated every round.
                h.obtainMessage(DataPing, delay_ping_ms.getBytes().length, -1, delay_ping_ms.getBytes()).sendToTarget();
                Intent in = new Intent("PingService");
                // The broadcast carries the complete ping output, not the parsed delay, under the
                // extra name MainActivity reads.
                in.putExtra("Ping_Value", buffer_rc);
                sendBroadcast(in);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        if (intent != null) {
            Receive_Text= intent.getStringExtra(Ip_value);
        }
        // Only the first start posts the notification and launches the worker; later start
        // commands only change Receive_Text.
        if(first_start) {
            showForegroundNotification("~$ "+"ping " + Receive_Text);
            ping_thread.start();
            first_start=false;
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        // Ends the worker loop after its current round; the thread is neither interrupted nor
        // joined.
        running=false;
        // Запоминаем данные
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCES_VIDGET_X , vidget_x);
        editor.putInt(APP_PREFERENCES_VIDGET_Y , vidget_y);
        editor.apply();
        // Removal errors, such as when addView failed in onCreate, are only logged.
        if(Textfloating!=null)try {mwindowManager.removeView(Textfloating);}catch (IllegalArgumentException e){Log.d(TAG, "IllegalArgumentException windowManager.removeView:" + e.toString());}catch (IllegalStateException ex){Log.d(TAG, "IllegalStateException windowManager.removeView:" + ex.toString());}catch (Exception ex){Log.d(TAG, "Exception windowManager.removeView:" + ex.toString());}
        try{stopSelf();stopForeground(true);}catch (Exception e){Log.d(TAG, "Service PingService Stopped in Destroy");}
        Log.d(TAG, "Service PingService Stopped in Destroy");
    }
    /**
     * Only calls thr.start() from its own thread; the ping loop itself runs in thr.
     */
    public class Ping_Thread extends Thread {
        public void run() {
            Log.d(TAG,"Ping_Thread_Run");
            try {
                thr.start();
            } catch (Exception e) {Log.d(TAG, "PingService thr.start: " + e.toString());}
        }
    }
    /**
     * Created with the service and started only from the first onStartCommand.
     */
    Ping_Thread ping_thread = new Ping_Thread();

}
