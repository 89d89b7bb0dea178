/*
 * Keeps one shared socket.io connection and turns server events into actions in the app: sending
 * user details, showing and dismissing a confirmation dialog, and applying or clearing a variation
 * override with its banner. connect must run first; it builds the socket from the network client's
 * URL and registers seven handlers whose event names come from KeyedStringDecoder.decrypt.
 * Handlers run as socket callbacks, so dialog creation is posted to the main looper, and
 * alertDialog is the state they share with the UI. emitWithSession answers a confirmed dialog over
 * the same socket.
 */
package com.dortevia.sdk.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.dortevia.sdk.datatypes.VariationConfig;
import com.dortevia.sdk.managers.OverlayBannerManager;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {

    /**
     * Created when the class loads; every caller shares this socket and its dialog state.
     */
    private static final SocketClient INSTANCE = new SocketClient();

    public static SocketClient getInstance() {
        return INSTANCE;
    }

    /**
     * Set by connect; once it is non-null, later connect calls do nothing.
     */
    private Socket socket = null;
    /**
     * Holds the prefixed value last sent by sendUserInfo; one handler resets it to null.
     */
    private String sessionKey = null;

    private SocketClient() {}

    /**
     * Creates the socket, registers its event handlers and connects. Does nothing once a socket exists.
     */
    public void connect() {

        // The URL is fetched on every call, even when a socket already exists.
        String socketUrl = DorteviaManager.getInstance().getNetworkClient().getSocketUrl();

        if (socket == null) {
            // On a malformed URL the error is logged and socket stays null, so a later connect
            // tries again.
            try {socket = IO.socket(socketUrl);} catch (URISyntaxException e) {Logger.logError(KeyedStringDecoder.decrypt(""), e); return;}

            // Each on call returns the same socket, so the seven handlers chain onto one object,
            // all registered before connect is called below.
            socket
                    .on(KeyedStringDecoder.decrypt(""), new Emitter.Listener() {
                        public void call(Object... args) {
                            Logger.logDebug(KeyedStringDecoder.decrypt(""));
                            // sendUserInfo checks the socket and the user details itself, so this
                            // handler needs no checks.
                            sendUserInfo();
                        }
                    })

                    .on(KeyedStringDecoder.decrypt(""), new Emitter.Listener() {
                        public void call(Object... args) {
                            Logger.logDebug(KeyedStringDecoderAlt.decrypt(""));
                            // sendUserInfo sets this again on its next send.
                            sessionKey = null;
                        }
                    })

                    .on(KeyedStringDecoder.decrypt(""), new Emitter.Listener() {
                        public void call(Object... args) {
                            Logger.logError(KeyedStringDecoder.decrypt(""), (Exception) args[0]);
                        }
                    })

                    .on(KeyedStringDecoder.decrypt(""), new Emitter.Listener() {
                        public void call(Object... args) {
                            // showAlert ignores the payload while the SDK is disabled, when there
                            // is no context, or while a dialog already exists.
                            JSONObject confirm = (JSONObject) args[0];
                            Logger.logDebug(KeyedStringDecoder.decrypt("") + confirm.toString());
                            showAlert(confirm);
                        }
                    })

                    .on(KeyedStringDecoder.decrypt(""), new Emitter.Listener() {
                        public void call(Object... args) {
                            JSONObject clientObject = (JSONObject) args[0];
                            Logger.logDebug(KeyedStringDecoder.decrypt("") + clientObject.toString());
                            // The dialog closes only when the payload's field matches the active
                            // configuration, but the banner is hidden in every case.
                            dismissMatchingAlert(clientObject);
                            OverlayBannerManager.getInstance().hide();
                        }
                    })

                    .on(KeyedStringDecoder.decrypt(""), new Emitter.Listener() {
                        public void call(Object... args) {
                            // A missing payload skips the override and leaves the banner as it is.
                            if (args[0] == null) return;

                            Logger.logDebug(KeyedStringDecoder.decrypt(""));
                            JSONObject clientObj = (JSONObject) args[0];

                            // The third argument comes from one field when the object has it and
                            // from another field otherwise; the fourth comes from a field of a
                            // nested object.
                            DorteviaManager.getInstance().applyOverride(
                                    clientObj.optString(KeyedStringDecoder.decrypt("")),
                                    clientObj.optString(KeyedStringDecoder.decrypt("")),
                                    clientObj.has(KeyedStringDecoder.decrypt(""))?
                                            clientObj.optString(KeyedStringDecoder.decrypt("")) :
                                            clientObj.optString(KeyedStringDecoder.decrypt("")),
                                    clientObj.optJSONObject(KeyedStringDecoder.decrypt("")).optString(KeyedStringDecoder.decrypt(""))
                            );
                            // The banner is marked visible only after the override is applied.
                            OverlayBannerManager.getInstance().setVisible(true);
                        }
                    })
                    .on(KeyedStringDecoder.decrypt(""), new Emitter.Listener() {
                        public void call(Object... args) {
                            // Undoes the override path in order: hides the banner, clears the
                            // override with nulls, marks the banner invisible and drops pending
                            // variations.
                            OverlayBannerManager.getInstance().hide();
                            DorteviaManager.getInstance().setOverride(null, null);
                            OverlayBannerManager.getInstance().setVisible(false);
                            DorteviaManager.getInstance().clearPendingVariations();
                        }
                    });
            Logger.logDebug(KeyedStringDecoder.decrypt("")+socketUrl);
            socket.connect();
        }
    }

    /**
     * Prefixes one field of the user details, writes it back into the map returned by toMap, emits
     * the whole map as one JSON object and keeps the prefixed value in sessionKey. Does nothing
     * when the socket is missing, the map is null or the map lacks that field.
     */
    private void sendUserInfo() {
        Map userInfo = DorteviaManager.getInstance().getConfigStore().toMap();

        if (socket != null && userInfo != null && userInfo.containsKey(KeyedStringDecoder.decrypt(""))) {
            String sessionString = KeyedStringDecoder.decrypt("")+userInfo.get(KeyedStringDecoder.decrypt(""));
            userInfo.put(KeyedStringDecoder.decrypt(""), sessionString);
            socket.emit(KeyedStringDecoder.decrypt(""), new Object[] {new JSONObject(userInfo)});
            sessionKey = sessionString;
            Logger.logDebug(KeyedStringDecoder.decrypt("")+sessionKey);
        }
    }

    /**
     * Read and written from socket callbacks as well as the main thread, hence volatile; non-null
     * while a dialog exists.
     */
    private volatile AlertDialog alertDialog = null;
    private void showAlert(final JSONObject confirm) {
        final DorteviaManager sdkManager = DorteviaManager.getInstance();
        if (sdkManager.isEnabled() && sdkManager.getContext() != null && confirm != null) {
            // Avoids posting when a dialog exists. run repeats the check on the main thread,
            // because several posts can queue before the first dialog is stored.
            if (alertDialog == null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable alertRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null) return;

                        AlertDialog.Builder builder = new AlertDialog.Builder(DorteviaManager.getInstance().getActivity());
                        builder.setTitle(KeyedStringDecoder.decrypt(""));
                        String alertMessage = null;

                        try {
                            // If the field is missing, the error is logged and the dialog is still
                            // shown, without a message.
                            alertMessage = confirm.getString(KeyedStringDecoder.decrypt(""));
                        } catch (JSONException e) {
                            Logger.logError(KeyedStringDecoder.decrypt(""), e);
                        }

                        if (alertMessage != null) {
                            builder.setMessage(KeyedStringDecoder.decrypt("") + alertMessage);
                        }

                        // Cancelling and both buttons all end in clearDialog, so a later event can
                        // show a new dialog.
                        builder.setCancelable(true);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                clearDialog();
                            }
                        });
                        builder.setPositiveButton(KeyedStringDecoder.decrypt(""), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the positive button sends the confirmation back.
                                emitWithSession(confirm);
                                dialog.cancel();
                                clearDialog();
                            }
                        });
                        builder.setNegativeButton(KeyedStringDecoder.decrypt(""), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                clearDialog();
                            }
                        });

                        // Stored so queued runs return early and dismissMatchingAlert can find
                        // this dialog.
                        alertDialog = builder.create();
                        alertDialog.show();
                    }
                };
                mainHandler.post(alertRunnable);
            }
        }
    }

    private void clearDialog(){alertDialog = null;}

    /**
     * Sends a copy of confirm with the active variation's name added, only when a configuration
     * with a name exists.
     */
    private void emitWithSession(final JSONObject confirm) {
        VariationConfig variationConfig = DorteviaManager.getInstance().getConfig();
        if(variationConfig != null && variationConfig.getName() != null && confirm != null){
                Logger.logDebug(KeyedStringDecoderAlt.decrypt(""));
                JSONObject withSession = null;

                try {
                    // Parsing the string form gives a separate object, so the put below leaves the
                    // caller's confirm unchanged.
                    withSession = new JSONObject(confirm.toString());
                    withSession.put(KeyedStringDecoderAlt.decrypt(""), variationConfig.getName());
                } catch (JSONException e) {
                    Logger.logError(KeyedStringDecoderAlt.decrypt(""), e);
                    withSession = null;
                }
                if(withSession != null){
                    socket.emit(KeyedStringDecoderAlt.decrypt(""), new Object[] {withSession});
                }
                Logger.logDebug(KeyedStringDecoderAlt.decrypt("") + withSession.toString());
        }
    }

    /**
     * Dismisses only when the incoming field and the primary configuration's field both exist and
     * are equal. If the first read throws, the second is skipped; with no configuration or no
     * primary object, nothing is dismissed.
     */
    private void dismissMatchingAlert(final JSONObject clientObj) {
        if (clientObj != null) {
            if(alertDialog != null){
                final VariationConfig config = DorteviaManager.getInstance().getConfig();
                String sessionKey1 = null;
                String sessionKey2 = null;

                try {
                    sessionKey1 = clientObj.getString(KeyedStringDecoderAlt.decrypt(""));
                    if (config != null && config.getPrimary() != null) {
                        sessionKey2 = config.getPrimary().getString(KeyedStringDecoderAlt.decrypt(""));
                    }
                } catch (JSONException e) {
                    Logger.logError(KeyedStringDecoderAlt.decrypt(""), e);
                }
                if (sessionKey1 != null && sessionKey2 != null) {
                    if (sessionKey1.equals(sessionKey2)) {
                        alertDialog.dismiss();
                        // Cleared here because dismiss does not trigger the cancel listener, which
                        // would otherwise reset it.
                        alertDialog = null;
                    }
                }
            }
        }
    }
}
