/*
 * Binds a list of TaxiPlexer.Trip rows to a RecyclerView. Each row is drawn as a blank separator,
 * as a manifest summary or as a single trip node, depending on the trip's ConfirmNumber.
 * onBindViewHolder fills every view of a recycled ViewHolder and wires two click handlers. The
 * action button sends trip state responses through the shared TaxiPlexer.taxiPlexer instance, and
 * a row tap sets TaxiPlexer.currentTrip and opens the trip view. Callers fill the list through
 * add, remove, set and clear. getPosition also drops stale nodes whose shared flag changed, and
 * the caller owns the expand_status map that decides the manifest expand icon.
 */
package ralleren.ncs.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.DistanceCalculator;
import ralleren.ncs.Farsi;
import ralleren.ncs.TaxiPlexer;
import ralleren.ycapwc.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A class to display multi-node trips with collapse/expand trips and node information like Pick
 * and Drop's address, time and zone.
 *
 */
public class TripAdapterReclerView extends RecyclerView.Adapter<TripAdapterReclerView.ViewHolder>{

	/**
	 * Used for inflation, resource lookups and toasts. The separator row paints its background
	 * only when this is a TaxiPlexer instance.
	 */
	private Context caller_context;

    /**
     * Rows in display order. Each entry is a node (pickup, dropoff or combined), a manifest
     * summary or a separator, and the same tripNumber can appear on several rows.
     */
    private ArrayList<TaxiPlexer.Trip> trips = new ArrayList<>();

    /**
     * Expand state keyed by manifest number, shared by reference with the caller, so the caller's
     * later changes show on the next bind. A manifest row unboxes the looked-up value, so the map
     * is expected to hold an entry for every manifest number shown.
     */
    HashMap<String, Boolean> MFView;

    /**
	 * Constructor: Initialize instance variables {@link #caller_context} and {@link #MFView}
	 * 
	 * @param context
	 *            {@link Context} Reference to an activity from which this class
	 *            invoked
	 * @param expand_status
	 *            expand / collapse status of each manifest
	 */
    public TripAdapterReclerView(Context context, int intRowID,HashMap<String, Boolean> expand_status) {

        // The map is kept, not copied; the intRowID argument is not stored.
        this.caller_context = context;

        this.MFView = expand_status;
    }
	@NonNull
	@Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because the RecyclerView attaches the row itself.
        View RowView = LayoutInflater.from(caller_context).inflate(R.layout.trip_row,parent,false);
        return  new ViewHolder(RowView);
    }

    /**
     * Fills one row and attaches its handlers. Views are recycled, so every branch must set the
     * text and visibility of every view it uses, or values from an earlier row stay visible. The
     * node branch first hides the action button and may then show it again in the state switch
     * below.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Null_DT is the baseline that real times are compared with; a time is shown only when it
        // is strictly later. If parsing fails, the baseline stays at the current time and a toast
        // reports the error, so past times would then be hidden.
        Date Null_DT= Calendar.getInstance(Locale.US).getTime();
        try {
            Null_DT= TaxiPlexer.MRMS_DateFormat.parse("000000 01011900");
        } catch (ParseException ex) {
            Toast.makeText(caller_context, "[Exception in Parsing Date ["+ ex.getMessage()+"]",
					Toast.LENGTH_LONG).show();
        }

        // Captured as final so the anonymous click handlers below act on this row's trip even
        // after the holder is rebound.
        final TaxiPlexer.Trip t = trips.get(position);

        // Stores the adapter position at bind time; later inserts or removes do not update it
        // until the row is bound again.
        holder.btnTripAction.setTag(position);

        // The handler picks its action by comparing the button's current label with string
        // resources. The bind code below sets the label to Pickup, Decline, ProceedToStop or
        // AtLocation, so those labels and these comparisons must stay in step.
        holder.btnTripAction.setOnClickListener(new View.OnClickListener() {
            // Per-listener timestamp of the last click. A new listener is made on every bind, so
            // this starts at zero again each time the row is rebound.
            private long firstClickTime = 0;

            @Override
            public void onClick(View mView) {
                Button mbtnTripAction = (Button) mView;
                // Pickup branch: marks this trip current, stamps PUTime with the moment of the
                // click, then decides whether the pickup may be sent.
                if(mbtnTripAction.getText().toString().equals(caller_context.getResources().getString(R.string.pickup))){

                    // Both this branch and the later ones set the static current trip before
                    // sending, because sendTripResponse and the dialogs act on it.
                    TaxiPlexer.currentTrip = t;

                    TaxiPlexer.currentTrip.PUTime = new Date();

                    // Distance runs from the last stored GPS fix in AVL_Service.prefs (the string
                    // default "0" is used when none is saved) to the trip's pickup coordinates.
                    // The result is taken to be metres, judging by the divisions below.
                    double distanceFromPickPointInMeters = DistanceCalculator.CalculateDistance(
                            Double.valueOf(AVL_Service.prefs.getString("LastLatitude","0")),
                            Double.valueOf(AVL_Service.prefs.getString("LastLongitude","0")),
                            Double.valueOf(TaxiPlexer.currentTrip.PUlat),
                            Double.valueOf(TaxiPlexer.currentTrip.PUlong));

                    // Order matters. When close enough, the pickup is sent at once. When too far,
                    // the first flag char '1' blocks the pickup with a red distance message.
                    // Otherwise a meter-connected restriction may block it, and else it is sent
                    // with a distance notice.
                    if(distanceFromPickPointInMeters < AVL_Service.AllowablePickupDropoffDistance) {
                        // Send PickedUP Response
                        TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "PICKEDUP");
                    }else if(AVL_Service.NotAllowActionIfAway.charAt(0) == '1'){
                        // Shows the distance in the configured unit with two decimals. For
                        // example, 2414 m becomes 2414/1609.0 = 1.50 miles, or 2414/1000.0 = 2.41
                        // km.
                        TaxiPlexer.taxiPlexer.ShowCustomToast(AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile") ?
                                String.format(Farsi.Convert(TaxiPlexer.taxiPlexer.getResources().getString(R.string.UnableToPerformPickupMiles)),
                                        String.format(Locale.US, "%.2f", distanceFromPickPointInMeters / 1609.0)) :
                                String.format(Farsi.Convert(TaxiPlexer.taxiPlexer.getResources().getString(R.string.UnableToPerformPickupKms)),
                                        String.format(Locale.US, "%.2f", distanceFromPickPointInMeters / 1000.0))
                                , -1,
                                R.color.btn_red);
                    }else if(!AVL_Service.SDSkipMeterActionsByFundingSource.contains(TaxiPlexer.currentTrip.fundingSource) && AVL_Service.restrictSoftPickupIfMeterConnected && (TaxiPlexer.taxiPlexer.pref.getBoolean("softMeterCheckbox", AVL_Service.SoftmeterAutoStartup) || TaxiPlexer.taxiPlexer.pref.getBoolean("PulsarMeter", false) || TaxiPlexer.taxiPlexer.pref.getBoolean("CentrodyneMeter", AVL_Service.centrodyneMeterAvailable))){
                        // Reached when the funding source is not in the skip list, the restriction
                        // flag is on and any soft, Pulsar or Centrodyne meter preference is
                        // enabled; nothing is sent in this case.
                        TaxiPlexer.taxiPlexer.exceptionToast(caller_context.getResources().getString(R.string.please_use_meter_to_perform_pickup));
                    }else{
                        // Send PickedUP Response
                        TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "PICKEDUP");
                        // In this fall-through case the pickup has already been sent above; the
                        // toast then reports the distance in the same format as the blocked case.
                        TaxiPlexer.taxiPlexer.exceptionToast(AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile") ?
                                String.format(Farsi.Convert(TaxiPlexer.taxiPlexer.getResources().getString(R.string.UnableToPerformPickupMiles)),
                                        String.format(Locale.US, "%.2f", distanceFromPickPointInMeters / 1609.0)) :
                                String.format(Farsi.Convert(TaxiPlexer.taxiPlexer.getResources().getString(R.string.UnableToPerformPickupKms)),
                                        String.format(Locale.US, "%.2f", distanceFromPickPointInMeters / 1000.0)));
                    }
                }else if(mbtnTripAction.getText().toString().equals(caller_context.getResources().getString(R.string.Decline))){
                    // Decline sends a caret-joined record of the last latitude, last longitude and
                    // manifest number with the REJECTED-P marker, then shows a processing
                    // indicator. The trip state here is left to whatever the server sends back.
                    TaxiPlexer.taxiPlexer.serviceHandle.sendMessageToServer(
                            AVL_Service.prefs.getString("LastLatitude","0") + "^"
                                    + AVL_Service.prefs.getString("LastLongitude","0") + "^"
                                    + t.manifestNum + "^REJECTED-P", "SDHS", 33, 0, 10, 2);
                    // The indicator is shown after the message is queued, so the UI waits for the
                    // server's answer.
                    TaxiPlexer.taxiPlexer.handleShowProgress(
                            Farsi.Convert(caller_context.getResources().getString(R.string.Processing)), true);
                }else if (System.currentTimeMillis() - firstClickTime > 1000) {
                    // Reached for the ProceedToStop and AtLocation labels, and only when more than
                    // 1000 ms have passed since the previous click on this button, which drops
                    // accidental double taps. ProceedToStop sends IRTPU and any other label sends
                    // ATLOCATION, and the shuttle passenger dialog opens afterwards.
                    TaxiPlexer.currentTrip = t;
                    // Send IRTPU or ATLOCATION for the trip
                    TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, (mbtnTripAction.getText().toString().equals(caller_context.getResources().getString(R.string.ProceedToStop))) ? "IRTPU" : "ATLOCATION");
                    TaxiPlexer.taxiPlexer.showShuttlePassengerDialog();
                }
                // Updated after every click, including Pickup and Decline, so any quick second tap
                // after them is also dropped.
                firstClickTime = System.currentTimeMillis();

            }
        });
        // Tapping anywhere on the row, outside the button, makes this trip current and opens its
        // detail view.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaxiPlexer.currentTrip = t;
                TaxiPlexer.taxiPlexer.OpenTripView();
            }
        });

        // Lets code that only has the row view reach its holder.
        holder.itemView.setTag(holder);

        // Every row hides the collapse icon and mileage first; the branches below turn them back
        // on where needed.
        if (t != null) {

            holder.cicon.setVisibility(View.GONE);

            holder.mileage.setVisibility(View.GONE);

            // A ConfirmNumber of "-" marks a separator row. All text is cleared and every view
            // hidden, so only the background colour remains. The row id is parsed from tripNumber,
            // so tripNumber must be numeric for every row kind.
            if (t.ConfirmNumber.equalsIgnoreCase("-")) {
                holder.itemView.setId(Integer.parseInt(t.tripNumber));

                holder.tripNum.setText("");
                holder.pickupTime.setText("");
                holder.pickzone.setText("");
                holder.sharedKey.setText("");
                holder.dropoffTime.setText("");
                holder.dropzone.setText("");
                holder.mileage.setText("");
                holder.ambulatory.setText("");
                holder.wheelchair.setText("");
                holder.customerName.setText("");

                holder.ticon.setVisibility(View.GONE);
                holder.manID.setVisibility(View.GONE);

                holder.customerName.setVisibility(View.GONE);
                holder.tripNum.setVisibility(View.GONE);
                holder.sharedKey.setVisibility(View.GONE);
                holder.pickupTime.setVisibility(View.GONE);
                holder.dropoffTime.setVisibility(View.GONE);
                holder.pickzone.setVisibility(View.GONE);
                holder.dropzone.setVisibility(View.GONE);
                holder.ambulatory.setVisibility(View.GONE);
                holder.wheelchair.setVisibility(View.GONE);
                holder.mileage.setVisibility(View.GONE);
                holder.cicon.setVisibility(View.GONE);
                holder.btnTripAction.setVisibility(View.GONE);

                // The separator's node colour is applied only when the caller context is
                // TaxiPlexer, so other hosts keep whatever background the recycled view already
                // had.
                if (caller_context instanceof TaxiPlexer)
                    holder.itemView.setBackgroundColor(t.nodeColor);
            } else if (t.ConfirmNumber.equalsIgnoreCase("MSR")) {
                // An "MSR" ConfirmNumber marks a manifest summary row. It shows the manifest id,
                // trip count, distance, times, zones and capacity totals, and its right side holds
                // either a Decline button or the expand/collapse icon.
                holder.itemView.setId(Integer.parseInt(t.tripNumber));

                holder.tripNum.setText("");
                holder.pickupTime.setText("");
                holder.pickzone.setText("");
                holder.sharedKey.setText("");
                holder.dropoffTime.setText("");
                holder.dropzone.setText("");
                holder.ambulatory.setText("");
                holder.wheelchair.setText("");
                holder.customerName.setText("");
                holder.ticon.setVisibility(View.VISIBLE);
                holder.manID.setVisibility(View.VISIBLE);

                holder.customerName.setVisibility(View.GONE);
                holder.tripNum.setVisibility(View.VISIBLE);
                holder.sharedKey.setVisibility(View.VISIBLE);
                holder.pickupTime.setVisibility(View.VISIBLE);
                holder.dropoffTime.setVisibility(View.VISIBLE);
                holder.pickzone.setVisibility(View.VISIBLE);
                holder.dropzone.setVisibility(View.VISIBLE);
                // For SharedKey "B" or "D" the capacity fields are hidden here, although their
                // text is still set further down.
                if(t.SharedKey.equals("B") || t.SharedKey.equals("D")){
                    holder.ambulatory.setVisibility(View.GONE);
                    holder.wheelchair.setVisibility(View.GONE);
                }else{
                    holder.ambulatory.setVisibility(View.VISIBLE);
                    holder.wheelchair.setVisibility(View.VISIBLE);
                }
                holder.mileage.setVisibility(View.GONE);

                // Manifests that may be rejected get a red Decline button, whose click goes to the
                // Decline branch of the handler above; the rest show the expand/collapse icon
                // instead.
                if (t.allowReject) {
                    holder.cicon.setVisibility(View.GONE);
                    holder.btnTripAction.setVisibility(View.VISIBLE);
                    holder.btnTripAction.setText(R.string.Decline);
                    holder.btnTripAction.setBackgroundResource(R.drawable.button_red);
                } else {
                    holder.btnTripAction.setVisibility(View.GONE);
                    holder.cicon.setVisibility(View.VISIBLE);
                }

                // The trip(s) label reads TripPayStatus as the trip count, so 3 gives "3 trip(s)".
                holder.manID.setText(t.manifestNum);
                holder.manID.setTextSize(TaxiPlexer.miscFont);
                /* Set trip count */
                holder.tripNum.setText(String.format(Locale.US, "%d trip(s)", t.TripPayStatus));
                holder.tripNum.setTextSize(TaxiPlexer.miscFont);
				/*-- SHARED KEY --*/
                String miles;
                // estimated_Distance is treated as miles. The Urdu ("ur") language setting uses
                // the unit label as it is, and other languages pass it through Farsi.Convert
                // first.
                if (AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile")) {
                    miles = AVL_Service.prefs.getString("AppLanguage", "").equalsIgnoreCase("ur") ? String.format(Locale.US, "%.2f%s", t.estimated_Distance, caller_context.getResources().getString(R.string.miles)) : String.format(Locale.US, "%.2f%s", t.estimated_Distance, Farsi.Convert(caller_context.getResources().getString(R.string.miles)));
                } else {
                    double km = 0.0d;
                    try {
                        // Miles to km with two-decimal rounding. For example, 3.5 mi × 1.60934 =
                        // 5.63269, × 100 = 563.269, rounded to 563, then / 100 = 5.63.
                        long value = Math.round(t.estimated_Distance * 1.60934 * 100);
                        km = value / 100d;
                    } catch (NumberFormatException nfe) {
                    }
                    miles = AVL_Service.prefs.getString("AppLanguage", "").equalsIgnoreCase("ur") ? String.format(Locale.US, "%.2f%s", km, caller_context.getResources().getString(R.string.km)) : String.format(Locale.US, "%.2f%s", km, Farsi.Convert(caller_context.getResources().getString(R.string.km)));
                }
                holder.sharedKey.setText(miles);
                holder.sharedKey.setTextSize(TaxiPlexer.miscFont);
                holder.sharedKey.setTextColor(Color.MAGENTA);
                // Times appear as the formatted clock time, a bar, then the day of the month from
                // Date.getDate(); a time on the 23rd ends in "|23". The manifest row does not
                // compare these with Null_DT.
                holder.pickupTime.setText(String.format(Locale.US, "%s|%d", TaxiPlexer.HH_mm_Formatter.format(t.PUTime), t.PUTime.getDate()));
                holder.pickupTime.setTextSize(TaxiPlexer.miscFont);

                holder.dropoffTime.setText(String.format(Locale.US, "%s|%d", TaxiPlexer.HH_mm_Formatter.format(t.DOTime), t.DOTime.getDate()));

                holder.dropoffTime.setTextSize(TaxiPlexer.miscFont);
                holder.pickzone.setTextSize(TaxiPlexer.miscFont + 1);

                holder.pickzone.setText(t.PUzone);
                holder.pickzone.setTextColor(Color.rgb(255, 249, 191));
                holder.dropzone.setTextSize(TaxiPlexer.miscFont + 1);
                holder.dropzone.setTextColor(Color.rgb(255, 249, 191));
                holder.dropzone.setText(t.DOzone);

                // For SharedKey "B" or "D" the labels become PU/DO instead of A/W, and they show
                // the manifest maxima rather than per-trip counts.
                holder.ambulatory.setText(String.format("%s%s", (t.SharedKey.equals("B") || t.SharedKey.equals("D")) ? "PU: " : "A: ", t.maxAmbulatory));
                holder.ambulatory.setTextSize(TaxiPlexer.miscFont);
                holder.ambulatory.setTextColor(Color.GREEN);

                holder.wheelchair.setText(String.format("%s%s", (t.SharedKey.equals("B") || t.SharedKey.equals("D")) ? "DO: " : "W: ", t.maxWheelchair));
                holder.wheelchair.setTextSize(TaxiPlexer.miscFont);
                holder.wheelchair.setTextColor(Color.GREEN);

                // The state picks the status icon. States not listed here leave the previous icon
                // of the recycled view in place.
                if (t.state.equalsIgnoreCase("ACCEPTED"))
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.waiting));
                else if (t.state.equalsIgnoreCase("IRTPU"))
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.irtpu));
                else if (t.state.equalsIgnoreCase("ATLOCATION"))
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.atlocation));
                else if (t.state.equalsIgnoreCase("PICKEDUP"))
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.roadtrip));
                else if (t.state.equalsIgnoreCase("DROPPED")) {
                    // A dropped manifest gets the done icon only when TripPayStatus, used above as
                    // the trip count, is above 1; a single-trip manifest shows the payment icon.
                    if(t.TripPayStatus > 1)
                        holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.icondone));
                    else
                        holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.ic_payment));
                }

                // A true value in the caller's map shows the expand icon and false shows the
                // collapse icon.
                if(MFView.get(t.manifestNum))
                    holder.cicon.setImageResource(R.drawable.expand_icon);
                else
                    holder.cicon.setImageResource(R.drawable.collapse_icon);

                // Manifest rows always use a black background, which overrides any separator
                // colour left on a recycled view.
                holder.itemView.setBackgroundColor(Color.BLACK);


            } else {

                // Any other ConfirmNumber is a single node row. The confirmation number is shown
                // as the trip id, coloured magenta when manifestNum is longer than one character
                // and cyan otherwise.
                holder.itemView.setId(Integer.parseInt(t.tripNumber));

                holder.tripNum.setText(t.ConfirmNumber);
                holder.tripNum.setTextSize(TaxiPlexer.miscFont);
                if(t.manifestNum.length() > 1)
                    holder.tripNum.setTextColor(Color.MAGENTA);
                else
                    holder.tripNum.setTextColor(Color.CYAN);

                holder.ticon.setVisibility(View.VISIBLE);
                holder.manID.setVisibility(View.GONE);

                holder.customerName.setVisibility(View.VISIBLE);
                holder.tripNum.setVisibility(View.VISIBLE);
                holder.sharedKey.setVisibility(View.VISIBLE);
                holder.pickupTime.setVisibility(View.VISIBLE);
                holder.dropoffTime.setVisibility(View.VISIBLE);
                holder.pickzone.setVisibility(View.VISIBLE);
                // Unless drop addresses are always shown, the drop zone stays INVISIBLE (it keeps
                // its space) until the trip is PICKEDUP or DROPPED.
                if(!AVL_Service.SDShowDropAddress && !t.state.equals("PICKEDUP") && !t.state.equals("DROPPED")) {
                    holder.dropzone.setVisibility(View.INVISIBLE);
                }else{
                    holder.dropzone.setVisibility(View.VISIBLE);
                }

                holder.ambulatory.setVisibility(View.VISIBLE);
                holder.wheelchair.setVisibility(View.VISIBLE);
                holder.mileage.setVisibility(View.VISIBLE);

                holder.cicon.setVisibility(View.GONE);
                holder.btnTripAction.setVisibility(View.GONE);

                holder.itemView.setBackgroundColor(Color.BLACK);

                // SDTripListFirstLine chooses the first line: 2 for name plus address, 1 for name
                // only, 0 for blank. Any other value leaves the recycled text unchanged. A client
                // named "flagger" (any case) is shown as "Flag".
                if (AVL_Service.SDTripListFirstLine == 2) {
                    // Only the part before the first comma of the address is used. PICKEDUP and
                    // DROPPED trips switch to the drop address, but a node type of PU or DO
                    // overrides that choice.
                    String strCustomerName  = String.format("%s - %s",t.clientName.equalsIgnoreCase("flagger") ? "Flag" : t.clientName, t.PUaddress.split(",")[0]);
                    if(t.state.equalsIgnoreCase("PICKEDUP") ||
                            t.state.equalsIgnoreCase("DROPPED")){
                        strCustomerName = String.format("%s - %s",t.clientName.equalsIgnoreCase("flagger") ? "Flag" : t.clientName,t.DOaddress.split(",")[0]);
                    }
                    if(t.nodeType.equals("PU"))
                        strCustomerName = String.format("%s - %s",t.clientName.equalsIgnoreCase("flagger") ? "Flag" : t.clientName,t.PUaddress.split(",")[0]);
                    else if (t.nodeType.equals("DO"))
                        strCustomerName = String.format("%s - %s",t.clientName.equalsIgnoreCase("flagger") ? "Flag" : t.clientName,t.DOaddress.split(",")[0]);
                    holder.customerName.setText(strCustomerName);
                } else if (AVL_Service.SDTripListFirstLine == 1) {
                    holder.customerName.setText(t.clientName.equalsIgnoreCase("flagger")?"Flag":t.clientName);
                } else if (AVL_Service.SDTripListFirstLine == 0) {
                    holder.customerName.setText("");
                }
                holder.customerName.setTextSize(TaxiPlexer.miscFont);
				/* Set Pick Up Time */
                holder.pickupTime.setTextSize(TaxiPlexer.miscFont);
                holder.pickupTime.setTextColor(ContextCompat.getColor(caller_context,R.color.cyan));
				/* Set DropOff Time */
                holder.dropoffTime.setTextSize(TaxiPlexer.miscFont);
                holder.dropoffTime.setTextColor(ContextCompat.getColor(caller_context,R.color.orange));
				/* Set Pick up Zone */
                holder.pickzone.setTextSize(TaxiPlexer.miscFont + 1);
                holder.pickzone.setTextColor(Color.rgb(255, 249, 191));
				/* Set DropOff Zone */
                holder.dropzone.setTextSize(TaxiPlexer.miscFont + 1);
                holder.dropzone.setTextColor(Color.rgb(255, 249, 191));
				/*-- SHARED KEY --*/

                holder.sharedKey.setText(String.format("%s-%s", (t.SharedKey.equalsIgnoreCase("0") ? "Single" : "Shared"),t.tripType));
                holder.sharedKey.setTextSize(TaxiPlexer.miscFont);
                // SharedKey "0" is labelled Single in yellow; any other value is Shared in
                // magenta. The label is followed by the trip type.
                if (t.SharedKey.equalsIgnoreCase("0"))
                    holder.sharedKey.setTextColor(Color.YELLOW);
                else
                    holder.sharedKey.setTextColor(Color.MAGENTA);
                // The mileage text is a placeholder in the node colour; the node-type branches
                // below replace it.
                holder.mileage.setText("\n ");
                holder.mileage.setTextSize(TaxiPlexer.miscFont);
                holder.mileage.setTextColor(t.nodeColor);

                String miles;

                // DROPPED trips use actual_Distance and others use estimated_Distance. Both are
                // treated as miles and converted with the same two-decimal rounding as the
                // manifest row.
                if(AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile")){
                    miles = t.state.equalsIgnoreCase("DROPPED")
                            ? String.format(Locale.US, "%.2f", t.actual_Distance)+ "mi"
                            : String.format(Locale.US, "%.2f", t.estimated_Distance) + "mi";
                }else {
                    double km = 0.0d;
                    try {
                        long value = Math.round(((t.state.equalsIgnoreCase("DROPPED") ? t.actual_Distance : t.estimated_Distance) * 1.60934) * 100);
                        km = value / 100d;
                    } catch (NumberFormatException nfe) {
                    }
                    miles = String.format(Locale.US, "%.2f",km) + "km";
                }


                // Pickup node: the pickup time column holds PUTime (or Will Call) and the second
                // time column holds the requested pickup time. A down arrow stands in for the drop
                // zone.
                if (t.nodeType.equalsIgnoreCase("PU")) {

                    // A time is shown only when it is later than Null_DT, and not when
                    // SDHidePUDateTime is on and the trip is not a time call.
                    if(t.bWillCallRequest)
                        holder.pickupTime.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Will_Call)));
                    else
						/*-- PICKUP Time --*/
                        if (t.PUTime.compareTo(Null_DT) > 0 && !(AVL_Service.SDHidePUDateTime && !t.isTimeCall)) {
                            holder.pickupTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.PUTime) + "|" + t.PUTime.getDate());
                        } else {
                            holder.pickupTime.setText("");
                        }

						/*-- Requested Pickup Time --*/
                    if (t.RequestedPickTime.compareTo(Null_DT) > 0 && !(AVL_Service.SDHidePUDateTime && !t.isTimeCall)) {
                        holder.dropoffTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.RequestedPickTime) + "|" + t.RequestedPickTime.getDate());
                    } else {
                        holder.dropoffTime.setText("");
                    }

                    // The mileage column shows just the node type for pickups; distance is shown
                    // on dropoff nodes.
                    holder.pickzone.setText(t.PUzone);
                    holder.dropzone.setText("\u2193");
                    holder.mileage.setText(t.nodeType);

                } else if (t.nodeType.equalsIgnoreCase("DO")) {

                    // Dropoff node: the first time column shows DOTime and the second shows
                    // AppointmentTime, both under the same hide rule. An up arrow fills the pick
                    // zone, and mileage shows the node type with the distance beneath it.
                    if(t.bWillCallRequest)
                        holder.dropoffTime.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Will_Call)));
                    else{
						/* DRPOFF Time */
                        if (t.DOTime.compareTo(Null_DT) > 0 && !(AVL_Service.SDHidePUDateTime && !t.isTimeCall)) {
                            holder.pickupTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.DOTime) + "|" + t.DOTime.getDate());
                        } else {
                            holder.pickupTime.setText("");
                        }
                    }

					/* Appointment Time */
                    if (t.AppointmentTime.compareTo(Null_DT) > 0 && !(AVL_Service.SDHidePUDateTime && !t.isTimeCall)) {
                        holder.dropoffTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.AppointmentTime) + "|" + t.AppointmentTime.getDate());
                    } else {
                        holder.dropoffTime.setText("");
                    }
                    holder.dropzone.setText(t.DOzone);
                    holder.pickzone.setText("\u2191");
                    holder.mileage.setText(t.nodeType + "\n" + miles);

                } else if (t.nodeType.equalsIgnoreCase("PU\nDO")) {
						/*-- PICKUP Time --*/
                    if (t.state.equalsIgnoreCase("DROPPED")) {
                        // Combined PU/DO node. Once DROPPED, the actual pickup and drop times are
                        // shown without the hide setting. Before that, the first column prefers
                        // Will Call, then the requested time, then PUTime.
                        if (t.PUTime.compareTo(Null_DT) > 0) {
                            holder.pickupTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.PUTime) + "|" + t.PUTime.getDate());
                        } else {
                            holder.pickupTime.setText("");
                        }
                    } else {
                        // The inner hide checks repeat the outer condition, so under that
                        // condition they always take the formatted-time path.
                        if(t.bWillCallRequest)
                            holder.pickupTime.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Will_Call)));
                        else if (t.RequestedPickTime.compareTo(Null_DT) > 0 && !(AVL_Service.SDHidePUDateTime && !t.isTimeCall)) {
                            if(AVL_Service.SDHidePUDateTime && !t.isTimeCall)
                                holder.pickupTime.setText("");
                            else
                                holder.pickupTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.RequestedPickTime) + "|" + t.RequestedPickTime.getDate());
                        } else if (t.PUTime.compareTo(Null_DT) > 0 && !(AVL_Service.SDHidePUDateTime && !t.isTimeCall)) {
                            if(AVL_Service.SDHidePUDateTime && !t.isTimeCall)
                                holder.pickupTime.setText("");
                            else
                                holder.pickupTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.PUTime) + "|" + t.PUTime.getDate());
                        } else
                            holder.pickupTime.setText("");
                    }

					/*-- Appintment Time --*/
                    if (t.state.equalsIgnoreCase("DROPPED")) {
                        // The second column follows the same pattern: actual DOTime once dropped;
                        // otherwise AppointmentTime, then DOTime, else blank.
                        if (t.DOTime.compareTo(Null_DT) > 0) {
                            holder.dropoffTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.DOTime) + "|" + t.DOTime.getDate());
                        } else {
                            holder.dropoffTime.setText("");
                        }
                    } else {
                        if (t.AppointmentTime.compareTo(Null_DT) > 0 && !(AVL_Service.SDHidePUDateTime && !t.isTimeCall)) {
                            holder.dropoffTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.AppointmentTime) + "|" + t.AppointmentTime.getDate());
                        } else if (t.DOTime.compareTo(Null_DT) > 0 && !(AVL_Service.SDHidePUDateTime && !t.isTimeCall)) {
                            holder.dropoffTime.setText(TaxiPlexer.HH_mm_Formatter.format(t.DOTime) + "|" + t.DOTime.getDate());
                        } else {
                            holder.dropoffTime.setText("");
                        }
                    }

                    holder.pickzone.setText(t.PUzone);
                    holder.dropzone.setText(t.DOzone);
                    holder.mileage.setText(t.nodeType);
                }

                // Node rows show per-trip counts, and only SharedKey "B" switches the labels to
                // PU/DO here, unlike the manifest row, which also does so for "D".
                holder.ambulatory.setText(String.format("%s%s", t.SharedKey.equals("B") ? "PU: " : "A: ", t.ambulatoryPassengerCount));
                holder.ambulatory.setTextSize(TaxiPlexer.miscFont);
                holder.ambulatory.setTextColor(Color.GREEN);

                holder.wheelchair.setText(String.format("%s%s", t.SharedKey.equals("B") ? "DO: " : "W: ", t.wheelchairPassengerCount));
                holder.wheelchair.setTextSize(TaxiPlexer.miscFont);
                holder.wheelchair.setTextColor(Color.GREEN);

                // For ACCEPTED, IRTPU and ATLOCATION, a "B" node or a "D" pickup node swaps the
                // mileage column for the action button. "D" always gets Pickup. "B" gets
                // ProceedToStop while ACCEPTED and AtLocation in the later two states, which
                // drives the IRTPU or ATLOCATION response in the click handler.
                if (t.state.equalsIgnoreCase("ACCEPTED")) {
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.waiting));
                    if(t.SharedKey.equals("B") || (t.SharedKey.equals("D") && t.nodeType.equalsIgnoreCase("PU"))){
                        holder.mileage.setVisibility(View.GONE);
                        holder.btnTripAction.setVisibility(View.VISIBLE);
                        holder.btnTripAction.setBackgroundResource(R.drawable.button_silver);
                        holder.btnTripAction.setText(t.SharedKey.equals("D") ? R.string.pickup : R.string.ProceedToStop);
                    }
                } else if (t.state.equalsIgnoreCase("IRTPU")){
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.irtpu));
                    if(t.SharedKey.equals("B") || (t.SharedKey.equals("D") && t.nodeType.equalsIgnoreCase("PU"))){
                        holder.mileage.setVisibility(View.GONE);
                        holder.btnTripAction.setVisibility(View.VISIBLE);
                        holder.btnTripAction.setBackgroundResource(R.drawable.button_green);
                        holder.btnTripAction.setText(t.SharedKey.equals("D") ? R.string.pickup : R.string.AtLocation);
                    }
                }else if (t.state.equalsIgnoreCase("ATLOCATION")) {
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.atlocation));
                    if(t.SharedKey.equals("B") || (t.SharedKey.equals("D") && t.nodeType.equalsIgnoreCase("PU"))){
                        holder.mileage.setVisibility(View.GONE);
                        holder.btnTripAction.setVisibility(View.VISIBLE);
                        holder.btnTripAction.setBackgroundResource(R.drawable.button_green);
                        holder.btnTripAction.setText(t.SharedKey.equals("D") ? R.string.pickup : R.string.AtLocation);
                    }
                }else if (t.state.equalsIgnoreCase("PICKEDUP")) {
                    // A pickup node that is PICKEDUP is complete, so it gets the done icon; other
                    // node types show the on-the-road icon.
                    if(t.nodeType.equalsIgnoreCase("PU"))
                        holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.icondone));
                    else
                        holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.roadtrip));
                }else if (t.state.equalsIgnoreCase("NOSHOW")) {
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.noshow));
                }else if (t.state.equalsIgnoreCase("NOSHOWREQ")) {
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.noshowreq));
                } else if (t.state.equalsIgnoreCase("CANCELLED")) {
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.iconcancel));
                }else if (t.state.equalsIgnoreCase("CALLOUT")) {
                    holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.iconcallout));
                }else if (t.state.equalsIgnoreCase("DROPPED")) {
                    // A dropped row is done when TripPayStatus is 2 or when it is a pickup node;
                    // otherwise it shows the payment icon.
                    if(t.TripPayStatus == 2 || t.nodeType.equalsIgnoreCase("PU"))
                        holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.icondone));
                    else
                        holder.ticon.setImageDrawable(caller_context.getResources().getDrawable(R.drawable.ic_payment));

                    // Dropped rows are greyed out. The customer name and mileage keep their
                    // colours.
                    holder.tripNum.setTextColor(Color.DKGRAY);
                    holder.sharedKey.setTextColor(Color.DKGRAY);
                    holder.pickupTime.setTextColor(Color.DKGRAY);
                    holder.dropoffTime.setTextColor(Color.DKGRAY);
                    holder.pickzone.setTextColor(Color.DKGRAY);
                    holder.dropzone.setTextColor(Color.DKGRAY);
                    holder.ambulatory.setTextColor(Color.DKGRAY);
                    holder.wheelchair.setTextColor(Color.DKGRAY);
                    // A dropped pickup node shows only its type. Other node types show the
                    // distance, except for SharedKey "B" or "D", which show nothing.
                    if(t.nodeType.equalsIgnoreCase("PU"))
                        holder.mileage.setText(t.nodeType);
                    else
                        holder.mileage.setText(t.SharedKey.equals("B") || t.SharedKey.equals("D") ? "" : miles);


                }
            }/*-- END ELSE;Confirm No != '-' --*/
        }
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    /**
	 * Returns the first unfinished position. The first unfinished position has
	 * ACCEPTED, IRTPU, ATLOCATION, CALLOUT, PICKEDUP or NOSHOWREQ state associated with it.
	 * 
	 * @return int, first unfinished position. If no such element found it
	 *         returns -1.
	 */
	public int getFirstUnfinishedPosition() {
		// Linear scan in list order, so the first row in any active state wins. Finished,
		// cancelled, no-show and callout-free rows are skipped, and -1 means none.
		int i = 0;
		for (i = 0; i < trips.size(); i++) {
			if (trips.get(i).state.equalsIgnoreCase("ACCEPTED")
					|| trips.get(i).state.equalsIgnoreCase("IRTPU")
					|| trips.get(i).state.equalsIgnoreCase("ATLOCATION")
					|| trips.get(i).state.equalsIgnoreCase("CALLOUT")
					|| trips.get(i).state.equalsIgnoreCase("PICKEDUP")
					|| trips.get(i).state.equalsIgnoreCase("NOSHOWREQ"))
				return i;
		}
		return -1;
	}

	/**
	 * Direct index access; an index outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public TaxiPlexer.Trip getItem(int position) {
		return trips.get(position);
	}

	/**
	 * A row is disabled when its node is a pickup node that has already been
	 * dropped.
	 * 
	 * @param position
	 *            int, row position
	 * @return true if row's view is enabled.
	 */
	public boolean isEnabled(int position) {
		// A pickup node that is already DROPPED reports disabled. An empty list reports enabled
		// for any position, but a non-empty one needs a valid index.
		Boolean enabled = true;
		if (trips.size() > 0) {
			final TaxiPlexer.Trip t = trips.get(position);
			if (t.nodeType.equalsIgnoreCase("PU") && t.state.equalsIgnoreCase("DROPPED"))
				enabled = false;
		}
		return enabled;
	}

	/**
	 * Tells callers that rows must be checked one by one with isEnabled.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Appends at the end and notifies only that index, so existing rows are not rebound.
	 */
	public void add(TaxiPlexer.Trip trip) {
		this.trips.add(trip);
		notifyItemInserted(trips.size() - 1);
	}

	public void clear() {
	// Uses a full data-set refresh, since every row is gone.
	this.trips.clear();
		notifyDataSetChanged();
	}

	public void remove(TaxiPlexer.Trip trip) {

		// Removes every row whose tripNumber matches after trimming, ignoring case, so all nodes
		// of one trip go together.
		for (int i = 0; i < trips.size(); i++) {
			if (trips.get(i).tripNumber.trim().equalsIgnoreCase(trip.tripNumber.trim())){
				trips.remove(i);
				// Stepping i back keeps the loop on the row that slid into the freed slot; i + 1
				// is the index that was just removed.
				i--;
				notifyItemRemoved(i + 1);
			}
		}

	}


	/**
	 * Returns the index of the row with the same tripNumber and nodeType, or -1. As a side effect
	 * it can remove stale rows for that trip.
	 */
	public int getPosition(TaxiPlexer.Trip tripIn) {
		for (int i = 0; i < trips.size(); i++) {
			if (trips.get(i).tripNumber.equals(tripIn.tripNumber)) {
				// A match needs an exact tripNumber and nodeType. A row with the same trip,
				// another node type and the same SharedKey is skipped and the scan goes on.
				if (trips.get(i).nodeType.equals(tripIn.nodeType)) {
					return i;
				} else if (!trips.get(i).SharedKey.equalsIgnoreCase(tripIn.SharedKey)) {
					// Same trip, different node type and a changed SharedKey: the old row is
					// removed and the method returns -1, so the caller sees the trip as not
					// present.
					TaxiPlexer.Trip removed = trips.remove(i);
					notifyItemRemoved(i);
					// If the removed row had SharedKey "1", every other row of that trip is
					// removed too, with j stepped back after each removal to stay on the shifted
					// row.
					if (removed.SharedKey.equalsIgnoreCase("1")) {
						for (int j = 0; j < trips.size(); j++) {
							if (trips.get(j).tripNumber.equals(tripIn.tripNumber)) {
								trips.remove(trips.get(j));
								notifyItemRemoved(j);
								j--;
							}
						}
					}
					// Returns straight after the cleanup without scanning the rest of the list.
					return -1;
				}
			}
		}
		return -1;
	}
	/**
	 * Replaces the entry in place without notifying the RecyclerView; the caller must send a
	 * change notification for the row to redraw.
	 */
	public void set(int position,TaxiPlexer.Trip trip) {
		this.trips.set(position, trip);
	}

	/**
	 * Holds the row's child views, looked up once per inflated row so that binding does not search
	 * the layout again.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder{
		ImageView ticon;
		TextView manID;
		TextView tripNum;
		TextView sharedKey;
		TextView pickupTime;
		TextView dropoffTime;
		TextView pickzone;
		TextView dropzone;
		TextView ambulatory;
		TextView wheelchair;
		TextView mileage;
		TextView customerName;
		ImageView cicon;
		Button btnTripAction;
		/**
		 * Every id must exist in trip_row, or the matching field is null and binding that row
		 * fails.
		 */
		public ViewHolder(View itemView) {
			super(itemView);

			ticon = itemView.findViewById(R.id.trip_icon);
			manID = itemView.findViewById(R.id.manifestID);

			customerName = itemView.findViewById(R.id.customerName);
			tripNum = itemView.findViewById(R.id.tripID);
			sharedKey = itemView.findViewById(R.id.sharedKey);
			pickupTime = itemView.findViewById(R.id.pickupTime);
			dropoffTime = itemView.findViewById(R.id.dropoffTime);
			pickzone = itemView.findViewById(R.id.pickzone);
			dropzone = itemView.findViewById(R.id.dropzone);
			ambulatory = itemView.findViewById(R.id.amb);
			wheelchair = itemView.findViewById(R.id.wheel);
			mileage = itemView.findViewById(R.id.mileage);
			cicon = itemView.findViewById(R.id.collapse_icon);
			btnTripAction = itemView.findViewById(R.id.btn_trip_action);
		}

	}
}
