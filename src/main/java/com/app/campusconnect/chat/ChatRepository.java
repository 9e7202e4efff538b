package com.app.campusconnect.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.chat.model.Conversation;
import com.app.campusconnect.chat.model.Message;
import com.app.campusconnect.utils.TokenManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide chat data: the user's conversations (RPC get_conversations), the messages of each
 * opened conversation, the total unread count, and messages sent to the user, which arrive over
 * the realtime websocket as inserts on the messages table.
 */
public class ChatRepository {

    private static final String TAG = "ChatRepo";
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    private static final String WEBSOCKET_URL = RetrofitClient.BASE_URL.replaceFirst("^http", "ws") + "realtime/v1/websocket?apikey="
            + SUPABASE_KEY + "&vsn=1.0.0";

    private static ChatRepository instance;

    private final Context context;
    private final TokenManager tokenManager;
    private final SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebSocket webSocket;
    private String currentConversationId;

    private final MutableLiveData<List<Conversation>> conversationsLiveData = new MutableLiveData<>();
    // One LiveData per conversation, so a chat screen never shows another conversation's messages.
    private final Map<String, MutableLiveData<List<Message>>> messagesLiveData = new HashMap<>();
    private final MutableLiveData<Message> newMessageLiveData = new MutableLiveData<>();
    private final MutableLiveData<Integer> totalUnreadCountLiveData = new MutableLiveData<>(0);

    // Mark-read and delete calls end by reloading the conversations, which also updates the unread count.
    private final Callback<ResponseBody> refreshConversations = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            fetchConversations();
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e(TAG, "Chat update failed", t);
        }
    };

    private ChatRepository(Context context) {
        this.context = context.getApplicationContext();
        this.tokenManager = new TokenManager(this.context);
    }

    public static synchronized ChatRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ChatRepository(context);
        }
        return instance;
    }

    // ── Current conversation (no alert is raised for it) ──

    public void setCurrentConversationId(String conversationId) {
        currentConversationId = conversationId;
    }

    public String getCurrentConversationId() {
        return currentConversationId;
    }

    public void clearCurrentConversation() {
        currentConversationId = null;
    }

    // ── LiveData ──

    public LiveData<List<Conversation>> getConversationsLiveData() {
        return conversationsLiveData;
    }

    /** The messages of the current conversation. */
    public LiveData<List<Message>> getMessagesLiveData() {
        return messages(currentConversationId);
    }

    public LiveData<Message> getNewMessageLiveData() {
        return newMessageLiveData;
    }

    public LiveData<Integer> getTotalUnreadCountLiveData() {
        return totalUnreadCountLiveData;
    }

    private MutableLiveData<List<Message>> messages(String conversationId) {
        return messagesLiveData.computeIfAbsent(conversationId, k -> new MutableLiveData<>());
    }

    private String auth() {
        String token = tokenManager.getAccessToken();
        return "Bearer " + (token != null ? token : SUPABASE_KEY);
    }

    // ── Backend calls ──

    public void fetchConversations() {
        Map<String, Object> body = new HashMap<>();
        body.put("p_user_id", tokenManager.getUserId());
        api.getConversations(SUPABASE_KEY, auth(), body).enqueue(new Callback<List<Conversation>>() {
            @Override
            public void onResponse(Call<List<Conversation>> call, Response<List<Conversation>> response) {
                if (!response.isSuccessful()) {
                    // The screen still gets a result, so its loading state ends.
                    conversationsLiveData.setValue(conversationsLiveData.getValue());
                    return;
                }
                int unread = 0;
                for (Conversation c : response.body()) {
                    unread += c.getUnreadCount();
                }
                conversationsLiveData.setValue(response.body());
                totalUnreadCountLiveData.setValue(unread);
            }

            @Override
            public void onFailure(Call<List<Conversation>> call, Throwable t) {
                Log.e(TAG, "Loading conversations failed", t);
                conversationsLiveData.setValue(conversationsLiveData.getValue());
            }
        });
    }

    public void fetchMessages(String conversationId) {
        api.getMessages(SUPABASE_KEY, auth(), "eq." + conversationId, "*", "created_at.asc")
                .enqueue(new Callback<List<Message>>() {
                    @Override
                    public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                        messages(conversationId).setValue(response.isSuccessful() ? response.body() : null);
                    }

                    @Override
                    public void onFailure(Call<List<Message>> call, Throwable t) {
                        Log.e(TAG, "Loading messages failed", t);
                        messages(conversationId).setValue(null);
                    }
                });
    }

    public void sendMessage(String conversationId, String otherUserId, String text) {
        Map<String, Object> body = new HashMap<>();
        body.put("p_conversation_id", conversationId);
        body.put("p_sender_id", tokenManager.getUserId());
        body.put("p_receiver_id", otherUserId);
        body.put("p_message", text);
        // The RPC also writes the receiver's "message" notification.
        api.sendMessageRpc(SUPABASE_KEY, auth(), body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    fetchMessages(conversationId);
                } else {
                    Toast.makeText(context, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(context, "Message not sent", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void markAsRead(String conversationId) {
        Map<String, Object> body = new HashMap<>();
        body.put("p_conversation_id", conversationId);
        body.put("p_user_id", tokenManager.getUserId());
        api.markConversationRead(SUPABASE_KEY, auth(), body).enqueue(refreshConversations);
    }

    public void markAllAsRead() {
        Map<String, Object> body = new HashMap<>();
        body.put("p_user_id", tokenManager.getUserId());
        api.markAllConversationsRead(SUPABASE_KEY, auth(), body).enqueue(refreshConversations);
    }

    public void deleteConversation(String conversationId) {
        Map<String, Object> body = new HashMap<>();
        body.put("p_conversation_id", conversationId);
        body.put("p_user_id", tokenManager.getUserId());
        api.deleteConversation(SUPABASE_KEY, auth(), body).enqueue(refreshConversations);
    }

    public void deleteAllConversations() {
        Map<String, Object> body = new HashMap<>();
        body.put("p_user_id", tokenManager.getUserId());
        api.deleteAllConversations(SUPABASE_KEY, auth(), body).enqueue(refreshConversations);
    }

    // ── Realtime ──

    /** Opens the websocket unless it is already open or opening. */
    public synchronized void startRealtime() {
        if (webSocket != null || tokenManager.getUserId() == null) {
            return;
        }
        webSocket = client.newWebSocket(new Request.Builder().url(WEBSOCKET_URL).build(), socketListener);
    }

    public synchronized void stopRealtime() {
        if (webSocket != null) {
            webSocket.close(1000, "App manually stopping");
            webSocket = null;
        }
        mainHandler.removeCallbacks(heartbeatRunnable);
    }

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (webSocket != null) {
                webSocket.send("{\"topic\":\"phoenix\",\"event\":\"heartbeat\",\"payload\":{},\"ref\":\"hb\"}");
                mainHandler.postDelayed(this, 30000);
            }
        }
    };

    /**
     * A message inserted for this user: refresh what it changes, and alert observers of a message
     * that is not for the open conversation.
     */
    private void onIncomingMessage(Message message) {
        if (message.getConversationId().equals(currentConversationId)) {
            fetchMessages(currentConversationId);
            markAsRead(currentConversationId);
        } else {
            newMessageLiveData.setValue(message);
            fetchConversations();
        }
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket ws, okhttp3.Response response) {
            // Join with a filter, so the server sends only messages whose receiver is this user.
            JsonObject change = new JsonObject();
            change.addProperty("event", "INSERT");
            change.addProperty("schema", "public");
            change.addProperty("table", "messages");
            change.addProperty("filter", "receiver_id=eq." + tokenManager.getUserId());
            JsonArray changes = new JsonArray();
            changes.add(change);
            JsonObject config = new JsonObject();
            config.add("postgres_changes", changes);
            JsonObject payload = new JsonObject();
            payload.add("config", config);
            JsonObject join = new JsonObject();
            join.addProperty("topic", "realtime:chat");
            join.addProperty("event", "phx_join");
            join.add("payload", payload);
            join.addProperty("ref", "1");
            ws.send(gson.toJson(join));
            mainHandler.post(() -> {
                mainHandler.removeCallbacks(heartbeatRunnable);
                mainHandler.postDelayed(heartbeatRunnable, 30000);
            });
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonObject frame = gson.fromJson(text, JsonObject.class);
            if (!"postgres_changes".equals(frame.get("event").getAsString())) {
                return;
            }
            JsonObject record = frame.getAsJsonObject("payload").getAsJsonObject("data").getAsJsonObject("record");
            Message message = gson.fromJson(record, Message.class);
            // LiveData and the follow-up calls belong on the main thread.
            mainHandler.post(() -> onIncomingMessage(message));
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, okhttp3.Response response) {
            Log.e(TAG, "Chat WebSocket failure: " + t.getMessage());
            synchronized (ChatRepository.this) {
                if (webSocket == ws) webSocket = null;
            }
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            synchronized (ChatRepository.this) {
                if (webSocket == ws) webSocket = null;
            }
        }
    };
}
