/*
 * A process-wide singleton that starts the SDK with an app token and a context, builds the device,
 * network and event-queue helpers, loads a cached variation config and then fetches a fresh one.
 * It answers per-item variation requests from whichever config is current. Requests made before
 * any config exists are queued and replayed once a cached or fetched config is stored. Debug mode
 * follows the app's debuggable flag unless the start options force it. When debug mode is on, a
 * successful fetch connects the socket client, and returning to the foreground shows a
 * bottom-aligned chain of list dialogs that forces a variation by refetching the config with
 * override options. start must run first, because the other methods read the context and clients
 * it sets.
 */
package com.dortevia.sdk.managers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevia.sdk.ActivityLifecycleTracker;
import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.DorteviaCodeExperimentListener;
import com.dortevia.sdk.analytics.EventQueue;
import com.dortevia.sdk.datatypes.DeviceInfo;
import com.dortevia.sdk.datatypes.SafeJsonObject;
import com.dortevia.sdk.datatypes.VariationConfig;
import com.dortevia.sdk.network.NetworkClient;
import com.dortevia.sdk.network.NetworkClient.Environment;
import com.dortevia.sdk.network.SocketClient;
import com.dortevia.sdk.utils.CommonUtils;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.UiUtils;
import com.dortevia.sdk.utils.promises.DelayedTask;
import com.dortevia.sdk.utils.promises.DelayedTaskCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In start, the instance registers itself with AppStateMonitor as its foreground listener, so
 * onForeground runs each time the app comes back to the foreground.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DorteviaManager implements AppStateMonitor.ForegroundListener {

    /**
     * Created eagerly. The constructor is private, so every caller shares this one instance, and
     * its state lasts as long as the process.
     */
    private static final DorteviaManager instance = new DorteviaManager();

    private AppStateMonitor appStateMonitor;

    /**
     * These three stay null until start succeeds, so their getters return null before then; each
     * start call replaces them with new instances.
     */
    private NetworkClient networkClient = null;
    private DeviceInfo configStore = null;
    private EventQueue analyticsClient = null;
    private String appToken = null;
    /**
     * Set from the app's debuggable flag by updateDebugMode, or forced by a Boolean start option.
     */
    private boolean debugMode = false;
    /**
     * When this is already true at start, start skips registering the activity lifecycle tracker.
     */
    private boolean sessionStarted = false;
    /**
     * Ensures the initial debug-flag check runs only on the first start call.
     */
    private boolean initialized = false;
    private boolean sdkReady = false;
    /**
     * When false, start returns right after the options are parsed, fetchConfig does nothing, and
     * fetchVariation answers with a null baseline.
     */
    private boolean enabled = true;
    /**
     * Taken from a Boolean start option. While true, returning to the foreground never opens the
     * debug menu.
     */
    private boolean dialogsSuppressed = false;
    /**
     * Once a start option has forced debugMode, updateDebugMode stops recomputing it from the
     * debuggable flag.
     */
    private boolean overrideDebug = false;

    /**
     * Holds the start option value only when that value is a Date; otherwise it stays null.
     */
    private Date configDate = null;

    public String getAppToken() {
        return appToken;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Only has an effect when called before start, which reads it to decide on lifecycle tracker
     * registration.
     */
    public void setSessionStarted(boolean started) {
        sessionStarted = started;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The latest variation config, taken from the cache or the network. While it is null,
     * non-default fetchVariation calls are queued in pendingVariations.
     */
    private VariationConfig config = null;

    public static DorteviaManager getInstance() {
        return instance;
    }

    public VariationConfig getConfig() {
        return config;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    public DeviceInfo getConfigStore() {
        return configStore;
    }

    public EventQueue getAnalyticsClient() {
        return analyticsClient;
    }

    private Context context = null;

    public Context getContext() {
        return context;
    }

    /**
     * Set by setActivity and used as the Toast context in the debug menu, so it can be null.
     */
    private Activity activity = null;

    public Activity getActivity() {
        return activity;
    }

    private FragmentManager fragmentManager = null;

    /**
     * Does nothing when the same activity is passed again, so fragments are not rescanned on
     * repeated calls.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setActivity(Activity a) {
        if (a != activity) {
            // A failure to get the fragment manager is swallowed. A null activity throws here,
            // gets swallowed, and then leaves activity null with no fragment scan.
            try {
                bindFragmentManager(a.getFragmentManager());
            } catch (Exception e) {
            }

            activity = a;

            // Support fragments are scanned only for FragmentActivity instances whose support
            // fragment manager is non-null.
            if (a instanceof FragmentActivity && ((FragmentActivity) a).getSupportFragmentManager() != null) {
                FragmentTracker.getInstance().scanFragments((FragmentActivity) a);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void bindFragmentManager(FragmentManager fm) {
        fragmentManager = fm;
    }

    private DorteviaManager() {
        sdkReady = false;
    }

    /**
     * Start the framework with the provided app token.
     * This will fetch the variation data from the backend and
     * prepare the app for future interactions.
     *
     * @param c The context that is starting the framework.
     * @param appToken The app token for this app.
     * @param optionsDictionary The options dictionary for the sdk start.
     */
    public void start(Context c, String appToken, final Map<String, Object> optionsDictionary) {
        Log.d(StringCipher.decrypt(""), StringCipher.decrypt(""));

        // A null context or token returns before any field is touched, so state from an earlier
        // start stays in place.
        if (c == null || appToken == null) {
            Log.d(StringCipher.decrypt(""), StringCipher.decrypt(""));
            return;
        }

        // If the permission is missing, start logs a warning and stops before storing anything.
        if (!CommonUtils.hasPermission(c, StringCipher.decrypt(""))) {
            Log.w(StringCipher.decrypt(""),
                    StringCipher.decrypt(""));
            return;
        }
        Logger.logDebug(StringCipher.decrypt("") + appToken);
        // The context must be set before updateDebugMode runs below, because that method reads the
        // application info from it.
        this.appToken = appToken;
        this.context = c;
        this.configStore = new DeviceInfo(context);
        networkClient = new NetworkClient(context);
        analyticsClient = new EventQueue(context);

        // Persistent activity tracking watching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && !sessionStarted) {
            ActivityLifecycleTracker.register(c);
        }

        if (!this.initialized) {
            // Passing true sets debugMode from the debuggable flag without triggering a fetch.
            // Because this runs before the options are read, a debug option can still override it.
            updateDebugMode(true, null);
            // Enable debug mode by default in debug builds
            initialized = true;
        }

        // Optional Parameters. Set sane defaults.
        Environment env = Environment.DEFAULT;

        // Check if there are optional parameters to be set.
        if (optionsDictionary != null) {
            // Each option is applied only when its value has the expected type. A wrong type is
            // ignored without any message.
            Object debugLogEnabled = optionsDictionary.get(StringCipher.decrypt(""));

            // This overrides the calculation of environment-based debug.
            Object debugMode = optionsDictionary.get(StringCipher.decrypt(""));
            Object deferredDateObject = optionsDictionary.get(StringCipher.decrypt(""));
            Object suppressDialogsObject = optionsDictionary.get(StringCipher.decrypt(""));

            // The environment that the app is using.
            Object environment = optionsDictionary.get(StringCipher.decrypt(""));

            // Setting overrideDebug freezes this value against later updateDebugMode calls made
            // after config loads.
            if (debugMode != null && debugMode instanceof Boolean) {
                this.debugMode = (Boolean) debugMode;
                overrideDebug = true;
            }

            // Set the logging state.
            if (debugLogEnabled != null && debugLogEnabled instanceof Boolean) {
                Logger.getInstance().setEnabled((Boolean) debugLogEnabled);
            }

            // Set a date for the bin data to be fetched from.
            if (deferredDateObject != null && deferredDateObject instanceof Date) {
                configDate = (Date) deferredDateObject;
            }

            // Set the dialogs supression state.
            if (suppressDialogsObject != null && suppressDialogsObject instanceof Boolean) {
                dialogsSuppressed = (Boolean) suppressDialogsObject;
            }

            // Set the environment.
            if (environment != null && environment instanceof String) {
                String environmentString = (String) environment;
                // Two different strings map to LOCAL. Any string that matches none of the checks
                // leaves the environment at DEFAULT.
                if (environmentString.equals(StringCipher.decrypt("")) ||
                        environmentString.equals(StringCipher.decrypt(""))) {
                    env = Environment.LOCAL;
                } else if (environmentString.equals(StringCipher.decrypt(""))) {
                    env = Environment.STAGING;
                } else if (environmentString.equals(StringCipher.decrypt(""))) {
                    env = Environment.PRODUCTION;
                }
            }
        }

        // Verify that the SDK is enabled.
        if (!enabled) {
            return;
        }

        // Set the network client environment.
        networkClient.setEnvironment(env);

        // Create a final reference to the app token.
        final String token = new String(appToken);

        // Cached events are loaded before the app-open event is recorded further down.
        analyticsClient.loadCachedEvents();
        // A cached config is used only when its primary object carries the app id key and that id
        // matches this token. A mismatched cache is cleared, and a cache without the key is
        // ignored.
        DataCache.getInstance().loadConfig(new DataCache.DatatypeCallback() {
            @Override
            public void onDataLoaded(VariationConfig cachedConfig, Exception error) {
                if (error != null) {
                    Logger.logError(StringCipher.decrypt(""), error);
                } else if (cachedConfig != null) {
                    // Got some data. Check the app token.
                    JSONObject primary = cachedConfig.getPrimary();
                    if (primary != null && primary.has(StringCipher.decrypt(""))) {
                        try {
                            String appId = primary.getString(StringCipher.decrypt(""));
                            if (appId == null || token.equals(appId)) {
                                config = cachedConfig;
                                updateDebugMode(false, cachedConfig);
                                // Flushing after config is set means the replayed requests read
                                // the config instead of queueing themselves again.
                                flushPendingVariations();
                            } else {
                                DataCache.getInstance().clearConfig();
                            }
                        } catch (Exception e) {
                            Logger.logError(StringCipher.decrypt(""), e);
                        }
                    }
                }
            }
        });

        // Grab configs from the backend.
        fetchConfig(null, null);

        // Record an app open.
        getAnalyticsClient().recordEvent(StringCipher.decrypt(""));

        // Start tracking the app foreground state.
        appStateMonitor = new AppStateMonitor();
        // The monitor gets this listener first and the context second.
        appStateMonitor.register(this);
        appStateMonitor.register(c);
    }

    /**
     * Options are passed through to the config request, which is how applyOverride forces a
     * variation. The task is resolved or rejected when the request ends, but when the SDK is
     * disabled the method returns early and the task is never settled.
     */
    public void fetchConfig(Map<String, Object> optionsDictionary, final DelayedTask<?> task) {

        // Don't fetch any configs if we don't have to.
        if (!enabled) {
            return;
        }

        // Setup callbacks for the networking requests.
        networkClient.requestConfig(optionsDictionary, new NetworkClient.ConfigCallback() {

            @Override
            public void onSuccess(VariationConfig fetchedConfig) {
                // If we fetched the server's config file, we establish a connection.
                Logger.logDebug(StringCipher.decrypt(""));
                // Storing config before updateDebugMode and the flush lets queued requests read
                // the new data. A change in the debuggable result can start one more fetch from
                // updateDebugMode.
                config = fetchedConfig;
                updateDebugMode(false, fetchedConfig);
                flushPendingVariations();

                // The socket connection is opened only in debug mode, and it is attempted on every
                // successful fetch.
                if (debugMode) {
                    SocketClient.getInstance().connect();
                }

                if (task != null)
                    task.resolve();
            }

            @Override
            public void onFailure(Exception e) {
                Logger.logError(StringCipher.decrypt(""), e);
                if (task != null)
                    task.reject();
            }
        });
    }

    /**
     * Recomputes debugMode from FLAG_DEBUGGABLE unless an option forced it. For example, with the
     * flag set and debugMode false, valueChanged is true; on a non-initial call this refetches the
     * config. context must be non-null, so start must have run first.
     */
    public void updateDebugMode(boolean initialization, VariationConfig newConfig) {
        // Default isDebuggable to false
        boolean isDebuggable = false;
        if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            isDebuggable = true;
        }

        if(!overrideDebug) {
            boolean valueChanged = debugMode != isDebuggable;
            debugMode = isDebuggable;

            if (valueChanged && !initialization) {
                fetchConfig(null, null);
            }
        }
    }

    /**
     * Drops queued requests without calling their listeners.
     */
    public void clearPendingVariations(){
        pendingVariations.clear();
    }

    /**
     * Each entry holds an item name and its listener under two keys, added by fetchVariation while
     * config is null.
     */
    private List<Map<String, Object>> pendingVariations = new ArrayList<>();

    /**
     * Every caller sets config first, so the replayed fetchVariation calls never add to this list
     * while it is being iterated. The list is cleared only after all requests have been answered.
     */
    private void flushPendingVariations() {
        if (pendingVariations.size() > 0) {
            for (Map<String, Object> itemData : pendingVariations) {
                fetchVariation((String) itemData.get(StringCipher.decrypt("")), false, (DorteviaCodeExperimentListener) itemData.get(StringCipher.decrypt("")));
            }
            pendingVariations.clear();
        }
    }

    /**
     * Resolves one item against config. A listener that is given receives experimentVariation when
     * a variation listed in the config's items matches. Otherwise it receives baselineVariation
     * with the defaults map, which may be null. With defaultResponse true, a missing config
     * answers at once instead of queueing.
     */
    public void fetchVariation(String itemName, boolean defaultResponse, DorteviaCodeExperimentListener response) {
        // Normal checks. Exits early and reports the baseline where it can.
        if (!enabled) {
            if (response != null)
                response.baselineVariation(null);
            return;
        }

        if (itemName == null) {
            Logger.logError(StringCipher.decrypt(""));
            if (response != null)
                response.baselineVariation(null);
            return;
        }

        if (response == null) {
            Logger.logError(StringCipher.decrypt(""));
            return;
        }

        // No config yet, so the name and listener are queued until flushPendingVariations replays
        // them.
        if (config == null && !defaultResponse) {
            Map<String, Object> pendingData = new HashMap<>();
            pendingData.put(StringCipher.decrypt(""), itemName);
            pendingData.put(StringCipher.decrypt(""), response);
            pendingVariations.add(pendingData);
            return;
        }

        boolean hasFoundValue = false;

        Map<String, Object> variant = null;
        SafeJsonObject experimentData = null;
        String experimentId = null;
        SafeJsonObject variation = null;
        String variationId = StringCipher.decrypt("");
        JSONArray codeChanges = null;

        try {

            // Begin the parsing.
            // Get the item hash.
            if (config != null && config.getSecondary() != null)
                experimentData = (config.getSecondary().hasValue(itemName)) ? config.getSecondary().getObject(itemName) : null;

            // Build the variation.
            if (experimentData != null && config.getItems() != null) {

                experimentId = experimentData.getString(StringCipher.decrypt(""));

                // Get the code variables.
                if (experimentData.has(StringCipher.decrypt(""))) {
                    codeChanges = experimentData.getJSONArray(StringCipher.decrypt(""));
                }

                // Calculate the defaults at the same time.

                // Get the data object.
                SafeJsonObject defaults = experimentData.getObject(StringCipher.decrypt(""));
                // These defaults become the map handed to baselineVariation when no variation
                // wins.
                if (defaults != null && defaults.hasValue(StringCipher.decrypt(""))) {
                    variant = buildVariables(defaults.getJSONObject(StringCipher.decrypt("")), codeChanges);
                }

                JSONArray experimentVariations = ((experimentData.hasValue(StringCipher.decrypt("")))
                        ? experimentData.getJSONArray(StringCipher.decrypt("")) : null);

                // Verify we have a variations array.
                if (experimentVariations != null) {
                    // Compare to see which one has a valid variation setup.
                    for (int i = 0; i < experimentVariations.length(); i++) {
                        SafeJsonObject v = new SafeJsonObject(experimentVariations.getJSONObject(i));
                        if (v != null && v.hasValue(StringCipher.decrypt("")) &&
                                CommonUtils.jsonContains(config.getItems(), v.getString(StringCipher.decrypt("")))) {
                            variation = v;
                            variationId = variation.getString(StringCipher.decrypt(""));
                            break;
                        }
                    }
                }

                // Now we have the winning variation. Apply it!
            } else if (experimentData != null) {
                // We have experiment data but no items data; falls back to the baseline.
                Logger.logDebug(StringCipher.decrypt("")
                        + itemName + StringCipher.decrypt(""));
            }

            if (variation != null) {

                // Get the data object.
                SafeJsonObject variationData = ((variation.hasValue(StringCipher.decrypt(""))) ? variation.getObject(StringCipher.decrypt("")) : null);
                String optionName = variation.getString(StringCipher.decrypt(""));

                if (optionName != null) {
                    Logger.logDebug(StringCipher.decrypt("") + optionName
                            + StringCipher.decrypt("") + itemName);
                    // A variation with no data object still gets an empty map here, because
                    // buildVariables returns an empty map for null input.
                    response.experimentVariation(optionName, buildVariables(variationData, codeChanges));
                    hasFoundValue = true;

                    // Records an exposure event keyed by the experiment id with the variation id
                    // as its value.
                    if (experimentId != null && variationId != null) {
                        analyticsClient.recordEventWithValue(experimentId, variationId);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.logError(StringCipher.decrypt(""), e);
        } finally {
            // This also runs after a JSONException, so the listener is still answered. variant
            // stays null if parsing failed before the defaults were built.
            if (!hasFoundValue) {
                Logger.logDebug(StringCipher.decrypt("")
                        + itemName);
                response.baselineVariation(variant);
                if (experimentId != null && variationId != null) {
                    analyticsClient.recordEventWithValue(experimentId, variationId);
                }
            }
        }
    }

    /**
     * For each code change, copies variationData[variable name] into the result under that
     * change's identifier. If a change carries the variable name v and the identifier k, and the
     * data maps v to x, the result gets k mapped to x. Changes missing either field, or whose
     * variable name is absent from the data, are skipped, and a repeated identifier keeps the last
     * value.
     */
    private Map<String, Object> buildVariables(JSONObject variationData, JSONArray codeChanges) throws JSONException {
        Map<String, Object> variantData = new HashMap<>();
        // Nothing to map without code variables or data.
        if (variationData == null || codeChanges == null) {
            return variantData;
        }
        for (int i = 0; i < codeChanges.length(); i++) {
            SafeJsonObject codeChangeObject = new SafeJsonObject(codeChanges.getJSONObject(i));
            String variableName = ((codeChangeObject.hasValue(StringCipher.decrypt(""))) ? codeChangeObject.getString(StringCipher.decrypt("")) : null);
            String identifier = ((codeChangeObject.hasValue(StringCipher.decrypt(""))) ? codeChangeObject.getString(StringCipher.decrypt("")) : null);
            if (variableName != null && identifier != null) {
                if (variationData.has(variableName)) {
                    variantData.put(identifier, variationData.get(variableName));
                }
            }
        }
        return variantData;
    }

    /**
     * Custom override for our overlay banner.
     */
    public void applyOverride(final String variableName, final String valueName, final String experimentName, final String variationName) {

        // Build the callback dictionary.
        Map<String, Object> options = new HashMap<>();
        options.put(StringCipher.decrypt(""), variableName);
        options.put(StringCipher.decrypt(""), valueName);

        // We need to fetch the configs before we pull down the variable assignments.
        DelayedTask<Object> delayedTask = new DelayedTask<>();

        // Once we finish refreshing the variables in the config, update the overlay.
        delayedTask.addCallback(new DelayedTaskCallback<Object>() {
            @Override
            public void onComplete() {
                OverlayBannerManager.getInstance().updateText(experimentName, variationName);
                VariationOverrideManager.getInstance().setVariation(variationName);
                super.onComplete();
            }
        });

        // Finalize everything.
        DorteviaManager.getInstance().fetchConfig(options, delayedTask);
    }

    /**
     * Drops the forced variation and fetches the config again without override options.
     * The dashboard's "clear override" calls it with no variable and no value.
     */
    public void setOverride(String variableName, String valueName) {
        // The forced variation is cleared before refetching, so the override manager no longer
        // holds it while the plain config loads.
        VariationOverrideManager.getInstance().setVariation(null);
        fetchConfig(null, null);
    }

    @Override
    @SuppressLint("NewApi")
    public void onForeground() {
        Logger.logDebug(StringCipher.decrypt(""));
        // The menu opens only in debug mode, when dialogs are not suppressed, and when none of the
        // three menu dialogs is already showing, so repeated foregrounding cannot stack menus.
        if(!isDialogShowing() && !dialogsSuppressed && isDebugMode()){
            showDebugMenu();
        }
    }

    /**
     * These hold the three menu levels as fields, so dismissDialogs, isDialogShowing and the
     * back-key handler can reach them after creation.
     */
    AlertDialog rootDialog, variationsDialog, experimentDialog;

    public void showDebugMenu() {

        // run on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Index 0 of this array is handled by case 0 of the switch below and index 1 by
                // case 1.
                String[] menuItems = new String[]{StringCipher.decrypt(""), StringCipher.decrypt("")};

                rootDialog = UiUtils.createListDialog(StringCipher.decrypt(""), menuItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Browsing needs a config. Without one, the menu shows a centered
                                // toast instead.
                                if (config != null) {
                                    variationsDialog = UiUtils.createListDialog(StringCipher.decrypt(""), config.getOptionStrings(true), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dia, final int i) {

                                            // Position i picks the option, and the dialog lists
                                            // that option's sub-option values.
                                            experimentDialog = UiUtils.createListDialog(StringCipher.decrypt(""), config.getSubOptionValues(i), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int j) {
                                                    // Looks up the option by the same position i chosen
                                                    // in the first dialog, so this depends on
                                                    // getOptionStrings listing options in the order of
                                                    // getOptions.
                                                    String optionName = ((JSONObject) config.getOptions().opt(i)).optString(StringCipher.decrypt(""));

                                                    JSONObject optionObject = config.findOption(optionName);
                                                    String valueName = experimentDialog.getListView().getItemAtPosition(j).toString();
                                                    JSONObject child = config.findChild(optionObject, valueName);

                                                    // For one particular value name, the name itself is
                                                    // sent as the value; otherwise the matching child's
                                                    // field is sent. The names go in swapped order, so
                                                    // the banner gets the value name first and the
                                                    // override manager stores the option name.
                                                    applyOverride(optionObject.optString(StringCipher.decrypt("")), valueName.equals(StringCipher.decrypt("")) ? valueName : child.optString(StringCipher.decrypt("")), valueName, optionName);
                                                }
                                            }).create();

                                            // Back returns to the variations dialog. The handler
                                            // returns true for every key, so this dialog consumes
                                            // all key events.
                                            experimentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override
                                                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                        experimentDialog.dismiss();
                                                        variationsDialog.show();
                                                    }
                                                    return true;
                                                }
                                            });

                                            experimentDialog.show();
                                            variationsDialog.dismiss();
                                            UiUtils.setDialogGravity(experimentDialog, Gravity.BOTTOM);
                                        }
                                    }).create();

                                    // Dismissing before showing re-shows the dialog from a clean
                                    // state, and the root menu is closed once the next level is
                                    // visible.
                                    variationsDialog.dismiss();
                                    variationsDialog.show();
                                    rootDialog.dismiss();
                                    UiUtils.setDialogGravity(variationsDialog, Gravity.BOTTOM);
                                } else {
                                    try {
                                        Toast toast = Toast.makeText(activity, StringCipher.decrypt(""), Toast.LENGTH_LONG);
                                        // The toast's message view is centered only if it can be
                                        // found. Any exception, including one from a null
                                        // activity, is swallowed, so no toast appears.
                                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                        if (v != null) {
                                            v.setGravity(Gravity.CENTER);
                                        }
                                        toast.show();
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            // Clearing hides the banner, refetches without override options and
                            // drops the queued requests. The forced variation in the override
                            // manager is not reset here.
                            case 1:
                                OverlayBannerManager.getInstance().hide();
                                DorteviaManager.getInstance().fetchConfig(null, null);
                                OverlayBannerManager.getInstance().setVisible(false);
                                pendingVariations.clear();
                        }
                    }
                }).create();

                // Gravity is set before showing. The dismiss call makes show start fresh on a
                // dialog that was just created.
                UiUtils.setDialogGravity(rootDialog, Gravity.BOTTOM);
                rootDialog.dismiss();
                rootDialog.show();
            }
        });
    }

    /**
     * Null-safe, and only dialogs that are currently showing are dismissed.
     */
    public void dismissDialogs() {
        if (rootDialog != null && rootDialog.isShowing()) {
            rootDialog.dismiss();
        }

        if (variationsDialog != null && variationsDialog.isShowing()) {
            variationsDialog.dismiss();
        }

        if (experimentDialog != null && experimentDialog.isShowing()) {
            experimentDialog.dismiss();
        }
    }

    /**
     * True if any of the three menu levels is showing; UiUtils handles the null checks.
     */
    private boolean isDialogShowing() {
        return UiUtils.isDialogShowing(rootDialog) || UiUtils.isDialogShowing(variationsDialog)
                || UiUtils.isDialogShowing(experimentDialog);
    }
}
