/*
 * Keeps an MQTT connection to a broker open and turns messages on a per-device topic into tray
 * notifications. Start, stop, keep-alive and reconnect requests arrive as intents in
 * onStartCommand. The blocking connect, subscribe and disconnect calls run on a dedicated handler
 * thread, while AlarmManager fires repeating START and KEEPALIVE intents back into the service. A
 * connectivity receiver registered in start reconnects or disconnects as mobile or Wi-Fi state
 * changes, and connectionLost clears the client so reconnectIfNecessary can build a new one.
 * Payloads are gunzipped, then either broadcast locally to a running NotificationsService or
 * parsed here and shown through sendNotifications.
 */
package ru.telrenor.exhibition.event.service.Notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.application.EventApplicationHelper;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.base.ForegroundCheckInterface;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.login.LoginActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.mea.medlab2018.R;

public class MqttService extends Service implements MqttCallback {

    public static final String DEBUG_TAG = "MqttService";

    // ////////// Переменные для сборки сервера

    private static final String DEVICE_ID_FORMAT = "mlb_%s";
    /**
     * Formatted with mDeviceId in sendKeepAlive, so the topic is "/users/" plus the
     * "mlb_"-prefixed id plus "/keepalive".
     */
    private static final String MQTT_KEEP_ALIVE_TOPIC_FORMAT = "/users/%s/keepalive";

    /**
     * Id для идентификации нотификашки
     */
    public static final int STATIC_ID = 402018;

    private static final String MQTT_URL_FORMAT = "tcp://%s:%d";

    /*
     * MQTT Cloud broker
     */
    private static final String MQTT_BROKER = System.getProperty("mqtt.broker", "203.0.113.10");
    /**
     * Host and port can be overridden through the mqtt.broker and mqtt.port system properties; the
     * port defaults to 1883.
     */
    private static final int MQTT_PORT = Integer.getInteger("mqtt.port", 1883);

    private static final boolean MQTT_CLEAN_SESSION = true;

    /**
     * 120000 ms, two minutes; it is the first delay and the repeat interval of both the keep-alive
     * alarm and the restart alarm, and it is never passed to MqttConnectOptions.
     */
    private static final int MQTT_KEEP_ALIVE = 1000 * 60 * 2;

    private static final int MQTT_KEEP_ALIVE_QOS = 0;

    public static final int MQTT_QOS_0 = 0; // Максимум один раз.
    public static final int MQTT_QOS_1 = 1; // Гарантированно минимум один раз.
    public static final int MQTT_QOS_2 = 2; // Гарантированно один раз.

    /**
     * One-byte payload published at QoS 0 on every keep-alive; its content is never read back by
     * this class.
     */
    private static final byte[] MQTT_KEEP_ALIVE_MESSAGE = { 0 };

    /**
     * onStartCommand dispatches on these strings; RECONNECT has no static helper here, so only an
     * external intent can deliver it.
     */
    private static final String ACTION_START = "MqttService.START";
    private static final String ACTION_STOP = "MqttService.STOP";
    private static final String ACTION_KEEPALIVE = "MqttService.KEEPALIVE";
    private static final String ACTION_RECONNECT = "MqttService.RECONNECT";
	/**
	 * Name of the HandlerThread created in onCreate that runs every posted connect and disconnect
	 * task.
	 */
	private static final String MQTT_THREAD_NAME = "MqttService[MqttService]";

    private String mDeviceId;
    /**
     * Rebuilt from mClient on each sendKeepAlive, so it always refers to the current client.
     */
    private MqttTopic mKeepAliveTopic;


    private MqttConnectOptions mOpts;
    private Handler mConnHandler;
    /**
     * Set true only inside the posted connect task, on both its success and failure paths, and set
     * false only in the task posted by stop; start, stop and reconnectIfNecessary all check it.
     */
    private boolean mStarted = false;

    /**
     * This is the instance of an MQTT connection.
     */
    private MqttClient mClient;
    private AlarmManager mAlarmManager;
    private ConnectivityManager mConnectivityManager;
    /**
     * After onCreate exactly one of mDataStore and mMemStore is non-null, and connect hands that
     * one to the new MqttClient.
     */
    private MqttDefaultFilePersistence mDataStore;
    private MemoryPersistence mMemStore;
    /**
     * Topic subscribed to in connect; messageArrived handles only messages on this exact topic.
     */
    String mDeviceUUID;

    /**
     * Last seen connected state of each network type, compared by the connectivity receiver to
     * detect a change; being static, they are shared by every instance in the process.
     */
    private static boolean hasWifi = false;
    private static boolean hasMobile = false;

    /**
     * Thrown by sendKeepAlive when the client is not connected; keepAlive answers it with
     * reconnectIfNecessary rather than a full restart.
     */
    private class MqttConnectivityException extends Exception {

        private static final long serialVersionUID = -7385866796799469420L;
    }

    /**
     * ////////// БЛОК СТАТИЧЕСКИХ МЕТОДОВ
     */

    public static void actionStart(Context ctx) {
        // The START intent goes through startService to onStartCommand, which calls start; start
        // ignores it while mStarted is true.
        Intent i = new Intent(ctx, ru.telrenor.mea.medlab2018.service.MqttService.class);
        i.setAction(ACTION_START);
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startService(i);
    }

    public static void actionStop(Context ctx) {
        // Delivers STOP, which disconnects without restarting.
        Intent i = new Intent(ctx, ru.telrenor.mea.medlab2018.service.MqttService.class);
        i.setAction(ACTION_STOP);
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startService(i);
    }

    public static void actionKeepalive(Context ctx) {
        // Delivers KEEPALIVE, the same action the repeating alarm fires.
        Intent i = new Intent(ctx, ru.telrenor.mea.medlab2018.service.MqttService.class);
        i.setAction(ACTION_KEEPALIVE);
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDeviceId = String.format(DEVICE_ID_FORMAT, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        mOpts = new MqttConnectOptions();
		// The thread keeps the blocking MqttClient calls off the main thread; each connect and
		// disconnect task runs on it one at a time.
		HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
		thread.start();
        mConnHandler = new Handler(thread.getLooper());

        try {
            // Используем путь к кеш раздела, чтобы не захламлять устройство паразитными данными.
	        mDataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
        }
		catch(Exception e) {
			// If file persistence under the cache directory cannot be created, the client falls
			// back to in-memory persistence.
			e.printStackTrace();
	        mDataStore = null;
			mMemStore = new MemoryPersistence();
		}

        // With clean session off, the broker keeps this client id's subscription and queued QoS 1
        // messages across reconnects.
        mOpts.setCleanSession(false);
		mOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
        // Do not set keep alive interval on mOpts we keep track of it with alarm's.
        mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Used by the connectivity receiver to read every network's state and by
        // isNetworkAvailable to read the active one.
        mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent comes when the system recreates this sticky service, so it is treated as
        // START.
        String action = (intent == null ? ACTION_START : intent.getAction());
        Log.i(DEBUG_TAG, "Received action of " + action);
        if(action == null){
            Log.i(DEBUG_TAG, "Starting service with no action\n Probably from a crash");
            action = ACTION_START;
        }
        if (action.equals(ACTION_START)) {
            Log.i(DEBUG_TAG, "Received ACTION_START");
            start();
        } else if (action.equals(ACTION_STOP)) {
            stop(false);
        } else if (action.equals(ACTION_KEEPALIVE)) {
            keepAlive();
        } else if (action.equals(ACTION_RECONNECT)) {
            // RECONNECT acts only when an active network is connected; otherwise it is dropped and
            // the receiver reconnects once connectivity returns.
            if (isNetworkAvailable()) {
                reconnectIfNecessary();
            }
        }
        // START_STICKY has the system recreate the service after it is killed, which delivers the
        // null intent handled above.
        return START_STICKY;
    }

    private synchronized void start() {
        // mStarted becomes true only when the posted connect task runs, so a START arriving before
        // that passes this check.
        if(mStarted) {
            Log.i(DEBUG_TAG,"Attempt to start while already started");
            return;
        }

	    // Only logged; whether NotificationsService runs matters later, in messageArrived.
	    if(!EventApplicationHelper.isServiceRunning(ru.telrenor.mea.medlab2018.service.NotificationsService.class)) {
		    Log.i(DEBUG_TAG, "NotificationsService not running");
	    }

	    // Schedules the repeating START alarm; its later firings land back here and return early
	    // while the service is started.
	    repeatingRestart();
	    // Cancels a leftover keep-alive alarm; the connect task schedules a fresh one once the
	    // connection attempt finishes.
	    if(hasScheduledKeepAlives()) {
		    stopKeepAlives();
	    }
        connect();
        // Registering delivers the current sticky connectivity broadcast at once; the receiver
        // ignores that one through isInitialStickyBroadcast.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * With withRestart true, start runs again on the handler thread after the disconnect, which
     * rebuilds the client; keepAlive uses this to recover.
     */
    private synchronized void stop(final boolean withRestart) {
        if(!mStarted) {
            Log.i(DEBUG_TAG,"Attemtpign to stop connection that isn't running");
            return;
        }
        if(mClient != null) {
            // The blocking disconnect runs on the connection thread; the state below is reset even
            // when disconnect throws.
            mConnHandler.post(new Runnable() {
                public void run() {
                    try {
                        mClient.disconnect();
                    } catch (MqttException ex){
                        ex.printStackTrace();
                    }
                    mClient = null;
                    mStarted = false;
                    stopKeepAlives();
                    if(withRestart){
                        // start is synchronized on the service and re-registers the connectivity
                        // receiver that stop unregisters below.
                        start();
                    }
                }
            });
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and the handler here takes that case.
            unregisterReceiver(mConnectivityReceiver);
        } catch (Exception ex){
            ExeptionsHandler.getInstance().handleException(this,ex);
        }
    }

    private synchronized void connect(){
        String url = String.format(Locale.US, MQTT_URL_FORMAT, MQTT_BROKER, MQTT_PORT);
        Log.i(DEBUG_TAG,"Connecting with URL: " + url);
        try {
            // Each connect builds a new MqttClient with the same client id and whichever
            // persistence onCreate left non-null.
            if(mDataStore != null) {
                Log.i(DEBUG_TAG, "Connecting with DataStore");
                mClient = new MqttClient(url, mDeviceId, mDataStore);
            }
            else {
                Log.i(DEBUG_TAG, "Connecting with MemStore");
                mClient = new MqttClient(url, mDeviceId, mMemStore);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }

        // The connect and subscribe block on the network, so they run on the handler thread and
        // connect itself returns at once.
        mConnHandler.post(new Runnable() {
            public void run() {
                try {
                    mClient.connect(mOpts);
		                /*
		                 * Подписываемся на топик в котором придет особенная нотификация
		                 */
		                mDeviceUUID = LoginActivity.uuid(getApplicationContext());
		                Log.i("MqttService", "TOPICUUID:" + mDeviceUUID);
                        mClient.subscribe(mDeviceUUID, MQTT_QOS_1);
	                mClient.setCallback(MqttService.this);
	                mStarted = true;

                    Log.i(DEBUG_TAG, "Successfully connected and subscribed starting keep alives");
                    /**
                     * Запускаем проверку соединения
                     */
                    startKeepAlives();
                } catch (MqttException e) {
                    // On a failed connect the subscribe is still tried, the service is marked
                    // started and keep-alives begin; the next keep-alive then finds the client
                    // disconnected and calls stop(true), which restarts the whole connection.
                    e.printStackTrace();
	                /*
		                 * Подписываемся на топик в котором придет особенная нотификация
		                 */
	                mDeviceUUID = LoginActivity.uuid(getApplicationContext());
	                Log.i("MqttService", "TOPICUUID:" + mDeviceUUID);
                    try {
                        mClient.subscribe(mDeviceUUID, MQTT_QOS_1);
                    }
			        catch (MqttException ex) {
                    ex.printStackTrace();}

	                mClient.setCallback(MqttService.this);
	                mStarted = true;

	                /**
	                 * Запускаем проверку соединения
	                 */
	                startKeepAlives();
                }
            }
        });
    }
    /**
     * Запускает повторяющиеся проверки соединения.
     */
    private void startKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, ru.telrenor.mea.medlab2018.service.MqttService.class);
        i.setAction(ACTION_KEEPALIVE);
        // Same component, action and request code 0 as in stopKeepAlives and
        // hasScheduledKeepAlives, so all three refer to one PendingIntent; extras are not part of
        // that match.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        // RTC_WAKEUP wakes the device; the first firing comes two minutes from now and then every
        // two minutes.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + MQTT_KEEP_ALIVE,
            MQTT_KEEP_ALIVE, pi);
    }

	/**
	 * Запускает периодический перезапуск сервиса.
	 */
	private void repeatingRestart() {
		Intent i = new Intent();
		i.setClass(this, ru.telrenor.mea.medlab2018.service.MqttService.class);
		// The START action makes this PendingIntent distinct from the keep-alive one, so
		// stopKeepAlives never cancels it.
		i.setAction(ACTION_START);
		i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		// The start time is rounded down to a whole minute before adding two minutes; at 125000 ms
		// that gives 120000 + 120000 = 240000, so the first firing is 115 s later.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() / 60000 * 60000  + MQTT_KEEP_ALIVE,
				MQTT_KEEP_ALIVE, pi);
	}
    /**
     * Останавливает повторяющиеся проверки соединения.
     */
    private void stopKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, ru.telrenor.mea.medlab2018.service.MqttService.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        // Cancelling the matching PendingIntent removes the repeating alarm set by
        // startKeepAlives.
        mAlarmManager.cancel(pi);
    }
    /**
     * Вызывается каждые две минуты для проверки соединения.
     */
    private synchronized void keepAlive() {
        // Connected means publish and return; a disconnect between the check and the publish leads
        // to reconnect; persistence or other MQTT errors, or not being connected at all, lead to a
        // full stop-and-restart.
        if(isConnected()) {
            try {
                sendKeepAlive();
                return;
            } catch (MqttConnectivityException ex) {
                ex.printStackTrace();
                // Reconnects only if connectionLost has already cleared the client.
                reconnectIfNecessary();
            } catch (MqttPersistenceException ex) {
                ex.printStackTrace();
                stop(true);
            } catch (MqttException ex) {
                ex.printStackTrace();
                stop(true);
            }
        } else {
            stop(true);
        }

    }
    /**
     * Восстанавливает соединение.
     */
    private synchronized void reconnectIfNecessary() {
        // Requires the service to be started and the client cleared, which connectionLost does; a
        // live client is left alone.
        if(mStarted && mClient == null) {
            connect();
        }
    }

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(DEBUG_TAG, "Connectivity Changed...");
            boolean hasConnectivity = false;
            boolean hasChange = false;
            // Each network's state is compared to the static flags; only a difference counts as a
            // change, and the flags are updated.
            NetworkInfo[] netInfo = mConnectivityManager.getAllNetworkInfo();
            // Проверка состояния мобильной сети и Wi-Fi
            for (int i=0; i<netInfo.length; i++){
                // Type names are matched case-insensitively; other network types are ignored.
                if(netInfo[i].getTypeName().equalsIgnoreCase("MOBILE")){
                    if(netInfo[i].isConnected() != hasMobile){
                        hasChange = true;
                        hasMobile = netInfo[i].isConnected();
                    }
                    Log.d(DEBUG_TAG,netInfo[i].getTypeName()+" is "+netInfo[i].isConnected());
                }else if(netInfo[i].getTypeName().equalsIgnoreCase("WIFI")){
                    if(netInfo[i].isConnected() != hasWifi){
                        hasChange = true;
                        hasWifi = netInfo[i].isConnected();
                    }
                    Log.d(DEBUG_TAG,netInfo[i].getTypeName()+" is "+netInfo[i].isConnected());
                }
            }

            // Either mobile or Wi-Fi being connected counts as connectivity.
            if (hasMobile || hasWifi) {
                hasConnectivity = true;
            }
            Log.v(DEBUG_TAG,"hasConn: "+hasConnectivity+" hasChange: "+hasChange+ " - "+(mClient == null || !mClient.isConnected()) ) ;
            // The sticky broadcast given at registration only tells the state, while start's own
            // connect may still be under way.
            if(hasConnectivity && hasChange && !isInitialStickyBroadcast() && (mClient == null || !mClient.isConnected())) {
                // connect builds a fresh client and posts the connect and subscribe to the handler
                // thread.
                connect();
            } else if (!hasConnectivity && mClient != null && mClient.isConnected()) {
                // With no network left, the still-connected client is disconnected; mClient and
                // mStarted are kept, so a later change with connectivity reconnects through the
                // branch above.
                Log.d(DEBUG_TAG,"doDisconnect()");
                try {
                    mClient.disconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Проверяет если интернет вобще активен.
     */
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return (info == null) ? false : info.isConnected();
    }
    /**
     *  Проверяет подключен ли клиент.
     */
    private boolean isConnected() {
        // A started service whose client is not connected is only logged; the return value below
        // still reports false.
        if(mStarted && mClient != null && !mClient.isConnected()) {
            Log.i(DEBUG_TAG,"Mismatch between what we think is connected and what is connected");
        }
        // True only when a client exists, the service is started and the client reports itself
        // connected.
        return (mClient != null && mStarted && mClient.isConnected()) ? true : false;
    }
    /**
     * Отправляет тестовое сообщение.
     */
    private synchronized MqttDeliveryToken sendKeepAlive()
        throws MqttConnectivityException, MqttPersistenceException, MqttException {
        // The connect check is repeated here because keepAlive and this method can run at
        // different times from the connection thread.
        if(!isConnected())
            throw new MqttConnectivityException();
	    mKeepAliveTopic = mClient.getTopic(String.format(Locale.US, MQTT_KEEP_ALIVE_TOPIC_FORMAT,mDeviceId));

        Log.i(DEBUG_TAG,"Sending Keepalive to " + MQTT_BROKER);

        MqttMessage message = new MqttMessage(MQTT_KEEP_ALIVE_MESSAGE);
        message.setQos(MQTT_KEEP_ALIVE_QOS);
        // Publishing at QoS 0 returns a token at once; nothing waits on it, and deliveryComplete
        // ignores it.
        return mKeepAliveTopic.publish(message);
    }
    /**
     * Определения существует ли еще интент для проверки запроса соединения.
     */
    private synchronized boolean hasScheduledKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, ru.telrenor.mea.medlab2018.service.MqttService.class);
        i.setAction(ACTION_KEEPALIVE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so null means no
        // keep-alive alarm is scheduled.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_NO_CREATE);
        return (pi != null);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started by intents; binding returns no interface.
        return null;
    }
    @Override
    public void connectionLost(Throwable cause) {
        // Paho calls this when the connection drops; clearing mClient while mStarted stays true
        // lets reconnectIfNecessary build a new client.
        stopKeepAlives();
        mClient = null;
        // Without a network nothing happens here; the connectivity receiver reconnects once mobile
        // or Wi-Fi comes back.
        if(isNetworkAvailable()) {
            reconnectIfNecessary();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // The payload is logged as raw bytes, before gunzip.
        Log.i(DEBUG_TAG, "  Topic:\t" + topic + "  Message:\t" + new String(message.getPayload())
            + "  QoS:\t" + message.getQos());

	    // Only messages on the device topic are handled; any other topic is ignored.
	    if(topic.equals(mDeviceUUID)){
	        Intent intent = new Intent();
            intent.setAction("ru.telrenor.mea.mqtt.message.medlab2018");
            intent.addCategory("ru.telrenor.mea.mqtt.medlab2018");
            // setPackage limits the intent to this app's own package.
            intent.setPackage(getPackageName());
            String data = gunzip(message.getPayload());
            intent.putExtra("data",data);
            // A running NotificationsService gets the payload through a local broadcast; otherwise
            // the messages are stored in the database and shown from here.
            if(EventApplicationHelper.isServiceRunning(ru.telrenor.mea.medlab2018.service.NotificationsService.class)){
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else{
                try {
                    // Wrapped with status 200 so the payload goes through the ApiResponse type;
                    // its data object is expected to hold a "data" array.
                    ApiHttpClient.ApiResponse resp = new ApiHttpClient.ApiResponse(200,data);
                    DbHelper.storeNotificationsAsMessages(getApplicationContext(), resp.data.optJSONArray("data"));
                    handleNotifications(resp);
                } catch (Exception ex){
                    // Any failure here, such as a payload that is not the expected JSON, is only
                    // logged and the message is dropped.
                    Log.e("SBE/Mqtt",ex.getMessage(),ex);
                }
            }
	    }
    }

    /**
     * Each array element becomes a Bundle: every key of its inner data object as a string, plus
     * mode, maintitle, push_id and id; e.g.
     * {"mode":"m","title":"T","push_id":7,"data":{"id":5,"title":"Hi"}} gives mode m, maintitle T,
     * push_id 7, id 5 as a long and title Hi.
     */
    void handleNotifications(ApiHttpClient.ApiResponse resp){
        JSONArray data = resp.data.optJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            Bundle args = new Bundle();
            JSONObject dataobj = data.optJSONObject(i).optJSONObject("data");
            // A missing inner object is replaced with an empty one, so the loop adds no keys and
            // dataobj is never read.
            Iterator<String> keys = (dataobj == null ? new JSONObject() : dataobj).keys();
            while(keys.hasNext()){
                String keyname = keys.next().toString();
                args.putString(keyname,dataobj.optString(keyname));
            }
            String mode = data.optJSONObject(i).optString("mode");
            args.putString("mode", mode);
            args.putString("maintitle", data.optJSONObject(i).optString("title"));
            // optLong returns 0 when push_id is absent or not a number.
            long push_id = data.optJSONObject(i).optLong("push_id");
            args.putLong("push_id", push_id);
            JSONObject alertData = data.optJSONObject(i).optJSONObject("data");
            if (alertData != null) {
                long id = alertData.optLong("id");
                // This long replaces the string "id" copied in the loop above.
                args.putLong("id", id);
            } else {
                args.putLong("id", 0);
            }
            // A new message id per element; sendNotification derives its PendingIntent request
            // codes from it.
            int messageId = NotificationsService.generateMessageId();
            NotificationsService.AlertType alert = NotificationsService.getAlertType(args);
            performRequest(alert, messageId, mode, args);
        }
    }

    private void performRequest(final NotificationsService.AlertType alert, final int messageId, final String mode, final Bundle args){
        // Only the alert types listed here produce a notification; any other type is dropped.
        switch (alert){
            case report_changed:
            case report_question:
            case question_available:
            case content_available:
            case options:
            case poll_disabled:
            case vote_allowed:
            case poll_available:
            case chat_new:
            case chat_added:
            case chat_message:
            case announce:
            case news_available:
                sendNotifications(this, messageId, mode, args);
                break;
            default:
                break;
        }
    }

    /**
     * Decompresses a gzip payload into a string; on any failure, such as an uncompressed payload,
     * the raw bytes are decoded with the platform default charset instead.
     */
    private String gunzip(byte[] gz) {
        String ret;
        try {
            InputStream gzipper = new GZIPInputStream(new ByteArrayInputStream(gz));
            ret = IOUtils.toString(gzipper);
            gzipper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = new String(gz);
        }
        return ret;
    }
    /**
     * Отсылаем уведомление в панель.
     */
    public static void sendNotification(Context ctx, int messageId, Bundle messageArgs) {
        // The text is the "title" key copied from the inner data object, not maintitle; it
        // defaults to an empty string.
        String message = messageArgs.getString("title", "");
        messageArgs.getString("user");
        NotificationsService.AlertType alertType = NotificationsService.getAlertType(messageArgs);
        // Silent mode suppresses the tray entry except for chat_message alerts.
        if (!"silent".equals(messageArgs.getString("mode", "")) || NotificationsService.AlertType.chat_message.equals(alertType)) {
            if (message != null) {
                Intent intent = createIntent(ctx, messageId, true,
                        "broadcast_type_notification", messageArgs);
                Intent deleteIntent = createIntent(ctx, messageId, false,
                        "broadcast_type_notification", null);
                // Request codes messageId + 1 and messageId + 2 keep the tap and delete
                // PendingIntents distinct, so one does not replace the other.
                PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, messageId + 1, intent, 0);
                PendingIntent deleteContentIntent = PendingIntent.getBroadcast(ctx, messageId + 2, deleteIntent, 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(R.drawable.ic_tray_notification)
                    .setContentTitle(ctx.getString(R.string.message_conference))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message)) // Big-Text Style message
                    .setContentText(message) // Echo the most recent message
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(deleteContentIntent);

                Notification n = mBuilder.build();
                // FLAG_AUTO_CANCEL removes the notification once it is tapped.
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(STATIC_ID, n); // do not use message id to always show the only most recent notification

            }
        }
    }

    private static Intent createIntent(Context ctx, Integer messageId, Boolean startActivity, String broadcastType,
            Bundle messageArgs) {
        // An explicit intent to MessageBroadcastReceiver; each argument is added only when it is
        // non-null.
        Intent intent = new Intent(ctx, ru.telrenor.mea.medlab2018.service.MessageBroadcastReceiver.class);
        intent.setAction("NotificationReceiverIntent");
        if (messageId != null)
            intent.putExtra("message_id", messageId);
        if (startActivity != null)
            intent.putExtra("start_activity", startActivity);
        if (broadcastType != null)
            intent.putExtra("broadcast_type", broadcastType);
        if (messageArgs != null) {
            // putExtras copies every key of messageArgs, so a key there such as message_id would
            // overwrite the value put above.
            intent.putExtras(messageArgs);
        }
        return intent;
    }

    /**
     * Mode "service" shows nothing; a null mode or a current activity that is not a
     * ForegroundCheckInterface throws, and the exception is only logged.
     */
    public static void sendNotifications(Context ctx, int messageId, String mode, Bundle messageArgs){
        try {
            if (!mode.equals("service")) {
                Activity act = EventApplication.getInstance().getCurrentActivity();
                Log.d("SBE/BroadCast/Notice", "Act:" + act + ":" + (act instanceof LandingActivity || act instanceof SlidingMenuActivity));
                // Landing and sliding-menu activities get an in-app broadcast, and the tray
                // notification appears only if that activity is not in the foreground; any other
                // activity, or none, gets the tray notification alone.
                if (act instanceof LandingActivity || act instanceof SlidingMenuActivity) {
                    sendBroadcast(ctx, messageId, messageArgs);
                    if(act instanceof LandingActivity)
                        ((LandingActivity)act).refreshMenuItems();
                    if(!((ForegroundCheckInterface)act).isForeground())
                        sendNotification(ctx, messageId, messageArgs);
                } else {
                    sendNotification(ctx, messageId, messageArgs);
                }
            }
        } catch (Exception ex){
            Log.e("SBE/sendNotifications",ex.getMessage(),ex);
        }
    }

    public static void sendBroadcast(Context ctx, int messageId, Bundle messageArgs){
        Intent intent = createIntent(ctx, messageId, true,
                "broadcast_type_activity", messageArgs);
        // Sent through ctx.sendBroadcast, not LocalBroadcastManager, with start_activity true and
        // broadcast type "broadcast_type_activity".
        ctx.sendBroadcast(intent);
    }

}
