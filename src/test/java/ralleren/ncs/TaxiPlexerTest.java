/*
 * Robolectric tests that run the real AVL_Service and TaxiPlexer together against a local TCP
 * DispatchServer. They drive TripAdapterReclerView through the screen's list and check row views,
 * dialogs, toasts and the lines the server receives. start creates the service first so its prefs
 * exist, points ServerAddress and ServerPort at the local server, and registers the service's
 * binder so the screen's bindService connects to that same instance. Each test adds Trip nodes and
 * then lays the list out through row to get bound views.
 */
package ralleren.ncs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralleren.ncs.adapters.TripAdapterReclerView;
import ralleren.ycapwc.R;
import stubs.DispatchServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaxiPlexerTest {

    private DispatchServer dispatch;
    private ServiceController<AVL_Service> service;
    private TaxiPlexer screen;
    private RecyclerView list;

    /** Starts the app as its host does: the service bound to the launcher screen, the dispatch stand-in listening. */
    @Before
    public void start() throws Exception {
        // Static fields outlive a single test, so these resets keep an earlier test's kilometre or
        // away-from-pickup setting from leaking in.
        AVL_Service.SDUnitOfDistance = "Mile";
        AVL_Service.NotAllowActionIfAway = "0";
        // Port 0 lets the system pick a free port, which is read back through port().
        dispatch = new DispatchServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service starts, so its location request succeeds and simulated fixes
        // reach it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // create runs onCreate, which fills the static prefs. startCommand registers the service
        // for GPS updates.
        service = Robolectric.buildService(AVL_Service.class).create().startCommand(0, 1);
        // commit writes synchronously, so the server settings are in place before any send reads
        // them.
        AVL_Service.prefs.edit().putString("ServerAddress", "127.0.0.1")
                .putString("ServerPort", String.valueOf(dispatch.port())).commit();
        // Without this, Robolectric's bindService would not deliver this service's binder and
        // serviceHandle would stay null.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AVL_Service.class), service.get().onBind(null));
        // setup runs the activity through resume. Idling the main looper then delivers
        // onServiceConnected.
        screen = Robolectric.buildActivity(TaxiPlexer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is the content frame's only child, because onCreate set it as the content view.
        list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void stop() throws Exception {
        dispatch.close();
    }

    @Test
    public void startShowsTripListAndBindsService() {
        // Checks the static self-reference, the adapter wiring, the binding, and that the service
        // was started and not only bound.
        assertSame(screen, TaxiPlexer.taxiPlexer);
        assertSame(screen.tripAdapter, list.getAdapter());
        assertSame(service.get(), screen.serviceHandle);
        assertEquals(AVL_Service.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void locationFixReachesPrefs() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-74.25);
        // The shadow LocationManager hands the fix to registered listeners, here the service. The
        // stored strings are String.valueOf of the doubles.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40.5", AVL_Service.prefs.getString("LastLatitude", "0"));
        assertEquals("-74.25", AVL_Service.prefs.getString("LastLongitude", "0"));
    }

    @Test
    public void nodeRowsShowTimesZonesStateAndGreyWhenDropped() throws Exception {
        TaxiPlexer.Trip pickup = trip("101", "PU", "ACCEPTED");
        pickup.PUTime = TaxiPlexer.MRMS_DateFormat.parse("083000 05032026");
        TaxiPlexer.Trip drop = trip("101", "DO", "DROPPED");
        drop.DOTime = TaxiPlexer.MRMS_DateFormat.parse("091500 05032026");
        drop.actual_Distance = 3.5;
        screen.tripAdapter.add(pickup);
        screen.tripAdapter.add(drop);

        View row = row(0);
        assertEquals("C101", text(row, R.id.tripID));
        // Expects the client name, then the pickup address cut at its comma, as
        // SDTripListFirstLine 2 selects.
        assertEquals("Jane - 1 Main St", text(row, R.id.customerName));
        assertEquals("Single-Amb", text(row, R.id.sharedKey));
        assertEquals("08:30|5", text(row, R.id.pickupTime));
        assertEquals("", text(row, R.id.dropoffTime));
        assertEquals("Z1", text(row, R.id.pickzone));
        // A pickup row shows its zone on the pickup side and an arrow on the other side; the drop
        // row mirrors this.
        assertEquals("\u2193", text(row, R.id.dropzone));
        assertEquals(R.drawable.waiting, icon(row));

        row = row(1);
        assertEquals("09:15|5", text(row, R.id.pickupTime));
        assertEquals("\u2191", text(row, R.id.pickzone));
        assertEquals("Z2", text(row, R.id.dropzone));
        // With the default Mile unit, 3.5 is shown with two decimals and "mi".
        assertEquals("3.50mi", text(row, R.id.mileage));
        assertEquals(R.drawable.ic_payment, icon(row));
        // A DROPPED node's text is expected in dark grey.
        assertEquals(Color.DKGRAY, ((TextView) row.findViewById(R.id.tripID)).getCurrentTextColor());
    }

    @Test
    public void manifestRowShowsCountDistanceAndDecline() {
        TaxiPlexer.Trip manifest = manifest("M7", true);
        screen.tripAdapter.add(manifest);
        View row = row(0);
        assertEquals("M7", text(row, R.id.manifestID));
        // The manifest's TripPayStatus of 3 is expected as the trip count, and its estimated
        // distance in the next field.
        assertEquals("3 trip(s)", text(row, R.id.tripID));
        assertEquals("10.00mi", text(row, R.id.sharedKey));
        assertEquals("Decline", text(row, R.id.btn_trip_action));
        // While rejection is allowed, the decline button shows and the collapse icon is hidden;
        // clearing allowReject swaps them.
        assertEquals(View.GONE, row.findViewById(R.id.collapse_icon).getVisibility());

        AVL_Service.SDUnitOfDistance = "Kilometer";
        manifest.allowReject = false;
        // Needed so the row is bound again with the changed trip and unit.
        screen.tripAdapter.notifyItemChanged(0);
        row = row(0);
        // 10 miles × 1.609344 = 16.09344 km, shown as 16.09 to two decimals.
        assertEquals("16.09km", text(row, R.id.sharedKey));
        assertEquals(View.GONE, row.findViewById(R.id.btn_trip_action).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.collapse_icon).getVisibility());
    }

    @Test
    public void separatorRowHidesEverything() {
        TaxiPlexer.Trip separator = trip("9", "", "");
        // A ConfirmNumber of "-" is expected to make a separator row: its views hidden and its
        // background set to nodeColor.
        separator.ConfirmNumber = "-";
        separator.nodeColor = Color.BLUE;
        screen.tripAdapter.add(separator);
        ViewGroup row = (ViewGroup) row(0);
        for (int id : new int[]{R.id.trip_icon, R.id.manifestID, R.id.tripID, R.id.pickupTime, R.id.mileage, R.id.btn_trip_action})
            assertEquals(View.GONE, row.findViewById(id).getVisibility());
        assertEquals(Color.BLUE, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void shuttleStopButtonSendsOnceAndOpensPassengerDialog() throws Exception {
        TaxiPlexer.Trip stop = trip("55", "PU", "ACCEPTED");
        // SharedKey "B" on an ACCEPTED pickup is expected to give the "Proceed to Stop" button.
        stop.SharedKey = "B";
        stop.ambulatoryPassengerCount = 4;
        screen.tripAdapter.add(stop);
        Button action = row(0).findViewById(R.id.btn_trip_action);
        assertEquals("Proceed to Stop", action.getText().toString());

        action.performClick();
        // No fix has been stored, so both coordinates are "0". readLine on the server strips the
        // newline.
        assertEquals("SDHS|33|0|10|2|0^0^55^IRTPU", dispatch.received.poll(5, TimeUnit.SECONDS));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("PU: 4"));

        // A second click is expected to send nothing; the test waits half a second to be sure the
        // queue stays empty.
        action.performClick();
        assertNull(dispatch.received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pickupDependsOnDistanceFromLastFix() throws Exception {
        // The pickup 0.0001 degrees north of this fix is about 11 m away, well inside the 300 m
        // allowance.
        AVL_Service.prefs.edit().putString("LastLatitude", "40.0").putString("LastLongitude", "-74.0").commit();
        TaxiPlexer.Trip near = trip("61", "PU", "IRTPU");
        near.SharedKey = "D";
        near.PUlat = "40.0001";
        near.PUlong = "-74.0";
        screen.tripAdapter.add(near);
        Button action = row(0).findViewById(R.id.btn_trip_action);
        assertEquals("Pickup", action.getText().toString());
        action.performClick();
        assertEquals("SDHS|33|0|10|2|40.0^-74.0^61^PICKEDUP", dispatch.received.poll(5, TimeUnit.SECONDS));

        // Moving the pickup to 0.1 degrees north puts it about 11120 m away, which the toast shows
        // as 6.91 miles. With NotAllowActionIfAway "1" the pickup is refused with a red toast and
        // nothing is sent.
        AVL_Service.NotAllowActionIfAway = "1";
        near.PUlat = "40.1";
        action.performClick();
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertTrue(toast.getText().toString().contains("6.91 miles"));
        assertEquals(screen.getColor(R.color.btn_red), ((ColorDrawable) toast.getBackground()).getColor());
        assertNull(dispatch.received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void declineSendsRejectionAndShowsProgress() throws Exception {
        screen.tripAdapter.add(trip("5", "PU", "ACCEPTED"));
        screen.tripAdapter.add(manifest("M7", true));
        // Lays out both rows before the removal.
        row(1);
        // A fresh Trip with number "5" is expected to remove the added node, leaving the manifest
        // at position 0.
        screen.tripAdapter.remove(trip("5", "", ""));
        row(0).findViewById(R.id.btn_trip_action).performClick();
        // The line is expected to carry the manifest number, not the trip number, with REJECTED-P.
        assertEquals("SDHS|33|0|10|2|0^0^M7^REJECTED-P", dispatch.received.poll(5, TimeUnit.SECONDS));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Processing…", shadowOf(progress).getMessage().toString());
    }

    @Test
    public void tappingRowOpensTripView() {
        // "PU\nDO" marks a single trip that has both ends in one node.
        TaxiPlexer.Trip trip = trip("77", "PU\nDO", "ACCEPTED");
        screen.tripAdapter.add(trip);
        row(0).performClick();
        // Tapping the row should set currentTrip to this very object.
        assertSame(trip, TaxiPlexer.currentTrip);
        AlertDialog view = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(view.isShowing());
        assertEquals("C77", shadowOf(view).getTitle().toString());
    }

    @Test
    public void listRules() {
        TripAdapterReclerView trips = screen.tripAdapter;
        final List<Integer> inserted = new ArrayList<>(), removed = new ArrayList<>();
        trips.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { inserted.add(start); }
            @Override public void onItemRangeRemoved(int start, int count) { removed.add(start); }
        });
        trips.add(trip("1", "PU", "DROPPED"));
        trips.add(trip("1", "DO", "DROPPED"));
        // With every node DROPPED there is no unfinished position, so -1 is expected.
        assertEquals(-1, trips.getFirstUnfinishedPosition());
        // The DROPPED pickup row is expected to be disabled and its drop row enabled.
        assertFalse(trips.isEnabled(0));
        assertTrue(trips.isEnabled(1));
        for (String node : new String[]{"PU", "PU", "DO"}) {
            TaxiPlexer.Trip shared = trip("2", node, "CALLOUT");
            shared.SharedKey = "1";
            trips.add(shared);
        }
        // The first CALLOUT node, at position 2, is expected to be the first unfinished one.
        assertEquals(2, trips.getFirstUnfinishedPosition());
        // Each add is expected to be reported as one insert at the end of the list.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), inserted);

        // " 1 " with spaces is still expected to remove both nodes of trip 1, leaving the three
        // nodes of trip 2.
        trips.remove(trip(" 1 ", "", ""));
        assertEquals(3, trips.getItemCount());
        assertEquals("2", trips.getItem(0).tripNumber);

        TaxiPlexer.Trip single = trip("2", "PU\nDO", "CALLOUT");
        // Looking up an unlisted single trip with the same number is expected to give -1 and to
        // remove trip 2's three nodes.
        assertEquals(-1, trips.getPosition(single));
        assertEquals(0, trips.getItemCount());
        trips.add(single);
        TaxiPlexer.Trip shared = trip("2", "DO", "CALLOUT");
        shared.SharedKey = "1";
        // A shared node with the same number is likewise expected to remove the single trip just
        // added.
        assertEquals(-1, trips.getPosition(shared));
        assertEquals(0, trips.getItemCount());
        // Six removals in all, each reported at position 0.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0), removed);
        // Laying out the empty list must not throw; row returns null here.
        row(0);
    }

    /**
     * ConfirmNumber uses the trimmed number, so " 1 " still gives "C1". All trips share the same
     * client, addresses and zones, so rows differ only in what each test sets.
     */
    private TaxiPlexer.Trip trip(String number, String nodeType, String state) {
        TaxiPlexer.Trip trip = new TaxiPlexer.Trip();
        trip.tripNumber = number;
        trip.ConfirmNumber = "C" + number.trim();
        trip.nodeType = nodeType;
        trip.state = state;
        trip.tripType = "Amb";
        trip.clientName = "Jane";
        trip.PUaddress = "1 Main St, Town";
        trip.DOaddress = "9 Oak Ave, Town";
        trip.PUzone = "Z1";
        trip.DOzone = "Z2";
        return trip;
    }

    /**
     * A manifest node: ConfirmNumber "MSR" plus manifestNum. Its expand status is set to true
     * before the node is added.
     */
    private TaxiPlexer.Trip manifest(String number, boolean allowReject) {
        TaxiPlexer.Trip manifest = trip("70", "", "ACCEPTED");
        manifest.ConfirmNumber = "MSR";
        manifest.manifestNum = number;
        manifest.TripPayStatus = 3;
        manifest.estimated_Distance = 10;
        manifest.allowReject = allowReject;
        screen.manifestExpandStatus.put(number, true);
        return manifest;
    }

    /**
     * Idles the main looper so posted adapter updates run, then measures and lays out the list at
     * 720×1280 so view holders exist. Returns null for a position with no holder.
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.trip_icon)).getDrawable();
        // Robolectric records the resource a drawable was created from, so the icon can be
        // compared with an R.drawable id.
        return shadowOf(drawable).getCreatedFromResId();
    }
}
