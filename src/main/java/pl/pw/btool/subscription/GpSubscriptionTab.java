/*
 * Shows the status of the yearly subscription and lets the user buy or manage it through the Play
 * Billing library. onViewCreated wires the buttons, builds the billing client, queries owned
 * subscriptions and the product price, then starts a display loop that runs once a second. Billing
 * callbacks write the shared fields subscriptionStatus, successMark and productPrice, and the
 * display loop reads them to update the labels and buttons. Both owned-purchase query results and
 * live purchase updates go through onPurchasesUpdated. A valid active purchase is acknowledged
 * when needed, and its order id and an expiry 366 days from now are saved to AppConfig.
 */
package pl.pw.btool.subscription;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import pl.pw.btool.R;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.lang.Consumer;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.CollectionUtils;
import pl.pw.btool.utils.EpochDay;
import pl.pw.btool.utils.PurchaseSignatureVerifier;

public class GpSubscriptionTab extends Fragment implements PurchasesUpdatedListener, PurchasesResponseListener {

    private static final Logger log = Log4jHelper.getLogger(GpSubscriptionTab.class);

    /**
     * The product id is used to query details, to match purchases' product lists and in the
     * manage-subscription URL.
     */
    private static final String ITEM_SKU_SUBSCRIBE_1Y = "bimmertool.sub.yearly";
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Used only to format the start and end times logged in saveSubscribeValueToPref.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat(DATETIME_PATTERN);
    /**
     * Built once and reused as the single product in every details query.
     */
    private static final QueryProductDetailsParams.Product PRODUCT_SUB_1Y =
            QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(ITEM_SKU_SUBSCRIBE_1Y)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();

    /** 366 days */
    public static final long SUB_DURATION_MS = 366 * 24 * 3600 * 1000L;
    /**
     * The latest status text, or null until the first billing result arrives; while it is null the
     * display loop keeps the status views hidden.
     */
    private CharSequence subscriptionStatus;
    private BillingClient billingClient;

    /**
     * The formatted price of the first pricing phase of the first offer; while it is null the
     * subscribe button stays hidden and no price is shown.
     */
    private String productPrice;
    /**
     * True once an active subscription is confirmed; it shows the success image and cancel button
     * and hides the subscribe button.
     */
    private boolean successMark;

    /**
     * These defaults are replaced with localized text in setupUI; because they are static, every
     * instance shares the values.
     */
    private static CharSequence MSG_USER_CANCELED       = "MSG_USER_CANCELED";
    private static CharSequence MSG_SRV_UNAVAILABLE     = "MSG_SRV_UNAVAILABLE";
    private static CharSequence MSG_ERR                 = "MSG_ERR";

    private static CharSequence MSG_STATUS_SUBSCRIBED      = "MSG_STATUS_SUBSCRIBED";
    private static CharSequence MSG_STATUS_NOT_SUBSCRIBED  = "MSG_STATUS_NOT_SUBSCRIBED";
    private static CharSequence MSG_STATUS_PENDING          = "MSG_STATUS_PENDING";
    private static CharSequence MSG_STATUS_UNKNOWN          = "MSG_STATUS_UNKNOWN ";

    public GpSubscriptionTab() {
        log.info("GpSubscriptionTab created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_app_subscription, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupUI must run first so the localized messages are in place before any billing
        // callback stores one as the status; findViewById needs the view, which exists only from
        // this point.
        setupUI();

        setupBillingClient();
        checkSubscription();
        setupDisplayThread();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * getView() is non-null only after onCreateView returns, so this helper is called only from
     * onViewCreated onward.
     */
    private Object findViewById(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Connects the buttons, hides cancel until a subscription is confirmed, and loads the
     * localized status and error messages.
     */
    private void setupUI() {
        ((Button)findViewById(R.id.btn_app_subscribe)).setOnClickListener(v -> subscribe());
        ((Button)findViewById(R.id.btn_app_cancel_subscription)).setOnClickListener(v -> cancelSubscription());

        // hide, show only when subscribed
        ((Button)findViewById(R.id.btn_app_cancel_subscription)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.btn_close)).setOnClickListener(view -> getActivity().finish());

        // Reassigning the static message fields here means any status set after this point shows
        // localized text.
        MSG_USER_CANCELED = getText(R.string.lbl_sub_status_canceled);
        MSG_SRV_UNAVAILABLE = getText(R.string.msg_error_no_network);
        MSG_ERR = getText(R.string.msg_error);

        MSG_STATUS_NOT_SUBSCRIBED = getText(R.string.lbl_sub_status_not_subscribed);
        MSG_STATUS_SUBSCRIBED = getText(R.string.lbl_sub_status_subscribed);
        MSG_STATUS_PENDING = getText(R.string.lbl_sub_status_purchase_pending);
        MSG_STATUS_UNKNOWN = getText(R.string.lbl_sub_status_unknown);
    }

    private void toast(final CharSequence msg) {
        Toaster.toast(getActivity(), msg);
    }

    private void setupBillingClient() {
        // Pending purchases are enabled for one-time products; subscriptions are not covered by
        // this setting.
        final PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        // This fragment is registered as the listener, so results of launchBillingFlow arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(getContext())
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
    }

    /**
     * Once the client is ready, it queries owned subscriptions, whose answer arrives in
     * onQueryPurchasesResponse, and separately fetches the price.
     */
    private void checkSubscription() {

        ensureBillingClientIsReadyAndThen( ready -> {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(), this);
            queryProductDetails(details -> {
                // queryProductDetails calls this only when the first product has at least one
                // offer, so the outer get(0) has an element.
                productPrice = details.getSubscriptionOfferDetails().get(0).getPricingPhases()
                        .getPricingPhaseList().get(0).getFormattedPrice();
            });
        });
    }

    /**
     * Starts checkout for the first offer of the yearly product; the outcome is delivered to
     * onPurchasesUpdated.
     */
    private void subscribe() {
        ensureBillingClientIsReadyAndThen(ready ->
            queryProductDetails(details -> {
                final ProductDetails.SubscriptionOfferDetails selectedOfferDetails =
                        details.getSubscriptionOfferDetails().get(0);

                final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(details)
                                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                        // for a list of offers that are available to the user
                                        .setOfferToken(selectedOfferDetails.getOfferToken())
                                        .build()
                        );

                // The flow params hold exactly one product with the offer token chosen above.
                final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Launch the billing flow
                billingClient.launchBillingFlow(getActivity(), billingFlowParams);
            })
        );
    }

    /**
     * Opens the store's subscription management page for this package and product; ACTION_VIEW
     * lets the system choose the app that handles the link.
     */
    private void cancelSubscription() {
        final String url = "http://play.google.com/store/account/subscriptions"
                + "?package=" + getContext().getPackageName()
                + "&sku=" + ITEM_SKU_SUBSCRIBE_1Y;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * If the client is ready, the consumer runs synchronously. Otherwise a new client is built and
     * connected, and the consumer runs later, and only when setup returns OK. On a setup failure
     * the consumer is never called and the status shows the error message. The argument passed is
     * always true.
     */
    public void ensureBillingClientIsReadyAndThen(final Consumer<Boolean> consumer) {
        if (billingClient.isReady()) {
            consumer.accept(true);
            return;
        }

        final PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        billingClient = BillingClient.newBuilder(getContext())
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(this)
                .build();

        // The consumer is invoked from onBillingSetupFinished rather than after startConnection,
        // because the connection completes asynchronously.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumer.accept(true);
                } else {
                    log.error("BillingResult response code: " + billingResult.getResponseCode() +
                            ", debugMessage: " + billingResult.getDebugMessage());
                    setSubscriptionStatus(MSG_ERR, false);
                }
            }

            // Nothing is done on disconnect; a later call to ensureBillingClientIsReadyAndThen
            // sees isReady false and connects again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * Checks that subscriptions are supported, then asks for the yearly product's details. The
     * consumer receives the first product only when the result is OK and that product has a
     * non-empty offer list; every other outcome ends in a toast or a status message.
     */
    private void queryProductDetails(ProductDetailsConsumer consumer) {
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                != BillingClient.BillingResponseCode.OK) {
            toast("Subscription not Supported. Please Update Play Store");
            return;
        }

        final QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(PRODUCT_SUB_1Y))
                        .build();

        final ProductDetailsResponseListener listener = (billingResult, productDetails) -> {
            // check billingResult
            // process returned productDetailsList
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                List<ProductDetails> list = productDetails.getProductDetailsList();

                // The consumer runs only while the fragment is attached to an activity, since the
                // billing flow and toasts need it.
                if (CollectionUtils.isNotEmpty(list) && getActivity() != null) {
                    final boolean isOk = !list.isEmpty() && list.get(0) != null
                            && list.get(0).getSubscriptionOfferDetails() != null
                            && !list.get(0).getSubscriptionOfferDetails().isEmpty();

                    if (isOk) {
                        consumer.consume(list.get(0));
                        return;
                    } else {
                        toast(MSG_ERR + ": missing product details");
                        return;
                    }
                } else {
                    toast(MSG_ERR + ":Item not Found");
                }
            }

            // SERVICE_UNAVAILABLE is shown as the status text rather than as a toast.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                setSubscriptionStatus(MSG_SRV_UNAVAILABLE, false);
                return;
            }
            toast(MSG_ERR + ": " + billingResult.getDebugMessage());
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }





    ///////////////// onPurchasesUpdated

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        // Answers to the owned-purchases query are handled the same way as live purchase updates.
        onPurchasesUpdated(billingResult, list);
    }


    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list matches none of the branches below except the last, so it
        // ends in the generic error toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            log.info("Billing result: OK");
            handlePurchases(purchases);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            log.info("Billing result: ITEM_ALREADY_OWNED");
            // The list may be null here; handlePurchases treats null as not subscribed.
            handlePurchases(purchases);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            log.info("Billing result: USER_CANCELED");
            // Handle an error caused by a user cancelling the purchase flow.
            setSubscriptionStatus(MSG_USER_CANCELED, false);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            log.info("Billing result: SERVICE_UNAVAILABLE");
            setSubscriptionStatus(MSG_SRV_UNAVAILABLE, false);
            // just display error
        } else {
            log.info("Billing result: " + billingResult +", debugMessage" + billingResult.getDebugMessage());
            // Handle any other error codes.
            toast(MSG_ERR + ": " + billingResult.getDebugMessage());
        }
    }

    /**
     * Walks the purchases in order, and a later purchase can overwrite the status an earlier one
     * set. For example, with [another product, yearly PURCHASED and acknowledged], the first entry
     * sets not-subscribed and saves expiry 0 + 366 days, then the second sets subscribed, saves a
     * fresh expiry and returns. The loop also stops early on an invalid signature.
     */
    private void handlePurchases(final List<Purchase> purchases) {
        if (purchases == null ||  purchases.isEmpty()) {
            log.info("Empty purchases");
            setSubscriptionStatus(MSG_STATUS_NOT_SUBSCRIBED, false);
            return;
        }
        for (final Purchase purchase : purchases) {
            if (purchase.getProducts().contains(ITEM_SKU_SUBSCRIBE_1Y)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // The signature check covers the purchase's JSON exactly as received; if it fails,
                // the loop stops with the error status.
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // Invalid purchase
                    log.error("Error: invalid Purchase");
                    setSubscriptionStatus(MSG_ERR, false);
                    return;
                }

                // else purchase is valid
                //if item is purchased and not Acknowledged
                if (!purchase.isAcknowledged()) {
                    final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            log.info("Purchased, not acknowledged yet");
                            // The start time is the moment of saving, not the purchase time, so
                            // the expiry becomes now plus 366 days.
                            saveSubscribeValueToPref(true, System.currentTimeMillis(), purchase.getOrderId());
                            setSubscriptionStatus(MSG_STATUS_SUBSCRIBED, true);
                        }
                    });
                } else {
                    // else purchase is acknowledged
                    log.info("Purchased at " + new Date(purchase.getPurchaseTime()));
                    saveSubscribeValueToPref(true, System.currentTimeMillis(), purchase.getOrderId());
                    setSubscriptionStatus(MSG_STATUS_SUBSCRIBED, true);
                    return;
                }

            } else if (purchase.getProducts().contains(ITEM_SKU_SUBSCRIBE_1Y)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // A pending purchase only changes the status; nothing is saved and the success
                // mark is cleared.
                setSubscriptionStatus(MSG_STATUS_PENDING, false);

            } else if (purchase.getProducts().contains(ITEM_SKU_SUBSCRIBE_1Y)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                setSubscriptionStatus(MSG_STATUS_UNKNOWN, false);
                // Passing start 0 stores an expiry of SUB_DURATION_MS after the epoch, that is
                // 31,622,400,000 ms, or 366 days.
                saveSubscribeValueToPref(false, 0, purchase.getOrderId());

            } else if (!purchase.getProducts().contains(ITEM_SKU_SUBSCRIBE_1Y)) {
                setSubscriptionStatus(MSG_STATUS_NOT_SUBSCRIBED, false);
                saveSubscribeValueToPref(false, 0, purchase.getOrderId());
            }
        }
    }

    /**
     * The display loop picks these values up on its next run, within about a second.
     */
    private void setSubscriptionStatus(CharSequence subscriptionStatus, boolean successMark) {
        this.subscriptionStatus = subscriptionStatus;
        this.successMark = successMark;
    }

    /**
     * The Handler is created from onViewCreated, so it uses the main looper, and its runnable
     * updates the views there. Each run schedules the next one a second later before checking
     * anything, so polling continues while the status is still null or the activity is
     * unavailable.
     */
    private void setupDisplayThread() {
        final TextView label = (TextView)findViewById(R.id.tv_subscription_status_label);
        final TextView value = (TextView)findViewById(R.id.tv_subscription_status);
        final TextView price = (TextView)findViewById(R.id.tv_subscription_price);
        final ImageView imgSuccess = (ImageView)findViewById(R.id.img_success);

        // INVISIBLE keeps the layout space for the status views until the first status arrives.
        label.setVisibility(View.INVISIBLE);
        value.setVisibility(View.INVISIBLE);
        imgSuccess.setVisibility(View.GONE);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000);
                // The views are touched only once a status exists and the activity is present and
                // not finishing.
                if (subscriptionStatus != null && getActivity() != null && !getActivity().isFinishing()) {
                    label.setVisibility(View.VISIBLE);
                    value.setVisibility(View.VISIBLE);
                    value.setText(subscriptionStatus);
                    imgSuccess.setVisibility(successMark ? View.VISIBLE : View.GONE);

                    // The subscribe button appears only when the price is known and no
                    // subscription is confirmed.
                    final boolean isDataReady = (productPrice != null);
                    if (isDataReady) {
                        // For a price text P this shows "P / " followed by the localized period
                        // label.
                        price.setText(String.format("%s / %s", productPrice, getText(R.string.sub_period_1py)));
                    }

                    ((Button)findViewById(R.id.btn_app_subscribe))
                            .setVisibility(isDataReady && !successMark ? View.VISIBLE : View.GONE);
                    ((Button)findViewById(R.id.btn_app_cancel_subscription)).setVisibility(
                            successMark ? View.VISIBLE : View.GONE);
                }
            }
        }, 1000);
    }

    private void setSuccessMark(final boolean successMark) {
        this.successMark = successMark;
    }

    /**
     * Sets the success mark, computes the end as startTime plus 366 days, and persists the order
     * id and the end converted to epoch days. The epoch-day value is narrowed to an int before
     * storage. For example, startTime 0 gives an end of 31,622,400,000 ms.
     */
    private void saveSubscribeValueToPref(boolean subscribed, long startTime, String orderId) {
        setSuccessMark(subscribed);

        long endTime = startTime + SUB_DURATION_MS;

        log.info("Saving: subscribed: " + subscribed
                + ", startTime: " + SDF.format(new Date(startTime))
                + ", endTime:" + SDF.format(new Date(endTime)));

        final AppConfig conf = AppConfig.getInstance(getContext());

        conf.setValue(AppConfig.ConfigKey.LICENCE_NO, orderId);
        conf.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION,
                (int) EpochDay.toEpochDays(endTime));

        // The values set above are written out only when saveConfig runs.
        conf.saveConfig();
    }

    /**
     * Delegates to PurchaseSignatureVerifier; an IOException is reported as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // To get key go to Developer Console > Select your app > Development Tools > Services & APIs.
        final String existedBase64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        try {
            return PurchaseSignatureVerifier.verifyPurchase(existedBase64Key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The callback for queryProductDetails, given the first product only when it has at least one
     * offer.
     */
    private interface ProductDetailsConsumer {
        void consume(ProductDetails productDetails);
    }
}
