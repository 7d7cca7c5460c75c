/*
 * Shows a trip's legs as a vertical list: rides with departure and arrival times, stop names and
 * line, and walks with their duration, with a spacer row at each end. onCreate reads the
 * connections and the title from the fragment arguments, and onCreateView builds the RecyclerView
 * and one cell definer per row kind. onResume then fills the adapter through updateDisplay, which
 * relies on the view already existing. Each row is a Pair whose first value is a row type constant
 * the adapter uses to choose the cell definer, and the list's scroll state is kept across
 * recreation through the layout manager.
 */
package org.valrivik.plugin.transport.android;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Displays the connections (rides and walks) that make up a trip.
 */

public class TransportItineraryFragment extends ValriVikFragment {

    /**
     * Row type values stored as the first value of each Pair; walk and spacer definers are
     * registered under their constants, while the ride definer is the one passed to the adapter
     * constructor.
     */
    private static final int CELL_TYPE_ITINERARY = 0;
    private static final int CELL_TYPE_ITINERARY_WALK = 1;
    private static final int CELL_TYPE_SPACER = 99;

    /**
     * Argument key for the action bar title; it is public so callers can build the arguments
     * bundle.
     */
    public static final String ITINERARY_ARGS_TITLE_KEY = "ITINERARY_ARGS_TITLE_KEY";

    private RecyclerView recyclerView = null;

    /**
     * Starts empty, so without arguments updateDisplay shows only the two spacer rows.
     */
    private List<TransportConnection> connections = new ArrayList<>();

    private String viewTitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The connections key is a literal here, so callers must put the list under exactly
            // this string.
            connections = CastUtils.getParcelableArrayList(args, "CONNECTIONS_ARGS_KEY", TransportConnection.class);
            viewTitle = args.getString(ITINERARY_ARGS_TITLE_KEY);
        }
    }


    @Override
    public void onDestroy() {
        // Detaching the adapter and removing child views stops the RecyclerView from holding on to
        // rows after the fragment is destroyed.
        super.onDestroy();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // viewTitle may be null when the fragment had no arguments.
        safeCallOnParent(ValriVikActivity.class, parent -> parent.getSupportActionBar().setTitle(viewTitle));

        recyclerView = new RecyclerView(getContext());

        // The ride cell binds the five listed views; the lambda runs once per id, and the branch
        // matching viewId fills that view from the connection in the Pair's second value.
        RecyclerAdapter<Pair<Integer, TransportConnection>> adapter = new RecyclerAdapter<>(

                new CellDefiner<>(Baker.of(R.layout.transport_2_itinerary),
                        new int[]{
                                R.id.transport_2_itinerary_dep_time,
                                R.id.transport_2_itinerary_dep_name,
                                R.id.transport_2_itinerary_line,
                                R.id.transport_2_itinerary_arr_time,
                                R.id.transport_2_itinerary_arr_name,
                        }, (viewId, transportConnectionPair, view) -> {

                    // INVISIBLE keeps the time column's space when there is no departure time, so
                    // the name stays aligned with rows that have one.
                    if (viewId == R.id.transport_2_itinerary_dep_time) {
                        view.setVisibility(transportConnectionPair.getValue1().departureTime == null ? View.INVISIBLE : View.VISIBLE);
                        if (transportConnectionPair.getValue1().departureTime != null) {
                            ((TextView) view).setText(DateFormatUtils.formatTime(getContext(), transportConnectionPair.getValue1().departureTime));
                        }
                    } else if (viewId == R.id.transport_2_itinerary_dep_name) {
                        // With a departure position the resource string combines stop name and
                        // position; without one only the name is shown.
                        if (transportConnectionPair.getValue1().departurePosition == null) {
                            ((TextView) view).setText(transportConnectionPair.getValue1().departure.name);
                        } else {
                            ((TextView) view).setText(getString(
                                    R.string.transport_itinerary_name,
                                    transportConnectionPair.getValue1().departure.name,
                                    transportConnectionPair.getValue1().departurePosition));
                        }
                    } else if (viewId == R.id.transport_2_itinerary_line) {
                        // GONE collapses the line label entirely for connections that have no line
                        // name.
                        view.setVisibility(transportConnectionPair.getValue1().lineName == null ? View.GONE : View.VISIBLE);
                        ((TextView) view).setText(transportConnectionPair.getValue1().lineName);
                    } else if (viewId == R.id.transport_2_itinerary_arr_time) {
                        // Same rule as the departure time: hide the arrival time but keep its
                        // space.
                        view.setVisibility(transportConnectionPair.getValue1().arrivalTime == null ? View.INVISIBLE : View.VISIBLE);
                        if (transportConnectionPair.getValue1().arrivalTime != null) {
                            ((TextView) view).setText(DateFormatUtils.formatTime(getContext(), transportConnectionPair.getValue1().arrivalTime));
                        }
                    } else if (viewId == R.id.transport_2_itinerary_arr_name) {
                        if (transportConnectionPair.getValue1().arrivalPosition == null) {
                            ((TextView) view).setText(transportConnectionPair.getValue1().arrival.name);
                        } else {
                            ((TextView) view).setText(getString(
                                    R.string.transport_itinerary_name,
                                    transportConnectionPair.getValue1().arrival.name,
                                    transportConnectionPair.getValue1().arrivalPosition));
                        }
                    }

                }));

        adapter.setCellDefinerForType(CELL_TYPE_ITINERARY_WALK,
                new CellDefiner<>(Baker.of(R.layout.transport_2_itinerary_walk),
                        new int[]{
                                R.id.transport_2_itinerary_walk_dur}, (viewId, transportConnectionPair, view) -> {
                    // Walk rows show only footDuration, formatted through the minutes string
                    // resource.
                    if (viewId == R.id.transport_2_itinerary_walk_dur) {
                        ((TextView) view).setText(getString(R.string.transport_trips_min, String.valueOf(transportConnectionPair.getValue1().footDuration)));
                    }
                }));

        // Spacer rows get a size of 7 whatever item they carry, which is why their Pair holds
        // null.
        adapter.setCellDefinerForType(CELL_TYPE_SPACER, new SpacerCellDefiner<Pair<Integer, TransportConnection>>(getContext(), pair -> 7));

        // The row type comes straight from each Pair's first value.
        adapter.setViewTypeMapper(Pair::getValue0);
        recyclerView.setAdapter(adapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Restore recyclerview position
        if (savedInstanceState != null) {
            // Reads the layout manager state stored in onSaveInstanceState under the same key,
            // restoring the scroll position.
            Parcelable savedRecyclerViewState = CastUtils.getParcelable(savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class);
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerViewState);
        }

        return recyclerView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Assumes onCreateView has created recyclerView, and stores its state under the key the
        // restore step reads.
        super.onSaveInstanceState(outState);
        // Save recyclerviews position
        outState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on every resume from the connections read in onCreate.
        updateDisplay();
    }

    private void updateDisplay() {

        List<Pair<Integer, TransportConnection>> items = new ArrayList<>();
        // For example, two connections of which one is a walk give four rows: spacer, ride, walk,
        // spacer, in the order of the connections list.
        items.add(new Pair<>(CELL_TYPE_SPACER, null));

        for (TransportConnection connection : connections) {
            items.add(new Pair<>(connection.foot ? CELL_TYPE_ITINERARY_WALK : CELL_TYPE_ITINERARY, connection));
        }

        items.add(new Pair<>(CELL_TYPE_SPACER, null));

        // The cast holds because onCreateView installed a RecyclerAdapter of these Pairs.
        RecyclerAdapter<Pair<Integer, TransportConnection>> adapter = (RecyclerAdapter<Pair<Integer, TransportConnection>>)
                recyclerView.getAdapter();
        adapter.setItems(items);
        // Every row is redrawn, since the whole item list is replaced at once.
        adapter.notifyDataSetChanged();

    }

    @Override
    protected String provideScreenName() {
        // Fixed screen name reported for this screen.
        return "/transport/trips/parts";
    }
}
