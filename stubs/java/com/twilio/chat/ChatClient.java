// Stand-in for Twilio Programmable Chat's ChatClient: a client of the in-process ChatService (no
// Twilio cloud). The identity comes from the access token: a JWT whose payload holds
// grants.identity (as Twilio access tokens do; the signature is not checked, there is no secret
// here). A token that is not such a JWT is refused: the client is not made and the callback is not
// called.
package com.twilio.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class ChatClient {

    private static final String TAG = "ChatClient";
    private static int logLevel = Log.INFO;

    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED, DENIED
    }

    public static class Properties {

        private Properties() {
        }

        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    private final ChatService service;
    private final String identity;
    private ConnectionState state = ConnectionState.CONNECTING;

    private ChatClient(ChatService service, String identity) {
        this.service = service;
        this.identity = identity;
    }

    /** Log priority (android.util.Log) from which the client logs. */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Connects as the token's identity; the listener gets the connected client on the main thread. */
    public static void create(Context context, String accessToken, Properties properties,
                              final CallbackListener<ChatClient> listener) {
        String identity = identityOf(accessToken);
        if (identity == null) {
            if (logLevel <= Log.ERROR) {
                Log.e(TAG, "access token has no identity grant; not connecting");
            }
            // This returns with neither onSuccess nor onError called, whereas Twilio's create
            // reports a failure through onError.
            return;
        }
        final ChatClient client = new ChatClient(ChatService.get(context), identity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (client.state == ConnectionState.CONNECTING) {
                    client.state = ConnectionState.CONNECTED;
                    listener.onSuccess(client);
                }
            }
        });
    }

    static String identityOf(String accessToken) {
        if (accessToken == null) {
            return null;
        }
        String[] parts = accessToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject grants = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optJSONObject("grants");
            String identity = grants != null ? grants.optString("identity", null) : null;
            return identity == null || identity.isEmpty() ? null : identity;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    public Channels getChannels() {
        return new Channels(service, identity);
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    public String getMyIdentity() {
        return identity;
    }

    public void shutdown() {
        state = ConnectionState.DISCONNECTED;
    }
}
