/*
 * Shows one forum discussion as a threaded list of post cards and lets the user write one reply at
 * a time in an editable card placed inside the thread. updateDisplay fetches the post tree through
 * the worker and flattens it in preorder into adapter items tagged with a view type and an indent
 * level. replyingToPost records the open reply card's position, level, parent post id and draft
 * text. Every rebuild, save/restore and confirmation dialog reads that record. Sending hands the
 * draft to a submission screen, and a successful result removes the card and refetches with the
 * cache invalidated.
 */
package org.valrivik.plugin.moodle.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.javatuples.Quartet;
import org.javatuples.Triplet;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikWebViewClient;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.HtmlUtils;
import org.valrivik.platform.android.utils.PreCachingLayoutManager;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleForumPostsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodlePerson2;
import org.valrivik.plugin.moodle.thrift.MoodlePost2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class MoodleForumPostFragment extends MoodleFragment {

    /**
     * Argument keys read in onCreate to pick the discussion and the action bar title.
     */
    static final String EXTRAS_KEY_MOODLEDISCUSSSIONID = "discussionId";
    static final String EXTRAS_KEY_MOODLEDISCUSSSIONTITLE = "discussionTitle";
    /**
     * Key under which the open reply record is saved, so a draft survives recreation.
     */
    private static final String EXTRAS_KEY_ITEMWRITING = "EXTRAS_KEY_ITEMWRITING";
    /**
     * Request id that ties the submission screen's result back to the handler registered in
     * onActivityCreated.
     */
    private static final String POSTSUBMISSION_REQUESTID_KEY = "POSTSUBMISSION_REQUESTID";
    private static final String STATE_TEXT_SELECTION_START_KEY = "STATE_TEXT_SELECTION_START_KEY";
    private static final String STATE_TEXT_SELECTION_END_KEY = "STATE_TEXT_SELECTION_END_KEY";

    /**
     * View types stored as the first value of each adapter item and returned by the view type
     * mapper.
     */
    private static final int CELL_TYPE_POST_CARD = 0;
    private static final int CELL_TYPE_EDITABLE_POST_CARD = 1;
    private static final int CELL_TYPE_SMALL_SPACER = 2;
    private static final int CELL_TYPE_BIG_SPACER = 99;

    private String discussionId;
    private String discussionTitle;
    private String courseId;

    private MoodleForumWorker worker = null;
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private RecyclerView recyclerView = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    private FloatingActionButton fab = null;
    private InputMethodManager inputManager;

    /**
     * Cursor range in the reply field, updated by the span watcher and saved across recreation, so
     * a rebind or rotation restores the caret.
     */
    private int textSelectionStart = 0;
    private int textSelectionEnd = 0;
    private float density;
    private String themeAccentColor;
    /**
     * Root post of the tree, always placed at adapter index 1 after the top spacer. It is rebuilt
     * on every emit, and the reply FAB and the reply button check use it.
     */
    private Triplet<Integer, Integer, MoodlePost2> firstPost = null;
    /**
     * Open reply: adapter position of the editable card, indent level, id of the post being
     * answered, and draft text. Null means no card is open.
     */
    private Quartet<Integer, Integer, String, String> replyingToPost = null;
    /**
     * Items are (view type, indent level, post). Spacer items carry a null post.
     */
    private RecyclerAdapter<Triplet<Integer, Integer, MoodlePost2>> adapter = null;


    //--------------------------------------------------------------------------------------------
    //                                          Lifecycle
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract bundle information
        Bundle b = this.getArguments();
        if (b != null) {
            discussionId = b.getString(EXTRAS_KEY_MOODLEDISCUSSSIONID);
            discussionTitle = b.getString(EXTRAS_KEY_MOODLEDISCUSSSIONTITLE);
            courseId = b.getString("ARG_COURSE_ID_KEY");
        }

        // The worker runs the remote calls. It is created or reused through the base class helper.
        worker = createOrGetWorker(this, MoodleForumWorker.class);
        inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        density = getContext().getResources().getDisplayMetrics().density;
        // Accent color as a hex string, injected into each post's CSS so links match the theme.
        themeAccentColor = ThemeUtils.colorToHex(ThemeUtils.getThemeAccentColor(getContext()));

        // Check if back is pressed and warn if existing content will be lost
        safeCallOnParent(ValriVikActivity.class, a -> a.setBackButtonInterceptor(this::checkAndThenFinish));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Receive results from leaf and refresh necessary data
        safeCallOnParent(ValriVikActivity.class, a -> a.setupResultHandler(POSTSUBMISSION_REQUESTID_KEY, (resultCode, c, extras) -> {
            // Only a successful submission changes anything here; a cancelled one leaves the card
            // and the draft in place.
            if (resultCode == Activity.RESULT_OK) {
                // clean up the card once the post is sent
                if (replyingToPost != null) {
                    // The card must be dropped and the record cleared before refreshing. Otherwise
                    // onEmit would insert the sent reply's card into the new list again.
                    adapter.onItemDismiss(replyingToPost.getValue0());
                    replyingToPost = null;
                }
                // Passing true invalidates the cache, so the new post appears instead of the
                // cached tree.
                updateDisplay(true);
            }
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is detached so the recycler and its cells release this fragment's callbacks.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this Fragment
        View rootView = inflater.inflate(R.layout.moodle_forum_fragment_container, container, false);

        safeCallOnParent(ValriVikActivity.class, activity -> activity.getSupportActionBar().setTitle(discussionTitle));

        fab = rootView.findViewById(R.id.forum_fab);
        fab.setContentDescription(getString(R.string.moodle_forum_reply));
        fab.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.sdk_reply));
        // The FAB always replies to the root post. If a non-empty draft is open, the user must
        // confirm before it is replaced.
        fab.setOnClickListener(v -> checkReplyingAndThen(firstPost, a -> createCard(firstPost)));

        // The refresh layout and recycler are built in code and added into the layout's frame.
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout.addView(recyclerView);
        // Pull to refresh always skips the cache.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        ((FrameLayout) rootView.findViewById(R.id.list_forum_view)).addView(pullRefreshLayout);

        // Default definer for post cards. The first lambda binds each listed child view by id; the
        // second sets up the whole cell.
        adapter = new RecyclerAdapter<>(new CellDefiner<>(
                Baker.of(R.layout.moodle_forum_post_card),
                new int[]{R.id.moodle_post_author, R.id.moodle_post_date, R.id.moodle_post_message,R.id.moodle_post_attachment,R.id.moodle_post_reply},

                (id, item, cell) -> {
                    if (id == R.id.moodle_post_author) {
                        ((TextView) cell).setText(item.getValue2().author.userFullName);
                    } else if (id == R.id.moodle_post_date) {
                        ((TextView) cell).setText(DateFormatUtils.formatDateTime(getContext(), item.getValue2().date, false));
                    } //--------------------------------------------------------------------------
                    else if (id == R.id.moodle_post_reply) {
                        // The per-post reply button is hidden on the root post, because the FAB
                        // covers that case, and on posts that do not accept replies.
                        if (item.getValue2().canReply && !item.getValue2().postId.equals(firstPost.getValue2().postId)) {
                            cell.setVisibility(View.VISIBLE);
                            cell.setOnClickListener(v -> checkReplyingAndThen(item, a -> createCard(item)));
                        } else {
                            cell.setVisibility(View.GONE);
                        }
                    } //----------------------------------------------------------------------------
                    else if (id == R.id.moodle_post_attachment) {

                        MoodlePost2 post = item.getValue2();
                        // No attachments hides the button. One attachment downloads directly;
                        // several open a popup menu with one entry per file.
                        cell.setVisibility(post.attachments.isEmpty() ? View.GONE : View.VISIBLE);

                        // Handle one file
                        if (post.attachments.size() == 1) {
                            MoodleFile2 file = post.attachments.get(0);
                            ((MaterialButton) cell).setText(getString(R.string.moodle_file_format, file.name, file.extension));
                            cell.setOnClickListener(v -> downloadFile(file, courseId));
                        } else {
                            // Build context menu
                            ((MaterialButton) cell).setText(getString(R.string.moodle_forum_post_attachments));
                            // The menu actions are built at bind time, so each click shows the
                            // files of the post bound to this cell.
                            List<Consumer<MenuItem>> menu = buildContextMenu(post.attachments);
                            cell.setOnClickListener(v -> showContextMenu(cell, menu));
                        }

                    } //----------------------------------------------------------------------------
                    else if (id == R.id.moodle_post_message) {
                        // Each post body is HTML rendered in its own WebView, with a transparent
                        // background and no scrollbars so it blends into the card.
                        WebView w = ((WebView) cell);
                        //--- Default settings for web view ----//
                        w.setBackgroundColor(Color.TRANSPARENT);
                        w.getSettings().setJavaScriptEnabled(true);
                        w.getSettings().setDomStorageEnabled(true);
                        w.getSettings().setSupportZoom(false);
                        w.setVerticalScrollBarEnabled(false);
                        w.setHorizontalScrollBarEnabled(false);
                        w.setWebViewClient(new ValriVikWebViewClient(this));

                        //---- Load HTML data ------------------//
                        w.loadDataWithBaseURL(null, HtmlUtils.htmlWrapper(getContext(), item.getValue2().message, "", false), "text/html", "UTF-8", null);
                    } //----------------------------------------------------------------------------
                },
                (item, cell) -> {
                    // Left margin grows with indent level to show the thread structure; the right
                    // margin is a fixed 6dp.
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    p.setMargins(getMarginWithLevel(item.getValue1()), 0, DisplayUtils.dp2px(density, 6), 0);
                    cell.setLayoutParams(p);

                    // Tapping the author/date header opens the author's URL through the host
                    // activity.
                    View header = cell.findViewById(R.id.moodle_post_author_and_date);
                    header.setOnClickListener(a -> {
                        trackEvent("ShowAuthor", item.getValue2().author.userFullName);
                        safeCallOnParent(ValriVikActivity.class, act -> act.openUrl(item.getValue2().author.url));
                    });
                }
        ));

        // Definer for the single editable reply card. Its post item is a placeholder; the shown
        // text always comes from the draft in replyingToPost.
        adapter.setCellDefinerForType(CELL_TYPE_EDITABLE_POST_CARD, new CellDefiner<>(
                Baker.of(R.layout.moodle_forum_editable_post_card),
                (item, cell) -> {
                    TextInputEditText t = ((TextInputEditText) cell.findViewById(R.id.moodle_new_post_message));
                    TextInputLayout til = ((TextInputLayout) cell.findViewById(R.id.moodle_new_post_input));

                    // Events on edit view
                    t.setOnFocusChangeListener((view, hasFocus) -> {
                        // The FAB is hidden while typing so it does not cover the field, and shown
                        // again when focus leaves.
                        if (hasFocus) {
                            fab.hide();
                        } else {
                            fab.show();
                        }
                    });

                    // Selection is stored as spans on the text, so watching span changes catches
                    // caret moves as well as edits and keeps textSelectionStart/End current.
                    SpanWatcher textSelectionWatcher = new SpanWatcher() {
                        @Override
                        public void onSpanAdded(Spannable text, Object what, int start, int end) {
                        }

                        @Override
                        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
                        }

                        @Override
                        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
                            textSelectionStart = Selection.getSelectionStart(text);
                            textSelectionEnd = Selection.getSelectionEnd(text);
                        }
                    };

                    t.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            // The watcher span is set again over the whole text after every edit.
                            // Setting an already attached span moves it, so it keeps covering the
                            // new length.
                            t.getText().setSpan(textSelectionWatcher, 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The draft is mirrored into the record on every keystroke. Saving
                            // state, the send check and the discard confirmations all read the
                            // record, not the view.
                            if (replyingToPost != null)
                                replyingToPost = replyingToPost.setAt3(s.toString());
                        }
                    });

                    // Clears an error left by an earlier empty send when the card is rebound.
                    til.setErrorEnabled(false);
                    // Deferred until the view is attached. Setting the text fires onTextChanged,
                    // which writes the same draft back. The caret is restored afterwards because
                    // setText moves it.
                    t.post(() -> {
                        t.setText(replyingToPost.getValue3());
                        t.requestFocus();
                        t.setSelection(textSelectionStart, textSelectionEnd);
                    });

                    ImageView sendPost = ((ImageView) cell.findViewById(R.id.moodle_post_send));
                    ImageView sendCancel = ((ImageView) cell.findViewById(R.id.moodle_post_send_cancel));
                    // Sending reads the draft and the subject from this card's item.
                    sendPost.setOnClickListener(d -> sendPost(item, cell));
                    // Cancel asks for confirmation only when the draft has text. The item is null
                    // because cancelPost does not need it.
                    sendCancel.setOnClickListener(cc -> checkReplyingAndThen(null, a -> cancelPost(cell)));

                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    p.setMargins(getMarginWithLevel(item.getValue1()), 0, DisplayUtils.dp2px(density, 6), 0);
                    cell.setLayoutParams(p);
                }
        ));


        // Spacers around the list: a small one above the root post and a large one at the end.
        adapter.setCellDefinerForType(CELL_TYPE_SMALL_SPACER, new SpacerCellDefiner<>(getContext(),item -> 7));
        adapter.setCellDefinerForType(CELL_TYPE_BIG_SPACER, new SpacerCellDefiner<>(getContext(),item -> 70));

        // The view type is the first value of each item triplet.
        adapter.setViewTypeMapper(Triplet::getValue0);

        // Set up the recycler view with its adapter and layout manager
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);

        // Restored values take effect on the next emit, which reinserts the editable card from
        // replyingToPost at its saved position.
        if (savedInstanceState != null) {
            textSelectionStart = savedInstanceState.getInt(STATE_TEXT_SELECTION_START_KEY, 0);
            textSelectionEnd = savedInstanceState.getInt(STATE_TEXT_SELECTION_END_KEY, 0);
            Parcelable listState = CastUtils.getParcelable(savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class);
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            // The record was stored as a Serializable in onSaveInstanceState, so it comes back as
            // the same Quartet type.
            replyingToPost = (Quartet<Integer, Integer, String, String>) savedInstanceState.get(EXTRAS_KEY_ITEMWRITING);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Absent when no card is open; after a restore the record then stays null.
        if (replyingToPost != null) {
            savedInstanceState.putSerializable(EXTRAS_KEY_ITEMWRITING, replyingToPost);
        }

        savedInstanceState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
        savedInstanceState.putInt(STATE_TEXT_SELECTION_START_KEY, textSelectionStart);
        savedInstanceState.putInt(STATE_TEXT_SELECTION_END_KEY, textSelectionEnd);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops data and refresh callbacks while paused. onResume subscribes again using cached
        // data.
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay(false);
    }

    public void updateDisplay(boolean invalidateCache) {

        // Previous subscriptions are dropped so an older call cannot emit into the adapter after
        // this one.
        subscriptions.clear();
        MoodleSimpleIdRequest req = new MoodleSimpleIdRequest.Builder().id(discussionId).build();
        Timber.v("req: %s", req);

        final ObservableThriftCall thriftCall =
                worker.methodCall(MoodleServiceClient.GetPostsCall.class, req);

        ValriVikFragment.RequestObserver<MoodleForumPostsResponse2> observer = new ValriVikFragment.RequestObserver<MoodleForumPostsResponse2>() {
            @Override
            public void onErrorRetry() {
                // A retry after an error reuses the cache setting of a normal load.
                updateDisplay(false);
            }

            @Override
            public void onEmit(MoodleForumPostsResponse2 postList) {
                Timber.v("resp: %s", postList);

                // Spacers use level 0 and carry no post.
                Integer padding = 0;
                List<Triplet<Integer, Integer, MoodlePost2>> list = new LinkedList<>();
                // List shape: small spacer, root post at index 1, all replies in preorder, then
                // the big spacer.
                list.add(new Triplet<>(CELL_TYPE_SMALL_SPACER, padding, null));

                populateItemListsInOrder(postList.postsTree, list);

                list.add(new Triplet<>(CELL_TYPE_BIG_SPACER, padding, null));

                // An open reply card is put back at its recorded position. Its subject is taken
                // from the post being answered, or the discussion title if that post is no longer
                // in the tree.
                if (replyingToPost != null) {
                    int position = replyingToPost.getValue0();
                    int level = replyingToPost.getValue1();
                    String subject = Stream.of(list).map(Triplet::getValue2).filter(p -> p != null && p.postId.equals(replyingToPost.getValue2()))
                            .map(p -> p.subject).findFirst().orElse(discussionTitle);
                    list.add(position, new Triplet<>(CELL_TYPE_EDITABLE_POST_CARD, level, buildDummyPost(subject, replyingToPost.getValue2())));
                }

                // The reply button is only shown if the first post accepts replies
                if (firstPost.getValue2().canReply) {
                    fab.show();
                } else {
                    fab.hide();
                }

                // The whole list is replaced, so positions recorded before this emit refer to the
                // new list.
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
            }
        };

        // Invalidation must happen before subscribing, or the cached response would be emitted
        // first.
        if (invalidateCache) thriftCall.invalidateCache();
        // The call's working state drives the refresh spinner.
        this.subscriptions.add(thriftCall.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(this.pullRefreshLayout)));
        this.subscriptions.add(thriftCall.subscribeToData(observer));
    }

    /**
     * Because our card is in editing mode, we have to disable edit view
     * Check if text is empty and show an error message if so. Else, move on to send post
     * */
    private void sendPost(Triplet<Integer, Integer, MoodlePost2> item, View cell) {

        // The card stays in the list after sending; it is removed only when the submission screen
        // returns RESULT_OK.
        TextInputLayout l = ((TextInputLayout) cell.findViewById(R.id.moodle_new_post_input));
        TextInputEditText t = ((TextInputEditText) cell.findViewById(R.id.moodle_new_post_message));

        // The keyboard is closed and the saved caret reset before validating, on both the error
        // and the send path.
        inputManager.hideSoftInputFromWindow(t.getWindowToken(), 0);
        textSelectionStart = 0;
        textSelectionEnd = 0;

        // Check if empty, show error and capture event
        if (StringUtils.treatEmptyAsNull(replyingToPost.getValue3()) == null) {
            // A draft that is empty by StringUtils.treatEmptyAsNull stops the send and shows the
            // error on the input layout.
            l.setErrorEnabled(true);
            l.setError(getString(R.string.moodle_forum_input_required));
        } else {
            trackEvent("SendPostReply", discussionTitle);

            // Extras for the submission screen: parent post id, subject of the editable card,
            // draft text, and false because this is a reply rather than a new discussion.
            Bundle b = new Bundle();
            b.putString("EXTRA_ID", replyingToPost.getValue2());
            b.putString("EXTRA_SUBJECT", item.getValue2().subject);
            b.putString("EXTRA_MESSAGE", replyingToPost.getValue3());
            b.putBoolean("EXTRA_IS_DISCUSSION", false);

            // Started for result under POSTSUBMISSION_REQUESTID_KEY, so the outcome reaches the
            // handler set up in onActivityCreated.
            safeCallOnParent(ValriVikActivity.class, activity ->
                    activity.startGenericActivityForResult(MoodleForumSubmissionFragment.class, b, true, true, POSTSUBMISSION_REQUESTID_KEY));
        }
    }

    /**
     * Removes the card at its recorded position and clears the record and the caret, so the next
     * card starts empty.
     */
    private void cancelPost(View cell) {
        trackEvent("DiscardPostReply", discussionTitle);
        adapter.onItemDismiss(replyingToPost.getValue0());
        replyingToPost = null;
        textSelectionStart = 0;
        textSelectionEnd = 0;
        TextInputEditText t = ((TextInputEditText) cell.findViewById(R.id.moodle_new_post_message));
        inputManager.hideSoftInputFromWindow(t.getWindowToken(), 0);
    }

    private void createCard(Triplet<Integer, Integer, MoodlePost2> item) {
        trackEvent("CreatePostReply", discussionTitle);

        // A null item does nothing, since every caller here passes a post item.
        if (item != null) {
            // Only one reply card can exist; an earlier card and its draft are discarded before
            // the new one is placed. Callers confirm that first when the draft is non-empty.
            if (replyingToPost != null) {
                adapter.onItemDismiss(replyingToPost.getValue0());
                replyingToPost = null;
                getView().clearFocus();
                inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            // Triplet compares by value, so the lookup finds the item even if it is a different
            // instance with equal contents.
            int index = adapter.getItems().indexOf(item);

            // A reply to the root (index 1) goes just before the big spacer. Any other reply goes
            // after the item and all its descendants, e.g. a post at index 3 with 3 descendants
            // puts the card at 7.
            int i = (index == 1) ? adapter.getItemCount() - 1 : index + countPosts(item.getValue2().children) + 1;
            // Replies to the root share level 0 with the root's direct replies; deeper replies
            // indent one level past their parent.
            int level = item.equals(firstPost) ? 0 : item.getValue1() + 1;

            adapter.onItemAdd(i, new Triplet<>(CELL_TYPE_EDITABLE_POST_CARD, level, buildDummyPost(item.getValue2().subject, item.getValue2().postId)));
            // The record's position must match where the card was added, because dismissal and
            // reinsertion both use it.
            replyingToPost = new Quartet<>(i, level, item.getValue2().postId, "");

            // Scrolls to the new card and opens the keyboard; focus itself is requested when the
            // card binds.
            recyclerView.scrollToPosition(i);
            inputManager.toggleSoftInput(0, 0);
        }
    }

    //--------------------------------------------------------------------------------------------
    //                                          Helpers
    //--------------------------------------------------------------------------------------------

    private void populateItemListsInOrder(MoodlePost2 postsTree, List<Triplet<Integer, Integer, MoodlePost2>> list) {
        // The root is stored in firstPost before its children are added, because populateChild
        // compares against it.
        int level = 0;
        firstPost = new Triplet<>(CELL_TYPE_POST_CARD, level, updatePostHtml(postsTree));
        list.add(firstPost);
        populateChild(postsTree, firstPost, list);
    }

    private void populateChild(MoodlePost2 post, Triplet<Integer, Integer, MoodlePost2> item, List<Triplet<Integer, Integer, MoodlePost2>> list) {

        // Depth-first walk that appends each child right after its parent, so every subtree is
        // contiguous. countPosts relies on this when placing a reply card.
        for (MoodlePost2 node : post.children) {
            //add level
            int level = item.equals(firstPost) ? 0 : item.getValue1() + 1;
            Triplet<Integer, Integer, MoodlePost2> newNode = new Triplet<>(CELL_TYPE_POST_CARD, level, updatePostHtml(node));
            list.add(newNode);

            populateChild(node, newNode, list);
        }
    }

    /**
     * Counts all descendants recursively, e.g. two children where one has a child gives 2 + 0 + 1
     * = 3.
     */
    private static int countPosts(List<MoodlePost2> posts) {
        int count = posts.size();
        for (MoodlePost2 post : posts) count += countPosts(post.children);
        return count;
    }

    /**
     * Returns a copy with two style blocks prepended: theme-colored links without underline and
     * zero body margin/padding.
     */
    private MoodlePost2 updatePostHtml(MoodlePost2 post) {

        String moodleCSS = "<style> a { color: " + themeAccentColor + "; text-decoration: none; } </style>";
        // Remove body padding / margin
        String escapeCSS = "<style> body { margin: 0; padding: 0; } </style>";

        return new MoodlePost2.Builder(post)
                .message(moodleCSS + escapeCSS + post.message)
                .build();
    }

    /**
     * Base 6dp plus 16 - i for each level i, never less than 1, e.g. level 0 is 6dp, 1 is 21dp, 2
     * is 35dp; from level 15 on each level adds 1dp.
     */
    private int getMarginWithLevel(int level) {
        int margin = 6;
        for (int i = 1; i <= level; i++) {
            margin += Math.max(1, 16 - i); // X spacing, but make sure it's at least 1
        }
        return DisplayUtils.dp2px(density, margin);
    }


    /**
     * Placeholder post for the editable card. Only its subject and parent id are read later; the
     * other fields are fixed filler so the object is complete.
     */
    private MoodlePost2 buildDummyPost(String subject, String postId) {
        MoodlePerson2 author = new MoodlePerson2.Builder().userFullName("admin").url("dummy_url").build();
        return new MoodlePost2.Builder()
                .subject(subject)
                .postId(postId)
                .date(0L)
                .message("DEFAULT")
                .canReply(true)
                .attachments(new ArrayList<>())
                .children(new ArrayList<>())
                .author(author).build();
    }

    /**
     * A confirmation is shown only when an open card holds non-empty text. Yes runs the event with
     * the item; No does nothing.
     */
    private void checkReplyingAndThen(Triplet<Integer, Integer, MoodlePost2> item, Consumer<Triplet<Integer, Integer, MoodlePost2>> event) {
        if (replyingToPost != null && StringUtils.treatEmptyAsNull(replyingToPost.getValue3()) != null) {
            new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.ValriVikDialogTheme)
                    .setMessage(getString(R.string.moodle_forum_post_alert_message))
                    .setPositiveButton(android.R.string.yes, (d, i) -> event.accept(item))
                    .setNegativeButton(android.R.string.no, (d, i) -> {})
                    .show();
        } else {
            event.accept(item);
        }
    }

    /**
     * If replyingPost is null, we can simply return false (to move on with the backPressed action)
     * else if the message exists we require confirmation to = cancel reply & back pressed
     */
    private boolean checkAndThenFinish() {
        // Returning true consumes the back press while the dialog is up. On yes, the record is
        // cleared first, so the repeated onBackPressed comes back here and gets false.
        if (replyingToPost != null && StringUtils.treatEmptyAsNull(replyingToPost.getValue3()) != null) {
            new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.ValriVikDialogTheme)
                    .setMessage(getString(R.string.moodle_forum_post_alert_message))
                    .setPositiveButton(android.R.string.yes, (d, i) -> {
                        replyingToPost = null;
                        safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed);
                    })
                    .setNegativeButton(android.R.string.no, (d, i) -> {})
                    .show();
            return true;
        } else {
            // With an empty or absent draft the record is dropped and the back press goes on
            // normally.
            replyingToPost = null;
            return false;
        }
    }

    /**
     * One action per file; each fills in a menu item's title and makes it download that file.
     */
    private List<Consumer<MenuItem>> buildContextMenu(List<MoodleFile2> files) {
        List<Consumer<MenuItem>> menuActions = new ArrayList<>();
        for (MoodleFile2 file : files) {
            menuActions.add(menu -> {
                menu.setTitle(getString(R.string.moodle_file_format, file.name, file.extension));
                menu.setOnMenuItemClickListener(a -> {
                    downloadFile(file, courseId);
                    return true;
                });
            });
        }
        return menuActions;
    }

    private void showContextMenu(View v, List<Consumer<MenuItem>> actions) {
        PopupMenu menu = new PopupMenu(v.getContext(), v);
        for (Consumer<MenuItem> action : actions) {
            // Each item is added with a placeholder title that its action then replaces.
            action.accept(menu.getMenu().add("dummy"));
        }
        menu.show();
    }


    //--------------------------------------------------------------------------------------------
    //                                          OVERRIDE
    //--------------------------------------------------------------------------------------------

    @Override
    protected String provideScreenName() {
        // Fixed screen path returned to the base class.
        return "/moodle/sections/forum/discussion";
    }

}
