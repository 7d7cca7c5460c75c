/*
 * Shows a survey form defined by the server as a scrolling list of cells, keeps the user's answers
 * in the state attached to the form response, and submits them. updateDisplay fetches the form
 * through the worker's GetFormCall. buildRecyclerItems turns each question and button into
 * SurveyElementTuple items, and the cell definers registered in onCreateView render those items
 * and edit answers in responseWrapper's state. Submissions, photo capture, picture picking,
 * uploads and location settings all go through the parent activity's result and permission
 * handlers registered in onActivityCreated, which write their results back into the same answer
 * map. Location questions share one fused location stream, which publishes coordinates and
 * accuracy text as local broadcasts to receivers held in each location cell's view tags.
 */
package org.valrivik.plugin.survey.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikNotifPermissionHandlerFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ServerResponseWrapper;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.DialogUtils2;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.platform.android.utils.ListUtils;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.android.io.UploadPictureRequest;
import org.valrivik.plugin.survey.android.utils.DateTimeCellDefiner;
import org.valrivik.plugin.survey.android.utils.DropdownCellDefiner;
import org.valrivik.plugin.survey.android.utils.GetFormResponseState;
import org.valrivik.plugin.survey.android.utils.RadioCellDefiner;
import org.valrivik.plugin.survey.android.utils.SurveyElementTuple;
import org.valrivik.plugin.survey.android.utils.SurveySubelementTuple;
import org.valrivik.plugin.survey.android.utils.TextCellDefiner;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyButton;
import org.valrivik.plugin.survey.thrift.SurveyButtonType;
import org.valrivik.plugin.survey.thrift.SurveyForm;
import org.valrivik.plugin.survey.thrift.SurveyFormRequest;
import org.valrivik.plugin.survey.thrift.SurveyFormResponse;
import org.valrivik.plugin.survey.thrift.SurveyQuestion;
import org.valrivik.plugin.survey.thrift.SurveyQuestionOption;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;
import org.valrivik.plugin.survey.thrift.SurveyServiceClient;
import org.valrivik.plugin.survey.thrift.SurveyStatus;
import org.valrivik.plugin.survey.thrift.SurveySubmissionRequest;
import org.valrivik.plugin.survey.thrift.SurveySubmissionResponse;
import org.valrivik.plugin.survey.thrift.SurveyTextInputType;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * A fragment that reads its form id from a DATA_URI argument, keeps one answer map per fetched
 * form response, and talks to its parent ValriVikActivity only through safeCallOnParent.
 */
public class SurveyMainFragment extends ValriVikNotifPermissionHandlerFragment {
    /**
     * Request keys registered with the parent activity in onActivityCreated and passed again when
     * an activity is started, so each result or permission answer is routed back to the matching
     * handler.
     */
    private static final String SUBMISSION_REQUESTID_KEY = "SUBMISSION_REQUESTID";
    private static final String UPLOADFILE_REQUESTID_KEY = "UPLOADFILE_REQUESTID";
    private static final String TAKEPICTURE_REQUESTID_KEY = "TAKEPICTURE_REQUESTID";
    private static final String PICKFILE_REQUESTID_KEY = "PICKFILE_REQUESTID";
    private static final String ENABLED_LOCATION_REQUESTID_KEY = "LOCATION_PERMISSION_REQUESTID";
    private static final String ENABLED_LOCATION_FROM_SETTINGS_KEY = "LOCATION_PERMISSION_FROM_SETTINGS";

    /**
     * Extras that carry the question id and the image slot index through the camera, picker and
     * upload requests, so a result handler knows which answer entry to fill.
     */
    private static final String QUESTIONID_EXTRA_KEY = "QUESTIONID_EXTRA";
    private static final String ANSWER_INDEX_EXTRA_KEY = "ANSWER_INDEX_EXTRA_KEY";
    /**
     * Put on the submission request bundle and read back from submission broadcasts, so that
     * submissionReceiver can tell this screen's own submissions from those of other screens.
     */
    public static final String VIEWUID_KEY = "VIEWUID_KEY";

    /**
     * Bundle keys for the fields restored in onCreate; a recreated screen keeps its form, its view
     * uid and any pending notification-permission option.
     */
    private static final String STATE_FORMID_KEY = "STATE_FORMID_KEY";
    private static final String STATE_NOTIF_PARENT_ID_KEY = "STATE_NOTIF_PARENT_ID_KEY";
    private static final String STATE_NOTIF_ITEM_ID_KEY = "STATE_NOTIF_ITEM_ID_KEY";

    /**
     * Action of the local broadcast that carries location results and resets; a reset for one
     * question also carries that question id as a category.
     */
    private static final String LOCATION_UPDATE_BROADCAST = "org.valrivik.plugin.survey.BROADCAST_LOCATION_TEXT";
    /**
     * The accuracy extra is display text for the subtitle, and the coordinate extra is a JSON
     * string, or empty while loading or after a reset.
     */
    private static final String LOCATION_UPDATE_ACCURACY_EXTRA = "LOCATION_ACCURACY";
    private static final String LOCATION_UPDATE_COORD_EXTRA = "LOCATION_RESULT";

    /**
     * Obtained in onCreate through createOrGetWorker; every GetFormCall in this class is made
     * through it.
     */
    private SurveyMainWorker worker = null;
    /**
     * Cleared in onPause and at the start of each updateDisplay, so at most one set of fetch
     * observers is live at a time.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private RecyclerView recyclerView = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;

    private DisplayMetrics displayMetrics;
    private Picasso picasso;
    private LocationManager locationManager;

    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Built lazily by createLocationRequest and reused afterwards; it stays null until a location
     * check first needs it.
     */
    private LocationRequest locationRequest = null;
    /**
     * Non-null exactly while location updates are requested; doLocationChecks starts updates only
     * when it is null, and turnOffFusedLocationProviderClient sets it back to null.
     */
    private LocationCallback locationCallback;
    /**
     * The question and option whose tap asked for notification permission; they are saved with the
     * instance state so that notifGrantedCallback can still select that option after a recreation.
     */
    private String notifTriggerParentId = null;
    private String notifTriggerItemId = null;

    /**
     * The latest form response together with its GetFormResponseState, which holds the form, the
     * answers and the list items. It is null until the first onNext, which is why the receivers
     * and result paths check for null first.
     */
    private ServerResponseWrapper<SurveyFormResponse, GetFormResponseState> responseWrapper;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver submissionReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Comes from the "id" query parameter of the data URI or from saved state. updateCurrentFormId
     * replaces it with the id of the form the server returns.
     */
    private String currentFormId;
    /**
     * A random id per screen instance that survives recreation through the saved state.
     */
    private String viewUid;
    /**
     * The main-thread handler and the pending runnable for the refresh timer; runnable is null
     * whenever no refresh is scheduled.
     */
    private Handler handler;
    private Runnable runnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        safeCallOnParent(ValriVikActivity.class,
                a -> a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));
        worker = ValriVikFragment.createOrGetWorker(this, SurveyMainWorker.class);
        displayMetrics = getContext().getResources().getDisplayMetrics();
        picasso = getPicasso();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // A recreated fragment restores its ids from the bundle. A fresh one reads the form id
        // from the URI and makes a new view uid.
        if (savedInstanceState != null) {
            notifTriggerParentId = savedInstanceState.getString(STATE_NOTIF_PARENT_ID_KEY);
            notifTriggerItemId = savedInstanceState.getString(STATE_NOTIF_ITEM_ID_KEY);
            currentFormId = savedInstanceState.getString(STATE_FORMID_KEY);
            viewUid = savedInstanceState.getString(VIEWUID_KEY);
        } else {
            Uri uri = CastUtils.getParcelable(getArguments(), "DATA_URI", Uri.class);
            // A missing URI leaves the form id null, and that null is sent as the formId in the
            // request.
            currentFormId = uri == null ? null : uri.getQueryParameter("id");
            viewUid = UUID.randomUUID().toString();
        }

        broadcastManager = LocalBroadcastManager.getInstance(getContext());

        // Answers "refreshSurvey" silent-URI broadcasts, but only those whose "id" query parameter
        // equals this screen's form id.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (responseWrapper == null) {
                    Timber.e(new RuntimeException("Got a refresh broadcast while state is null!?"));
                    return;
                }

                Uri uri = CastUtils.getParcelableExtra(intent, "SILENT_URI", Uri.class);
                if (!TextUtils.equals(currentFormId, uri.getQueryParameter("id"))) {
                    // Not for this screen
                    return;
                }

                // Any resetAnswers value other than "0" (for example "1") throws away local edits
                // and restores the answers the server stored in the form; leaving the parameter
                // out keeps the edits.
                String resetAnswers = uri.getQueryParameter("resetAnswers");
                if (resetAnswers != null && !resetAnswers.equals("0")) {
                    responseWrapper.getState().clearAnswers();
                    responseWrapper.getState().putAllAnswers(responseWrapper.getState().getForm().answers);
                }

                // A resumed screen refetches at once. Otherwise only the cached GetFormCall is
                // invalidated, so the updateDisplay run by onResume does not reuse the stale
                // response.
                if (isResumed()) {
                    updateDisplay(true);
                } else {
                    ((ObservableThriftCall) worker.methodCall(SurveyServiceClient.GetFormCall.class,
                            new SurveyFormRequest.Builder()
                                    .formId(currentFormId)
                                    .build()))
                            .invalidateCache();
                }
            }
        };
        // Reacts to submissions made by other survey screens, which are identified by a view uid
        // that differs from this one.
        submissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (responseWrapper == null) {
                    Timber.e(new RuntimeException("Got a submission broadcast while state is null!?"));
                    return;
                }

                if (viewUid.equals(intent.getStringExtra(VIEWUID_KEY))) {
                    // This came from us; ignore
                    return;
                }

                // Only forms with refreshAfterAnySubmit set to true react to such a submission.
                // The cache is invalidated but nothing is fetched here; the next updateDisplay
                // fetches again.
                if (responseWrapper.getState().getForm().refreshAfterAnySubmit != null && responseWrapper.getState().getForm().refreshAfterAnySubmit) {
                    ((ObservableThriftCall) worker.methodCall(SurveyServiceClient.GetFormCall.class,
                            new SurveyFormRequest.Builder()
                                    .formId(currentFormId)
                                    .build()))
                            .invalidateCache();
                }
            }
        };
        // Both receivers are registered in onCreate and unregistered in onDestroy, so they also
        // receive broadcasts while the screen is paused.
        broadcastManager.registerReceiver(refreshReceiver, intentFilterForSilentUri("refreshSurvey"));
        broadcastManager.registerReceiver(submissionReceiver, new IntentFilter("org.valrivik.plugin.survey.BROADCAST_SUBMISSION"));

        // The back-button interceptor runs checkForChanges, which returns true only when it has
        // opened the discard-changes dialog.
        safeCallOnParent(ValriVikActivity.class,
                a -> a.setBackButtonInterceptor(this::checkForChanges));
        setHasOptionsMenu(true);
        // Runs the refresh timer posted by scheduleTimer on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the location updates here keeps the callback from broadcasting after the screen
        // is gone.
        turnOffFusedLocationProviderClient();
        broadcastManager.unregisterReceiver(refreshReceiver);
        broadcastManager.unregisterReceiver(submissionReceiver);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        safeCallOnParent(ValriVikActivity.class, a -> {
            // The submit screen returns the response as serialized bytes; they are decoded with
            // the same serializer class that submitForm used for the request.
            a.setupResultHandler(SUBMISSION_REQUESTID_KEY, (resultCode, requestIntent, resultData) -> {
                if (resultCode == Activity.RESULT_OK) {
                    SurveySubmissionResponse resp = SubmitCallFragment.SUBMISSION_RESPONSE_SERIALIZER.fromByteArray(resultData.getByteArrayExtra("SUBMISSION_RESPONSE"));
                    onSubmissionResult(resp, 0);
                }
            });
            // The question id and slot index are read from the FRAGMENT_ARGS_KEY bundle of the
            // request intent, which holds the arguments uploadImage passed when starting the
            // upload.
            a.setupResultHandler(UPLOADFILE_REQUESTID_KEY, (resultCode, requestIntent, resultData) -> {
                if (resultCode == Activity.RESULT_OK) {
                    String uuid = resultData.getStringExtra("IMAGE_UUID");
                    Bundle args = requestIntent.getBundleExtra("FRAGMENT_ARGS_KEY");
                    onFileUploaded(args.getString(QUESTIONID_EXTRA_KEY), args.getInt(ANSWER_INDEX_EXTRA_KEY, 0), uuid, 0);
                }
            });
            // The camera writes the photo to the EXTRA_OUTPUT URI that showImageMenu put on the
            // request, so the URI is read back from the request intent and not from the result.
            a.setupResultHandler(TAKEPICTURE_REQUESTID_KEY, (resultCode, requestIntent, resultData) -> {
                if (resultCode == Activity.RESULT_OK) {
                    String questionId = requestIntent.getStringExtra(QUESTIONID_EXTRA_KEY);
                    int index = requestIntent.getIntExtra(ANSWER_INDEX_EXTRA_KEY, 0);
                    trackEvent("UploadPictureFromCamera", currentFormId + '-' + questionId);
                    uploadImage(questionId, index, CastUtils.getParcelableExtra(requestIntent, MediaStore.EXTRA_OUTPUT, Uri.class));
                }
            });
            // The picker returns the chosen image as the result's data URI, and that URI goes to
            // uploadImage.
            a.setupResultHandler(PICKFILE_REQUESTID_KEY, (resultCode, requestIntent, resultData) -> {
                if (resultCode == Activity.RESULT_OK) {
                    String questionId = requestIntent.getStringExtra(QUESTIONID_EXTRA_KEY);
                    int index = requestIntent.getIntExtra(ANSWER_INDEX_EXTRA_KEY, 0);
                    trackEvent("UploadPictureFromLibrary", currentFormId + '-' + questionId);
                    uploadImage(questionId, index, resultData.getData());
                }
            });
            // A grant re-runs doLocationChecks to move on to the next step. A denial only
            // refreshes the display, so the location cells are bound again from the stored
            // answers.
            a.setupPermissionHandler(ENABLED_LOCATION_REQUESTID_KEY, (requestCode, permissions, grantResults) -> {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - let's start, or re-start, updating the text
                    doLocationChecks();
                } else {
                    // At least, keep the text updated
                    updateDisplay();
                }
            });
            // Result of the system dialog that asks the user to turn on location settings;
            // accepting it re-enters doLocationChecks.
            a.setupResultHandler(ENABLED_LOCATION_FROM_SETTINGS_KEY, (resultCode, requestIntent, resultData) -> {
                if (resultCode == Activity.RESULT_OK) {
                    doLocationChecks();
                } else {
                    updateDisplay();
                }
            });
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view tree is built in code: a swipe-refresh layout wrapping a single RecyclerView.
        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(recyclerView);
        // Pulling to refresh always bypasses the cached form response.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));
        safeCallOnParent(ValriVikActivity.class,
                a -> a.getSupportActionBar().setTitle(""));

        // Item types with no registered definer fall back to the spacer definer, which sizes
        // itself from the tuple's amount.
        RecyclerAdapter<SurveyElementTuple> recyclerAdapter = new RecyclerAdapter<>(new SpacerCellDefiner<>(getContext(), SurveyElementTuple::getAmount));
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_FORM_DESCRIPTION, new CellDefiner<>(Baker.of(R.layout.survey_2_form_description),
                (item, view) -> ((TextView) view).setText(item.getText())));
        // Question titles have two bound views; the info icon is hidden when the question has no
        // more-info URL, and a tap opens that URL.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_QUESTION_TITLE, new CellDefiner<>(Baker.of(R.layout.survey_2_question_title), new int[]{
                R.id.survey_2_question_title_text,
                R.id.survey_2_question_title_info,
        }, (what, item, view) -> {
            if (what == R.id.survey_2_question_title_text) {
                ((TextView) view).setText(item.getText());
            } else if (what == R.id.survey_2_question_title_info) {
                final String url = item.getUrl();

                view.setVisibility(url == null ? View.GONE : View.VISIBLE);

                view.setOnClickListener(clicked -> {
                    trackEvent("TappedQuestionMoreInfoUrl", currentFormId + '-' + item.getItemId());
                    safeCallOnParent(ValriVikActivity.class,
                            a -> a.openUrl(url));
                });
            }
        }));
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_QUESTION_SUBTITLE, new CellDefiner<>(Baker.of(R.layout.survey_2_question_subtitle),
                (item, view) -> ((TextView) view).setText(item.getText())));
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_QUESTION_ERROR, new CellDefiner<>(Baker.of(R.layout.survey_2_question_error),
                (item, view) -> ((TextView) view).setText(item.getText())));
        // Answer definers are given a supplier instead of the state itself, so that after a
        // refetch they read the current responseWrapper.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_ANSWER_TEXT,
                new TextCellDefiner(getContext(), () -> responseWrapper.getState(), Baker.of(R.layout.survey_2_answer_text)));
        // Dropdown cells get a more-info callback and an auto-submit callback; auto-submit sends
        // the form with a null button id.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_ANSWER_DROPDOWN, new DropdownCellDefiner(getContext(), () -> responseWrapper.getState(),
                (parentId, itemId, url) -> {
                    trackEvent("TappedOptionMoreInfoUrl", currentFormId + '-' + parentId + '-' + itemId);
                    safeCallOnParent(ValriVikActivity.class,
                            a -> a.openUrl(url));
                }, getResources(), recyclerView, (tuple -> {
            trackEvent("CheckedOnCheckedSubmit", currentFormId + '-' + tuple.getParentId() + '-' + tuple.getItemId());
            submitForm(null);
        })));
        // Radio cells get three callbacks: open more-info links, submit when the changed option's
        // flag is set, and, for options that need it, store the option and ask for notification
        // permission.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_ANSWER_RADIO, new RadioCellDefiner(getContext(), () -> responseWrapper.getState(),
                (parentId, itemId, url) -> {
                    trackEvent("TappedOptionMoreInfoUrl", currentFormId + '-' + parentId + '-' + itemId);
                    safeCallOnParent(ValriVikActivity.class,
                            a -> a.openUrl(url));
                }, (tuple) -> {
            if (tuple.getFlag()) {
                trackEvent("CheckedOnCheckedSubmit", currentFormId + '-' + tuple.getParentId() + '-' + tuple.getItemId());
                submitForm(null);
            }
        }, tuple -> {
            notifTriggerParentId = tuple.getParentId();
            notifTriggerItemId = tuple.getItemId();
            requestNotifPermission();
        }));
        // Image questions show a wrapping row of picture slots, one per existing answer plus one
        // empty slot while enabled.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_ANSWER_IMAGE, new CellDefiner<>(p -> new FlexboxLayout(getContext()), (tuple, view) -> {
            view.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FlexboxLayout flex = (FlexboxLayout) view;
            flex.setFlexWrap(FlexWrap.WRAP);
            flex.setJustifyContent(JustifyContent.CENTER);
            flex.removeAllViews();

            SurveyAnswer answer = responseWrapper.getState().getAnswers().get(tuple.getParentId());

            // The question's options act as settings keyed by option id: HEIGHT and WIDTH in dp,
            // STYLE, and MAX_NB_OF_ELEMENTS.
            Map<String, String> kv = tuple.getVector() == null ? Collections.emptyMap() : Stream.of(tuple.getVector()).collect(Collectors.toMap(SurveySubelementTuple::getId, SurveySubelementTuple::getText));

            String heightStr = kv.get("HEIGHT");
            if (heightStr == null) heightStr = "100";
            // Size defaults to 100 dp on each side; a non-numeric value makes parseInt throw while
            // the cell is bound.
            int height = DisplayUtils.dp2px(displayMetrics.density, Integer.parseInt(heightStr));

            String widthStr = kv.get("WIDTH");
            if (widthStr == null) widthStr = "100";
            int width = DisplayUtils.dp2px(displayMetrics.density, Integer.parseInt(widthStr));

            String shape = kv.get("STYLE");

            String nbOfElementsStr = kv.get("MAX_NB_OF_ELEMENTS");
            if (nbOfElementsStr == null) nbOfElementsStr = "1";
            final int elementsCount = Integer.parseInt(nbOfElementsStr);

            // Example: 2 stored pictures, enabled, maximum 3 gives 3 slots; with maximum 2 it
            // gives 2; disabled with no pictures still gives 1, because of the lower bound.
            int nbShown = (answer == null ? 0 : answer.answers.size()) + (tuple.getDisabled() ? 0 : 1);

            nbShown = Math.min(nbShown, elementsCount);
            nbShown = Math.max(nbShown, 1);

            for (int i = 0; i < nbShown; i++) {
                final int idx = i;
                LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.survey_2_answer_image, null);
                CardView card = v.findViewById(R.id.survey_2_answer_image_card);

                ViewGroup.LayoutParams cparams = card.getLayoutParams();
                // A circle uses the height for both sides, and with a radius of half the height
                // the square card becomes a circle.
                cparams.width = "CIRCLE".equals(shape) ? height : width;
                cparams.height = height;
                card.setLayoutParams(cparams);

                card.setCardBackgroundColor(ContextCompat.getColor(getContext(), tuple.getDisabled() ? R.color.lighter_gray : R.color.background_floating));
                card.setCardElevation(tuple.getDisabled() ? 0 : DisplayUtils.dp2px(displayMetrics.density, 5));
                card.setEnabled(!tuple.getDisabled());
                card.setRadius(!"CIRCLE".equals(shape) ? 0 : height * .5f);
                // Disabled slots get no click listener; enabled ones open the picture menu for
                // their own index.
                v.setOnClickListener(tuple.getDisabled() ? null : (clicked -> showImageMenu(v, tuple.getParentId(), idx)));
                View imageView = v.findViewById(R.id.survey_2_answer_image_element);

                // A filled slot loads its picture resized to the card's size in pixels, with a
                // transparent placeholder and error image; an empty slot shows the camera icon.
                if (answer != null && answer.answers.size() > idx) {
                    picasso.load(convertPicassoUrl(answer.answers.get(idx), tuple.getParentId()))
                            .placeholder(R.drawable.sdk_transparent)
                            .error(R.drawable.sdk_transparent)
                            .centerCrop()
                            .resize(cparams.width, cparams.height)
                            .into(((ImageView) imageView));
                } else {
                    ((ImageView) imageView).setImageResource(R.drawable.sdk_camera);
                }
                flex.addView(v);
            }
        }));
        // Link options are cards that open the option's URL when tapped, unless disabled.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_ANSWER_LINK, new CellDefiner<>(Baker.of(R.layout.survey_2_answer_link), new int[]{
                R.id.survey_2_answer_link_text
        }, (what, item, view) -> ((TextView) view).setText(item.getText()), (item, view) -> {
            ((CardView) view).setCardBackgroundColor(ContextCompat.getColor(getContext(), item.getDisabled() ? R.color.lighter_gray : R.color.background_floating));
            view.setOnClickListener(item.getDisabled() ? null : (clicked -> {
                trackEvent("TappedOptionOnTapOpenUrl", currentFormId + '-' + item.getParentId() + '-' + item.getItemId());
                safeCallOnParent(ValriVikActivity.class,
                        a -> a.openUrl(item.getUrl()));
            }));
        }));
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_GROUP_TEXT,
                new TextCellDefiner(getContext(), () -> responseWrapper.getState(), Baker.of(R.layout.survey_2_group_text)));
        // Radio subquestions in a group are drawn as a row of buttons; buttons whose id is in the
        // stored answer use the colored layout.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_GROUP_RADIO, new CellDefiner<>(Baker.of(R.layout.survey_2_group_radio), (item, view) -> {
            ((TextView) view.findViewById(R.id.survey_2_group_radio_title)).setText(item.getText());

            ViewGroup flex = view.findViewById(R.id.survey_2_group_radio_buttons);
            flex.removeAllViews();

            SurveyAnswer answer = responseWrapper.getState().getAnswers().get(item.getParentId());
            List<String> subanswer = answer == null ? Collections.emptyList() : answer.answers;
            for (SurveySubelementTuple subelem : item.getVector()) {
                int resource = subanswer.contains(subelem.getId()) ? R.layout.survey_2_temp_button_colored : R.layout.survey_2_temp_button;
                final MaterialButton butt = (MaterialButton) (LayoutInflater.from(getContext()).inflate(resource, flex, false));
                butt.setText(subelem.getText());
                butt.setEnabled(!item.getDisabled());
                // A disabled group cannot be tapped, so its chosen button is also set in bold.
                if (item.getDisabled() && resource == R.layout.survey_2_temp_button_colored) {
                    butt.setTypeface(null, Typeface.BOLD);
                }
                // A tap replaces the answer with that single option and rebinds only this row.
                butt.setOnClickListener(v -> {
                    responseWrapper.getState().getAnswers().put(item.getParentId(), new SurveyAnswer.Builder()
                            .answers(Collections.singletonList(subelem.getId()))
                            .build());
                    recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition(view));
                });
                flex.addView(butt);
            }
        }));
        // The button layout holds one view per button type, and only the view that matches the
        // tuple's type is shown.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_BUTTON, new CellDefiner<>(Baker.of(R.layout.survey_2_button), new int[]{
                R.id.survey_2_button_default,
                R.id.survey_2_button_cancel,
                R.id.survey_2_button_warning,
        }, (what, item, view) -> {
            final int type = buttonTypeToId(SurveyButtonType.findByValue(item.getItemType()));
            view.setVisibility(what == type ? View.VISIBLE : View.GONE);

            ((TextView) view).setText(item.getText());
            // The tuple's secondary text is passed as the confirmation message and its URL as the
            // override URL.
            view.setOnClickListener(clicked -> onButtonPushed(item.getItemId(), item.getSecondaryText(), item.getUrl()));
        }));
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_DATE_AND_TIME, new DateTimeCellDefiner(getContext(), () -> responseWrapper.getState(), recyclerView, getResources()));
        // A location question has a title, an accuracy subtitle and a toggle, and the whole cell
        // can be tapped to flip the toggle.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_LOCATION, new CellDefiner<>(Baker.of(R.layout.survey_2_answer_location), new int[]{
                R.id.survey_2_answer_location_title,
                R.id.survey_2_answer_location_subtitle,
                R.id.survey_2_answer_location_toggle,
        }, (what, item, view) -> {
            // With no stored coordinate the subtitle shows the accuracy label with a dash; with
            // one it shows the loading text, because a checked toggle restarts location updates
            // below.
            if (what == R.id.survey_2_answer_location_subtitle) {
                SurveyAnswer answer = responseWrapper.getState().getAnswers().get(item.getParentId());
                String accuracyText = (answer == null || answer.answers.isEmpty()) ? (getString(R.string.survey_location_accuracy) + "-") : getString(R.string.survey_loading_location);
                ((TextView) view).setText(accuracyText);
                // Cell views are recycled, so the receiver kept in the view tag is unregistered
                // before a new one is made; each bound view then holds one receiver.
                BroadcastReceiver prev = (BroadcastReceiver) view.getTag();
                if (prev != null) {
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(prev);
                }
                BroadcastReceiver locationUpdateReceiverText = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Locations reach every location question but belong to those switched
                        // on; a reset names its own question.
                        CompoundButton toggle = ((View) view.getParent().getParent()).findViewById(R.id.survey_2_answer_location_toggle);
                        if (!toggle.isChecked() && !intent.hasCategory(item.getParentId())) return;
                        final String accuracyText = intent.getStringExtra(LOCATION_UPDATE_ACCURACY_EXTRA);
                        // The text is set through post, so the change runs on the view's UI
                        // thread.
                        view.post(() -> ((TextView) view).setText(accuracyText));
                    }
                };
                view.setTag(locationUpdateReceiverText);
                IntentFilter locationFilterText = new IntentFilter(LOCATION_UPDATE_BROADCAST);
                // A broadcast with no categories passes any filter's category test, so location
                // results reach every location cell, while a reset carrying a question id matches
                // only that question's filter.
                locationFilterText.addCategory(item.getParentId());
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationUpdateReceiverText, locationFilterText);
            } else if (what == R.id.survey_2_answer_location_toggle) {
                CompoundButton v = (CompoundButton) view;
                // The listener is removed before setChecked, so restoring the toggle from the
                // stored answer does not fire a reset or a location check.
                v.setOnCheckedChangeListener(null);
                view.setEnabled(!item.getDisabled());
                SurveyAnswer answer = responseWrapper.getState().getAnswers().get(item.getParentId());

                BroadcastReceiver prev = (BroadcastReceiver) view.getTag();
                if (prev != null) {
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(prev);
                }
                BroadcastReceiver locationUpdateReceiverCoord = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only a question switched on takes the location.
                        if (!((CompoundButton) view).isChecked()) return;
                        final String coord = intent.getStringExtra(LOCATION_UPDATE_COORD_EXTRA);
                        // A non-empty coordinate checks the toggle and becomes the answer. An
                        // empty one comes from a "loading" broadcast and clears the answer to an
                        // empty list.
                        if (coord != null && !coord.equals("")) {
                            // We have a valid location
                            ((CompoundButton) view).setChecked(true);
                            responseWrapper.getState().getAnswers().put(item.getParentId(), new SurveyAnswer.Builder()
                                    .answers(Collections.singletonList(coord))
                                    .build());
                        } else {
                            responseWrapper.getState().getAnswers().put(item.getParentId(), new SurveyAnswer.Builder()
                                    .answers(Collections.emptyList())
                                    .build());
                        }
                    }
                };
                view.setTag(locationUpdateReceiverCoord);
                IntentFilter locationFilterCoord = new IntentFilter(LOCATION_UPDATE_BROADCAST);
                locationFilterCoord.addCategory(item.getParentId());
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationUpdateReceiverCoord, locationFilterCoord);


                // A stored non-empty answer counts as switched on; for such a question the toggle
                // is restored and location updates are restarted.
                boolean wasChecked = answer != null && !answer.answers.isEmpty();

                v.setChecked(wasChecked);
                if (wasChecked) {
                    doLocationChecks();
                }
                v.setOnCheckedChangeListener((button, checked) -> {
                    if (checked) {
                        doLocationChecks();
                    } else {
                        // Tell the location handler text to reset
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(LOCATION_UPDATE_BROADCAST).addCategory(item.getParentId())
                                .putExtra(LOCATION_UPDATE_ACCURACY_EXTRA, getString(R.string.survey_location_accuracy) + "-")
                                .putExtra(LOCATION_UPDATE_COORD_EXTRA, ""));
                        responseWrapper.getState().getAnswers().put(item.getParentId(), new SurveyAnswer.Builder()
                                .answers(Collections.emptyList())
                                .build());
                        // One callback feeds every location question, so turning one toggle off
                        // stops updates for all of them.
                        turnOffFusedLocationProviderClient();
                    }
                });
            } else if (what == R.id.survey_2_answer_location_title) {
                ((TextView) view).setText(getString(R.string.survey_location_title));
            }
        }, (item, view) -> {
            // Disabled cells ignore taps. Otherwise the tap flips the toggle, and the toggle's
            // listener does the work.
            view.setOnClickListener((v) -> {
                if (item.getDisabled()) return;
                CompoundButton cb = view.findViewById(R.id.survey_2_answer_location_toggle);
                cb.setChecked(!cb.isChecked());
            });
        }));
        // Each item is rendered by the cell definer registered for its cell type
        recyclerAdapter.setViewTypeMapper(e -> e.getCellType());
        recyclerView.setAdapter(recyclerAdapter);
        // The cells' receivers go with the screen
        addOnDestroyTask(RadioCellDefiner.receiversRelease(recyclerView));

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Restores the list's scroll position saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            Parcelable rvstate = CastUtils.getParcelable(savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class);
            recyclerView.getLayoutManager().onRestoreInstanceState(rvstate);
        }

        return pullRefreshLayout;
    }

    /**
     * Works in steps, and each callback calls this method again: get permission, then have
     * location settings turned on, then start updates once.
     */
    private void doLocationChecks() {
        // The callbacks can arrive after the fragment is detached; with no context there is
        // nothing to do.
        if (getContext() == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request goes through the parent activity, and its answer comes back to the
            // handler under ENABLED_LOCATION_REQUESTID_KEY.
            safeCallOnParent(ValriVikActivity.class,
                    a -> a.requestPermissions(null, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ENABLED_LOCATION_REQUESTID_KEY));
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The settings check needs the request that will be used. On success the method
            // re-enters; a resolvable failure shows the system dialog, whose result re-enters
            // through the settings handler; other failures stop here.
            createLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build());
            task.addOnSuccessListener(getActivity(), locationSettingsResponse -> doLocationChecks());
            task.addOnFailureListener(getActivity(), e -> {
                if (e instanceof ResolvableApiException) {
                    safeCallOnParent(ValriVikActivity.class,
                            a -> a.startResolutionForResult(getActivity(), ENABLED_LOCATION_FROM_SETTINGS_KEY, (ResolvableApiException) e, null));
                }
            });
        } else if (locationCallback == null) {
            if (locationRequest == null) createLocationRequest();
            // Tell the location handler text to reset
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(LOCATION_UPDATE_BROADCAST)
                    .putExtra(LOCATION_UPDATE_ACCURACY_EXTRA, getString(R.string.survey_loading_location))
                    .putExtra(LOCATION_UPDATE_COORD_EXTRA, ""));
            buildLocationCallback();
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
        }
    }

    private void buildLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Only the most recent location of the batch is used. The accuracy is cut to whole
                // units, so 12.7 is shown as 12.
                Location location = locationResult.getLastLocation();
                String coord = buildLocationString(location.getLatitude(), location.getLongitude());
                String accuracy = getString(R.string.survey_location_accuracy) + " " + (int) location.getAccuracy() + " " + getString(R.string.survey_location_accuracy_unit);
                // Sent without a category, so every location cell that is switched on takes these
                // coordinates.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(LOCATION_UPDATE_BROADCAST)
                        .putExtra(LOCATION_UPDATE_ACCURACY_EXTRA, accuracy)
                        .putExtra(LOCATION_UPDATE_COORD_EXTRA, coord));
            }
        };
    }

    /**
     * Produces a JSON string such as {"latitude":48.1,"longitude":11.5}; if put fails, as
     * JSONObject does for NaN or infinite values, the fields added so far are still returned.
     */
    private String buildLocationString(double lat, double lon) {
        JSONObject o = new JSONObject();
        try {
            o.put("latitude", lat);
            o.put("longitude", lon);
        } catch (Exception e) {
            Timber.e(new RuntimeException("Failed to store location in JSON object"));
        }
        return o.toString();
    }

    private void createLocationRequest() {
        locationRequest = LocationRequest.create();
        // Asks for a high-accuracy fix about every 2000 ms, and takes fixes as often as every 500
        // ms when they are available.
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void turnOffFusedLocationProviderClient() {
        // Without a context the fragment is detached and the client is left as it is.
        if (getContext() == null) return;
        if (locationCallback != null) {
            // locationCallback is cleared so that a later doLocationChecks starts a fresh stream.
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
        outState.putString(STATE_FORMID_KEY, currentFormId);
        outState.putString(VIEWUID_KEY, viewUid);
        outState.putString(STATE_NOTIF_PARENT_ID_KEY, notifTriggerParentId);
        outState.putString(STATE_NOTIF_ITEM_ID_KEY, notifTriggerItemId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the subscriptions stops fetch results from arriving while the screen is paused,
        // and the pending refresh timer is cancelled with them.
        subscriptions.clear();
        cancelTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the cached response when one exists; onResume does not invalidate the cache.
        updateDisplay();
    }

    @Override
    protected String provideScreenName() {
        return "/survey";
    }

    @Override
    protected void notifGrantedCallback() {
        // Runs only if a radio option asked for the permission. The option is added to the
        // question's answers as a set, so a duplicate collapses and the order of the ids is not
        // kept.
        if (notifTriggerItemId == null || notifTriggerParentId == null)
            return;
        // The user just granted us the notification permission, let's check the catched item
        SurveyAnswer answer = responseWrapper.getState().getAnswers().get(notifTriggerParentId);
        Set<String> answers = answer == null ? new HashSet<>() : new HashSet<>(answer.answers);
        answers.add(notifTriggerItemId);
        responseWrapper.getState().getAnswers().put(notifTriggerParentId,
                new SurveyAnswer.Builder().answers(new ArrayList<>(answers)).build());
    }

    @Override
    protected void updateDisplay() {
        updateDisplay(false);
    }

    /**
     * Clearing first leaves only this call's observers subscribed, so results from a previous
     * fetch no longer reach the screen.
     */
    private void updateDisplay(boolean invalidate) {
        subscriptions.clear();
        SurveyFormRequest request = new SurveyFormRequest.Builder()
                .formId(currentFormId)
                .build();
        ObservableThriftCall observable = worker.methodCall(SurveyServiceClient.GetFormCall.class, request);

        RequestObserver<SurveyFormResponse> o = new RequestObserver<SurveyFormResponse>() {
            @Override
            public void onGenericError(Throwable t) {
                // On error the list and the top-bar menu are emptied. The retry snackbar calls
                // updateDisplay without invalidating the cache.
                RecyclerAdapter<SurveyElementTuple> adapter = (RecyclerAdapter<SurveyElementTuple>) recyclerView.getAdapter();
                adapter.getItems().clear();
                adapter.notifyDataSetChanged();
                optionsMenuItems.clear();
                safeCallOnParent(ValriVikActivity.class,
                        AppCompatActivity::invalidateOptionsMenu);

                showErrorRetrySnackBar(() -> updateDisplay());
            }

            @Override
            public void onNext(ServerResponseWrapper response) {
                super.onNext(response);
                Timber.v("resp: %s", response.getWrappedResponse());

                RecyclerAdapter<SurveyElementTuple> adapter = (RecyclerAdapter<SurveyElementTuple>) recyclerView.getAdapter();
                // The previous wrapper is kept so that answers the user already entered can be
                // carried into the new response.
                ServerResponseWrapper<SurveyFormResponse, GetFormResponseState> old = responseWrapper;
                responseWrapper = response;
                // A response with no state is new from the server. A cached response keeps the
                // state it was given, answers and items included.
                if (responseWrapper.getState() == null) {
                    // The new state is given the adapter's item list, so buildRecyclerItems fills
                    // the list the adapter shows.
                    responseWrapper.setState(new GetFormResponseState(responseWrapper.getWrappedResponse(), adapter.getItems()));
                    updateCurrentFormId();

                    // Server answers go in first and old answers second, so the user's edits win:
                    // server q1=[a] and local q1=[b] give q1=[b].
                    Map<String, SurveyAnswer> oldAnswers = old == null ? null : old.getState().getAnswers();

                    responseWrapper.getState().putAllAnswers(responseWrapper.getState().getForm().answers)
                            .putAllAnswers(oldAnswers);
                    buildRecyclerItems();
                } else if (responseWrapper.getState().getItems() != adapter.getItems()) {
                    adapter.setItems(responseWrapper.getState().getItems());
                    responseWrapper.getState().setItems(adapter.getItems());
                }

                // Every response reschedules the timed refresh from its refreshAt value.
                scheduleTimer();
                safeCallOnParent(ValriVikActivity.class,
                        a -> a.getSupportActionBar().setTitle(responseWrapper.getState().getForm().title));

                // The top-bar buttons are rebuilt from the current form before the list is
                // redrawn.
                buildOptionsMenu();
                adapter.notifyDataSetChanged();

            }
        };

        // Links the fetch's working state to the swipe-refresh spinner.
        subscriptions.add(observable.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));

        // The cache is invalidated before the data subscription is added, so this subscription
        // does not get the old cached response.
        if (invalidate) {
            observable.invalidateCache();
        }

        subscriptions.add(observable.subscribeToData(o));
    }

    /**
     * The list is cleared and refilled in place because the adapter and the state share it.
     */
    private void buildRecyclerItems() {
        List<SurveyElementTuple> items = responseWrapper.getState().getItems();
        SurveyForm form = responseWrapper.getState().getForm();
        items.clear();

        if (form.description != null) {
            items.add(SurveyElementTuple.forFormDescription(form.description));
        }
        // Every question block is followed by a spacer; the amounts passed (10, 6, 12) become the
        // heights of these spacer cells.
        items.add(SurveyElementTuple.forSpacer(10));

        for (SurveyQuestion question : form.questions) {
            final boolean disabled = Boolean.TRUE.equals(question.disabled);

            items.add(SurveyElementTuple.forQuestionTitle(question.id, question.title, question.moreInfoUrl));
            if (question.subtitle != null) {
                items.add(SurveyElementTuple.forQuestionSubtitle(question.subtitle));
            }
            // A validation error from the server for this question is shown between its title and
            // its answer cells.
            if (form.errors != null && form.errors.get(question.id) != null) {
                items.add(SurveyElementTuple.forQuestionError(form.errors.get(question.id)));
            }
            items.add(SurveyElementTuple.forSpacer(6));

            // TEXT gets a one-line field and PARAGRAPH a five-line field; both use the same
            // text-cell type.
            if (question.type == SurveyQuestionType.TEXT || question.type == SurveyQuestionType.PARAGRAPH) {
                final int lines;
                if (question.type == SurveyQuestionType.TEXT) {
                    lines = 1;
                } else {
                    lines = 5;
                }

                items.add(SurveyElementTuple.forAnswerText(question.id, question.placeholder,
                        inputTypeToInt(question.inputType),
                        lines,
                        optionsToVector(question.options), disabled));
            } else if (question.type == SurveyQuestionType.RADIO || question.type == SurveyQuestionType.CHECKBOXES) {
                // An option with onTapOpenUrl becomes a link card instead of a selectable option;
                // every other option becomes a radio or checkbox cell carrying the question type.
                for (SurveyQuestionOption option : ListUtils.treatNullAsEmpty(question.options)) {
                    if (option.onTapOpenUrl != null) {
                        items.add(SurveyElementTuple.forAnswerLink(question.id, option.id, option.value, option.onTapOpenUrl, disabled));
                    } else {
                        boolean onChecked = Boolean.TRUE.equals(option.onCheckedSubmit);
                        items.add(SurveyElementTuple.forAnswerRadio(question.id, option.id,
                                option.value, option.moreInfoUrl, question.type.value, disabled, onChecked, Boolean.TRUE.equals(option.requireNotifPermission)));
                    }
                }

                // allowOther adds a free-text cell labelled with the "other" string, and passes
                // the question type name along.
                if (Boolean.TRUE.equals(question.allowOther)) {
                    items.add(SurveyElementTuple.forGroupText(question.id, getString(R.string.sdk_other),
                            inputTypeToInt(question.inputType), optionsToVector(question.options), disabled, question.type.name()));
                }
            } else if (question.type == SurveyQuestionType.DROPDOWN || question.type == SurveyQuestionType.MULTI_SELECTION) {
                // Without a placeholder the "no selection" text is used; the last argument false
                // marks a question that is not inside a group.
                String placeholder = question.placeholder != null ? question.placeholder : getString(R.string.survey_dropdown_noselection);
                items.add(SurveyElementTuple.forAnswerDropdown(question.id, question.type.value, placeholder, optionsToVector(question.options), question.title, disabled, false));
            } else if (question.type == SurveyQuestionType.IMAGE) {
                items.add(SurveyElementTuple.forAnswerImage(question.id, optionsToVector(question.options), disabled));
            } else if (question.type == SurveyQuestionType.GROUP) {
                // Inside a group only TEXT, RADIO, DROPDOWN, MULTI_SELECTION, TIME, DATE and
                // DATE_TIME subquestions produce cells; other types are skipped.
                for (SurveyQuestion subquestion : ListUtils.treatNullAsEmpty(question.subquestions)) {
                    boolean disabledInner = Boolean.TRUE.equals(subquestion.disabled);
                    if (subquestion.type == SurveyQuestionType.TEXT) {
                        items.add(SurveyElementTuple.forGroupText(subquestion.id, subquestion.title,
                                inputTypeToInt(subquestion.inputType), optionsToVector(subquestion.options), disabledInner, null));
                    } else if (subquestion.type == SurveyQuestionType.RADIO) {
                        items.add(SurveyElementTuple.forGroupRadio(subquestion.id, subquestion.title, optionsToVector(subquestion.options), disabledInner));
                    } else if (subquestion.type == SurveyQuestionType.DROPDOWN || subquestion.type == SurveyQuestionType.MULTI_SELECTION) {
                        String placeholder = subquestion.placeholder != null ? subquestion.placeholder : getString(R.string.survey_dropdown_noselection);
                        items.add(SurveyElementTuple.forAnswerDropdown(subquestion.id, subquestion.type.value, placeholder, optionsToVector(subquestion.options), subquestion.title, disabledInner, true));
                    } else if ((subquestion.type == SurveyQuestionType.TIME || subquestion.type == SurveyQuestionType.DATE || subquestion.type == SurveyQuestionType.DATE_TIME)) {
                        items.add(SurveyElementTuple.forAnswerDateTime(subquestion.id, subquestion.title, disabledInner, optionsToVector(subquestion.options), subquestion.type.value, subquestion.title));
                    }
                }
            } else if (question.type == SurveyQuestionType.TIME || question.type == SurveyQuestionType.DATE || question.type == SurveyQuestionType.DATE_TIME) {
                items.add(SurveyElementTuple.forAnswerDateTime(question.id, question.title, disabled, optionsToVector(question.options), question.type.value, null));
            } else if (question.type == SurveyQuestionType.LOCATION) {
                // Question types with no branch here get only their title, subtitle, error and
                // spacer cells.
                items.add(SurveyElementTuple.forLocation(question.id, question.type.value, disabled, false));
            }

            items.add(SurveyElementTuple.forSpacer(12));
        }

        // Buttons not shown in the top bar are added as cells after all the questions; the top-bar
        // buttons are added by buildOptionsMenu.
        for (SurveyButton button : form.buttons) {
            if (!Boolean.TRUE.equals(button.showInTopBar)) {
                items.add(SurveyElementTuple.forButton(button.id, button.value, button.overrideUrl, button.type.value, button.confirmation));
            }
        }
    }

    /**
     * The menu factories are rebuilt and the options menu invalidated, so the activity asks for
     * the menu again and applies them.
     */
    private void buildOptionsMenu() {
        optionsMenuItems.clear();
        if (responseWrapper != null && responseWrapper.getState().getForm() != null) {
            for (final SurveyButton button : responseWrapper.getState().getForm().buttons) {
                // Each factory sets its menu item's title and shows it as an action; a tap goes
                // through the same path as an in-list button.
                if (button.showInTopBar != null && button.showInTopBar) {
                    optionsMenuItems.add(menuItem -> {
                        menuItem.setTitle(button.value);
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        menuItem.setOnMenuItemClickListener(clicked -> {
                            onButtonPushed(button.id, button.confirmation, button.overrideUrl);
                            return true;
                        });
                    });
                }
            }
        }
        safeCallOnParent(ValriVikActivity.class,
                AppCompatActivity::invalidateOptionsMenu);
    }

    /**
     * Returns true only when it has shown the discard dialog; it returns false when there is no
     * form yet, when the form ignores unsaved changes, or when nothing changed.
     */
    private boolean checkForChanges() {
        if (responseWrapper == null) {
            Timber.e(new RuntimeException("We could not check for changes"));
            return false;
        }
        if (responseWrapper.getState().getForm().ignoreUnsavedChanges != null && responseWrapper.getState().getForm().ignoreUnsavedChanges)
            return false;

        // Covers top-level questions and group subquestions; answers for any other keys are not
        // compared.
        Set<String> ids = new HashSet<>();
        ids.addAll(Stream.of(responseWrapper.getState().getForm().questions)
                .map(q -> q.id)
                .collect(Collectors.toList()));

        Stream.of(responseWrapper.getState().getForm().questions)
                .forEach(q -> {
                    if (q.subquestions != null) {
                        ids.addAll(Stream.of(q.subquestions).map(subq -> subq.id).collect(Collectors.toList()));
                    }
                });

        boolean hasChanges = false;
        for (String id : ids) {
            SurveyAnswer answers = responseWrapper.getState().getAnswers().get(id);
            // Answers are compared as sets, so [a,b] equals [b,a], and a missing answer equals an
            // empty one.
            Set<String> answersSet = answers == null ? new HashSet<>() : new HashSet<>(answers.answers);

            SurveyAnswer formAnswer = responseWrapper.getState().getForm().answers == null ? null : responseWrapper.getState().getForm().answers.get(id);
            Set<String> formSet = formAnswer == null ? new HashSet<>() : new HashSet<>(formAnswer.answers);

            if (!answersSet.equals(formSet)) {
                hasChanges = true;
                break;
            }
        }
        if (hasChanges) {
            trackEvent("BackTappedToBeConfirmed", currentFormId);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.ValriVikDialogTheme);
            dialog.setMessage(R.string.survey_confirm_discard_changes);
            dialog.setPositiveButton(R.string.survey_stay, (dialogInterface, i) -> dialogInterface.dismiss());
            // Leaving first restores the server answers, so when back is pressed again this check
            // finds no changes and lets the screen close.
            dialog.setNegativeButton(R.string.survey_leave, (dialogInterface, i) -> {
                trackEvent("BackTappedConfirmed", currentFormId);
                responseWrapper.getState().clearAnswers();
                responseWrapper.getState().putAllAnswers(responseWrapper.getState().getForm().answers);
                safeCallOnParent(ValriVikActivity.class,
                        a -> a.onBackPressed());
            });
            dialog.show();
        }
        return hasChanges;
    }

    private void onButtonPushed(String buttonId, String confirmation, String overrideUrl) {
        trackEvent("ButtonTapped", currentFormId + '-' + buttonId);

        // With a confirmation message the action waits for a "yes"; declining does nothing.
        if (confirmation != null) {
            DialogUtils2.confirm(getContext(), null, confirmation, isYes -> {
                if (isYes) {
                    trackEvent("ButtonTappedConfirmed", currentFormId + '-' + buttonId);
                    openUrlOrSubmitForm(buttonId, overrideUrl);
                }
            });
        } else {
            openUrlOrSubmitForm(buttonId, overrideUrl);
        }
    }

    private void openUrlOrSubmitForm(String buttonId, String overrideUrl) {
        // A button with an override URL opens it and does not submit the form.
        if (overrideUrl != null) {
            safeCallOnParent(ValriVikActivity.class,
                    a -> a.openUrl(overrideUrl));
        } else {
            submitForm(buttonId);
        }
    }

    /**
     * A result can arrive before the first form response exists, for example right after
     * recreation. The call then retries every 100 ms, logging the attempt number, until
     * responseWrapper is set.
     */
    private void onSubmissionResult(SurveySubmissionResponse response, int tryNumber) {
        if (responseWrapper == null) {
            Timber.e(new RuntimeException(String.format("We had to wait #%s", tryNumber)));
            new Handler(Looper.getMainLooper()).postDelayed(() -> onSubmissionResult(response, tryNumber + 1), 100);
            return;
        }
        safeCallOnParent(ValriVikActivity.class, a -> {
            // An URL in the response is opened before the form is updated or the screen is closed.
            if (response.url != null) {
                a.openUrl(response.url);
            }

            // A response with no form closes the activity; one with a form replaces the current
            // form and keeps the screen open.
            if (response.form == null) {
                a.finish();
            } else {
                responseWrapper.getState().setForm(response.form);
                updateCurrentFormId();

                // A rejected submission keeps the user's answers so they can be corrected; any
                // other status clears them.
                if (response.status != SurveyStatus.SUBMISSION_REJECTED) {
                    // Cleanup old answers
                    responseWrapper.getState().clearAnswers();
                }

                // The current answers are copied and put back after the server answers. After a
                // rejection the user's values win; otherwise the copy is empty and only the
                // server's answers remain.
                HashMap<String, SurveyAnswer> copy = new HashMap<>(responseWrapper.getState().getAnswers());
                responseWrapper.getState().putAllAnswers(response.form.answers)
                        .putAllAnswers(copy);

                buildRecyclerItems();
                buildOptionsMenu();
                recyclerView.getAdapter().notifyDataSetChanged();

                // The alert is shown as a snackbar only when no URL was opened.
                if (response.alert != null && response.url == null) {
                    Snackbar.make(recyclerView, response.alert, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The form id can change after a submission. The GetFormCall cache for the new id is given
     * this wrapper, so the next updateDisplay reuses its state and answers.
     */
    private void updateCurrentFormId() {
        currentFormId = responseWrapper.getState().getForm().id;
        ((ObservableThriftCall) worker.methodCall(SurveyServiceClient.GetFormCall.class,
                new SurveyFormRequest.Builder()
                        .formId(currentFormId)
                        .build())).setCache(responseWrapper);
    }

    /**
     * Waits, retrying every 100 ms, until both the form state and the list exist, because the
     * upload result can come back before the view is rebuilt.
     */
    private void onFileUploaded(String questionId, int index, String uuid, int tryNumber) {
        if (responseWrapper == null || recyclerView == null) {
            Timber.e(new RuntimeException("We had to wait #" + tryNumber));
            new Handler(Looper.getMainLooper()).postDelayed(() -> onFileUploaded(questionId, index, uuid, tryNumber + 1), 100);
            return;
        }
        SurveyAnswer prev = responseWrapper.getState().getAnswers().get(questionId);
        List<String> next = new ArrayList<>();
        if (prev != null) {
            next.addAll(prev.answers);
            // Uploading to a filled slot replaces it: the old image is evicted from Picasso and
            // removed, and the new one takes its index. Example: [u0,u1] at index 1 gives
            // [u0,new]; at index 2 it gives [u0,u1,new].
            if (prev.answers.size() > index) {
                picasso.invalidate(prev.answers.get(index));
                next.remove(index);
            }
        }
        // The new answer is a raw Picasso URI for the temporary uploaded image, identified by the
        // form id and the upload's uuid.
        next.add(index, buildPicassoRawUri()
                .authority("raw-picasso-volatile.valrivik.org")
                .appendQueryParameter("action", "get_temporary_image")
                .appendQueryParameter("form_id", currentFormId)
                .appendQueryParameter("uuid", uuid)
                .toString());
        responseWrapper.getState().getAnswers().put(questionId, new SurveyAnswer.Builder()
                .answers(next)
                .build());
        // The whole list is redrawn, since the slot's row position is not known here.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * A null buttonId means the submit came from an auto-submit option and not from a button.
     */
    private void submitForm(String buttonId) {
        SurveySubmissionRequest request = new SurveySubmissionRequest.Builder()
                .formId(responseWrapper.getState().getForm().id)
                .answers(responseWrapper.getState().getAnswers())
                .buttonId(buttonId)
                .build();
        Bundle b = new Bundle();
        // The request is serialized to bytes for the submit screen. The view uid travels with it,
        // so that this screen can ignore the submission broadcast it causes.
        b.putByteArray("SUBMISSION_REQUEST", SubmitCallFragment.SUBMISSION_REQUEST_SERIALIZER.toByteArray(request));
        b.putString(VIEWUID_KEY, viewUid);
        safeCallOnParent(ValriVikActivity.class,
                a -> a.startGenericActivityForResult(SubmitCallFragment.class, b, true, true, SUBMISSION_REQUESTID_KEY));
    }

    private void showImageMenu(View v, String questionId, int index) {
        List<Consumer<MenuItem>> itemFactories = new ArrayList<>();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera entry is offered only when some app can handle image capture.
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            itemFactories.add(menuItem -> {
                menuItem.setTitle(R.string.survey_take_new_picture);
                menuItem.setOnMenuItemClickListener(item -> {
                    // The photo goes to a temporary file in the cache directory, shared through
                    // this app's FileProvider. The write grant lets the camera app write to it.
                    File imageFile = FileUtils.createTempFile(getContext(), FileUtils.Location.CACHE_DIR, "survey_public_pics", "temp_camera_capture", ".jpg");
                    Uri imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".survey_image_provider", imageFile);
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // Question id and index ride on the request intent; the camera result handler
                    // reads them back from that same intent.
                    captureIntent.putExtra(QUESTIONID_EXTRA_KEY, questionId);
                    captureIntent.putExtra(ANSWER_INDEX_EXTRA_KEY, index);
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    safeCallOnParent(ValriVikActivity.class,
                            a -> a.startActivityForResult(captureIntent, TAKEPICTURE_REQUESTID_KEY));
                    return true;
                });
            });
        }

        itemFactories.add(menuItem -> {
            menuItem.setTitle(R.string.survey_pick_existing_picture);
            menuItem.setOnMenuItemClickListener(item -> {
                Intent getPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getPictureIntent.setType("image/*");
                getPictureIntent.putExtra(QUESTIONID_EXTRA_KEY, questionId);
                getPictureIntent.putExtra(ANSWER_INDEX_EXTRA_KEY, index);
                safeCallOnParent(ValriVikActivity.class,
                        a -> a.startActivityForResult(getPictureIntent, PICKFILE_REQUESTID_KEY));
                return true;
            });
        });

        SurveyAnswer answer = responseWrapper.getState().getAnswers().get(questionId);
        // A remove entry, drawn in red, is offered only when this slot already holds a picture.
        if (answer != null && answer.answers.size() > index) {
            itemFactories.add(menuItem -> {
                Spannable s = new SpannableString(getString(R.string.survey_remove_picture));
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menuItem.setTitle(s);
                menuItem.setOnMenuItemClickListener(item -> {
                    List<String> next = new ArrayList<>(responseWrapper.getState().getAnswers().get(questionId).answers);
                    next.remove(index);
                    responseWrapper.getState().getAnswers().put(questionId, new SurveyAnswer.Builder()
                            .answers(next)
                            .build());
                    // The clicked slot's parent is the row's flex container, so its adapter
                    // position is the row to rebind.
                    recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition((View) v.getParent()));
                    return true;
                });
            });
        }

        PopupMenu dropdown = new PopupMenu(v.getContext(), v);

        for (Consumer<MenuItem> factory : itemFactories) {
            // Each menu item is added with a "dummy" title, which its factory then replaces.
            factory.accept(dropdown.getMenu().add("dummy"));
        }
        dropdown.show();
    }

    private void uploadImage(String questionId, int index, Uri uri) {
        Bundle b = new Bundle();
        // These arguments come back inside FRAGMENT_ARGS_KEY of the request intent, where the
        // upload handler reads the question id and index.
        b.putSerializable("FILE_UPLOAD", new UploadPictureRequest(currentFormId, uri));
        b.putString(QUESTIONID_EXTRA_KEY, questionId);
        b.putInt(ANSWER_INDEX_EXTRA_KEY, index);
        safeCallOnParent(ValriVikActivity.class,
                a -> a.startGenericActivityForResult(FileUploadFragment.class, b, true, true, UPLOADFILE_REQUESTID_KEY));
    }

    /**
     * URIs of temporary uploads are used as they are. Any other stored answer is wrapped in a
     * question-image URI carrying the form id, question id and the answer value.
     */
    private String convertPicassoUrl(String url, String questionId) {
        if (url.contains("raw-picasso-volatile.valrivik.org")) {
            return url;
        }
        return buildPicassoRawUri()
                .authority("raw-picasso-volatile.valrivik.org")
                .appendQueryParameter("action", "get_question_image")
                .appendQueryParameter("form_id", currentFormId)
                .appendQueryParameter("question_id", questionId)
                .appendQueryParameter("answer", url)
                .build().toString();
    }

    /**
     * A null option list becomes an empty vector, so the cells never receive null; each option
     * keeps its id, value, more-info URL and onCheckedSubmit flag.
     */
    private static Vector<SurveySubelementTuple> optionsToVector(List<SurveyQuestionOption> options) {
        if (options == null) {
            return new Vector<>();
        } else {
            return new Vector<>(Stream.of(options).map(o -> new SurveySubelementTuple(o.id, o.value, o.moreInfoUrl, Boolean.TRUE.equals(o.onCheckedSubmit))).collect(Collectors.toList()));
        }
    }

    private static int buttonTypeToId(SurveyButtonType type) {
        // Picks which of the three button views in the button layout stays visible.
        switch (type) {
            case DEFAULT:
                return R.id.survey_2_button_default;
            case CANCEL:
                return R.id.survey_2_button_cancel;
            case WARNING:
                return R.id.survey_2_button_warning;
            // Types outside the three known ones are logged and shown as the default button.
            default:
                Timber.e(new RuntimeException("Unknown button type"));
                return R.id.survey_2_button_default;
        }
    }

    private static int inputTypeToInt(SurveyTextInputType type) {
        // Questions without an input type use sentence capitalization.
        if (type == null) {
            type = SurveyTextInputType.CAPITALIZE_SENTENCES;
        }
        return type.value;
    }

    /**
     * View-type ids that the adapter maps to cell definers; buildRecyclerItems tags each tuple
     * with one of them through its factory method.
     */
    public static final int CELL_TYPE_FORM_DESCRIPTION = 10;
    public static final int CELL_TYPE_QUESTION_TITLE = 11;
    public static final int CELL_TYPE_QUESTION_SUBTITLE = 12;
    public static final int CELL_TYPE_QUESTION_ERROR = 13;
    public static final int CELL_TYPE_ANSWER_IMAGE = 14;
    public static final int CELL_TYPE_ANSWER_RADIO = 15;
    public static final int CELL_TYPE_ANSWER_DROPDOWN = 16;
    public static final int CELL_TYPE_ANSWER_TEXT = 17;
    public static final int CELL_TYPE_ANSWER_LINK = 18;
    public static final int CELL_TYPE_GROUP_TEXT = 19;
    public static final int CELL_TYPE_GROUP_RADIO = 20;
    public static final int CELL_TYPE_BUTTON = 22;
    public static final int CELL_TYPE_DATE_AND_TIME = 23;
    public static final int CELL_TYPE_LOCATION = 24;

    private void cancelTimer() {
        // Does nothing when no refresh is pending.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * refreshAt is an absolute time in epoch milliseconds. Example: a value 30000 above now
     * refetches, bypassing the cache, in 30 s; a time already past gives a negative delay and the
     * refresh runs on the next pass of the message queue.
     */
    private void scheduleTimer() {
        cancelTimer();
        if (responseWrapper.getState().getRefreshAt() != null) {
            runnable = () -> updateDisplay(true);
            handler.postDelayed(runnable, responseWrapper.getState().getRefreshAt() - System.currentTimeMillis());
        }
    }
}
