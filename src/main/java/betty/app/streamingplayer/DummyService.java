/*
 * Runs as a started service with one background thread that logs an increasing counter every five
 * seconds until the service is destroyed. onCreate starts the thread, and onDestroy clears
 * mThreadRun and joins the thread. onStartCommand returns START_STICKY, so when the system
 * restarts the service it receives a null intent. In that case the service launches MainActivity
 * with a "playMusic" extra.
 */
package betty.app.streamingplayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DummyService extends Service implements Runnable {

    public static final String TAG = "DummyService";

    Thread mThread = null;
    /**
     * Written by the main thread in onDestroy and read by the worker loop; volatile makes that
     * write visible to the loop.
     */
    volatile boolean mThreadRun = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // thread 시작
        mThread = new Thread(this);
        mThread.start();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String result = intent.getStringExtra("p_value");
            Log.i(TAG, "onStartCommand intent :  " + result);
        }  else {
            Log.i(TAG, "onStartCommand intent is null! starting MainActivity...");
            // MainActivity 시작.
            Intent activityIntent = new Intent("betty.app.streamingplayer.PlayMusic");
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //  Explicit Intent  기법 사용
            activityIntent.setComponent(new ComponentName(getApplicationContext(), MainActivity.class));
            activityIntent.putExtra("p_value", "playMusic");
            startActivity(activityIntent);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // join can block onDestroy for up to about five seconds, because the worker only checks
        // the flag after its current sleep ends.
        if (mThreadRun) {
            mThreadRun = false;
            try {
                // 현재 thread가 죽기를 기다린다.
                mThread.join();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        super.onDestroy();
    }


    @Override
    public void run() {
        int cnt = 0;
        // Exceptions, including interruption of the sleep, are logged and the loop keeps running;
        // only a false flag ends it. The log shows 0, 1, 2 and so on.
        while (mThreadRun) {
            try {
                Log.i(TAG, "DummyService " + cnt);
                cnt = cnt + 1;
                Thread.sleep(5000);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        Log.i(TAG, "thread quit");

    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


}
