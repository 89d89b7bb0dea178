/*
 * Starts a local backend for each test, points a NetworkClient at the LOCAL environment, posts
 * events and attributes, and waits for Volley's answers by pumping the Robolectric main looper.
 * Both posts end in an error whose cause is an IllegalArgumentException, and the backend records
 * nothing.
 */
package com.dortevia.sdk.network;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private BackendStandIn backend;

    /** Keeps what a call answered. */
    static class Answer implements NetworkClient.NetworkCallback {
        /**
         * Holds the last answer; arrived() is true once either field is set.
         */
        JSONObject response;
        Exception error;

        @Override
        public void onSuccess(JSONObject response) {
            this.response = response;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }

        boolean arrived() {
            return response != null || error != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        backend.setConfig("{\"variation\":\"a\"}");
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Volley hands its answers to the main looper, so each round idles it before checking. Up to
     * 200 rounds with 50 ms sleeps give about ten seconds, after which the method returns quietly
     * and the assertions report what never arrived.
     */
    private static void await(Answer... answers) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            for (Answer answer : answers) {
                all &= answer.arrived();
            }
            if (all) {
                return;
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void postsStopAtTheHiddenHeaderNameOfOkHttpStackBeforeReachingTheBackend() throws Exception {
        NetworkClient client = new NetworkClient(RuntimeEnvironment.getApplication());
        // LOCAL switches the base URL to localhost, so no request leaves the test machine.
        client.setEnvironment(NetworkClient.Environment.LOCAL);
        Answer events = new Answer();
        Answer attributes = new Answer();

        client.postEvents(new JSONObject().put("events", new JSONArray().put("app_open")), events);
        client.postAttributes(new JSONObject().put("attributes", new JSONObject()), attributes);
        await(events, attributes);

        assertNull(events.response);
        assertNotNull(events.error);
        assertTrue(events.error.getCause() instanceof IllegalArgumentException);
        assertNotNull(attributes.error);
        // Nothing reached the backend: both lists it keeps are empty.
        assertTrue(backend.getEvents().isEmpty());
        assertTrue(backend.getAttributes().isEmpty());
    }
}
