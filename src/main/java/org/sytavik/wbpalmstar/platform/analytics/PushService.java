package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    static PushState state = PushState.PENDING;

    // Started with the extra "type" 1 the service runs; any other value stops it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("type", 0) == 1) {
            state = PushState.RUNNING;
        } else {
            state = PushState.PENDING;
            stopSelf();
        }
        // If the process is killed, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
