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

    private n1.c_2 licenseChecker;
    private n1.d_2 licenseCallback;
    private static final byte[] obfuscationSalt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private Context context = this;
    private boolean finishOnStop=true;

    private static BillingHelper billingHelper;
    private static SkuDetails premiumDetails;
    private static String premiumPrice;

    private void checkLicense()
    {
        Log.e("DB","LVL: checking start");
        licenseChecker.f(licenseCallback);
    }

    private void showSnackbar(String text, int bgColor, int duration)
    {
        Snackbar sBar = Snackbar.make(findViewById(R.id.parent_view), text, duration);
        sBar.j0(Color.WHITE);
        View sBarView = sBar.E();
        sBarView.setBackgroundColor(bgColor);
        sBar.U();
    }

    @Override
    public boolean e0() {
        N().o().p(R.id.fragmentMain, new SettingsFragment()).h();
        if (Y() != null) {
            Y().t(false);
            Y().u(false);
            Y().w(R.string.title_activity_main);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (Y()!=null && Objects.equals(Y().l(), getString(R.string.title_activity_main))){
            super.onBackPressed();
        }
        else e0();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e("DB","LVL: device id - " + deviceId);
        licenseCallback = new LicenseResultHandler();
        licenseChecker = new n1.c_2(
                this, new k_2(this,
                new n1.a_2(obfuscationSalt, getPackageName(), deviceId)),
                "YOUR_LICENSE_PUBLIC_KEY"
        );
        checkLicense();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .q(R.string.alert_info_title)
                        .g(R.string.alert_into_text)
                        .m(android.R.string.yes, null)
                        .t();
            }
        });

        N().o().p(R.id.fragmentMain, new SettingsFragment()).h();
        SettingsDatabase db = new SettingsDatabase(this);
        SettingsRecord settings = db.loadSettings();
        long dbDate = settings.getInstallDate();
        int dbVersion = settings.getInstallVersion();
        Log.e("DB", "dbDate: " + dbDate);
        Log.e("DB", "dbVersion: " + dbVersion);
        Log.e("DB", "Current dbVersion: " + db.getDbVersion());

        billingHelper = new BillingHelper(this, new BillingHelper.BillingListener()
        {
            private void savePurchased(Boolean purchased)
            {
                SettingsDatabase db = new SettingsDatabase(context);
                db.updatePurchased(purchased);
            }

            @Override
            public void onSkuDetailsReceived(List<SkuDetails> skuDetailsList) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if ("premium_1".equals(skuDetails.b())) {
                        premiumDetails = skuDetails;
                        premiumPrice = skuDetails.a();
                        Log.e("DB","price received");
                    }
                }
            }

            @Override
            public void onBillingReady() {
                if (billingHelper !=null) {
                    billingHelper.queryOwned((purchased)->{savePurchased(purchased);});
                    billingHelper.querySkuDetails();
                }
                Log.e("DB","billingReady");
            }

            @Override
            public void onError(String error, int bgColor, int duration)
            {
                showSnackbar(error, bgColor, duration);
            }

            @Override
            public void onPurchase(Purchase purchase, int purchaseState) {
                if (premiumDetails.b().equals(purchase.e().get(0)))
                {
                    // 1 = purchased
                    if (purchaseState == 1)
                    {
                        Log.e("DB","purchase success");
                        SettingsDatabase db = new SettingsDatabase(context);
                        db.updatePurchased(true);
                        if (!isFinishing()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            TextView title = new TextView(context);
                            title.setText(R.string.alert_purchaseDoneRate_title);
                            title.setTextSize(50);
                            title.setPadding(50,50,50,50);
                            title.setGravity(Gravity.CENTER);
                            builder.e(title);
                            builder.g(R.string.alert_purchaseDoneRate_text);
                            builder.m(R.string.alert_purchaseDoneRate_buttonYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                                    finishOnStop = false;
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                    }
                                }
                            });
                            builder.j(R.string.alert_purchaseDoneRate_buttonNo, null);
                            builder.t();
                        }
                    }
                    // 2 = pending
                    else if (purchaseState == 2)
                    {
                        Log.e("DB","purchase pending");
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy(){

        if (billingHelper != null)
            billingHelper.disconnect();
        super.onDestroy();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void K0() {
            super.K0();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (n()==null) return;
                    SettingsDatabase db = new SettingsDatabase(n());
                    if (db.loadSettings().isPurchasedPro())
                    {
                        Preference p = findPreference(O().getString(R.string.settingPremiumButton));
                        if (p !=null) {
                            p.w0(R.string.settingPremium_paid_title);
                            p.t0(R.string.settingPremium_paid_summary);
                        }

                        ListPreference lp = (ListPreference) findPreference(O().getString(R.string.settingCurrentToggle));
                        if (lp != null) {
                            lp.P0(R.array.toggle_names);
                            lp.q0(null);
                            lp.R0(lp.N0());
                        }
                    }
                }
            },2000);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            Preference premiumPreference =
                    findPreference(O().getString(R.string.settingPremiumButton));
            if (premiumPreference != null && n() != null) {
                SettingsDatabase db = new SettingsDatabase(n());
                if (db.loadSettings().isPurchasedPro())
                {
                    premiumPreference.w0(R.string.settingPremium_paid_title);
                    premiumPreference.t0(R.string.settingPremium_paid_summary);
                }
                premiumPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {

                                String premiumPreferenceText = U(R.string.alert_premium_button_yes);
                                if (premiumPrice != null) premiumPreferenceText += (": "+premiumPrice);
                                if (n()!=null) new AlertDialog.Builder(n())
                                        .g(R.string.alert_premium_text)
                                        .j(R.string.alert_premium_button_no, null)
                                        .n(
                                                premiumPreferenceText,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (billingHelper !=null && premiumDetails!=null)
                                                            billingHelper.launchPurchase(premiumDetails);
                                                        else
                                                            Toast.makeText(n(),
                                                                R.string.toast_billing_noInternet,
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                })
                                        .t();
                                return true;
                            }
                        }
                );
            }

            Preference buttonPreference = findPreference(O().getString(R.string.settingActivateButton));
            if (buttonPreference != null)
            {
                buttonPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {

                                if (n()!=null) {

                                    if (((AppCompatActivity)n()).Y()!=null) {
                                        try {
                                            ((AppCompatActivity) n()).Y().t(true);
                                            ((AppCompatActivity) n()).Y().u(true);
                                            ((AppCompatActivity) n()).Y().w(R.string.settingSetup_title);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    n().N().o().p(R.id.fragmentMain, new setup.SetupFragment()).h();
                                }
                                return true;
                            }
                        }
                );
            }
        }
    }

    public void openNotificationSettings(View v){
        finishOnStop = false;
        startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishOnStop=true;
    }

    @Override
    protected void onStop() {
        if (finishOnStop) finish();
        super.onStop();
    }

    private class LicenseResultHandler implements n1.d_2{

        @Override
        public void a(int reason) {

            if (isFinishing()) return;
            Log.e("DB","LVL: pass");
        }

        @Override
        public void b(int reason) {
            Log.e("DB","LVL: error! - " + reason);
        }

        @Override
        public void c(int reason) {
            Log.e("DB","LVL: failure! reason: " + reason);
            AlertDialog.Builder builder;

            if (isFinishing()) return;

            // 291 = retryable license failure
            if (reason == 291) {
                builder = new AlertDialog.Builder(context);
                builder.q(R.string.lvlFail_title_retry);
                builder.g(R.string.lvlFail_text_retry);
                builder.m(R.string.lvlFail_button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndRemoveTask();
                    }
                });
            }
            else
            {
                builder = new AlertDialog.Builder(context);
                builder.q(R.string.lvlFail_title_exit);
                builder.g(R.string.lvlFail_text_exit);
                builder.m(R.string.lvlFail_button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndRemoveTask();
                    }
                });
            }
            builder.d(false);
            builder.t();
        }
    }
}
