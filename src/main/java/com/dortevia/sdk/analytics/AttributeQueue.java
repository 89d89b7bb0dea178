/*
 * Collects attributes into one pending JSON object, checks each top-level key against a fixed
 * table of allowed names and expected value types, and sends the batch about a minute after the
 * first change. addAttributes and restore fill pending. scheduleFlush saves it through DataCache
 * and starts a one-shot timer unless one is already waiting. flush builds the request, posts it,
 * then clears pending and the cache. If the post fails, the batch that was sent is put back and
 * anything added in the meantime is merged on top. While the manager reports disabled, nothing is
 * queued or sent.
 */
package com.dortevia.sdk.analytics;

import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.datatypes.VariationConfig;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.network.NetworkClient.NetworkCallback;
import com.dortevia.sdk.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributeQueue {
    /**
     * True from when a timer is started until it fires, so a run of adds within the delay shares a
     * single flush.
     */
    private Boolean flushScheduled = false;
    /**
     * Attributes waiting to be sent; null when nothing is queued, and reset to null as soon as a
     * batch is handed to the network client.
     */
    private JSONObject pending;

    /**
     * Maps each accepted top-level key to the type name that validateValue compares against.
     */
    private static Map<String, String> allowedKeys;
    static {
        Map<String, String> keyTypes = new HashMap<String, String>();
        keyTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
        keyTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
        keyTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
        keyTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
        keyTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
        keyTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
        keyTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
        keyTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
        // Wrapped after filling so the table cannot change once the class is loaded.
        allowedKeys = Collections.unmodifiableMap(keyTypes);
    }

    /**
     * Synchronized with flush and the error callback so pending is never swapped while a merge is
     * in progress; a null argument neither queues nor schedules anything.
     */
    public synchronized void addAttributes(JSONObject attributes) {
        if(!DorteviaManager.getInstance().isEnabled()) return;

        if (attributes != null) {
            if (pending == null) {
                pending = new JSONObject();
            }

            // Each key is handled in its own try, so one bad value is logged and the remaining
            // keys are still queued.
            Iterator<String> keys = attributes.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    if(allowedKeys.containsKey(key)) {
                        // An accepted value replaces any earlier pending value for the same key,
                        // so the latest add wins.
                        Object validatedValue = validateValue(allowedKeys.get(key), attributes.get(key));
                        if (validatedValue != null) {
                            pending.put(key, validatedValue);
                        } else {
                            Logger.logWarning(StringDecoder.decode("") + key + StringDecoder.decode("") + allowedKeys.get(key));
                        }
                    } else if (key.equals(StringDecoder.decode(""))) {
                        // Merge nested object values into the already pending ones
                        if(pending.has(StringDecoder.decode(""))) {
                            // Inner keys are merged one by one: pending {a:1,b:2} plus incoming
                            // {b:3,c:4} gives {a:1,b:3,c:4}; a non-object value makes
                            // getJSONObject throw, which is logged below.
                            JSONObject oldCustomAttributes = pending.getJSONObject(key);
                            JSONObject newCustomAttributes = attributes.getJSONObject(key);

                            Iterator<String> newKeys = newCustomAttributes.keys();
                            while(newKeys.hasNext()) {
                                String newKey = newKeys.next();
                                oldCustomAttributes.put(newKey, newCustomAttributes.get(newKey));
                            }
                        } else {
                            // The first nested object is stored as given, and later merges write
                            // their keys into it.
                            pending.put(key, attributes.getJSONObject(key));
                        }
                    } else {
                        // Keys that are neither in the table nor the nested key are dropped with a
                        // warning.
                        Logger.logWarning(StringDecoder.decode("") + key + StringDecoder.decode(""));
                    }
                } catch (Exception e) {
                    Logger.logError(StringDecoder.decode(""), e);
                }
            }
            Logger.logDebug(StringDecoder.decode("") + pending.toString());
            // Runs even if every key was rejected, which re-saves the current pending state.
            scheduleFlush();
        }
    }

    /**
     * Loads persisted attributes asynchronously and, on a non-null result, replaces pending with
     * them rather than merging before scheduling a send.
     */
    public void restore() {
        DataCache.getInstance().loadAttributes(new DataCache.JsonObjectCallback() {
            @Override
            public void onResult(JSONObject obj, Exception e) {
                if (e != null) {
                    Logger.logError(StringDecoder.decode(""), e);
                }
                else if (obj != null) {
                    pending = obj;
                    scheduleFlush();
                }
            }
        });
    }

    /**
     * Saves before the timer check, so the cache holds the latest pending even when a timer is
     * already waiting. The delay is 60000 ms, that is 60 seconds.
     */
    private void scheduleFlush() {
        DataCache.getInstance().saveAttributes(pending);
        if (flushScheduled == false) {
            flushScheduled = true;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cleared before flush so that a reschedule from inside flush can start a new
                    // timer.
                    flushScheduled = false;
                    flush();
                }
            }, 60000L);
        }
    }

    /**
     * A null type or value throws, and the caller logs that as an error; a value of the wrong kind
     * returns null, and the caller logs a type warning. For example, a Number given for a key
     * whose type name matches the String branch returns null.
     */
    private Object validateValue(String typeString, Object value) throws Exception {
        if (typeString == null || value == null)
            throw new Exception(StringDecoder.decode(""));

        if (typeString.equals(StringDecoder.decode("")) && value instanceof String) {
            return value;
        } else if (typeString.equals(StringDecoder.decode("")) && value instanceof Number) {
            return value;
        } else if(typeString.equals(StringDecoder.decode("")) && value instanceof JSONObject) {
            return value;
        } else
            return null;

    }

    /**
     * Sends pending when a config exists and something is queued. If no config exists yet, it
     * retries after another delay. If a config exists but nothing is queued, it does nothing and
     * starts no timer.
     */
    public synchronized void flush() {
        if(!DorteviaManager.getInstance().isEnabled()) return;

        try {
            // Copied by parsing its text into a new object, so the error callback can restore
            // exactly what was sent after pending is reset.
            final JSONObject copy = pending == null ? null : new JSONObject(pending.toString());
            try {
                DorteviaManager dorteviaManager = DorteviaManager.getInstance();
                VariationConfig config = dorteviaManager.getConfig();
                if (config != null && pending != null && pending.length() > 0) {
                    JSONObject message = new JSONObject();
                    if (dorteviaManager.getAppToken() != null) {
                        message.put(StringDecoder.decode(""), dorteviaManager.getAppToken());
                    }
                    if (config.getName() != null) {
                        message.put(StringDecoder.decode(""), config.getName());
                    }
                    if (config.getPrimary() != null) {
                        // getString throws if the key is absent; the inner catch then restores the
                        // copy and reschedules.
                        message.put(StringDecoder.decode(""), config.getPrimary().getString(StringDecoder.decode("")));
                    }
                    message.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    message.put(StringDecoder.decode(""), pending);


                    NetworkCallback networkCallback = new NetworkCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Logger.logDebug(StringDecoder.decode(""));
                            // Only a non-empty response is applied to the current config.
                            if (response != null && response.length() > 0) {
                                DorteviaManager.getInstance().getConfig().update(response);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Logger.logError(StringDecoder.decode(""), e);
                            // Locks the queue because the callback runs outside flush's lock. With
                            // sent {a:1} and later adds {a:2,b:3}, pending becomes {a:1}, and
                            // re-adding {a:2,b:3} gives {a:2,b:3}, so newer values win. If nothing
                            // was added since the send, addAttributes does nothing and
                            // scheduleFlush saves the restored batch.
                            synchronized (AttributeQueue.this) {
                                JSONObject addedSince = pending;
                                pending = copy;
                                addAttributes(addedSince);
                                scheduleFlush();
                            }
                        }
                    };

                    dorteviaManager.getNetworkClient()
                            .postAttributes(message, networkCallback);
                    // Cleared right after the hand-off, without waiting for the result, so new
                    // adds start a fresh batch.
                    pending = null;

                    DataCache.getInstance().clearAttributes();
                } else if (config == null) {
                    scheduleFlush();
                }
            } catch (Exception e) {
                Logger.logError(StringDecoder.decode(""), e);
                // Any failure while building or posting puts the snapshot back and tries again
                // later.
                pending = copy;
                scheduleFlush();
            }
        } catch (JSONException e) {
            // Reached only when the snapshot cannot be parsed; pending is left as it was and
            // retried.
            Logger.logError(StringDecoder.decode(""), e);
            scheduleFlush();
        }
    }
}
