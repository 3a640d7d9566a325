/*
 * Logs a throwable at error level with its message and stack trace.
 */
package logging;

import android.util.Log;

import androidx.annotation.NonNull;

public class LogUtils {

    public static void error(@NonNull String tag, @NonNull Throwable e) {
        Log.e(tag, e.getMessage(), e);
    }
}
