/*
 * Keeps the device acting as an SMS gateway: it stores an API key and a polling interval, pulls
 * pending messages for that key from a web service, sends each one as SMS and reports each message
 * id back. onCreate restores the saved settings, asks for SEND_SMS if needed and, when permission
 * and a key are present, fetches once and then starts a background thread that calls get_msg_json
 * on the UI thread every interval. get_msg_json sends the messages and queues the status updates
 * on the shared Volley queue. save_api_key checks a new key with the server before storing it, and
 * stored values only take effect the next time onCreate runs.
 */
package com.obdenix.smsapi;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the UI references, the polling thread and the single Volley queue that every request in
 * this activity goes through.
 */
public class MainActivity extends AppCompatActivity {

    EditText api_key;
    EditText interval_refresh_message;
    Button save_api_key_btn;
    TextView helloworld;
    TextView hidden_text;
    TextView show_notifications_textview;

    String result = "";
    int count = 0;
    /**
     * Set the first time a message is processed so the two result receivers are registered once
     * per activity instance, not once per message.
     */
    boolean receivers_registered = false;
    Thread thread;
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before any request is made, because get_msg_json and save_api_key both add to
        // this queue.
        queue = Volley.newRequestQueue(this);

        api_key = findViewById(R.id.api_key);
        interval_refresh_message = findViewById(R.id.msg_json_check_interval);
        save_api_key_btn = findViewById(R.id.save_api_key);
        helloworld = findViewById(R.id.hello_world);
        hidden_text = findViewById(R.id.hidden_text);
        show_notifications_textview = findViewById(R.id.show_notifications_textview);

        helloworld.setBackgroundColor(Color.parseColor("#006400"));
        helloworld.setTextColor(Color.parseColor("#FFFFFF"));

        SharedPreferences get_api_key_SharedPref = getSharedPreferences("api_key_db", Context.MODE_PRIVATE);
        // Fields stay empty when nothing has been saved yet, so a first launch leads to the "API
        // key not found" path below.
        if (get_api_key_SharedPref.contains("api_key")) {
            String api_key_shared_pref = get_api_key_SharedPref.getString("api_key", "");

            api_key.setText(api_key_shared_pref);
        }

        if (get_api_key_SharedPref.contains("msg_json_interval_check_value")) {
            // The "60" default only matters if the key exists with no string value, since the
            // contains check already guards it.
            String get_interval = get_api_key_SharedPref.getString("msg_json_interval_check_value", "60");

            interval_refresh_message.setText(get_interval);
        }

        String[] permission = new String[]{Manifest.permission.SEND_SMS};
        boolean has_permission = MainActivity.hasPermissions(this, permission);

        if (!has_permission) {
            // Request code 1 is matched in onRequestPermissionsResult, and polling is only set up
            // in the else branch when permission is already held.
            ActivityCompat.requestPermissions(this, permission, 1);
        } else {
            final String get_api_key = api_key.getText().toString();
            int get_json_interval_msg_int = 60;
            try {
                // Interval is in seconds: "30" gives 30000 ms below, while empty or non-numeric
                // text such as "abc" fails to parse and keeps the 60 s default, giving 60000 ms.
                get_json_interval_msg_int = Integer.parseInt(interval_refresh_message.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            final int get_json_interval_msg_int_ms = get_json_interval_msg_int * 1000;

            if (get_api_key.equals("")) {
                Toast.makeText(getApplicationContext(), "API key not found", Toast.LENGTH_SHORT).show();
                helloworld.setText("API key not found");
            } else {

                // Sleeps first and then posts the fetch to the UI thread, so the views and the
                // queue are only touched from the main thread. The immediate fetch below covers
                // the time before the first sleep ends.
                thread = new Thread() {
                    @Override
                    public void run() {
                        while (!isInterrupted()) {
                            try {
                                Thread.sleep(get_json_interval_msg_int_ms);
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        count++;
                                        Date currentTime = Calendar.getInstance().getTime();

                                        helloworld.setText("Checking for new messages. Current time " + currentTime);
                                        String msg_json_url = "http://sms-gateway.example/smsapi/msg_json.php?api_key=" + get_api_key;
                                        get_msg_json(msg_json_url);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // Thread.sleep clears the interrupt flag when it throws, so
                                // re-interrupting here is what makes isInterrupted true and ends
                                // the loop after onDestroy.
                                interrupt();
                            }
                        }
                    }
                };

                thread.start();

                String msg_json_url = "http://sms-gateway.example/smsapi/msg_json.php?api_key=" + get_api_key;
                get_msg_json(msg_json_url);

            }
        }

    }


    /**
     * Fetches a JSON array of pending messages, each with string fields id, msg and mobile_number,
     * and handles them in order. A missing field throws JSONException, which is caught outside the
     * loop, so that entry and every later entry in the same response are skipped.
     */
    public void get_msg_json(String msg_json_url) {

        queue.add(new JsonArrayRequest(Request.Method.GET, msg_json_url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    String id = "";
                    String msg;
                    String mobile_number;

                    // Later setText calls in the loop replace this text, so after the loop the
                    // view shows the status line for the last entry.
                    helloworld.setText("Found new " + response.length() + " message.");

                    for (int i = 0; i < response.length(); i++) {
                        JSONObject json_objects = response.getJSONObject(i);

                        id = json_objects.getString("id");
                        msg = json_objects.getString("msg");
                        mobile_number = json_objects.getString("mobile_number");

                        helloworld.append(msg);
                        helloworld.append("\n\n");

                        // SMS sent and delivered pending intents
                        final PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("SMS_SENT"), 0);
                        // With the same request code and equal intents, these calls return the
                        // same PendingIntent on every iteration, so all sends share one sent and
                        // one delivered broadcast.
                        final PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("SMS_DELIVERED"), 0);

                        if (!receivers_registered) {
                            receivers_registered = true;
                            //---when the SMS has been sent---
                            registerReceiver(new BroadcastReceiver(){
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    getResultCode();
                                }
                            }, new IntentFilter("SMS_SENT"));

                            //---when the SMS has been delivered---
                            registerReceiver(new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    switch (getResultCode())
                                    {
                                        case Activity.RESULT_OK:
                                            // A multipart message attaches a delivered intent to
                                            // each part, so this toast can appear once per part.
                                            Toast.makeText(getBaseContext(), "SMS  delivered", Toast.LENGTH_SHORT).show();
                                            break;
                                        case Activity.RESULT_CANCELED:
                                            Toast.makeText(getBaseContext(), "SMS not delivered", Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            }, new IntentFilter("SMS_DELIVERED"));
                        }


                        SmsManager smsManager = SmsManager.getDefault();
                        // Splits text longer than one SMS into parts. The nCopies lists below give
                        // each part its own entry, as the multipart send expects one intent per
                        // part.
                        ArrayList<String> msg_parts = smsManager.divideMessage(msg);
                        // An entry with an empty number is not sent, but the loop still reaches
                        // the status update below for its id.
                        if (mobile_number.equals("")) {
                            helloworld.setText("Message id " + id + " mobile number empty and not sent");
                        } else {
                            smsManager.sendMultipartTextMessage(mobile_number, null, msg_parts,
                                    new ArrayList<>(Collections.nCopies(msg_parts.size(), sentPI)),
                                    new ArrayList<>(Collections.nCopies(msg_parts.size(), deliveredPI)));
                            helloworld.setText("Message id " + id + " sent");
                        }

                        //update message status. Send msg id in such way that update single message status only.
                        String url = "http://sms-gateway.example/smsapi/update_msg_status.php?id=" + id;

                        // The status update goes out for every entry handled by the loop, whether
                        // it was sent or skipped, and its success and failure responses are both
                        // ignored.
                        StringRequest update_status_request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });

                        queue.add(update_status_request);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the view text changes on a failed fetch, and the polling thread tries again
                // on its next tick.
                helloworld.setText("Failed getting pending messages");
            }
        }));
    }

    /**
     * Check for permission availability
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns true when the context or the array is null or the array is empty. Otherwise it
        // returns false as soon as any permission is not granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thread != null) {
            // Stops the polling loop through the InterruptedException path in run. The thread is
            // null when polling never started.
            thread.interrupt();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as denied. Only the denial case is handled,
                // and a grant does not start polling here.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "You don't have required permission to send sms", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Takes a View, the signature used by XML onClick handlers. The key and interval are only
     * written after the server returns exactly "valid_api_key".
     */
    public void save_api_key(View view) {
        final String api_key_value = api_key.getText().toString();
        // The interval text is stored as entered, without checking it, so a bad value is only
        // dealt with by the fallback in onCreate.
        final String msg_json_interval_check = interval_refresh_message.getText().toString();

        if (api_key_value.equals("")) {
            Toast.makeText(getApplicationContext(), "Please enter API Key", Toast.LENGTH_SHORT).show();
            helloworld.setText("Please enter API Key");
        } else {
            //check for valid api key
            String check_api_key_url = "http://sms-gateway.example/smsapi/check_api_key.php?api_key=" + api_key_value;

            StringRequest check_api_key_request = new StringRequest(Request.Method.GET, check_api_key_url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Any other reply text matches neither branch, leaving nothing saved and no
                    // message shown.
                    if (response.equals("valid_api_key")) {

                        //save api key
                        SharedPreferences save_api_key_xml = getSharedPreferences("api_key_db", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = save_api_key_xml.edit();

                        editor.putString("api_key", api_key_value);
                        editor.putString("msg_json_interval_check_value", msg_json_interval_check);
                        // commit writes synchronously, so the values are on disk before the
                        // restart prompt appears. They are only read back in onCreate.
                        editor.commit();

                        Toast.makeText(getApplicationContext(), "API Key Save Success. Please restart app", Toast.LENGTH_SHORT).show();
                        helloworld.setText("API Key Save Success. Please restart app");
                    } else if (response.equals("invalid_api_key")) {
                        Toast.makeText(getApplicationContext(), "Invalid API Key", Toast.LENGTH_SHORT).show();
                        helloworld.setText("Invalid API Key");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error leaves the saved settings unchanged.
                    helloworld.setText("Failed checking API key");
                }
            });

            queue.add(check_api_key_request);
        }


    }
}
