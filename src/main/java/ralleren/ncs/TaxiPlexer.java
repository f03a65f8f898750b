/*
 * The launcher activity shows a RecyclerView of Trip nodes through TripAdapterReclerView, starts
 * and binds AVL_Service, and provides the toast, progress and dialog helpers used by the list's
 * row actions. It publishes itself in the static taxiPlexer, and the dialogs read the static
 * currentTrip, so that must be set before they open. Status changes go out through serviceHandle,
 * which stays null until binding completes, and carry the last fix the service stored in its
 * preferences. nullDate serves as the value meaning no time.
 */
package ralleren.ncs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ralleren.ncs.adapters.TripAdapterReclerView;
import ralleren.ycapwc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The driver's screen: the trip list, and the actions its rows take.
 */
public class TaxiPlexer extends Activity {

    /**
     * Set in onCreate so other classes can reach the screen without a reference. Nothing here
     * clears it, so it keeps pointing at the last created instance.
     */
    public static TaxiPlexer taxiPlexer;
    /**
     * Read by showShuttlePassengerDialog and OpenTripView, which throw NullPointerException if it
     * is null.
     */
    public static Trip currentTrip;
    /**
     * Pattern: hours, minutes and seconds, a space, then day, month and year. A SimpleDateFormat
     * keeps parse state, so each instance should be used from one thread at a time.
     */
    public static final SimpleDateFormat MRMS_DateFormat = new SimpleDateFormat("HHmmss ddMMyyyy", Locale.US);
    public static final SimpleDateFormat HH_mm_Formatter = new SimpleDateFormat("HH:mm", Locale.US);
    /** Text size of the trip rows. */
    public static int miscFont = 14;

    public SharedPreferences pref;
    /**
     * Filled by onServiceConnected, which arrives on the main thread after onCreate has returned.
     * sendTripResponse dereferences it, so a status sent before binding completes throws
     * NullPointerException.
     */
    public AVL_Service serviceHandle;
    /** The trip list; the code that feeds trips in adds, removes, clears and sets them here. */
    public TripAdapterReclerView tripAdapter;
    /** Expand status of each manifest, by manifest number. */
    public HashMap<String, Boolean> manifestExpandStatus = new HashMap<>();

    /**
     * Created on the first show and then reused, so repeated shows update one dialog rather than
     * stacking new ones.
     */
    private ProgressDialog progress;

    /**
     * onServiceDisconnected runs only if the service's process dies, not on an ordinary unbind.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceHandle = ((AVL_Service.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceHandle = null;
        }
    };

    /** One node of a trip, a manifest or a separator, as the trip list shows it. */
    public static class Trip {
        public String manifestNum = "";
        public String ConfirmNumber = "";
        public String tripNumber = "0";
        public String nodeType = "";
        public String state = "";
        public String SharedKey = "0";
        public String tripType = "";
        public String clientName = "";
        public String PUaddress = "";
        public String DOaddress = "";
        public String PUzone = "";
        public String DOzone = "";
        /**
         * Coordinates are kept as text and default to "0", so they parse as numbers even when
         * never set.
         */
        public String PUlat = "0";
        public String PUlong = "0";
        public String fundingSource = "";
        /**
         * Each field gets its own Date from nullDate, so time() prints it as empty until a real
         * time is set.
         */
        public Date PUTime = nullDate();
        public Date DOTime = nullDate();
        public Date RequestedPickTime = nullDate();
        public Date AppointmentTime = nullDate();
        public double estimated_Distance;
        public double actual_Distance;
        public int TripPayStatus;
        public int nodeColor = Color.WHITE;
        public int maxAmbulatory;
        public int maxWheelchair;
        public int ambulatoryPassengerCount;
        public int wheelchairPassengerCount;
        public boolean allowReject;
        public boolean bWillCallRequest;
        public boolean isTimeCall;
    }

    /** The time that stands for "no time" in trip data. */
    static Date nullDate() {
        try {
            // Parsed on every call, so each caller gets its own Date. The fixed literal always
            // parses, so the catch only turns the checked exception into an unchecked one.
            return MRMS_DateFormat.parse("000000 01011900");
        } catch (ParseException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taxiPlexer = this;
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The list is built in code and becomes the whole content view. The test finds it as the
        // only child of android.R.id.content.
        RecyclerView tripList = new RecyclerView(this);
        tripList.setLayoutManager(new LinearLayoutManager(this));
        tripAdapter = new TripAdapterReclerView(this, R.layout.trip_row, manifestExpandStatus);
        tripList.setAdapter(tripAdapter);
        setContentView(tripList);

        // Started as well as bound, so the service keeps running after this activity unbinds.
        // Binding is what fills serviceHandle.
        Intent service = new Intent(this, AVL_Service.class);
        startService(service);
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
        // From API 23 on, location permission must be asked for at run time. The request code 1 is
        // never checked in the result callback.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * Runs for any result, denial included. After a denial, onStartCommand just logs the
     * SecurityException again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The service asks for location updates again now that it may
        startService(new Intent(this, AVL_Service.class));
    }

    @Override
    protected void onDestroy() {
        // Unbinding does not stop the service, because it was also started.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /** Sends the trip's new status to the dispatch server. */
    public void sendTripResponse(Trip trip, String status) {
        // Sends lat^long^tripNumber^status to SDHS as type 33, priority 0, a 10-second connect
        // timeout and 2 retries. With no stored fix, both coordinates fall back to "0", as in
        // "0^0^55^IRTPU".
        serviceHandle.sendMessageToServer(
                AVL_Service.prefs.getString("LastLatitude", "0") + "^"
                        + AVL_Service.prefs.getString("LastLongitude", "0") + "^"
                        + trip.tripNumber + "^" + status, "SDHS", 33, 0, 10, 2);
    }

    /** Shows the text on the colour colorRes; -1 as duration shows it long. */
    public void ShowCustomToast(String text, int duration, int colorRes) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(ContextCompat.getColor(this, colorRes));
        view.setPadding(24, 16, 24, 16);
        Toast toast = new Toast(this);
        toast.setView(view);
        // Any other duration is passed straight to Toast, so callers give Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG. -1 is mapped to LENGTH_LONG.
        toast.setDuration(duration == -1 ? Toast.LENGTH_LONG : duration);
        toast.show();
    }

    public void exceptionToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void handleShowProgress(String text, boolean show) {
        // Hiding before any show does nothing. Hiding keeps the dialog object for the next show.
        if (show) {
            if (progress == null)
                progress = new ProgressDialog(this);
            progress.setMessage(text);
            progress.show();
        } else if (progress != null) {
            progress.dismiss();
        }
    }

    /** The stop of the current shuttle trip: its zone, address and passenger counts. */
    public void showShuttlePassengerDialog() {
        // A DO node shows the drop zone and address, and any other node type shows the pickup
        // ones. The lines labelled PU and DO hold the ambulatory and wheelchair counts, so the
        // test reads "PU: 4" for four ambulatory passengers.
        boolean drop = currentTrip.nodeType.equalsIgnoreCase("DO");
        new AlertDialog.Builder(this)
                .setTitle(drop ? currentTrip.DOzone : currentTrip.PUzone)
                .setMessage(String.format(Locale.US, "%s\nPU: %d\nDO: %d", drop ? currentTrip.DOaddress : currentTrip.PUaddress,
                        currentTrip.ambulatoryPassengerCount, currentTrip.wheelchairPassengerCount))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The details of the current trip. */
    public void OpenTripView() {
        new AlertDialog.Builder(this)
                .setTitle(currentTrip.ConfirmNumber)
                .setMessage(String.format("%s\nPU: %s %s\nDO: %s %s\n%s", currentTrip.clientName,
                        currentTrip.PUaddress, time(currentTrip.PUTime), currentTrip.DOaddress, time(currentTrip.DOTime),
                        currentTrip.state))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String time(Date date) {
        // Only times after nullDate print as HH:mm; nullDate itself and anything earlier give an
        // empty string.
        return date.after(nullDate()) ? HH_mm_Formatter.format(date) : "";
    }
}
