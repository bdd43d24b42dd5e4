/*
 * Main screen. On creation it starts a license check, shows the settings fragment, makes sure the
 * settings row exists, and connects a BillingHelper. The billing callbacks write ownership of the
 * "premium_1" product to SettingsDatabase and cache its details and price for the premium dialog.
 * SettingsFragment reads the stored flag to relabel its entries and can swap itself for the setup
 * screen; back and up navigation tell the two screens apart by the toolbar title. The billing
 * fields are static so the static fragment's listeners can reach them. finishOnStop makes the
 * activity finish whenever it stops, unless the activity itself has just opened system settings or
 * the store page.
 */
package com.obvelio.vToggle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Objects;

import n1.k_2;

public class activityMain extends AppCompatActivity {

    /**
     * Built in onCreate; results come back through licenseCallback, a LicenseResultHandler.
     */
    private n1.c_2 licenseChecker;
    private n1.d_2 licenseCallback;
    private static final byte[] obfuscationSalt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Kept for the anonymous listeners and dialogs below, where this would mean the listener
     * rather than the activity.
     */
    private Context context = this;
    /**
     * Cleared just before the activity opens another screen itself, and set back to true in every
     * onResume.
     */
    private boolean finishOnStop=true;

    /**
     * Static so SettingsFragment's listeners can use it. Each onCreate replaces it, and onDestroy
     * disconnects it but keeps the reference.
     */
    private static BillingHelper billingHelper;
    /**
     * Stays null until SKU details containing "premium_1" arrive; the premium dialog checks for
     * this and shows a toast instead of starting a purchase.
     */
    private static SkuDetails premiumDetails;
    /**
     * Null until loaded; the premium button label then shows no price.
     */
    private static String premiumPrice;

    /**
     * Outcomes are logged or shown by LicenseResultHandler, the callback passed here.
     */
    private void checkLicense()
    {
        Log.e("DB","LVL: checking start");
        licenseChecker.f(licenseCallback);
    }

    /**
     * Anchored to parent_view with white text on the caller's background color; the billing
     * listener's onSnackbar routes its messages here.
     */
    private void showSnackbar(String text, int bgColor, int duration)
    {
        Snackbar sBar = Snackbar.make(findViewById(R.id.parent_view), text, duration);
        sBar.setTextColor(Color.WHITE);
        View sBarView = sBar.getView();
        sBarView.setBackgroundColor(bgColor);
        sBar.show();
    }

    /**
     * Always returns to SettingsFragment and restores the main title, hiding the up arrow.
     * onBackPressed relies on that title to know the settings screen is showing.
     */
    @Override
    public boolean onSupportNavigateUp() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, new SettingsFragment()).commit();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setTitle(R.string.title_activity_main);
        }
        return true;
    }

    /**
     * Example: on the setup screen the title is settingSetup_title, so back returns to settings
     * instead of leaving; on the main title the default back behavior runs.
     */
    @Override
    public void onBackPressed() {
        if (getSupportActionBar()!=null && Objects.equals(getSupportActionBar().getTitle(), getString(R.string.title_activity_main))){
            super.onBackPressed();
        }
        else onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device id goes to the checker together with the salt and the package name.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e("DB","LVL: device id - " + deviceId);
        licenseCallback = new LicenseResultHandler();
        licenseChecker = new n1.c_2(
                this, new k_2(this,
                new n1.a_2(obfuscationSalt, getPackageName(), deviceId)),
                "YOUR_LICENSE_PUBLIC_KEY"
        );
        // Started before the layout is set; its result callbacks use context, which is already the
        // activity.
        checkLicense();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.alert_info_title)
                        .setMessage(R.string.alert_into_text)
                        .setPositiveButton(android.R.string.yes, null)
                        .show();
            }
        });

        // Runs on every create, so a recreated activity always opens on the settings screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, new SettingsFragment()).commit();
        SettingsDatabase db = new SettingsDatabase(this);
        // Loading here creates the row on first launch. updatePurchased changes only an existing
        // row, so without this a purchase reported by billing could find no row to update.
        SettingsRecord settings = db.loadSettings();
        long dbDate = settings.getInstallDate();
        int dbVersion = settings.getInstallVersion();
        Log.e("DB", "dbDate: " + dbDate);
        Log.e("DB", "dbVersion: " + dbVersion);
        Log.e("DB", "Current dbVersion: " + db.getDbVersion());

        // All callbacks below are handled by this anonymous listener.
        billingHelper = new BillingHelper(this, new BillingHelper.BillingListener()
        {
            // Writes the flag to the first settings row, true or false.
            private void savePurchased(Boolean purchased)
            {
                SettingsDatabase db = new SettingsDatabase(context);
                db.updatePurchased(purchased);
            }

            @Override
            public void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if ("premium_1".equals(skuDetails.getSku())) {
                        premiumDetails = skuDetails;
                        premiumPrice = skuDetails.getPrice();
                        Log.e("DB","price received");
                    }
                }
            }

            @Override
            public void onConnected() {
                if (billingHelper !=null) {
                    billingHelper.queryOwned((purchased)->{savePurchased(purchased);});
                    billingHelper.querySkuDetails();
                }
                Log.e("DB","billingReady");
            }

            @Override
            public void onSnackbar(String error, int bgColor, int duration)
            {
                showSnackbar(error, bgColor, duration);
            }

            @Override
            public void onPurchaseCompleted(Purchase purchase, int purchaseState) {
                if (premiumDetails.getSku().equals(purchase.getSkus().get(0)))
                {
                    if (purchaseState == Purchase.PurchaseState.PURCHASED)
                    {
                        Log.e("DB","purchase success");
                        SettingsDatabase db = new SettingsDatabase(context);
                        db.updatePurchased(true);
                        // The dialog is skipped while the activity is finishing, but the flag has
                        // already been saved.
                        if (!isFinishing()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            TextView title = new TextView(context);
                            title.setText(R.string.alert_purchaseDoneRate_title);
                            title.setTextSize(50);
                            title.setPadding(50,50,50,50);
                            title.setGravity(Gravity.CENTER);
                            builder.setCustomTitle(title);
                            builder.setMessage(R.string.alert_purchaseDoneRate_text);
                            builder.setPositiveButton(R.string.alert_purchaseDoneRate_buttonYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                                    // Keeps onStop from finishing the activity while the store
                                    // page is in front.
                                    finishOnStop = false;
                                    // The market: link needs an app that handles it; if none
                                    // exists, ActivityNotFoundException triggers the web store
                                    // page instead.
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.alert_purchaseDoneRate_buttonNo, null);
                            builder.show();
                        }
                    }
                    else if (purchaseState == Purchase.PurchaseState.PENDING)
                    {
                        Log.e("DB","purchase pending");
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy(){

        // Guarded because onCreate may not have got as far as assigning billingHelper.
        if (billingHelper != null)
            billingHelper.disconnect();
        super.onDestroy();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onResume() {
            super.onResume();
            // Rechecks 2000 ms after every resume, so a flag written by the billing callbacks
            // shortly after resume still relabels the screen. By then the fragment may be
            // detached, hence the getActivity check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity()==null) return;
                    SettingsDatabase db = new SettingsDatabase(getActivity());
                    if (db.loadSettings().isPurchasedPro())
                    {
                        // Both lookups can return null if the preference is missing from
                        // root_preferences, so each is checked.
                        Preference p = findPreference(getResources().getString(R.string.settingPremiumButton));
                        if (p !=null) {
                            p.setTitle(R.string.settingPremium_paid_title);
                            p.setSummary(R.string.settingPremium_paid_summary);
                        }

                        // After swapping in the toggle_names entries, the change listener is
                        // removed and the current value is set again unchanged.
                        ListPreference lp = findPreference(getResources().getString(R.string.settingCurrentToggle));
                        if (lp != null) {
                            lp.setEntries(R.array.toggle_names);
                            lp.setOnPreferenceChangeListener(null);
                            lp.setValue(lp.getValue());
                        }
                    }
                }
            },2000);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates root_preferences, then wires the premium and activate buttons if they
            // exist.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            Preference premiumPreference =
                    findPreference(getResources().getString(R.string.settingPremiumButton));
            if (premiumPreference != null && getActivity() != null) {
                SettingsDatabase db = new SettingsDatabase(getActivity());
                // Relabels the premium entry once at creation; onResume repeats this later in case
                // the flag changes.
                if (db.loadSettings().isPurchasedPro())
                {
                    premiumPreference.setTitle(R.string.settingPremium_paid_title);
                    premiumPreference.setSummary(R.string.settingPremium_paid_summary);
                }
                premiumPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {

                                // Example: with the price loaded, the button reads the
                                // alert_premium_button_yes text followed by ": " and the price;
                                // with no price it shows the text alone.
                                String premiumPreferenceText = getString(R.string.alert_premium_button_yes);
                                if (premiumPrice != null) premiumPreferenceText += (": "+premiumPrice);
                                if (getActivity()!=null) new AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.alert_premium_text)
                                        .setNegativeButton(R.string.alert_premium_button_no, null)
                                        .setPositiveButton(
                                                premiumPreferenceText,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Needs both a billing helper and loaded product
                                                        // details; otherwise it shows the no-internet toast
                                                        // and starts no purchase.
                                                        if (billingHelper !=null && premiumDetails!=null)
                                                            billingHelper.launchPurchase(premiumDetails);
                                                        else
                                                            Toast.makeText(getActivity(),
                                                                R.string.toast_billing_noInternet,
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                })
                                        .show();
                                return true;
                            }
                        }
                );
            }

            Preference buttonPreference = findPreference(getResources().getString(R.string.settingActivateButton));
            if (buttonPreference != null)
            {
                buttonPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {

                                if (getActivity()!=null) {

                                    // Switches the action bar to the setup title and shows the up
                                    // arrow; this is what later sends back and up to settings.
                                    if (((AppCompatActivity)getActivity()).getSupportActionBar()!=null) {
                                        try {
                                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
                                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settingSetup_title);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Swaps in the setup screen in the same container the settings
                                    // screen uses.
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, new setup.SetupFragment()).commit();
                                }
                                return true;
                            }
                        }
                );
            }
        }
    }

    /**
     * Has the signature of a layout onClick handler. It clears finishOnStop so opening
     * notification-policy settings does not finish the activity.
     */
    public void openNotificationSettings(View v){
        finishOnStop = false;
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-armed on every resume, so each exemption covers only one trip away.
        finishOnStop=true;
    }

    @Override
    protected void onStop() {
        // Finishes whenever the activity stops unless an exemption was set, so leaving by other
        // means ends it.
        if (finishOnStop) finish();
        super.onStop();
    }

    /**
     * Receives the license outcomes. a only logs, b logs the reason, and c shows a blocking
     * dialog.
     */
    private class LicenseResultHandler implements n1.d_2{

        @Override
        public void a(int reason) {

            // Skips the log if the activity is already finishing.
            if (isFinishing()) return;
            Log.e("DB","LVL: pass");
        }

        @Override
        public void b(int reason) {
            // Logs the reason only; no dialog is shown and the app keeps running.
            Log.e("DB","LVL: error! - " + reason);
        }

        @Override
        public void c(int reason) {
            Log.e("DB","LVL: failure! reason: " + reason);
            AlertDialog.Builder builder;

            // No dialog is built for an activity that is already finishing.
            if (isFinishing()) return;

            // 291 = retryable license failure
            if (reason == 291) {
                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.lvlFail_title_retry);
                builder.setMessage(R.string.lvlFail_text_retry);
                builder.setPositiveButton(R.string.lvlFail_button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndRemoveTask();
                    }
                });
            }
            else
            {
                // Every reason except 291 gets the exit wording. Both branches offer a single
                // button that ends the task; only the title and text differ.
                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.lvlFail_title_exit);
                builder.setMessage(R.string.lvlFail_text_exit);
                builder.setPositiveButton(R.string.lvlFail_button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndRemoveTask();
                    }
                });
            }
            // Cannot be dismissed by back or by tapping outside, so the only way out is the exit
            // button.
            builder.setCancelable(false);
            builder.show();
        }
    }
}
