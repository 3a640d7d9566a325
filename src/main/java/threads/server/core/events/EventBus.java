/*
 * Process-wide singleton that carries short text messages to the UI as LiveData. Any thread may
 * post, and observers receive the message on the main thread.
 */
package threads.server.core.events;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class EventBus {
    private static volatile EventBus INSTANCE = null;
    /**
     * Holds only the latest message, not a queue.
     */
    private final MutableLiveData<String> message = new MutableLiveData<>();

    private EventBus() {
    }

    /**
     * Double-checked locking on the volatile field makes sure only one instance is created, even
     * on concurrent first calls.
     */
    public static EventBus getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            synchronized (EventBus.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EventBus();
                }
            }
        }
        return INSTANCE;
    }

    // posted, so that worker threads may call it too
    public void postMessage(@NonNull String text) {
        // If several posts arrive before the main thread runs, observers see only the last one.
        message.postValue(text);
    }

    @NonNull
    public LiveData<String> getMessage() {
        return message;
    }
}
