/*
 * Exercises activityMain under Robolectric: the settings list, its dialogs, the setup screen and
 * its navigation, the settings database and the billing results. Tests reach private static fields
 * of activityMain and the private handleSkuDetails of BillingHelper by reflection, so renaming
 * those members breaks the tests at run time rather than at compile time. Every start runs a
 * licence check that answers not licensed on the main looper. An exit dialog therefore lies over
 * the built screen while tests work the views below it. Billing results are driven by calling the
 * app's BillingHelper directly with built results.
 */
package com.obvelio.vToggle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class activityMainTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<activityMain> controller;
    private activityMain activity;

    /**
     * Static fields can live on from one test to the next in the same class loader, so product
     * details from an earlier test would otherwise price the buy button.
     */
    @Before
    public void forgetProductDetails() throws Exception {
        setStatic("premiumDetails", null);
        setStatic("premiumPrice", null);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible; the controller is
        // kept so tests can step the lifecycle further.
        controller = Robolectric.buildActivity(activityMain.class).setup();
        activity = controller.get();
    }

    private static Field staticField(String name) throws Exception {
        // getDeclaredField finds only fields declared in activityMain itself, and get or set with
        // a null target works only because these fields are static.
        Field field = activityMain.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(String name, Object value) throws Exception {
        staticField(name).set(null, value);
    }

    private static BillingHelper billingHelper() throws Exception {
        return (BillingHelper) staticField("billingHelper").get(null);
    }

    private Fragment shownFragment() {
        // The fragmentMain container holds either the settings list or the setup screen, depending
        // on what the activity last showed.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMain);
    }

    /** Clicks the settings row at position: 0 toggle, 1 vibrate, 2 toast, 3 setup, 4 premium. */
    private void clickRow(int position) {
        RecyclerView list = ((PreferenceFragmentCompat) shownFragment()).getListView();
        // getChildAt counts laid-out row views, so positions hold only while all rows are on
        // screen.
        list.getChildAt(position).performClick();
        // Idling runs what the click posted, such as showing a dialog or committing a fragment
        // change, before the test looks.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog latestDialog() {
        // ShadowDialog keeps the dialog shown last, so right after start it is the licence exit
        // dialog until another opens.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog dialog, int id) {
        // R.id.alertTitle is the title view of an AppCompat alert dialog, and android.R.id.message
        // is its message.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    // The licence stand-in refuses: the dialog can't be cancelled and its button ends the task.
    @Test
    public void refusedLicenceShowsExitDialogOverTheBuiltScreen() {
        start();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.lvlFail_title_exit), text(dialog, R.id.alertTitle));
        assertEquals(app.getString(R.string.lvlFail_text_exit), text(dialog, android.R.id.message));
        // Not cancellable, so back or a touch outside cannot dismiss it; the settings fragment is
        // built underneath anyway.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(shownFragment() instanceof activityMain.SettingsFragment);

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fabOpensInfoDialog() {
        start();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.alert_info_title), text(dialog, R.id.alertTitle));
        assertEquals(app.getString(R.string.alert_into_text), text(dialog, android.R.id.message));

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsAreStoredWhereTheToggleReadsThem() {
        start();
        clickRow(0);
        ListView choices = latestDialog().getListView();
        // Eight toggle choices; clicking position 6 passes 6 as both the position and the id.
        assertEquals(8, choices.getCount());
        choices.performItemClick(choices.getChildAt(6), 6, 6);
        ShadowLooper.idleMainLooper();
        // One click each on the vibrate and toast rows stores false, so both switches start on.
        clickRow(1);
        clickRow(2);

        // Read back under the same keys activityAction reads, with defaults opposite the expected
        // values so that a missing write fails.
        assertEquals("6", preferences().getString(app.getString(R.string.settingCurrentToggle), null));
        assertFalse(preferences().getBoolean(app.getString(R.string.settingAllowVibrate), true));
        assertFalse(preferences().getBoolean(app.getString(R.string.settingAllowToast), true));
    }

    // JustifyTextView spreads a wrapped line to the full width, so its ink reaches the right edge,
    // and keeps the first character after a two-space indent.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setupScreenOpensAndUpAndBackReturn() {
        start();
        ActionBar bar = activity.getSupportActionBar();
        clickRow(3);
        assertTrue(shownFragment() instanceof setup.SetupFragment);
        assertEquals(app.getString(R.string.settingSetup_title), bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Child 0 of the setup layout is the JustifyTextView and child 1 is the button.
        JustifyTextView text = (JustifyTextView) ((ViewGroup) shownFragment().getView()).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
        text.draw(new Canvas(bitmap));
        // Finds the rightmost non-transparent pixel within the first line's height of the drawn
        // text.
        int rightmost = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < text.getLineHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) rightmost = x;
            }
        }
        // The layout's own first line ends more than 20 px short of the view's right side, so ink
        // within 20 px of that side can only come from spreading the words.
        assertTrue(text.getLayout().getLineWidth(0) < text.getWidth() - 20);
        assertTrue(rightmost > text.getWidth() - 20);
        text.setText("  Justified " + text.getText());
        ShadowLooper.idleMainLooper();
        StringBuilder drawn = new StringBuilder();
        // The Canvas subclass records only drawText(String, float, float, Paint) calls; text drawn
        // through other overloads would not be captured.
        text.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                drawn.append(s);
            }
        });
        assertTrue(drawn.toString().startsWith("  Justified"));

        // Up returns to the settings fragment and restores the main title.
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment() instanceof activityMain.SettingsFragment);
        assertEquals(app.getString(R.string.title_activity_main), bar.getTitle().toString());

        clickRow(3);
        // Back from the setup screen pops it without finishing; a second back, from settings,
        // finishes the activity.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment() instanceof activityMain.SettingsFragment);
        assertEquals(app.getString(R.string.title_activity_main), bar.getTitle().toString());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationAccessButtonKeepsTheActivityThroughStop() {
        start();
        clickRow(3);
        ViewGroup setupView = (ViewGroup) shownFragment().getView();
        // Child 1 is the setup screen's button, which opens the notification policy access
        // settings.
        setupView.getChildAt(1).performClick();
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        // Stopping for that settings screen keeps the activity, but only once: a later stop
        // without the button finishes it.
        controller.pause().stop();
        assertFalse(activity.isFinishing());

        controller.restart().start().resume().pause().stop();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartWritesOneSettingsRow() {
        start();
        // A second start on the same database must not add another row.
        start();
        SettingsDatabase db = new SettingsDatabase(app);
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "settings_table_name"));
        SettingsRecord settings = db.loadSettings();
        assertTrue(settings.getInstallDate() > 0);
        assertEquals(1, settings.getInstallVersion());
        assertFalse(settings.isPurchasedPro());
    }

    private AlertDialog openPremiumDialog() {
        // Row 4 is the premium row; the dialog's message and its no button are checked on every
        // open.
        clickRow(4);
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.alert_premium_text), text(dialog, android.R.id.message));
        assertEquals(app.getString(R.string.alert_premium_button_no),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    @Test
    public void premiumWithoutProductDetailsToastsNoInternet() {
        start();
        // Without product details the yes button carries no price, and a click only toasts that
        // there is no connection.
        Button yes = openPremiumDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.alert_premium_button_yes), yes.getText().toString());
        yes.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.toast_billing_noInternet), ShadowToast.getTextOfLatestToast());
    }

    private void receiveProductDetails() throws Exception {
        // Product details given as JSON with a price string; handleSkuDetails is private, so it is
        // called by reflection with an OK result.
        SkuDetails details = new SkuDetails(
                "{\"productId\":\"premium_1\",\"type\":\"inapp\",\"price\":\"1,99 €\"}");
        Method handle = BillingHelper.class.getDeclaredMethod("handleSkuDetails", BillingResult.class, java.util.List.class);
        handle.setAccessible(true);
        handle.invoke(billingHelper(), result(BillingResponseCode.OK), Collections.singletonList(details));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Hands the app's BillingHelper an unacknowledged "premium_1" purchase: 0 purchased, 4 pending. */
    private static void deliverPurchase(int state) throws Exception {
        // Built from purchase JSON with an unacknowledged token, then passed to the public
        // onPurchasesUpdated listener.
        Purchase purchase = new Purchase("{\"productId\":\"premium_1\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
        billingHelper().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
    }

    /** The text and background colour of the newest snackbar, or null when none is shown. */
    private String[] snackbar() {
        // Idles first so that a snackbar posted by the result is attached; a shown snackbar's
        // layout is the last child of parent_view.
        ShadowLooper.idleMainLooper();
        ViewGroup parent = activity.findViewById(R.id.parent_view);
        View last = parent.getChildAt(parent.getChildCount() - 1);
        if (!(last instanceof Snackbar.SnackbarLayout)) return null;
        TextView message = last.findViewById(com.google.android.material.R.id.snackbar_text);
        // Both parts are strings, so the pair can be compared with assertArrayEquals.
        return new String[] {message.getText().toString(),
                String.valueOf(((ColorDrawable) last.getBackground()).getColor())};
    }

    private String[] expected(int text, int color) {
        // Resolves the colour resource to its int and writes it the way snackbar() does.
        return new String[] {app.getString(text), String.valueOf(app.getColor(color))};
    }

    @Test
    public void productDetailsPriceTheBuyButtonWhichLaunchesThePurchase() throws Exception {
        start();
        receiveProductDetails();
        Button yes = openPremiumDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        // The received price is appended to the yes label after a colon and a space, as in "<yes>:
        // 1,99 €".
        assertEquals(app.getString(R.string.alert_premium_button_yes) + ": 1,99 €", yes.getText().toString());

        yes.performClick();
        // In this test the purchase launch ends in the unavailable snackbar.
        assertArrayEquals(expected(R.string.paymentSnackar_unavailable, R.color.snackbarPaymentUnavailable), snackbar());
    }

    @Test
    public void completedPurchaseIsSavedAndAsksForARating() throws Exception {
        start();
        receiveProductDetails();
        // Purchase state 0 saves the pro flag, shows the success snackbar and opens a rating
        // dialog.
        deliverPurchase(0);

        assertArrayEquals(expected(R.string.paymentSnackar_success, R.color.snackbarPaymentSuccess), snackbar());
        assertTrue(new SettingsDatabase(app).loadSettings().isPurchasedPro());
        AlertDialog rate = latestDialog();
        assertEquals(app.getString(R.string.alert_purchaseDoneRate_text), text(rate, android.R.id.message));
        press(rate, DialogInterface.BUTTON_POSITIVE);
        // Rating opens the store page for the package as a market URI.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.obvelio.vToggle", store.getDataString());
        controller.pause().stop();
        // Leaving for the store does not finish the activity on stop, as with the notification
        // settings trip.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void purchaseResultsShowTheirSnackbars() throws Exception {
        start();
        receiveProductDetails();
        deliverPurchase(4);
        // A pending purchase only shows its snackbar and saves nothing.
        assertArrayEquals(expected(R.string.paymentSnackar_pending, R.color.snackbarPaymentPending), snackbar());
        assertFalse(new SettingsDatabase(app).loadSettings().isPurchasedPro());

        // Each row holds a billing response code, the expected text and the expected colour; the
        // purchase list is null, as on a failed result.
        int[][] cases = {
                {BillingResponseCode.USER_CANCELED, R.string.paymentSnackar_canceled, R.color.snackbarPaymentCanceled},
                {BillingResponseCode.ITEM_ALREADY_OWNED, R.string.paymentSnackar_owned, R.color.snackbarPaymentOwned},
                {BillingResponseCode.SERVICE_UNAVAILABLE, R.string.paymentSnackar_unavailable, R.color.snackbarPaymentUnavailable},
                {BillingResponseCode.ERROR, R.string.paymentSnackar_declined, R.color.snackbarPaymentDeclined},
        };
        for (int[] c : cases) {
            // Each result adds a new snackbar as the last child, so snackbar() reads the one just
            // shown.
            billingHelper().onPurchasesUpdated(result(c[0]), null);
            assertArrayEquals(expected(c[1], c[2]), snackbar());
        }
    }

    @Test
    public void unmappedResultOrLateResultShowsNothing() throws Exception {
        start();
        // DEVELOPER_ERROR has no snackbar mapping, so nothing appears.
        billingHelper().onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR), null);
        assertNull(snackbar());

        // After destroy, results that reach the BillingHelper still show no snackbar and save no
        // purchase.
        controller.pause().stop().destroy();
        deliverPurchase(0);
        billingHelper().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertNull(snackbar());
        assertFalse(new SettingsDatabase(app).loadSettings().isPurchasedPro());
    }

    @Test
    public void paidStateShowsPaidPremiumAndTheToggleNames() {
        // The database is loaded and marked paid before start, so the settings screen is built in
        // the paid state.
        new SettingsDatabase(app).loadSettings();
        new SettingsDatabase(app).updatePurchased(true);
        preferences().edit().putString(app.getString(R.string.settingCurrentToggle), "3").commit();
        start();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shownFragment();
        Preference premium = settings.findPreference(app.getString(R.string.settingPremiumButton));
        assertEquals(app.getString(R.string.settingPremium_paid_title), premium.getTitle().toString());
        assertEquals(app.getString(R.string.settingPremium_paid_summary), premium.getSummary().toString());

        ListPreference toggle = settings.findPreference(app.getString(R.string.settingCurrentToggle));
        // Emptying the entries and then idling two seconds shows that posted work sets the names
        // again, while the chosen value 3 is kept.
        toggle.setEntries(new CharSequence[0]);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertArrayEquals(app.getResources().getTextArray(R.array.toggle_names), toggle.getEntries());
        assertEquals("3", toggle.getValue());
    }
}
