/*
 * Shows a summary of a pending credit transfer and sends it when the user presses send; the
 * summary holds the amount, the recipient name and thumbnail, and an optional message. onCreate
 * reads every input from the fragment arguments. onActivityCreated registers the reply handler
 * under TRANSFER_REQUEST_ID, and transfer() issues the call with CamiproWorker under that same id
 * through the parent activity, so that handler receives the outcome. A successful reply closes the
 * screen with RESULT_OK after a short delay, while the back button closes it with RESULT_CANCELED.
 * The thumbnail is loaded with Picasso; it is shown shrunk as a placeholder and restored to full
 * size only once loading succeeds.
 */
package org.valrivik.plugin.camipro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.plugin.camipro.R;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient;
import org.valrivik.plugin.camipro.thrift.CamiproStatus;
import org.valrivik.plugin.camipro.thrift.CamiproTransferReply;
import org.valrivik.plugin.camipro.thrift.CamiproTransferRequest;

import timber.log.Timber;

public class CamiproTransferConfirmationFragment extends ValriVikFragment {
    /**
     * Argument keys read in onCreate; the search directory variant is instead read under the
     * literal ARG_SEARCH_DIRECTORY_VARIANT.
     */
    public final static String ARG_ACCOUNT_ID_KEY = "ACCOUNT_ID";
    public final static String ARG_TRANSFER_AMOUNT_KEY = "TRANSFER_AMOUNT";
    public final static String ARG_PERSON_ID_KEY = "PERSON_ID";
    public final static String ARG_THUMBNAIL_ID_KEY = "THUMBNAIL_ID";
    public final static String ARG_PERSON_NAME_KEY = "PERSON_NAME";
    /**
     * Both the handler set up in onActivityCreated and the call made in transfer() use this id,
     * which is how the transfer reply is routed back to onResponse.
     */
    public static final String TRANSFER_REQUEST_ID = "TRANSFER_REQUEST_ID";

    private DecimalFormat formatter;
    private String dstPersonId;
    private String sourceAccountId;
    private double transferAmount;
    private String dstFullName;
    private String dstPersonThumbId;
    private String directoryVariant;
    private MaterialTextView messageView;

    // Picasso settings
    private Picasso picasso;
    /**
     * Screen density, cached in onCreate so setPlaceHolderSettings can convert its padding from
     * dp.
     */
    private float density;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formatter = safeFunctionCallOnParent(GlobalContext.class, GlobalContext::getMoneyFormatter);

        picasso = getPicasso();

        density = getContext().getResources().getDisplayMetrics().density;


        sourceAccountId = getArguments().getString(ARG_ACCOUNT_ID_KEY);
        // The amount arrives as a string, e.g. "12.5", which is parsed to 12.5; a missing or
        // non-numeric value makes Double.parseDouble throw here, before any view exists.
        transferAmount = Double.parseDouble(getArguments().getString(ARG_TRANSFER_AMOUNT_KEY));
        dstPersonId = getArguments().getString(ARG_PERSON_ID_KEY);
        dstPersonThumbId = getArguments().getString(ARG_THUMBNAIL_ID_KEY);
        dstFullName = getArguments().getString(ARG_PERSON_NAME_KEY);
        directoryVariant = getArguments().getString("ARG_SEARCH_DIRECTORY_VARIANT");

        // Back presses go to onBackButtonPressed, which cancels the flow instead of navigating
        // back normally.
        safeCallOnParent(ValriVikActivity.class, a -> a.setBackButtonInterceptor(this::onBackButtonPressed));

        safeCallOnParent(ValriVikActivity.class, a -> a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE));
    }

    private boolean onBackButtonPressed() {
        sendResultAndFinish(Activity.RESULT_CANCELED, new Intent());
        // Returning true reports the back press as handled once the cancelled result has been
        // sent.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        safeCallOnParent(ValriVikActivity.class, a -> a.setupGenericCallHandler(
                TRANSFER_REQUEST_ID, new GenericCallHandler<CamiproTransferReply>() {
                    @Override
                    public void onResponse(Bundle bundle, CamiproTransferReply response) {
                        View rootView = getView();
                        // The reply can arrive while the fragment has no view; in that case it is
                        // only logged and no result is sent.
                        if (rootView == null) {
                            Timber.e(new RuntimeException("Could not get a root view in CamiproTransferConfirmationFragment"));
                        } else {
                            if (response.status == CamiproStatus.OK) {
                                Snackbar.make(rootView, R.string.sdk_done, Snackbar.LENGTH_SHORT).show();
                                // Finishing is posted on the root view 910 ms later, so the done
                                // snackbar is on screen before the result is returned.
                                rootView.postDelayed(
                                        () -> sendResultAndFinish(Activity.RESULT_OK, new Intent()),
                                        910);
                            } else if (response.errorMessage != null) {
                                // A server-supplied error text is shown as is; a failure without a
                                // message falls through to the retry snackbar.
                                showLegitimateErrorSnackBar(response.errorMessage);
                            } else {
                                showErrorRetrySnackBar(null);
                            }
                        }
                    }
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class, activity -> activity.getSupportActionBar().setTitle(R.string.camipro_transfer_confirmation));

        View v = inflater.inflate(R.layout.camipro_2_transfer_summary, container, false);

        setPicture(v);

        ((TextView) v.findViewById(R.id.camipro_2_transfer_amount_currency)).setText(getString(R.string.sdk_currency));
        ((TextView) v.findViewById(R.id.camipro_2_transfer_amount)).setText(formatter.format(transferAmount));

        ((TextView) v.findViewById(R.id.camipro_2_transfer_fullname)).setText(dstFullName);
        // With horizontal scrolling off and no line cap, a long message wraps over as many lines
        // as it needs; tapping the field only records an analytics event.
        messageView = v.findViewById(R.id.camipro_2_transfer_message);
        messageView.setOnClickListener(c -> trackEvent("SetMessage", null));
        messageView.setHorizontallyScrolling(false);
        messageView.setMaxLines(Integer.MAX_VALUE);

        MaterialButton sendButton = v.findViewById(R.id.camipro_2_transfer_send);
        sendButton .setOnClickListener(view -> transfer());

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void transfer() {
        trackEvent("Send", transferAmount + "");

        safeCallOnParent(ValriVikActivity.class, a -> {
            // The message is read when send is pressed, not when the view is built, and an empty
            // text becomes null so the request carries no message.
            String message = messageView.getText().toString();
            CamiproTransferRequest request = new CamiproTransferRequest.Builder()
                    .accountId(sourceAccountId)
                    .personId(dstPersonId)
                    .amount(transferAmount)
                    .message(message.isEmpty() ? null :message)
                    .build();

            final Bundle options = new Bundle();
            // PREVENT_CANCEL travels in the options handed to performGenericCall along with the
            // request and the shared request id.
            options.putBoolean("PREVENT_CANCEL", true);

            a.performGenericCall(CamiproWorker.class, CamiproServiceClient.TransferCamiproCreditsCall.class, request, TRANSFER_REQUEST_ID, options);
        });
    }

    private void setPicture(View v) {
        final CardView cardView = v.findViewById(R.id.camipro_2_transfer_picture_card);
        final ImageView imageView = v.findViewById(R.id.camipro_2_transfer_picture);

        // The layout width is used for both resize dimensions, so the thumbnail is center-cropped
        // into a square of that width.
        final int imageWidth = imageView.getLayoutParams().width;
        // Placeholder styling is applied before loading starts; if loading fails, it stays in
        // place with sdk_person as the error image.
        setPlaceHolderSettings(imageView);

        // The directory variant selects the raw URI base; action=get_thumbnail, the recipient's
        // thumbnail id and size=LARGE are then added as query parameters.
        Uri uri = buildPicassoRawUri("directory", directoryVariant)
            .appendQueryParameter("action", "get_thumbnail")
            .appendQueryParameter("id", dstPersonThumbId)
            .appendQueryParameter("size", "LARGE")
            .build();

        picasso
            .load(uri)
            .placeholder(R.drawable.sdk_person)
            .error(R.drawable.sdk_person)
            .centerCrop()
            .resize(imageWidth, imageWidth)
            .into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    setPictureSettings(cardView, imageView);
                }

                @Override
                public void onError(Exception e) {
                    // Do nothing
                }
            });
    }

    /**
     * Undoes setPlaceHolderSettings once a real picture has loaded: full scale, no padding and a
     * white card behind the image.
     */
    private void setPictureSettings(CardView cardView, ImageView imageView) {
        cardView.setCardBackgroundColor(Color.WHITE);
        imageView.setScaleX(1);
        imageView.setScaleY(1);
        imageView.setPadding(0, 0, 0, 0);
    }

    /**
     * Shrinks the placeholder to 60% scale and adds a 2 dp bottom padding, converted with the
     * cached density.
     */
    private void setPlaceHolderSettings(ImageView imageView) {
        imageView.setScaleX(0.6f);
        imageView.setScaleY(0.6f);
        imageView.setPadding(0, 0, 0, DisplayUtils.dp2px(density, 2));
    }

    @Override
    protected String provideScreenName() {
        return "/camipro/transfer/confirmation";
    }
}
