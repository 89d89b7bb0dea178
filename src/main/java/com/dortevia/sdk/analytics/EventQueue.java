package com.dortevia.sdk.analytics;

import android.content.Context;

import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.datatypes.VariationConfig;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.network.NetworkClient.NetworkCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics events, caches them and periodically flushes them to the server.
 */
public class EventQueue {
    private static final Integer DEFAULT_FLUSH_DELAY = 60;
    private static final Integer SHORT_FLUSH_DELAY = 5;

    private ArrayList<JSONObject> pendingEvents;
    private SimpleDateFormat dateFormat;
    private Date scheduledAt;
    private AttributeQueue store = null;
    private final Session session = new Session(this);

    public EventQueue(Context context) {
        this.dateFormat = new SimpleDateFormat(StringDecoder.decode(""));
        this.pendingEvents = new ArrayList<JSONObject>();
        this.scheduledAt = null;
        store = new AttributeQueue();
    }

    public AttributeQueue getStore() {
        return store;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Record a new event.
     *
     * @param key  - the client defined key for the value.
     * @param value   - the value to record.
     * @param context - the context to persist along with it.
     */
    public void recordValue(String key, Object value, JSONObject context) {
        // Validate that we can even record values.
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (key != null) {
            Logger.logDebug(StringDecoder.decode("") + key + StringDecoder.decode("") + value);
            try {
                JSONObject eventValueToRecord = buildEvent(StringDecoder.decode(""), value, context);
                eventValueToRecord.put(StringDecoder.decode(""), key);
                enqueue(eventValueToRecord);
            } catch (JSONException e) {
                Logger.logError(StringDecoder.decode(""), e);
            }
        }
    }

    public void recordNumber(String key, Number number, JSONObject context) {
        // Validate that we can even record values.
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (key != null) {
            Logger.logDebug(StringDecoder.decode("") + key + StringDecoder.decode("") + number);
            try {
                JSONObject eventNumberToRecord = buildEvent(StringDecoder.decode(""), number, context);
                eventNumberToRecord.put(StringDecoder.decode(""), key);
                enqueue(eventNumberToRecord);
            } catch (JSONException e) {
                Logger.logError(StringDecoder.decode(""), e);
            }
        }
    }

    public void recordEvent(String key) {
        recordTimedEvent(key, null, null);
    }

    public void recordTimedEvent(String key, Object value, JSONObject context) {
        // Validate that we can even record values.
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (key != null) {
            Logger.logDebug(StringDecoder.decode("") + key + StringDecoder.decode("") + value);
            try {
                JSONObject eventToRecord = buildEvent(key, value, context);
                if (key.equals(StringDecoder.decode(""))
                        || key.equals(StringDecoder.decode(""))) {
                    eventToRecord.put(StringDecoder.decode(""), dateFormat.format(new Date()));
                    eventToRecord.put(StringDecoder.decode(""), value);
                }
                enqueue(eventToRecord);
            } catch (JSONException e) {
                Logger.logError(StringDecoder.decode(""), e);
            }
        }
    }

    public void recordEventWithValue(String eventKey, String eventValue) {
        // Validate that we can even record values.
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (eventKey != null) {
            Logger.logDebug(StringDecoder.decode("") + eventKey + StringDecoder.decode("") + eventValue);
            try {
                JSONObject eventToRecord = buildEvent(StringDecoder.decode(""), null, null);
                eventToRecord.put(StringDecoder.decode(""), eventKey);

                if (eventValue != null) {
                    eventToRecord.put(StringDecoder.decode(""), eventValue);
                }
                enqueue(eventToRecord);
            } catch (JSONException e) {
                Logger.logError(StringDecoder.decode(""), e);
            }
        }
    }

    /**
     * Helper function for creating JSONObjects for representing events.
     *
     * @param key     - the client-defined name for the value.
     * @param value   - the value being recorded.
     * @param context - the context for the value being recorded.
     * @return The json object we created with the necessary fields + values.
     * @throws JSONException - in case we fail to put our values into the object in a parsable way.
     */
    private JSONObject buildEvent(String key, Object value, JSONObject context) throws JSONException {
        if (key == null) {
            return null;
        }

        // Create our event JSON data.
        final DorteviaManager dorteviaManager = DorteviaManager.getInstance();
        VariationConfig variation = dorteviaManager.getConfig();

        JSONObject eventData = new JSONObject();
        eventData.put(StringDecoder.decode(""), key);
        eventData.put(StringDecoder.decode(""), dateFormat.format(new Date()));

        if (value != null) {
            eventData.put(StringDecoder.decode(""), value);
        }

        if (variation != null && variation.getName() != null) {
            eventData.put(StringDecoder.decode(""), variation.getName());
        }

        if (context != null) {
            eventData.put(StringDecoder.decode(""), context);
        }

        // Used to track whether an event was tracked in debug mode or not.
        eventData.put(StringDecoder.decode(""), (dorteviaManager.isDebugMode()) ? 0 : 1);
        return eventData;
    }

    /**
     * Adds a generic event object into the list of pending data to persist, then tells the
     * dataCache to do its thing and then schedules a flush action to try and do its thing.
     *
     * @param eventToRecord - the event to add to the list of pending events.
     */
    private synchronized void enqueue(JSONObject eventToRecord) {
        if (eventToRecord == null) {
            return;
        }
        pendingEvents.add(eventToRecord);
        DataCache.getInstance().saveEvents(pendingEvents);
        scheduleFlush();
    }

    /**
     * Asks the data cache for previously cached events, adds them to the pending events and
     * schedules a flush.
     */
    public void loadCachedEvents() {

        DataCache.getInstance().loadEvents(new DataCache.JsonArrayCallback() {
            @Override
            public void onResult(JSONArray array, Exception error) {
                if (error != null) {
                    Logger.logError(StringDecoder.decode(""), error);
                } else if (array != null && array.length() > 0) {

                    if (pendingEvents == null) {
                        pendingEvents = new ArrayList<JSONObject>();
                    }

                    Logger.logDebug(StringDecoder.decode("") + array.length());

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            Object value = array.opt(i);

                            if (value != null) {
                                JSONObject jsonValue;

                                if (value instanceof JSONObject) {
                                    jsonValue = (JSONObject) value;
                                } else {
                                    jsonValue = new JSONObject((String) value);
                                }
                                pendingEvents.add(jsonValue);
                            }
                        } catch (Exception e) {
                            Logger.logError(StringDecoder.decode(""), e);
                        }
                    }
                    scheduleFlush();
                }
            }
        });
        store.restore();
    }

    /**
     * If no flush is scheduled and there are events to upload, schedules one after
     * DEFAULT_FLUSH_DELAY seconds, or after SHORT_FLUSH_DELAY seconds in debug mode.
     */
    private void scheduleFlush() {
        if (scheduledAt == null && pendingEvents.size() > 0) {
            scheduledAt = new Date();
            int seconds = DEFAULT_FLUSH_DELAY;
            if (DorteviaManager.getInstance().isDebugMode()) {
                seconds = SHORT_FLUSH_DELAY;
            }
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    flushEvents();
                }
            }, seconds * 1000);
        }
    }

    /**
     * Sends the pending events to the server, wrapped together with the app token and the test
     * name. Once the upload has started, the pending events are cleared and the empty list is
     * cached. If the upload fails, the events are put back into the pending list and another
     * flush is scheduled. Without a config or test name, only another flush is scheduled.
     */
    public synchronized void flushEvents() {
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }
        scheduledAt = null;
        final DorteviaManager dorteviaManager = DorteviaManager.getInstance();
        VariationConfig variation = dorteviaManager.getConfig();
        String testName = null;
        if (variation != null) {
            testName = variation.getName();
        }
        if (pendingEvents.size() > 0 && variation != null && testName != null) {
            JSONArray eventsToPost = new JSONArray();

            for (JSONObject event : pendingEvents) {
                try {
                    if (!event.has(StringDecoder.decode(""))) {
                        event.put(StringDecoder.decode(""), testName);
                    }

                    if (!event.has(StringDecoder.decode(""))) {
                        if (DorteviaManager.getInstance().isDebugMode()) {
                            event.put(StringDecoder.decode(""), 0);
                        } else {
                            event.put(StringDecoder.decode(""), 1);
                        }
                    }

                    eventsToPost.put(event);
                } catch (JSONException e) {
                    Logger.logError(StringDecoder.decode(""), e);
                }
            }

            // Make a copy for error recovery
            final ArrayList<JSONObject> pendingSnapshot = new ArrayList<JSONObject>(pendingEvents);

            try {
                JSONObject postData = new JSONObject();
                if (dorteviaManager.getAppToken() != null) {
                    postData.put(StringDecoder.decode(""), dorteviaManager.getAppToken());
                }
                if (testName != null) {
                    postData.put(StringDecoder.decode(""), testName);
                }
                postData.put(StringDecoder.decode(""), eventsToPost);

                dorteviaManager.getNetworkClient().postEvents(postData, new NetworkCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.logDebug(StringDecoder.decode(""));
                    }

                    @Override
                    public void onError(Exception error) {
                        Logger.logError(StringDecoder.decode(""), error);
                        // Restore our pending snapshot to the current pending list
                        synchronized (EventQueue.this) {
                            pendingEvents.addAll(pendingSnapshot);
                            scheduleFlush();
                        }
                    }
                });

                // Upload process started, cache the now empty pending list and move on
                pendingEvents.clear();
                DataCache.getInstance().saveEvents(pendingEvents);

            } catch (Exception e) {
                Logger.logError(StringDecoder.decode(""), e);

                // Restore our pending snapshot to the current pending list and add it the cache
                pendingEvents.addAll(pendingSnapshot);
                DataCache.getInstance().saveEvents(pendingEvents);

                // Reschedule event flush since this one failed.
                scheduleFlush();
            }
        } else {
            scheduleFlush();
        }
    }
}
