/*
 * Runs as a started and bound Android service that stores each GPS fix in the default shared
 * preferences and sends pipe-separated text lines to the dispatch server over TCP. onCreate must
 * run first, because it fills the static prefs that onLocationChanged, sendMessageToServer and
 * other classes read. onStartCommand asks for a GPS fix every second and onDestroy removes that
 * request. The static settings fields are shared by the whole app. Sends run one at a time on a
 * single background thread, so lines go out in the order they were submitted.
 */
package ralleren.ncs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import ralleren.regencycab.BuildConfig;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the cab's last GPS fix and the dispatch settings, and sends messages to the dispatch server.
 */
public class AVL_Service extends Service implements LocationListener {

    private static final String TAG = "AVL_Service";

    /**
     * Static so that activities can read it directly. It stays null until onCreate has run, so any
     * use before that throws NullPointerException.
     */
    public static SharedPreferences prefs;

    /** Metres from the pickup point within which a pickup may be performed. */
    public static double AllowablePickupDropoffDistance = 300;
    /** "1" as first character: no trip action while away from the pickup point. */
    public static String NotAllowActionIfAway = "0";
    /** "Mile", or kilometres for any other value. */
    public static String SDUnitOfDistance = "Mile";
    /** Funding sources whose trips are exempt from the meter rule. */
    public static String SDSkipMeterActionsByFundingSource = "";
    public static boolean restrictSoftPickupIfMeterConnected = false;
    public static boolean SoftmeterAutoStartup = false;
    public static boolean centrodyneMeterAvailable = false;
    public static boolean SDShowDropAddress = true;
    public static boolean SDHidePUDateTime = false;
    /** First line of a trip row: 0 none, 1 client, 2 client - address. */
    public static int SDTripListFirstLine = 2;

    /**
     * Returned by onBind; a client casts it to LocalBinder and calls getService to reach this same
     * instance in its own process.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * One worker thread, so sends never overlap, and a slow connect with its retries holds back
     * every later send. shutdown in onDestroy lets queued sends finish but turns down new ones.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public class LocalBinder extends Binder {
        public AVL_Service getService() {
            return AVL_Service.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without location permission the request throws SecurityException. It is logged and the
        // service keeps running with no fixes; a later startService, after permission is granted,
        // runs this request again.
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException ex) {
            Log.w(TAG, "No location permission yet", ex);
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored as strings, so readers use getString with a "0" default. apply writes
        // to disk later, but it updates the in-memory values at once, so readers of the same
        // preferences see 40.5 as "40.5" right away.
        prefs.edit()
                .putString("LastLatitude", String.valueOf(location.getLatitude()))
                .putString("LastLongitude", String.valueOf(location.getLongitude()))
                .apply();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Sends a message to the dispatch server, off the main thread, as one line:
     * destination|messageType|priority|timeoutSeconds|retries|message. The server is
     * BuildConfig's unless the preferences ServerAddress and ServerPort name another.
     */
    public void sendMessageToServer(final String message, final String destination, final int messageType,
                                    final int priority, final int timeoutSeconds, final int retries) {
        // Host and port are read on every call, so changed preferences take effect on the next
        // send. A port preference that is not a number throws NumberFormatException here, on the
        // caller's thread.
        final String host = prefs.getString("ServerAddress", BuildConfig.SERVER_URL);
        final int port = Integer.parseInt(prefs.getString("ServerPort", String.valueOf(BuildConfig.SERVER_PORT)));
        // Example: message "0^0^55^IRTPU" to SDHS with type 33, priority 0, timeout 10 and retries
        // 2 gives "SDHS|33|0|10|2|0^0^55^IRTPU" plus a newline, which ends the line for a
        // line-based reader.
        final String line = destination + "|" + messageType + "|" + priority + "|" + timeoutSeconds + "|" + retries + "|" + message + "\n";
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // retries counts extra attempts, so 2 allows up to three connects. The first
                // success returns. After the last failure the line is dropped, and only the log
                // entries record it.
                for (int attempt = 0; attempt <= retries; attempt++) {
                    try (Socket socket = new Socket()) {
                        // timeoutSeconds limits only the connect and is turned into milliseconds,
                        // so 10 gives 10000. A value of 0 would mean no limit.
                        socket.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
                        // The writer is never closed on its own; the try-with-resources closes the
                        // socket after the flush, and that ends the connection.
                        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                        out.write(line);
                        out.flush();
                        return;
                    } catch (IOException ex) {
                        Log.e(TAG, "Sending to " + host + ":" + port + " failed", ex);
                    }
                }
            }
        });
    }
}
