package com.norvario.core.manifest;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;

import com.amplifyframework.core.Amplify;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.error.OCVLog;
import com.norvario.core.features.all_in_one.AllInOneDepartment;
import com.norvario.core.features.all_in_one.AllInOneFragment;
import com.norvario.core.features.all_in_one.AllInOnePublicPushConfig;
import com.norvario.core.features.app_pin_protection.PinProtectionFragment;
import com.norvario.core.features.onboarding_popup.LaunchPopupOnboardingFragment;
import com.norvario.core.features.onboarding_popup.OnboardingFragment;
import com.norvario.core.features.push_3.Push3Handler;
import com.norvario.core.features.push_3.PushHistoryFragment;
import com.norvario.core.features.weather.AppearanceUnits;
import com.norvario.core.manifest.builders.ManifestBuilder;
import com.norvario.core.manifest.runners.ManifestActionRunner;
import com.norvario.core.models.FeatureObject;
import com.norvario.core.models.MainManifestFeed;
import com.norvario.core.models.MessageModel;
import com.norvario.core.models.PopupObject;
import com.norvario.core.transactions.Delegate;
import com.norvario.core.transactions.ExtraLifecycleDelegate;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.transactions.ValueDelegate;
import com.norvario.core.utility.AnalyticsManager;
import com.norvario.core.utility.OCVArgs;
import com.norvario.core.utility.SerialPair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This activity controls the app functionality by controlling what is shown on the app by using
 * fragments. This class uses other classes to retrieve manifest data that is converted into object
 * data, which are then used to determine which feature is presented to the user.
 *
 * Additionally, this class fetches location and uses location classes to retrieve it and handle
 * permission checks from the OS. This class also triggers push registration calls during manifest
 * load.
 *
 * Extends the CoordinatorActivity
 */
public class ManifestActivity extends CoordinatorActivity {

    /**
     * When set, back presses are passed to the extra lifecycle delegates instead of the default
     * back handling.
     */
    public boolean silenceBack = false;

    /**
     * Builder class (abstracted) that handles generating actual widgets from manifest objects
     */
    public ManifestBuilder builder = null;

    /**
     * The manifest parsing class that handles all manifest data that is present in the app. This
     * handles MainManifestFeed objects and any sub-objects that is required.
     */
    public ManifestParser parser = null;

    /**
     * Detect if Amplify initialized
     */
    public boolean amplifyConfigured = false;

    /**
     * Detect if this client is using ManifestAPI authentication.
     * Default is false as client might be CMS data only.
     */
    public boolean isManifestAPI = false;

    /**
     * Launcher for a user to pick a photo or video, sending the resulting reference
     * to the primary image delegate
     */
    public ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    /**
     * Receives the image reference picked through the media launcher
     */
    public ValueDelegate<Uri> imageDelegate = new ValueDelegate<Uri>() {
        // Default does nothing. Callers replace imageDelegate before launching pickMedia.
        @Override
        public void execute(Uri value) {

        }
        @Override
        public void execute() {

        }
    };

    /**
     * Detect if this client is using AllInOnePublic authentication.
     * Default is false as client might be CMS data only.
     */
    public boolean isAllInOnePublic = false;

    /**
     * Detect if the client is using the allInOnePublic with a search function only
     */
    public boolean isAllInOnePublicNoSearch = false;

    /**
     * Detect if the push channels need to be registered when the ocvSetup() method is called
     */
    protected boolean pushConfigRegister = false;

    /**
     * Last selected department in the case of allInOnePublic.
     */
    public AllInOneDepartment currentDepartment = null;

    /**
     * Detect if the manifest has been built.
     * Default is false as it is not built when the activity begins.
     */
    protected boolean built = false;
    /**
     * Detect if the manifest has parsed at least once.
     * Default is false as it is not parsed when the activity begins.
     */
    protected boolean parsed = false;

    /**
     * Flag indicating the user is fully logged in. This is controlled by the parsers and login
     * handlers
     */
    protected boolean loggedIn = false;

    /**
     * Run after a successful login: clears the fragment stack and opens the main manifest
     */
    private final Delegate openManifestAfterPin = () -> runOnUiThread(() -> {
        // Push channel registration is only requested for these login types. openManifest passes
        // this flag to ocvSetup.
        if (isManifestAPI || isAllInOnePublic) {
            pushConfigRegister = true;
        }
        loggedIn = true;
        // Clears the login fragment and everything under it so the home screen becomes the only
        // entry. The loop ends only because each pop shrinks the stack.
        while (fragmentCoordinator.getFragStack().size() != 0) {
            fragmentCoordinator.popBackStackNoClose();
        }
        // Cached before openManifest so the home screen built next sees the forced load.
        transactionCoordinator.cache("Login", "ForceLoadManifest", true);
        openManifest();
    });

    /**
     * Store any push delegates that should be passed to the manifest to handle when built
     */
    private Delegate openPushAfterParse = null;

    /**
     * Flag used by widgets to keep the toolbar shown; cleared on back press.
     **/
    public boolean widgetDoNotHideToolbar = false;

    /**
     * When set, the launch popup is skipped when opening the manifest.
     */
    public boolean overrideLaunchPopup = false;

    /**
     * Tracks whether the pin fragment has opened
     */
    public boolean pinFragmentOpeningSuccessfully = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set a preferred appearance unit
        AppearanceUnits appearanceUnits = (AppearanceUnits) transactionCoordinator.load("Weather", "Appearance");
        if (appearanceUnits != null) {
            switch (appearanceUnits) {
                case LIGHT:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;

                case DARK:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;

                case AUTO:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                    break;

                case SYSTEM:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }

        // The configuration must be complete before Bugsnag.start, because later changes to this
        // object are not applied. The version code is fixed here, and the real installed name and
        // code go in as metadata.
        Configuration config = Configuration.load(this);
        String version = "4.1.2";
        config.setAppVersion(version);
        config.setUser(getString(R.string.app_id), null,null);
        config.setVersionCode(1);
        // If the package info cannot be read, only the metadata is dropped. Error reporting still
        // starts.
        try {
            //Retrieve the installed app version/code from the package info
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            config.addMetadata("Manifest", "AppVersion", packageInfo.versionName);
            config.addMetadata("Manifest", "AppCode", packageInfo.versionCode);
        } catch (Exception ignored) {
            //Ignored
        }
        Bugsnag.start(this, config);
        Bugsnag.leaveBreadcrumb("ManifestActivity onCreate()");
        try {
            AmplifySetup amplifySetup = new AmplifySetup();
            // This flag belongs to the activity instance, so a recreated activity tries again. A
            // repeat configuration in the same process throws and ends in the catch below without
            // stopping onCreate.
            if (!amplifyConfigured) {
                amplifySetup.configurePlugins(getApplicationContext(), getApplication());
                amplifyConfigured = true;
            }
        } catch (Exception e) {
            Log.e("AmplifySetup", "Amplify setup failed, most likely already completed this app instance");
        }
        AnalyticsManager.openApp(this, version);

        // An activity result launcher has to be registered while the activity is being created.
        // The callback calls whatever imageDelegate holds when the result comes back, and uri is
        // null when the user cancels the picker.
        pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                    imageDelegate.execute(uri);
                });
        // Guards against building twice when an intent path has already triggered a build.
        if (!built) {
            build(null);
        }
        // A push that started the app comes in with the launch intent.
        handlePush();
    }

    /**
     * Build based on details parsed from the manifest object
     * @param output Delegate to pass along after building the manifest
     */
    private void build(Delegate output) {
        Bugsnag.leaveBreadcrumb("ManifestActivity build()");
        // Set before the asynchronous parse starts, so an intent arriving meanwhile is queued
        // through openPushAfterParse instead of starting a second build.
        built = true;
        startLoading();
        findViewById(R.id.toolbar_root).setVisibility(View.GONE);
        //Location permissions are requested once; the notification permission is added on Android 13+
        if (transactionCoordinator.load("permissions", "locationAndNotification") == null || !(Boolean) transactionCoordinator.load("permissions", "locationAndNotification")) {
            // Test runs take the shorter request even on Android 13 and later, so the extra
            // permission prompt never appears during tests.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isTestRun()) {
                permissionCoordinator.requestPermissions(41, 42, 61);
            } else {
                permissionCoordinator.requestPermissions(41, 42);
            }
            transactionCoordinator.cache("permissions", "locationAndNotification", true);
        }

        //Initial location request; use before parsing any weather objects
        locationCoordinator.getLocation();

        // Builder and parser are shared instances. They are reattached to this activity on every
        // build so they never point at a destroyed instance.
        if (builder == null) {
            builder = ManifestBuilder.getInstance();
        }
        builder.setActivity(this);

        if (parser == null) {
            parser = ManifestParser.Companion.getInstance();
        }
        parser.setActivity(this);

        builder.setParser(parser);

        parseManifest(output);
    }

    /**
     * Handles parsing through the manifest parser and rebuilds the toolbar.
     * @param output a delegate to output any additional actions that need to be completed after parsing is completed
     */
    public void parseManifest(Delegate output) {
        // Order inside the callback matters. Colors and theme are applied first, then login
        // routing opens its fragments, then the caller's delegate and any queued push run on top
        // of them. The parsed flag is set last, so onNewIntent keeps queuing until all of this has
        // run.
        parser.parse(this, () -> {
            // parseColor throws on a malformed value, so the primary hex has to be a valid color
            // string. The status bar color is optional and only applied when present.
            setAppColor(Color.parseColor(parser.getAppManifest().getPrimaryHex()));
            setTheme();
            if (!isNullOrEmpty(parser.getAppManifest().getIOSStatusBarBackgroundHex())) {
                setStatusBarColor(Color.parseColor(parser.getAppManifest().getIOSStatusBarBackgroundHex()));
            }

            handleLoginTypes();

            if (output != null) {
                output.execute();
            }

            if (openPushAfterParse != null) {
                openPushAfterParse.execute();
                openPushAfterParse = null;
            }
            parsed = true;
        });
    }

    /**
     * Handle cases where the login method specified in the manifest key changes detection to handle
     * the resulting request and decide how to handle those specific cases.
     */
    private void handleLoginTypes() {
        // A manifest with no login block goes straight to the home screen.
        if (parser.getAppManifest().getLogin() == null) {
            openManifest();
            return;
        }
        switch (parser.getAppManifest().getLogin().getAuthType()) {
            case "manifestAPI":
            case "manifestAPIDropdown":
            case "manifestAPIQR":
                // Set before the stored key is verified, so signOut clears the key even if
                // verification never completes.
                isManifestAPI = true;
                String key;
                try {
                    key = (String) transactionCoordinator.load("login", "manifestAPIKey");
                } catch (Exception e) {
                    Log.i("OCV - Caching Error", "Could not retrieve previous login");
                    openLoginFragment();
                    break;
                }
                if (key == null || key.equals("")) {
                    openLoginFragment();
                } else {
                    //Verify the cached manifest API key
                    ReturnDelegate<String> loginCheck = new ReturnDelegate<String>() {
                        @Override
                        public void receive(String value) {
                            runOnUiThread(() -> {
                                displayToast("Login Verified");
                                appColor = Color.parseColor(parser.getAppManifest().getPrimaryHex());
                                setTheme();
                                if (!isNullOrEmpty(parser.getAppManifest().getIOSStatusBarBackgroundHex())) {
                                    setStatusBarColor(Color.parseColor(parser.getAppManifest().getIOSStatusBarBackgroundHex()));
                                }

                                openManifestAfterPin.execute();
                            });
                        }

                        @Override
                        public void error(String error) {
                            runOnUiThread(() -> {
                                displayToast("Could not verify previous credentials. Please log in again.");
                                openLoginFragment();
                            });
                        }
                    };
                    parser.parseManifestAPILogin(key, loginCheck);
                }
                break;
            case "cognito":
                setupAuthentication();
                break;
            case "pinID":
                String pin;
                try {
                    pin = (String) transactionCoordinator.load("login", "pin");
                } catch (Exception e) {
                    Log.i("OCV - Caching Error", "Could not retrieve previous login");
                    openLoginFragment();
                    break;
                }
                if (pin == null || pin.equals("")) {
                    openLoginFragment();
                } else {
                    //Make PIN API call to check login
                    try {
                        // The body is the stored PIN and the manifest pinID joined by a slash, for
                        // example "1234" and "55" give "1234/55".
                        apiCoordinator.POST("https://api.service.example/apps/pin/check/", pin + "/" + parser.getAppManifest().getLogin().getPinID(), new ReturnDelegate<String>() {
                            @Override
                            public void receive(String value) {
                                // Only a response containing this text counts as success. Any
                                // other reply sends the user back to the login fragment.
                                if (value.contains("PIN verified")) {
                                    displayToast("PIN Verified.");
                                    built = true;
                                    loggedIn = true;
                                    openManifest();
                                } else {
                                    displayToast("Your credentials have changed. Please log in again.");
                                    openLoginFragment();
                                }
                            }

                            @Override
                            public void error(String error) {
                                displayToast("Could not verify previous credentials. Please log in again.");
                                openLoginFragment();
                            }
                        });
                    } catch (Exception e) {
                        Log.i("OCV - Caching Error", "Could not retrieve previous login");
                        openLoginFragment();
                        break;
                    }
                }
                break;
            case "allInOnePublic":
            case "allInOnePublicSearchOnly":
                // Both variants mark the client as allInOnePublic. The search-only variant also
                // caches the placeholder text for the fragment to read.
                isAllInOnePublic = true;

                //For the version with a search bar only that is triggered to not show ALL widgets, ONLY the search bar
                if (parser.getAppManifest().getLogin().getAuthType().equals("allInOnePublicSearchOnly")) {
                    isAllInOnePublicNoSearch = true;

                    transactionCoordinator.cache("AllInOnePublicSearchOnly", "PlaceholderText",
                            parser.getAppManifest().getLogin().getEmptySearchPlaceholderText());
                }

                String cachedKey;
                try {
                    // This key is stored under "manifest", not "login". signOut has no case for
                    // the allInOnePublic types, so it is not cleared there.
                    cachedKey = (String) transactionCoordinator.load("manifest", "allInOnePublicKey");
                } catch (Exception e) {
                    Log.i("OCV - Caching Error", "Could not retrieve previous login");
                    openAllInOneFragment(parser.getAppManifest().getLogin().getAuthType().equals("allInOnePublicSearchOnly"));
                    break;
                }
                if (cachedKey == null || cachedKey.equals("")) {
                    openAllInOneFragment(parser.getAppManifest().getLogin().getAuthType().equals("allInOnePublicSearchOnly"));
                } else {
                    // A cached login has no department, so currentDepartment becomes null.
                    allInOneLogin(cachedKey, null);
                }
                break;
            // Unknown auth types open the home screen without any login step.
            default:
                openManifest();
                break;
        }
    }

    /**
     * Handle signing out of the current login method, clearing the cached login data.
     */
    public void signOut() {
        // Cleared first so the user counts as logged out even when a branch below returns early.
        loggedIn = false;
        // For manifestAPI clients only the key is cleared and the switch is skipped.
        if (isManifestAPI) {
            transactionCoordinator.cache("login", "manifestAPIKey", null);
            return;
        }
        if (parser.getAppManifest().getLogin() == null) {
            return;
        }
        String authType = parser.getAppManifest().getLogin().getAuthType();
        if (authType == null) {
            return;
        }
        //Login method specific sign out and caching actions
        switch (authType) {
            case "pinID":
                transactionCoordinator.cache("login", "pin", null);
                break;
            case "manifestAPI":
            case "manifestAPIQR":
                transactionCoordinator.cache("login", "manifestAPIKey", null);
                break;
            case "manifestAPIDropdown":
                transactionCoordinator.cache("login", "manifestAPIKey", null);
                break;
            case "cognito":
                // Sign-out completes asynchronously. Both outcomes are only logged.
                Amplify.Auth.signOut(() -> Log.i("Amplify.Auth", "Signed out Successfully"),
                        error -> Log.e("Amplify.Auth", error.toString()));
                break;
        }

    }

    /**
     * Opens the login fragment, using the parser to fetch the login manifest
     * key contents for the pin fragment.
     */
    protected void openLoginFragment() {
        // Reads the login block's pinID, so it may only be called when the manifest has a login
        // block. On success the fragment runs openManifestAfterPin.
        fragmentCoordinator.newFragment(PinProtectionFragment.newInstance(new OCVArgs(new SerialPair<>("toolbar", false),
                new SerialPair<>("manifest", parser.getAppManifest()), new SerialPair<>("pinID", parser.getAppManifest().getLogin().getPinID())),
                ManifestActivity.this, openManifestAfterPin));
    }

    /**
     * Open the login fragment for the allInOnePublic login
     * @param isSearchOnly flag indicating if this is only a search bar version of the app
     */
    public void openAllInOneFragment(Boolean isSearchOnly) {
        fragmentCoordinator.newFragment(AllInOneFragment.newInstance(new OCVArgs(new SerialPair<>("title", "\u200E"),
                new SerialPair<>("toolbar", true), new SerialPair<>("isSearchOnly", isSearchOnly)), this));
    }

    /**
     * Handle all Cognito authentication calls and flag checks
     */
    private void setupAuthentication() {
        try {
            // Results arrive off the main thread, so fragment changes are posted with
            // runOnUiThread. An error is only logged and opens nothing.
            Amplify.Auth.fetchAuthSession(
                    result -> {
                        Log.i("AmplifyQuickstart", "Signed in: " + result.isSignedIn());
                        if (!result.isSignedIn()) {
                            runOnUiThread(() -> openLoginFragment());
                        } else {
                            runOnUiThread(() -> {
                                loggedIn = true;
                                openManifest();
                            });
                        }
                    },
                    error -> Log.e("AmplifyQuickstart", error.toString())
            );
        } catch (Exception e) {
            Log.e("OCV - Error", "Could not intialize Amplify: " + e.getMessage());
        }
    }

    /**
     * Pass new intent to the proper fragment to handle the push notifications coming in. This helps
     * handle any specified push layout objects.
     *
     * @param intent intent passing any MessageModel data to handle the push notification and any open item action to perform.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bugsnag.leaveBreadcrumb("ManifestActivity onNewIntent()");
        Push3Handler.initClient(this);
        Push3Handler.loadToken(this);
        // The parser exists here because onCreate always builds before any new intent is
        // delivered.
        intent.putExtra("manifest", parser.getAppManifest());

        MessageModel message = null;
        try {
            // A missing or wrongly typed extra leaves message null and is treated as an ordinary
            // intent.
            message = (MessageModel) intent.getSerializableExtra("message");
        } catch (Exception e) {
            //Ignored
        }
        if (message == null) {
            if (!built) {
                build(null);
            }
            return;
        }
        final MessageModel notificationData = message;
        // Analytics are sent first. A push with an open item runs that feature, one with only a
        // push ID opens the push history, and anything else does nothing further.
        Delegate openPush = () -> {
            Push3Handler.sendPushAnalytics(getApplicationContext(), notificationData, false);
            Log.d("NEW_INTENT", "Received notification intent");
            Log.i("NEW_INTENT", "Starting Push History activity with Push ID " + notificationData.getPushID());
            if (notificationData.getManifestOpen() != null && !notificationData.getManifestOpen().title.isEmpty()) {
                try {
                    MessageModel.OpenItem messageFeature = notificationData.getManifestOpen();
                    FeatureObject featureObject = new FeatureObject();
                    featureObject.setImage(messageFeature.image);
                    featureObject.setTitle(messageFeature.title);
                    featureObject.setAnalyticsName(messageFeature.analyticsName);
                    featureObject.setUrl(messageFeature.url);
                    // An empty submenu ID is not copied, so the feature keeps its default.
                    if (messageFeature.submenuID != null && !messageFeature.submenuID.equals("")) {
                        featureObject.setSubmenuID(messageFeature.submenuID);
                    }
                    featureObject.setType(messageFeature.type);
                    featureObject.setSubtypes(messageFeature.subtypes);

                    // Open dialogs are closed so they do not cover the screen the push opens.
                    OCVDialog.dismissAll();

                    ManifestActionRunner actionRunner = ManifestActionRunner.Companion.getInstance(this);
                    actionRunner.runFeatureFromPush(
                            parser.getAppManifest(),
                            featureObject,
                            notificationData.getPushID()
                    );
                } catch (Exception ex) {
                    OCVLog.e("OCV - Parse Error", "Malformed featureObject attached to push notification.");
                }
            } else if (!isNullOrEmpty(notificationData.getPushID())) {
                OCVDialog.dismissAll();

                String analyticsID = "pushHistory";
                // The manifest can override the analytics name used for push history.
                if (getManifest().getAnalyticsOverride() != null && getManifest().getAnalyticsOverride().getPushHistory() != null) {
                    analyticsID = getManifest().getAnalyticsOverride().getPushHistory();
                }
                fragmentCoordinator.newFragment(PushHistoryFragment.newInstance(this, new OCVArgs(
                        new Pair<String, Serializable>("pushID", notificationData.getPushID()),
                        new Pair<String, Serializable>("analyticsID", analyticsID)
                )));
            }
        };
        // Three states. If nothing is built, build and run the push after parsing. If it is built
        // but not yet parsed, queue it. Otherwise run it now.
        if (!built) {
            build(openPush);
        } else if (!parsed) {
            // There is only one slot, so a second push that arrives before parsing finishes
            // replaces the first.
            openPushAfterParse = openPush;
        } else {
            openPush.execute();
        }
        // Only reached when the intent carried a message.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Default back handling, or forwarding to the extra lifecycle delegates when back is silenced
     */
    @Override
    public void onBackPressed() {
        // Cleared on every back press, including silenced ones.
        widgetDoNotHideToolbar = false;
        if (!silenceBack) {
            super.onBackPressed();
        } else {
            // The default back handling is skipped completely, so the delegates decide what back
            // does.
            for (ExtraLifecycleDelegate d : extraLifecycleDelegates) {
                d.onBackPressed();
            }
        }
    }

    /**
     * Opens the main home page for the app using the set fragment and building the manifest
     */
    protected void openManifest() {

        // The forced update popup takes precedence over everything else. It returns before
        // ocvSetup, so push setup does not run while it is shown.
        if (parser.getAppManifest().getShowForcedUpdatePopup() != null
                && parser.getAppManifest().getShowForcedUpdatePopup()) {
            PopupObject obj = new PopupObject(null, "There is a new version of the app available. " +
                    "Please press the button below to download the update.",
                    false, "alert", null,
                    "onboarding", null, "Go to Play Store",
                    null, null, null,
                    "Update", null);

            fragmentCoordinator.newFragment(OnboardingFragment.newInstance(
                    new OCVArgs(new SerialPair<>("popupObject", obj),
                            new SerialPair<>("toolbar", false),
                            new SerialPair<>("showForcedUpdatePopup", true)), this)
            );
            return;
        }
        List<PopupObject> popups = parser.getAppManifest().getLaunchPopups();
        // Only the first popup's type decides whether launch popups are shown, and the "normal"
        // type skips them. overrideLaunchPopup stops the popup from reopening after the user moves
        // past it.
        if (popups != null && !popups.isEmpty()
                && !popups.get(0).getPopupType().equals("normal") && !overrideLaunchPopup) {
            //Only show popup once
            if (popups.get(0).getPopupShowOnce()) {
                //Skip if this is already marked as done
                if (transactionCoordinator.load("OnboardingLaunchPopup", "hasShown") != null && (Boolean) transactionCoordinator.load("OnboardingLaunchPopup", "hasShown")) {
                    //Check if app is supposed to load to a specific feature or page first
                    if (!isNullOrEmpty(parser.getAppManifest().getOpenToFeature())) {
                        openToFeature(parser.getAppManifest().getOpenToFeature());
                    } else {
                        if (parser.getAppManifest() == null || parser.getAppManifest().getTabBar() == null) {
                            fragmentCoordinator.newFragment(ManifestFragment.newInstance(this, new OCVArgs(new SerialPair<>("toolbar", false), new SerialPair<>("ads", true),
                                    new SerialPair<>("adFeed", parser.getAppManifest() != null ? parser.getAppManifest().getAdsFeed() : null))));
                        } else {
                            fragmentCoordinator.newFragment(ManifestTabFragment.newInstance(this, new OCVArgs(new SerialPair<>("toolbar", false), new SerialPair<>("ads", true),
                                    new SerialPair<>("adFeed", parser.getAppManifest() != null ? parser.getAppManifest().getAdsFeed() : null))));
                        }
                    }
                    ocvSetup(pushConfigRegister);
                    built = true;
                    return;
                } else {
                    // Returns without ocvSetup. Setup runs later, when proceedFromLaunchPopup
                    // calls openManifest again with the override set.
                    fragmentCoordinator.newFragment(LaunchPopupOnboardingFragment.newInstance(new OCVArgs(
                            new SerialPair<>("popups", parser.getAppManifest().getLaunchPopups()),
                            new SerialPair<>("toolbar", false)), this));
                    return;
                }
            } else {
                fragmentCoordinator.newFragment(LaunchPopupOnboardingFragment.newInstance(new OCVArgs(
                        new SerialPair<>("popups", parser.getAppManifest().getLaunchPopups()),
                        new SerialPair<>("toolbar", false)), this));
                return;
            }
        }
        //Check if app is supposed to load to a specific feature or page first
        if (!isNullOrEmpty(parser.getAppManifest().getOpenToFeature())) {
            openToFeature(parser.getAppManifest().getOpenToFeature());
        } else {
            if (parser.getAppManifest() == null || parser.getAppManifest().getTabBar() == null) {
                fragmentCoordinator.newFragment(ManifestFragment.newInstance(this, new OCVArgs(new SerialPair<>("toolbar", false), new SerialPair<>("ads", true),
                        new SerialPair<>("adFeed", parser.getAppManifest() != null ? parser.getAppManifest().getAdsFeed() : null))));
            } else {
                fragmentCoordinator.newFragment(ManifestTabFragment.newInstance(this, new OCVArgs(new SerialPair<>("toolbar", false), new SerialPair<>("ads", true),
                        new SerialPair<>("adFeed", parser.getAppManifest() != null ? parser.getAppManifest().getAdsFeed() : null))));
            }
        }
        // Runs on every successful open, so push channel registration follows whatever
        // pushConfigRegister is set to at that moment.
        ocvSetup(pushConfigRegister);
        built = true;
    }

    /**
     * Open a specific feature from the manifest features.
     * @param customFeature key of the feature to open.
     */
    protected void openToFeature(String customFeature) {
        //Navigation is not shown for allInOnePublic clients
        boolean showNav = !isAllInOnePublic;
        //Fetch a FeatureObject for the custom feature that was detected
        FeatureObject feature = parser.getAppManifest().getFeatures().get(customFeature);
        //Fetch the fully built fragment that holds this feature
        fragmentCoordinator.newFragment(ManifestActionRunner.Companion.getInstance(this).getFragmentFromFeature(feature, parser.getAppManifest(), showNav));
    }

    /**
     * Handle the allInOnePublic key from the login fragment. This delegate is required as it is
     * used in multiple cases including manual entry, caching, and scanning.
     * @param key the value that was checked
     * @param department the department that is associated with the key that may or may not be present
     */
    public void allInOneLogin(String key, AllInOneDepartment department) {
        startLoading();
        ReturnDelegate<String> loginCheck = new ReturnDelegate<String>() {
            @Override
            public void receive(String value) {
                runOnUiThread(() -> {
                    displayToast("Successfully logged in, please wait.");
                    // The analytics name is the key with "|menu" appended, for example "abc"
                    // becomes "abc|menu".
                    AnalyticsManager.openFeature(key + "|menu");
                    appColor = Color.parseColor(parser.getAppManifest().getPrimaryHex());
                    setTheme();
                    if (!isNullOrEmpty(parser.getAppManifest().getIOSStatusBarBackgroundHex())) {
                        setStatusBarColor(Color.parseColor(parser.getAppManifest().getIOSStatusBarBackgroundHex()));
                    }
                    // Stored before openManifestAfterPin so the rebuilt home screen sees the
                    // selected department.
                    currentDepartment = department;
                    // Read on the next start, which logs in with it.
                    transactionCoordinator.cache("manifest", "allInOnePublicKey", key);

                    openManifestAfterPin.execute();
                });
            }

            @Override
            public void error(String error) {
                runOnUiThread(() -> {
                    stopLoading();
                    displayToast("Could not verify the key. Please try again.");
                    // A cached key is checked before any screen is open.
                    if (fragmentCoordinator.getFragStack().isEmpty()) {
                        openAllInOneFragment(isAllInOnePublicNoSearch);
                    }
                });
            }
        };
        parser.parseAllInOneLogin(key, loginCheck);
    }

    /**
     * Attach a push channel name to a department object. This looks up the cached registration
     * matching the department ID, creating a new one if none exists.
     * @param dept AllInOneDepartment object to be parsed
     * @param name String name of the push channel that needs to be linked to a registered topic in the push
     *             service.
     */
    public void attachPushChannelNameToDepartment(AllInOneDepartment dept, String name) {
        // A null department is ignored and nothing is cached.
        if (dept == null) {
            return;
        }
        List<AllInOnePublicPushConfig> pushConfigList = (List<AllInOnePublicPushConfig>) transactionCoordinator
                .load("AllInOnePublic", "CachedPushRegistrations");

        if (pushConfigList == null) {
            pushConfigList = new ArrayList<>();
        }

        // Entries are matched by department ID. This method only adds an entry when none matches,
        // so it keeps at most one entry per ID.
        AllInOnePublicPushConfig registration = pushConfigList.stream()
                .filter(config -> config.getDepartmentID().equals(dept.getId()))
                .findAny().orElse(null);

        if (registration == null) {
            // New entries start unregistered. addPushRegistration is what marks them registered
            // and subscribes.
            pushConfigList.add(new AllInOnePublicPushConfig(dept.getId(), name, false));
        } else {
            registration.setPushChannelName(name);
        }

        // The whole list is cached again so both added and changed entries are stored.
        transactionCoordinator.cache("AllInOnePublic", "CachedPushRegistrations",
                pushConfigList);
    }

    /**
     * Register the push channel of an allInOnePublic department if a cached registration for it exists
     * @param dept the department of allInOne to check if they are present and their subscriptions, which are cached.
     */
    public void addPushRegistration(AllInOneDepartment dept) {
        if (dept == null) {
            return;
        }
        List<AllInOnePublicPushConfig> pushConfigList = (List<AllInOnePublicPushConfig>) transactionCoordinator
                .load("AllInOnePublic", "CachedPushRegistrations");

        if (pushConfigList == null) {
            pushConfigList = new ArrayList<>();
        }

        AllInOnePublicPushConfig registration = pushConfigList.stream()
                .filter(config -> config.getDepartmentID().equals(dept.getId()))
                .findAny().orElse(null);

        // Needs an entry created earlier by attachPushChannelNameToDepartment. Without one the
        // user only sees an error toast.
        if (registration != null) {
            registration.setRegistered(true);
            dept.isPushRegistered().setValue(true);

            List<String> pushList = new ArrayList<>(Collections.singletonList(registration.getPushChannelName()));
            Push3Handler.registerHiddenChannelList(this, pushList);
        } else {
            displayToast("There was an error registering for the channel");
        }
        // Cached again even when no entry matched.
        transactionCoordinator.cache("AllInOnePublic", "CachedPushRegistrations",
                pushConfigList);
    }

    /**
     * Utility for building a single-feature toolbar, placing the settings widget in the right
     * toolbar spot when it is shown.
     * @param mAct CoordinatorActivity to populate the widget data in the toolbar.
     * @param title String title of the toolbar if required
     */
    public void setSingleFeatureToolbar(CoordinatorActivity mAct, String title) {
        setToolbar(title, null, false);
        RelativeLayout toolbar_relative = findViewById(R.id.toolbar_relative);
        ImageView toolbar_icon = findViewById(R.id.toolbar_icon);
        View toolbar_right = findViewById(R.id.toolbar_right);
        //If the toolbar right icon is shown, populate that spot with the matching widget
        if (toolbar_right.getVisibility() == View.VISIBLE) {
            builder.setActivity(this);
            toolbar_relative.addView(
                    ManifestBuilder.buildSettingsWidget(
                            mAct,
                            getManifest().getPrimaryHex(),
                            toolbar_icon,
                            21,
                            15
                    )
            );
            toolbar_right.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles push opening from a cold push notification.
     * This will pass any cold push notification data and calls onNewIntent() to handle push services.
     */
    public void handlePush() {
        // A cold start with no extras is left alone, because onCreate has already built.
        if (getIntent() != null && getIntent().getExtras() != null) {
            onNewIntent(getIntent());
        }
    }

    /**
     * Remove all fragments from the stack and open the login fragment
     */
    public void rebuild() {
        // Requires a login block in the manifest, because openLoginFragment reads its pinID.
        built = false;
        //Remove all fragments in the stack
        while (fragmentCoordinator.getFragStack().size() != 0) {
            fragmentCoordinator.popBackStackNoClose();
        }
        openLoginFragment();
    }

    /**
     * Remove all fragments from the stack and rebuild from the main builder; parse again to get
     * new changes if any
     */
    public void rebuildNewManifest() {
        // Unblocking first lets the loading indicator show, then blocking keeps other changes from
        // hiding it during the reset.
        unblockLoadingChanges();
        startLoading();
        blockLoadingChanges();
        built = false;
        //Remove all fragments in the stack
        while (fragmentCoordinator.getFragStack().size() != 0) {
            fragmentCoordinator.popBackStackNoClose();
        }
        // Push registrations are removed before the manifest is parsed again.
        Push3Handler.deregisterOnSignout(this);
        parseManifest(null);
        unblockLoadingChanges();
        stopLoading();
    }

    /**
     * Applies the chosen appearance mode and reopens the manifest.
     *
     * @param viewMode weather forecast view mode
     */
    public void rebuildWeather(AppearanceUnits viewMode) {
        // By default one fragment stays at the bottom of the stack. With the tab bar redirect flag
        // set, the stack is emptied and a full manifest load is forced.
        int size = 1;
        switch (viewMode) {
            case LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

            case AUTO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                break;

            case SYSTEM:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        built = false;

        if (transactionCoordinator.load("Weather", "InitialRedirectTabbar") != null && (boolean) transactionCoordinator.load("Weather","InitialRedirectTabbar")) {
            transactionCoordinator.cache("Login", "ForceLoadManifest", true);
            size = 0;
        }

        //Remove fragments in the stack down to the kept size
        while(fragmentCoordinator.getFragStack().size() > size) {
            fragmentCoordinator.popBackStackNoClose();
        }
        openManifest();
    }

    public void safeClose() {
        built = false;
        transactionCoordinator.cache("Amplify", "Configured", true);
    }

    /**
     * Closes the launch popup when the user clicks the close or continue button; this
     * proceeds forward to the main manifest
     */
    public void proceedFromLaunchPopup() {
        //Remove all fragments in the stack
        while (fragmentCoordinator.getFragStack().size() != 0) {
            fragmentCoordinator.popBackStackNoClose();
        }
        // Stays set for the rest of this activity, so later calls to openManifest also skip launch
        // popups.
        overrideLaunchPopup = true;
        openManifest();
    }

    /**
     * Return the current language preferences as a language code or the device default
     *
     * @return the current language code
     */
    public String getLanguageCode() {
        // A cached language code is returned as is, without checking it against the manifest.
        String cacheString = (String) transactionCoordinator.load("Language", "currentLanguageCode");
        if (cacheString != null) {
            return cacheString;
        }
        String devLanguage = Locale.getDefault().getLanguage();
        // The device language is only used if the manifest lists it, and only es, fr and it are
        // returned as such. For example, a listed "de" still gives "en".
        if (getManifest() == null || getManifest().getLanguages() == null || !getManifest().getLanguages().contains(devLanguage)) {
            return "en";
        }
        if (devLanguage.equals(new Locale("es").getLanguage())) {
            return "es";
        } else if (devLanguage.equals(new Locale("fr").getLanguage())) {
            return "fr";
        } else if (devLanguage.equals(new Locale("it").getLanguage())) {
            return "it";
        } else {
            return "en";
        }
    }

    public boolean isUserLoggedIn() {
        return loggedIn;
    }

    public MainManifestFeed getManifest() {
        return parser.getAppManifest();
    }
}
