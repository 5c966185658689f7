package de.taldevan.marinenavigator.ais;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.ais.message.AisMessage;
import de.taldevan.marinenavigator2serial.R;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * receives AIS messages over UDP or TCP in a background thread and delivers them to the registered
 * {@link MessageListener}.
 */
public class AisService extends Service {

    /**
     * Tag for log output from this service and from the resolver task started in onStartCommand.
     */
    private static final String TAG = AisService.class.getName();

    /**
     * Guards listener: setListener is called by clients while posted runnables read it on the
     * handler's thread.
     */
    private Object listenerLock = new Object();
    /**
     * the {@link MessageListener} where {@link AisMessage}'s will be delivered.
     */
    private MessageListener listener;

    /**
     * Guards thread: startThread runs on the main thread for UDP but on an AsyncTask worker for
     * TCP.
     */
    private Object threadLock = new Object();
    /**
     * handler used internally to push {@link AisMessage}'s to the GUI listener.
     */
    private Handler handler = new Handler();

    /**
     * reference to the thread that reads the received {@link AisMessage}'s.
     */
    private Thread thread = null;

    private NotificationManagerCompat notificationManager;

    /**
     * Binder that gives clients a reference to this Service.
     */
    public class ServiceBinder extends Binder {
        AisService getService() {
            return AisService.this;
        }
    }

    /**
     * A listener interface for objects that want to be notified of new AIS messages.
     */
    public interface MessageListener {
        void onMessage(AisMessage aisMessage);
    }

    private final IBinder binder = new ServiceBinder();

    /**
     * show notification icon about active AIS Service
     */
    private void showNotification() {
        final Intent notificationIntent = new Intent(this, MarineNavigator.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), "ais");
        Notification notification = builder.setContentTitle("Marine Navigator: AIS-Receiver")
                .setSmallIcon(R.mipmap.marinenavigator)
                .setTicker("AIS Receiver")
                .setWhen(System.currentTimeMillis())
                .setContentTitle("AIS")
                .setContentText("AIS-Receiver active")
                .setContentIntent(pendingIntent)
                .build();
        // Notification id 0 must match the cancel(0) in onDestroy.
        notificationManager.notify(0, notification);
    }

    /**
     * start a new thread with the given runnable. If a thread already exists, it is interrupted and replaced by a
     * new thread that is not started yet.
     *
     * @param runnable
     *            run condition of the new thread
     */
    private void startThread(Runnable runnable) {
        synchronized (threadLock) {
            // An existing reader is interrupted and replaced by an unstarted thread; only
            // resumeThread starts it. Only the very first thread starts immediately.
            if (thread != null) {
                thread.interrupt();
                thread = new Thread(runnable);
            } else {
                thread = new Thread(runnable);
                thread.start();
            }
        }
    }

    /**
     * distribute the {@link AisMessage} to the GUI listener.
     *
     * @param message
     *            message to be sent to the GUI listener
     */
    void notifyListener(final AisMessage message) {
        // Reader threads call this from the background; posting moves delivery onto the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listenerLock) {
                    // The listener may have been set to null between posting and running, so it is
                    // checked under the lock at delivery time.
                    if (listener != null)
                        listener.onMessage(message);
                }
            }
        });
    }

    public void setListener(MessageListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    /**
     * start the current thread if it has not been started yet, otherwise start a new thread with the given run
     * condition.
     *
     * @param runnable
     *            run condition of the thread that reads {@link AisMessage}'s, if null no new thread is started
     */
    void resumeThread(Runnable runnable) {
        // Does nothing when no thread was ever created. A NEW thread is started; any other state
        // is replaced only when a runnable is given.
        synchronized (threadLock) {
            if (thread != null) {
                if (thread.getState() == Thread.State.NEW) {
                    thread.start();
                } else {
                    if (runnable != null) {
                        thread = new Thread(runnable);
                        thread.start();
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        showNotification();
    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(0);
        synchronized (threadLock) {
            if (thread != null) {
                // Interrupt is the only stop signal sent to the reader here; the field is cleared
                // so a later start creates a fresh thread.
                thread.interrupt();
                thread = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference means UDP; any other stored value takes the TCP branch.
        if ("UDP".equals(prefs.getString("ais_internet_protocol", "UDP"))) {
            // The port string must be a decimal integer, otherwise parseInt throws
            // NumberFormatException.
            int port = Integer.parseInt(prefs.getString("ais_udp_port", getResources().getString(R.string.default_udp_port)));
            // The reader gets only a WeakReference, so the running thread holds no strong
            // reference to the service.
            AisReceiver aisReceiver = new AisReceiver(new WeakReference<AisService>(this), port);
            startThread(aisReceiver);
        } else {
            // TCP - resolve the server address in the background
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final InetAddress inetAddress = InetAddress.getByName(prefs.getString("ais_tcp_server_address", getResources().getString(R.string.default_tcp_server_address)));
                        final int port = Integer.parseInt(prefs.getString("ais_tcp_server_port", getResources().getString(R.string.default_tcp_port)));

                        SocketAisReader socketAisReader = new SocketAisReader(new WeakReference<AisService>(AisService.this), inetAddress, port);
                        startThread(socketAisReader);
                    } catch (UnknownHostException e) {
                        // An unresolvable host starts no reader; any previous thread is left as it
                        // was.
                        Log.e(TAG, "unknown AIS server address", e);
                    }
                }
            });
        }
        // Not recreated after the process is killed until something starts it again.
        return Service.START_NOT_STICKY;
    }
}
