/*
 * Fetches a chat access token from the app's REST service on a background task, builds a Twilio
 * ChatClient with it, and keeps the client once the SDK reports it fully initialized.
 * loginIntoChat stores the email and starts GetAccessTokenAsyncTask. That task's onPostExecute
 * calls createClient, which passes this object as the creation callback, so onSuccess receives the
 * ready client. Until onSuccess runs, getChatClient returns null, and getChannel and
 * getConnectionState return null. shutdown clears the client, and a later login can then create a
 * new one.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renraria.android3.RenraRiaRestService;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MWChatClient extends CallbackListener<ChatClient> {
    private static final String TAG = MWChatClient.class.getSimpleName();

    private final Context context;
    private ChatClient chatClient;
    private Channels channels;
    private String userEmail;

    public MWChatClient(Context ctx) {
        this.context = ctx;
        ChatClient.setLogLevel(Log.ERROR);
    }

    public ChatClient getChatClient() {
        return chatClient;
    }

    public void loginIntoChat(RenraRiaRestService restService, String accountCreationToken, String userEmail) {
        this.userEmail = userEmail;

        // The token request runs off the main thread; the client can only be created after this
        // task finishes and calls createClient.
        new GetAccessTokenAsyncTask(restService, accountCreationToken).execute();
    }

    private class GetAccessTokenAsyncTask extends AsyncTask<String, Void, String> {

        private final RenraRiaRestService mRestService;
        private final String mToken;
        private String mAccessToken;


        GetAccessTokenAsyncTask(RenraRiaRestService restService, String token) {
            mRestService = restService;
            mToken = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Blocking Retrofit call, allowed here because doInBackground runs on a worker thread.
            Call<TokenResponse> call = mRestService.requestChatToken(mToken);
            try {
                Response<TokenResponse> response = call.execute();

                if(response.isSuccessful()) {
                    TokenResponse tr = response.body();

                    // An empty body leaves mAccessToken null, so createClient logs and stops
                    // without building a client.
                    if(tr == null) {
                        return mAccessToken;
                    }

                    mAccessToken = tr.accessToken;
                }

            } catch (IOException e) {
                // A network failure is printed and swallowed, leaving the result null just like an
                // unsuccessful response.
                e.printStackTrace();
            }

            return mAccessToken;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Passes the field rather than s; both hold the same value because doInBackground
            // returns mAccessToken on every path.
            createClient(mAccessToken);
        }

    }

    /**
     * Response body of the chat token request; accessToken is the only field read from it.
     */
    public class TokenResponse {
        String accessToken;
    }

    private void createClient(String accessToken) {
        // An existing client short-circuits creation, so repeated logins reuse it until shutdown
        // sets it back to null.
        if(chatClient != null)
            return;

        Log.d(TAG,
        "Access token received: " + (accessToken != null));

        // A failed token fetch ends here with no retry; loginIntoChat must be called again.
        if(accessToken == null)
            return;


        ChatClient.Properties props = new ChatClient.Properties.Builder().createProperties();
        // Connect to your Twilio IPM service instance
        ChatClient.create(context.getApplicationContext(), accessToken, props, this);
    }

    public void shutdown()
    {
        if(chatClient!=null) {
            chatClient.shutdown();
            chatClient=null;
        }
    }

    @Override
    public void onSuccess(final ChatClient chatClient) {
        Log.d(TAG,"Received completely initialized ChatClient");
        this.chatClient=chatClient;
        // The channel collection is kept from the fully initialized client.
        channels = chatClient.getChannels();

        //See if we have unread messages
        List<Channel> subscribedChannels = this.chatClient.getChannels().getSubscribedChannels();

        // Unconsumed counts arrive asynchronously, so each callback adds one entry as it
        // completes. The list may still be partly filled when this method returns.
        final List<ChannelLastConsumedIndex> channelsWithConsumedMessages = new ArrayList<>();
        for(final Channel channel : subscribedChannels){
            final ChannelLastConsumedIndex lastConsumed = new ChannelLastConsumedIndex();
            lastConsumed.channelName = channel.getUniqueName();
            channel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
                @Override
                public void onSuccess(Long unconsumedMessagesCount) {
                    lastConsumed.unreadCount = unconsumedMessagesCount;
                    channelsWithConsumedMessages.add(lastConsumed);
                }
            });
        }

    }

    /**
     * The subscribed channel with the given unique name (a study's id), or null when the client is
     * not connected or the user is not a member.
     */
    public Channel getChannel(String channelName) {
        if (chatClient == null)
            return null;
        // Linear scan by unique name over subscribed channels only; the first match is returned.
        for (Channel channel : chatClient.getChannels().getSubscribedChannels()) {
            if (channel.getUniqueName().equals(channelName))
                return channel;
        }
        return null;
    }

    public ChatClient.ConnectionState getConnectionState(){
        if(chatClient != null)
            return chatClient.getConnectionState();
        else
            return null;
    }

    public String getMyIdentity() {
        return chatClient.getMyIdentity();
    }

    /**
     * Pairs a channel's unique name with its unconsumed-message count.
     */
    private class ChannelLastConsumedIndex{
        Long unreadCount;
        String channelName;
    }
}
