/*
 * Application class that supplies WorkManager's configuration; the builder gets no settings, so
 * every WorkManager option keeps its library default.
 */
package threads.server;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

// WorkManager starts on demand from this configuration; no content provider initialises it
public class App extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
