/*
 * Shows the trips passed in the fragment arguments as a RecyclerView list: a title row built from
 * the first trip, a header row, one row per trip, and a closing spacer. Each list item is a Pair
 * whose first value picks the cell type and whose second value is the trip, which is null for the
 * header and the spacer. onCreate reads the trips, onCreateView builds the adapter and restores
 * the scroll position, and onResume fills the adapter, so the list is only filled once the view
 * exists. Tapping a trip row opens an itinerary screen with that trip's connections and a from/to
 * title.
 */
package org.valrivik.plugin.transport.android;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.plugin.transport.R;
import org.valrivik.plugin.transport.thrift.TransportConnection;
import org.valrivik.plugin.transport.thrift.TransportTrip;

import timber.log.Timber;

/**
 * Screen that shows the list of possible trips for an itinerary.
 */
public class TransportTripsFragment extends ValriVikFragment {
    /**
     * These values are stored as the first element of each item Pair, and the view type mapper
     * turns them into adapter view types.
     */
    private static final int CELL_TYPE_TRIP_ROW = 0;
    private static final int CELL_TYPE_TRIPS_TITLE = 1;
    private static final int CELL_TYPE_TRIPS_HEADER = 2;
    private static final int CELL_TYPE_SPACER = 99;

    /**
     * Key under which the tapped trip's connections are passed to the itinerary screen.
     */
    public static final String CONNECTIONS_ARGS_KEY = "CONNECTIONS_ARGS_KEY";


    /**
     * Stays empty unless onCreate finds arguments to replace it.
     */
    private List<TransportTrip> trips = new ArrayList<>();

    private RecyclerView recyclerView = null;

    // Fragment Lifecycle

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle args = getArguments();
        if (args != null) {
            // The list is replaced only when arguments exist; the key string must match the one
            // the caller used.
            trips = CastUtils.getParcelableArrayList(args, "TRIPS_AGRS_KEY", TransportTrip.class);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // recyclerView is null if the view was never created; detaching the adapter releases the
        // bound cells.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        safeCallOnParent(ValriVikActivity.class, p -> p.getSupportActionBar().setTitle(R.string.transport_trips));
        recyclerView = new RecyclerView(getContext());

        // The main definer binds the three text views of a trip row, and its second lambda
        // attaches the tap handler to the row view.
        final RecyclerAdapter<Pair<Integer, TransportTrip>> adapter = new RecyclerAdapter<>(

                new CellDefiner<Pair<Integer, TransportTrip>>(
                        Baker.of(R.layout.transport_2_trips_row),
                        new int[]{R.id.transport_2_value, R.id.transport_2_changes, R.id.transport_2_first_line},
                        (viewId, item, view) -> {
                            final TransportTrip trip = item.getValue1();
                            if (viewId == R.id.transport_2_value) {
                                String startTime = DateFormatUtils.formatTime(getContext(), trip.departureTime);
                                String endTime = DateFormatUtils.formatTime(getContext(), trip.arrivalTime);
                                // The arrival minus departure difference is passed to toDuration,
                                // which reads it as milliseconds.
                                String duration = toDuration(trip.arrivalTime - trip.departureTime);
                                ((TextView) view).setText(getString(R.string.transport_trips_details, startTime, endTime, duration));
                            } else if (viewId == R.id.transport_2_changes) {
                                // Counts only connections with a line name, so unnamed parts add
                                // nothing to the count.
                                int changes = 0;
                                for (TransportConnection connection : trip.parts)
                                    changes += connection.lineName != null ? 1 : 0;
                                String changesText;
                                // Changes are the named legs minus one; for example, three named
                                // legs give 2 and the plural text, one gives the no-change text,
                                // and none gives -1, which is logged and shown as empty text.
                                changes--;
                                if (changes < 0) {
                                    Timber.v("Error, negative number of transport connection");
                                    changesText = "";
                                } else if (changes == 0) {
                                    changesText = getString(R.string.transport_trips_no_change);
                                } else if (changes == 1) {
                                    changesText = getString(R.string.transport_trips_one_change);
                                } else {
                                    changesText = getString(R.string.transport_trips_changes, String.valueOf(changes));
                                }
                                ((TextView) view).setText(changesText);
                            } else if (viewId == R.id.transport_2_first_line) {
                                // Shows the first connection that has a line name, or "-" when the
                                // trip has no parts or none of them is named.
                                String firstLine = "-";
                                if (!trip.parts.isEmpty()) {
                                    for (TransportConnection connection : trip.parts) {
                                        if (connection.lineName != null) {
                                            firstLine = connection.lineName;
                                            break;
                                        }
                                    }
                                }
                                ((TextView) view).setText(firstLine);
                            }
                        },
                        (item, view) -> {
                            final TransportTrip trip = item.getValue1();
                            // The trip is captured when the row is bound, so each tap uses the
                            // trip of its own row.
                            view.setOnClickListener(v -> {
                                trackEvent("ViewTripDetails", null);
                                Bundle b = new Bundle();
                                // The parts are copied into an ArrayList because
                                // putParcelableArrayList takes an ArrayList.
                                b.putParcelableArrayList(CONNECTIONS_ARGS_KEY, new ArrayList<>(trip.parts));
                                b.putString("ITINERARY_ARGS_TITLE_KEY", getString(R.string.transport_trips_title, trip.from.name, trip.to.name));
                                safeCallOnParent(ValriVikActivity.class, p -> p.startGenericActivity(TransportItineraryFragment.class, b, false, false));
                            });
                        }
                )
        );

        adapter.setCellDefinerForType(CELL_TYPE_TRIPS_TITLE,
                new CellDefiner<>(
                        Baker.of(R.layout.transport_2_trips_title),
                        (item, view) -> {
                            final TransportTrip trip = item.getValue1();
                            ((TextView) view).setText(
                                    getString(R.string.transport_trips_title,
                                            trip.from.name,
                                            trip.to.name));
                        }));

        adapter.setCellDefinerForType(CELL_TYPE_TRIPS_HEADER,
                new CellDefiner<>(
                        Baker.of(R.layout.transport_2_trips_header),
                        (item, view) -> ((TextView) view).setText(R.string.transport_line_short)));

        // The spacer cell goes at the end of the list; its lambda returns the same size for every
        // item.
        adapter.setCellDefinerForType(CELL_TYPE_SPACER, new SpacerCellDefiner<>(getContext(), o -> 7));

        // The view type comes from the Pair's first value, so this must match the constants used
        // in updateDisplay.
        adapter.setViewTypeMapper(Pair::getValue0);

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // Restores the scroll position that onSaveInstanceState stored under the same key.
        if (state != null) {
            Parcelable savedRecyclerLayoutState = CastUtils.getParcelable(state, "STATE_RECYCLERVIEW_KEY", Parcelable.class);
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }

        return recyclerView;
    }

    @Override
    protected String provideScreenName() {
        return "/transport/trips";
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // recyclerView is set in onCreateView, so saving state needs the view to have been
        // created.
        out.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The item list is rebuilt on every resume, so the rows always match the current trips
        // field.
        updateDisplay();
    }

    // Logic & UI
    private void updateDisplay() {
        List<Pair<Integer, TransportTrip>> items = new ArrayList<>();
        // The title takes its from/to names from the first trip, so trips must hold at least one
        // element here or get(0) throws.
        items.add(new Pair<>(CELL_TYPE_TRIPS_TITLE, trips.get(0)));
        // The header and spacer carry a null trip, and their binders never read it.
        items.add(new Pair<>(CELL_TYPE_TRIPS_HEADER, null));
        for (TransportTrip trip : trips) {
            items.add(new Pair<>(CELL_TYPE_TRIP_ROW, trip));
        }
        items.add(new Pair<>(CELL_TYPE_SPACER, null));

        //noinspection unchecked
        final RecyclerAdapter<Pair<Integer, TransportTrip>> adapter = (RecyclerAdapter<Pair<Integer, TransportTrip>>) recyclerView.getAdapter();
        adapter.setItems(items);
        // Every row is redrawn, since the whole item list was replaced.
        adapter.notifyDataSetChanged();
    }

    /**
     * The milliseconds are cut down to whole minutes, and the overflow is carried into hours and
     * then days. For example, 95,400,000 ms is 1,590 minutes, which gives 26 h 30 min and then 1
     * day 2 h 30 min. Less than a minute, or a negative value, leaves every unit at zero or below
     * and gives an empty string.
     */
    private String toDuration(long ms) {
        // units[0] = hours, units[1] = minutes, units[2] = days
        long[] units = new long[3];

        units[1] = TimeUnit.MILLISECONDS.toMinutes(ms);
        if (units[1] >= 60) {
            units[0] = units[1] / 60;
            units[1] %= 60;
        }
        // Hours are still zero here unless the minutes reached 60, so days are only ever carried
        // over from hours.
        if (units[0] >= 24) {
            units[2] = units[0] / 24;
            units[0] %= 24;
        }

        List<String> l = new ArrayList<>();

        // A unit is added only when it is positive, so exactly 2 hours gives just the hours text.
        if (units[2] > 0) {
            l.add(getString(R.string.transport_trips_days, String.valueOf(units[2])));
        }
        if (units[0] > 0) {
            l.add(getString(R.string.transport_trips_hours, String.valueOf(units[0])));
        }
        if (units[1] > 0) {
            l.add(getString(R.string.transport_trips_min, String.valueOf(units[1])));
        }

        // The parts are joined with single spaces in the order days, hours, minutes.
        return TextUtils.join(" ", l);
    }
}
