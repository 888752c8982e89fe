/*
 * Hosts every screen and the shared services that screens reach through mAct. onCreate builds the
 * transaction, fragment, API, permission and location coordinators once, and screens use them
 * along with the toolbar, loading and theme helpers kept here. blockLoadingChanges freezes the
 * loading view, so later startLoading and stopLoading calls leave it as it is. ocvSetup ends
 * start-up: it hides the loading view, shows the toolbar and, when asked, registers again the push
 * channels stored in the transaction cache. Back presses walk down the fragment stack and finish
 * the activity only from its last screen.
 */
package com.norvario.core.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.norvario.core.R;
import com.norvario.core.coordinators.ApiCoordinator;
import com.norvario.core.coordinators.FragmentCoordinator;
import com.norvario.core.coordinators.LocationCoordinator;
import com.norvario.core.coordinators.PermissionCoordinator;
import com.norvario.core.coordinators.TransactionCoordinator;
import com.norvario.core.features.all_in_one.AllInOnePublicPushConfig;
import com.norvario.core.features.push_3.Push3Handler;
import com.norvario.core.transactions.ExtraLifecycleDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's frame: a toolbar, a loading view and a container of screens, with the coordinators
 * that the screens use for caching, navigation, requests, permissions and location.
 */
public class CoordinatorActivity extends AppCompatActivity {

    /**
     * Built in onCreate and null before it. Each coordinator gets this activity as its context,
     * except the API one, which takes none.
     */
    public TransactionCoordinator transactionCoordinator;
    public FragmentCoordinator fragmentCoordinator;
    public ApiCoordinator apiCoordinator;
    public PermissionCoordinator permissionCoordinator;
    public LocationCoordinator locationCoordinator;

    /** Screens that want lifecycle events the activity does not handle itself. */
    public List<ExtraLifecycleDelegate> extraLifecycleDelegates = new ArrayList<>();

    /**
     * Starts as R.color.primary. setAppColor only stores a new value, so setTheme must run
     * afterwards to repaint the toolbar.
     */
    public int appColor;

    /** Black or white, whichever reads on appColor. */
    public String contrastColorHex = "#FFFFFF";

    private boolean loadingBlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every start builds its screens again from the manifest, so none are restored here.
        super.onCreate(null);
        setContentView(R.layout.activity_coordinator);
        transactionCoordinator = new TransactionCoordinator(this);
        fragmentCoordinator = new FragmentCoordinator(this);
        apiCoordinator = new ApiCoordinator();
        permissionCoordinator = new PermissionCoordinator(this);
        locationCoordinator = new LocationCoordinator(this);
        appColor = ContextCompat.getColor(this, R.color.primary);
    }

    public void setAppColor(int color) {
        appColor = color;
    }

    /** Paints the toolbar with appColor and its title in the contrasting colour. */
    public void setTheme() {
        // Luminance above 0.5 gets black text. Pure white has luminance 1.0 and gets #000000,
        // while mid grey #808080, at about 0.22, gets #FFFFFF.
        contrastColorHex = isLightColor(appColor) ? "#000000" : "#FFFFFF";
        findViewById(R.id.toolbar_root).setBackgroundColor(appColor);
        ((TextView) findViewById(R.id.toolbar_title)).setTextColor(Color.parseColor(contrastColorHex));
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * @param title the toolbar's title
     * @param color the toolbar's colour, or null to keep it
     * @param showIcon whether the toolbar's icon shows
     */
    public void setToolbar(String title, Integer color, boolean showIcon) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
        if (color != null) {
            findViewById(R.id.toolbar_root).setBackgroundColor(color);
        }
        // INVISIBLE keeps the icon's space in the layout, unlike the GONE used for the loading
        // view.
        findViewById(R.id.toolbar_icon).setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
    }

    public void displayToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public void startLoading() {
        // startLoading and stopLoading check the same flag, so while it is set the loading view
        // keeps the visibility it had when blockLoadingChanges ran.
        if (!loadingBlocked) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }
    }

    public void stopLoading() {
        if (!loadingBlocked) {
            findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

    /** Until unblocked, startLoading and stopLoading change nothing. */
    public void blockLoadingChanges() {
        loadingBlocked = true;
    }

    public void unblockLoadingChanges() {
        loadingBlocked = false;
    }

    /** True under Robolectric, the host of the app's tests. */
    public boolean isTestRun() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * Ends loading and shows the toolbar once a screen is open.
     * @param registerPush register again the push channels cached as registered
     */
    @SuppressWarnings("unchecked")
    public void ocvSetup(boolean registerPush) {
        // This goes through the block check too, so a blocked loading view stays up even here.
        stopLoading();
        // The toolbar is shown whatever the current screen's usesToolbar says; that screen's next
        // onShown may hide it again.
        findViewById(R.id.toolbar_root).setVisibility(View.VISIBLE);
        if (!registerPush) {
            return;
        }
        // Reads the list cached under AllInOnePublic/CachedPushRegistrations. With nothing cached
        // the load gives null and no channel is registered.
        List<AllInOnePublicPushConfig> configs = (List<AllInOnePublicPushConfig>) transactionCoordinator
                .load("AllInOnePublic", "CachedPushRegistrations");
        if (configs != null) {
            List<String> channels = new ArrayList<>();
            // Only configs marked registered pass. Cached (d1, chA, true) and (d2, chB, false)
            // hand just [chA] to Push3Handler, which merges it into its own stored channel list.
            for (AllInOnePublicPushConfig config : configs) {
                if (config.getRegistered()) {
                    channels.add(config.getPushChannelName());
                }
            }
            Push3Handler.registerHiddenChannelList(this, channels);
        }
    }

    public int getDP(int dp) {
        // Scales by screen density and rounds: at density 2.75, 24 dp gives 66 pixels.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public boolean isLightColor(int color) {
        // ColorUtils.calculateLuminance gives relative luminance, from 0 for black to 1 for white.
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    public void hideKeyboard() {
        // With no focused view there is no window token to pass, so nothing is hidden.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Pops the screen stack; from the last screen, finishes the activity. */
    @Override
    public void onBackPressed() {
        // Popping the only screen would leave an empty container, so finishing takes its place.
        if (fragmentCoordinator.getFragStack().size() > 1) {
            fragmentCoordinator.popBackStackNoClose();
        } else {
            finish();
        }
    }
}
