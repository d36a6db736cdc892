/*
 * Runs MainActivity under Robolectric against the in-memory SmsGateway HTTP server, which the app
 * reaches through the JVM proxy settings. The tests cover the saved key screen, the SEND_SMS
 * request, fetching and sending pending messages, polling and delivery-report toasts. Each test
 * seeds shared preferences and gateway state, then calls launch, which attaches a text watcher to
 * the status view. Whenever the status changes, the watcher records the new text and the SMS that
 * the SmsManager shadow last captured, so statuses and sent grow together in order. Because Volley
 * replies arrive on other threads, waitFor keeps idling the main looper until a condition holds.
 */
package com.obdenix.smsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.volley.CacheDispatcher;

import gateway.SmsGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared by every test, so keys and queued messages persist across tests; each test therefore
     * uses its own key name to keep its queue apart.
     */
    private static SmsGateway gateway;

    /** Every text that the status line has shown, and every SMS sent, in order. */
    private final List<String> statuses = new ArrayList<>();
    private final List<TextMultipartParams> sent = new ArrayList<>();
    /**
     * Kept so that checksAgainEveryInterval can pause, stop and destroy the activity it launched.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new SmsGateway();
        // With the proxy pointed at the loopback server, every plain http request the app makes
        // lands in SmsGateway.handle, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The server binds port 0, so port() reports whichever free port the system chose.
        System.setProperty("http.proxyPort", String.valueOf(gateway.port()));
    }

    @Before
    public void standInForSmsService() {
        // Registers an ISms proxy under the "isms" name so SmsManager finds a binder for that
        // service when the app sends.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        // The shadow keeps the last multipart send until it is cleared, so without this a message
        // sent in an earlier test could be recorded in sent for this one.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("api_key_db", Context.MODE_PRIVATE);
    }

    /** Saves the key and interval, as a former save did, and grants SEND_SMS or not; then starts the app. */
    private MainActivity launch(String apiKey, String interval, boolean grant) {
        // A null key leaves preferences empty, as on a first run; the interval is written only
        // together with a key.
        if (apiKey != null) {
            prefs().edit().putString("api_key", apiKey).putString("msg_json_interval_check_value", interval).commit();
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        }
        // The watcher is attached after create but before start and resume, so it records texts
        // set in later lifecycle steps and by asynchronous replies, not those set during create.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().<TextView>findViewById(R.id.hello_world).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
                TextMultipartParams last = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
                // The shadow returns the same last send on every later status change, so the
                // contains check keeps each send from being recorded more than once.
                if (last != null && !sent.contains(last)) {
                    sent.add(last);
                }
            }
        });
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Volley answers on its own threads and delivers on the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the final assert fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void opensWithSavedKeyAndInterval() {
        MainActivity activity = launch("key-open", "3600", false);

        assertEquals("key-open", text(activity, R.id.api_key));
        assertEquals("3600", text(activity, R.id.msg_json_check_interval));
        TextView status = activity.findViewById(R.id.hello_world);
        // The status line is expected in white text on a dark green background.
        assertEquals(0xFFFFFFFF, status.getCurrentTextColor());
        assertEquals(0xFF006400, ((ColorDrawable) status.getBackground()).getColor());
    }

    @Test
    public void asksForSendSmsAndToastsWhenDenied() {
        MainActivity activity = launch(null, null, false);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is also the code passed back in the two onRequestPermissionsResult calls
        // below.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.SEND_SMS, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You don't have required permission to send sms", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedWithoutKeySaysKeyNotFound() {
        MainActivity activity = launch(null, null, true);

        assertEquals("API key not found", text(activity, R.id.hello_world));
    }

    @Test
    public void savesOnlyKeysThatTheGatewayHolds() throws Exception {
        gateway.addKey("key-save");
        MainActivity activity = launch(null, null, false);
        EditText apiKey = activity.findViewById(R.id.api_key);

        activity.findViewById(R.id.save_api_key).performClick();
        assertEquals("Please enter API Key", ShadowToast.getTextOfLatestToast());

        apiKey.setText("key-unknown");
        activity.findViewById(R.id.save_api_key).performClick();
        // The gateway answers invalid_api_key for a key it does not hold, and the key must not
        // reach preferences.
        waitFor(() -> statuses.contains("Invalid API Key"));
        assertFalse(prefs().contains("api_key"));

        apiKey.setText("key-save");
        activity.<EditText>findViewById(R.id.msg_json_check_interval).setText("30");
        activity.findViewById(R.id.save_api_key).performClick();
        waitFor(() -> statuses.contains("API Key Save Success. Please restart app"));
        assertEquals("key-save", prefs().getString("api_key", null));
        assertEquals("30", prefs().getString("msg_json_interval_check_value", null));
        // the empty key asked the gateway nothing: else a second "Invalid API Key" would show
        assertEquals(List.of("Please enter API Key", "Invalid API Key", "API Key Save Success. Please restart app"), statuses);
    }

    @Test
    public void sendsPendingMessagesAndMarksThemSent() throws Exception {
        // 40 characters repeated 6 times gives 240, more than one SMS holds, so the app must split
        // it into several parts.
        String longMsg = "A message longer than one SMS can hold. ".repeat(6);
        gateway.addKey("key-send");
        gateway.queue("key-send", "Short one", "5551");
        gateway.queue("key-send", longMsg, "5552");
        // A message with an empty number must be skipped; its id appears in the status text that
        // the wait below looks for.
        int emptyId = gateway.queue("key-send", "Nobody", "");
        // An empty interval string is saved here, unlike the numeric intervals in the other tests.
        launch("key-send", "", true);

        waitFor(() -> statuses.contains("Message id " + emptyId + " mobile number empty and not sent"));
        assertEquals(2, sent.size());
        assertEquals("5551", sent.get(0).getDestinationAddress());
        assertEquals("Short one", String.join("", sent.get(0).getParts()));
        assertEquals("5552", sent.get(1).getDestinationAddress());
        assertTrue(sent.get(1).getParts().size() > 1);
        assertEquals(longMsg, String.join("", sent.get(1).getParts()));
        // Each part needs its own sent intent and its own delivery intent.
        assertEquals(sent.get(1).getParts().size(), sent.get(1).getSentIntents().size());
        assertEquals(sent.get(1).getParts().size(), sent.get(1).getDeliveryIntents().size());
        // All three messages, the unsent one included, must leave the gateway queue through
        // update_msg_status.php.
        waitFor(() -> gateway.pending("key-send") == 0);
        // A single SMS_DELIVERED receiver is expected even though two messages were sent.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SMS_DELIVERED")).size());
    }

    @Test
    public void gatewayErrorSaysFetchFailed() throws Exception {
        // SmsGateway answers msg_json.php with 403 for a key it does not hold, which the app
        // reports as a failed fetch.
        launch("key-not-on-gateway", "3600", true);

        waitFor(() -> statuses.contains("Failed getting pending messages"));
    }

    @Test
    public void checksAgainEveryInterval() throws Exception {
        gateway.addKey("key-poll");
        launch("key-poll", "1", true);
        waitFor(() -> statuses.contains("Found new 0 message."));
        // Records the count of Volley cache dispatcher threads after the first check, to compare
        // once later checks have run.
        long queues = volleyQueues();

        gateway.queue("key-poll", "Queued later", "5553");
        waitFor(() -> sent.size() == 1);
        assertEquals("5553", sent.get(0).getDestinationAddress());
        assertTrue(statuses.stream().anyMatch(s -> s.startsWith("Checking for new messages. Current time ")));
        // An unchanged count shows that repeated checks started no further Volley cache dispatcher
        // threads.
        assertEquals(queues, volleyQueues());

        controller.pause().stop().destroy();
        statuses.clear();
        // After destroy, the sleep and idle give any still-scheduled check time to run; none may
        // change the status.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), statuses);
    }

    private static long volleyQueues() {
        // Counts live threads that are CacheDispatcher instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }

    @Test
    public void deliveryReportsShowToasts() throws Exception {
        gateway.addKey("key-report");
        gateway.queue("key-report", "Report back", "5554");
        launch("key-report", "3600", true);
        waitFor(() -> sent.size() == 1);
        List<PendingIntent> delivery = sent.get(0).getDeliveryIntents();

        delivery.get(0).send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text has two spaces between "SMS" and "delivered", and the assertion needs
        // that exact text.
        assertEquals("SMS  delivered", ShadowToast.getTextOfLatestToast());
        // The same delivery intent is sent again with a cancelled result to reach the
        // not-delivered branch.
        delivery.get(0).send(Activity.RESULT_CANCELED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS not delivered", ShadowToast.getTextOfLatestToast());
    }
}
