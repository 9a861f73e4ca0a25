/*
 * Sends app usage to Google Analytics through one Tracker built from the app_tracker XML
 * configuration. The constructor stores the tracker and the application context in static fields,
 * so every instance shares the most recently built tracker, and each method needs a constructor to
 * have run first. Screen views, categorized events, user-id events, search dimensions, download
 * timings and purchases each become a HitBuilders hit sent through that shared tracker. When
 * QA_MODE is set, the analytics instance runs in dry-run mode, so hits are built but not
 * dispatched.
 */
package org.caltevik.traillink.base;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedHashMap;

import org.caltevik.traillink.BuildConfig;
import org.caltevik.traillink.R;
import org.caltevik.traillink.model.SubscriptionProduct;

/**
 * Wrapper class for interactions with Google Analytics.
 */
public class TrailLinkTracker {
    /**
     * Selects the category and action pair in trackEventType; Register and Login also select the
     * screen label in trackUsername.
     */
    public enum EventType {
        ButtonPress(0),
        DownloadFinish(1),
        Register(2),
        Login(3)
        ;

        private final int index;
        EventType(int index) {
            this.index = index;
        }

        public int index() {
            return this.index;
        }
    }

    /**
     * Each index is the custom dimension slot that trackSearch fills: 1 for city, 2 for state and
     * 3 for the lat,lon pair.
     */
    public enum MetricType {
        City(1),
        State(2),
        LatLon(3)
        ;

        private final int index;
        MetricType(int index) {
            this.index = index;
        }

        public int index() {
            return this.index;
        }
    }

    /**
     * Static, so a later constructor call replaces the tracker for all instances.
     */
    private static Tracker tracker;
    private static Context context;

    public TrailLinkTracker() {
        context = TrailLinkApplication.appContext;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        if (BuildConfig.QA_MODE) {
            analytics.setDryRun(true);
        } else {
            analytics.setDryRun(false);
        }

        tracker = analytics.newTracker(R.xml.app_tracker);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * The currently presented view
     * @param viewName The view name
     */
    public void trackViewNamed(String viewName) {
        // The screen name stays set on the tracker, so later hits also carry it until another view
        // is tracked.
        tracker.setScreenName(viewName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackEventType(EventType type, String label) {
        String cat = "";
        String action = "";

        // Every EventType case assigns a pair; e.g. DownloadFinish sends category user and action
        // download with the given label.
        switch (type) {
            case ButtonPress:
                cat = "uiAction";
                action = "buttonPress";
                break;
            case DownloadFinish:
                cat = "user";
                action = "download";
                break;
            case Register:
                cat = "user";
                action = "register";
                break;
            case Login:
                cat = "user";
                action = "login";
        }

        tracker.send(new HitBuilders.EventBuilder().setCategory(cat)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void trackUsername(String username, EventType viewType) {
        String action;

        switch (viewType) {
            case Register:
                action = "Register Screen";
                break;
            case Login:
                action = "Log In Screen";
                break;
            // ButtonPress and DownloadFinish send nothing and leave the user id unchanged.
            default:
                return;
        }
        // The &uid parameter stays on the tracker, so every later hit from it is tied to this
        // username.
        tracker.set("&uid", username);
        tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction(action).build());
    }

    /**
     * This is used specifically to pass custom dimensions to Google Analytics.
     *
     * @param filterParams The parameters in the filter
     */
    public void trackSearch(LinkedHashMap filterParams) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("uiAction")
                .setAction("search");
        // Keys are the city, state, lat and lon string resources, so callers must build
        // filterParams with those same strings. A missing key leaves its dimension unset.
        if (filterParams.containsKey(context.getString(R.string.city))) {
            builder.setCustomDimension(MetricType.City.index(),
                    filterParams.get(context.getString(R.string.city)).toString());
        }
        if (filterParams.containsKey(context.getString(R.string.state))) {
            builder.setCustomDimension(MetricType.State.index(),
                    filterParams.get(context.getString(R.string.state)).toString());
        }
        // LatLon is set only when both coordinates are present, joined as "lat,lon"; e.g. 40.7 and
        // -74.0 give "40.7,-74.0".
        if (filterParams.containsKey(context.getString(R.string.lat))
                && filterParams.containsKey(context.getString(R.string.lon))) {
            builder.setCustomDimension(MetricType.LatLon.index(), String.format("%s,%s",
                            filterParams.get(context.getString(R.string.lat)),
                            filterParams.get(context.getString(R.string.lon))));
        }
        tracker.send(builder.build());
    }

    /**
     * Tracks how long map downloads take.
     *
     * @param totalMillis The total milliseconds the download took
     * @param rideName The name of the ride being downloaded
     */
    public void trackDownloadTime(long totalMillis, String rideName) {
        // Uses totalMillis as the value and the ride name as the variable, under the fixed Map
        // Download category.
        tracker.send(new HitBuilders.TimingBuilder().setCategory("Map Download")
                .setValue(totalMillis)
                .setVariable(rideName).build());
    }

    public void trackPurchase(SubscriptionProduct subscriptionProduct) {
        // The transaction hit and the item hit share the order id, which joins them into one
        // purchase. Revenue and item price are both the receipt price, with zero tax and shipping
        // and a quantity of one.
        tracker.send(new HitBuilders.TransactionBuilder()
                .setTransactionId(subscriptionProduct.getOrderId())
                .setAffiliation(subscriptionProduct.getPackageName())
                .setRevenue(subscriptionProduct.getReceiptPrice())
                .setTax(0)
                .setShipping(0)
                .build());
        tracker.send(new HitBuilders.ItemBuilder().setTransactionId(subscriptionProduct.getOrderId())
                .setName(subscriptionProduct.getTitle())
                .setSku(subscriptionProduct.getSku())
                .setPrice(subscriptionProduct.getReceiptPrice())
                .setQuantity(1)
                .build());
    }
}
