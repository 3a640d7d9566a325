/*
 * Hosts two screens, pins and peers, that bottom navigation swaps in a single container. A
 * floating button opens the system file picker, and the picked file is pinned on a worker thread
 * through PinManager. The button is shown only on the pins screen. The fragments call back into
 * this activity to toggle the button, toggle swipe refresh and open a uri. Text posted to EventBus
 * anywhere in the app is shown here as a long toast. The fab field is set in onCreate, so the
 * callbacks that use it work only after onCreate has run.
 */
package threads.server;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.Executors;

import logging.LogUtils;
import threads.server.core.events.EventBus;
import threads.server.manager.PinManager;
import threads.server.pins.PeersFragment;
import threads.server.pins.PinsFragment;

public class MainActivity extends AppCompatActivity implements PeersFragment.FragmentCallbacks,
        PinsFragment.FabVisibilityListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Registered as a field initialiser, so it exists before the activity starts, as the result
     * API requires; each picked Uri goes to pinFile.
     */
    private final ActivityResultLauncher<String> filePicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::pinFile);
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> filePicker.launch("*/*"));

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(item -> {
            showScreen(item.getItemId());
            return true;
        });
        // On first creation the pins screen is shown. After recreation the fragment manager
        // restores the last fragment itself, so only the button's visibility is derived again from
        // the fragment found in the container.
        if (savedInstanceState == null) {
            showScreen(R.id.navigation_pins);
        } else {
            setFabVisible(getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                    instanceof PinsFragment);
        }

        // Tied to this activity's lifecycle, so toasts appear only while it is started. A new
        // observer also gets the last posted value, so after a rotation the latest message can
        // show again.
        EventBus.getInstance(this).getMessage().observe(this, text ->
                Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    private void showScreen(int itemId) {
        boolean pins = itemId == R.id.navigation_pins;
        // Each selection builds a fresh fragment, and replace drops the old one without a back
        // stack entry, so Back does not return to the previous tab.
        Fragment fragment = pins ? new PinsFragment() : new PeersFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        setFabVisible(pins);
    }

    private void pinFile(Uri uri) {
        // null when the picker was left without a choice
        if (uri != null) {
            // Reading and pinning stay off the main thread. Any failure, including an IOException
            // from reading the file, is only logged and never reaches the user.
            Executors.newSingleThreadExecutor().submit(() -> {
                try {
                    PinManager.getInstance(getApplicationContext()).pinFile(uri);
                } catch (Throwable e) {
                    LogUtils.error(TAG, e);
                }
            });
        }
    }

    @Override
    public void setFabVisible(boolean visible) {
        fab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setRefreshEnabled(boolean enabled) {
        // Looked up on every call; it is null when the current screen has no such view, and the
        // call is then ignored.
        View swipeRefresh = findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(enabled);
        }
    }

    @Override
    public void openUri(@NonNull Uri uri) {
        // If no installed app can view the uri, a message is posted instead and returns as a toast
        // through the observer set in onCreate.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            EventBus.getInstance(this).postMessage(getString(R.string.no_activity_found_to_handle_uri));
        }
    }
}
