/*
 * Shows a fading splash logo while AssetBootstrap.prepare runs on a background thread, then starts
 * Redriver2Activity and finishes itself. A launch needs assets ready, the activity resumed, the
 * window focused and no launch already begun, and the splash must have been shown for at least
 * MINIMUM_SPLASH_MS. Asset completion, onResume and focus gain each call launchGameIfForeground,
 * so whichever of them arrives last performs the launch. If preparation throws, a non-cancelable
 * dialog shows the exception message, and its OK button finishes the activity.
 */
package org.taltaria.redriver2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class BootstrapActivity extends Activity {
    private static final String TAG = "REDRIVER2";
    // Minimum time the splash stays visible before the game is launched.
    private static final long MINIMUM_SPLASH_MS = 650L;

    /**
     * Set to true only inside the UI-thread runnable that is posted after a successful prepare.
     */
    private volatile boolean assetsReady = false;
    private boolean resumed = false;
    private boolean windowFocused = false;
    /**
     * Blocks a second launch, since several callbacks and queued delayed retries can each reach
     * launchGameIfForeground.
     */
    private boolean launchStarted = false;
    /**
     * Read from the uptime clock, so the splash minimum counts from onCreate and does not advance
     * during deep sleep.
     */
    private long splashStartedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashStartedAt = SystemClock.uptimeMillis();

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);

        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash_driver2_logo);
        splash.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        splash.setAlpha(0f);

        // Converts 36 dp to pixels for the side margins; at density 2.0 this is 72 px on each
        // side.
        int margin = Math.round(36f * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        params.leftMargin = margin;
        params.rightMargin = margin;
        layout.addView(splash, params);
        setContentView(layout);
        enterImmersiveMode();
        splash.animate().alpha(1f).setDuration(220).start();

        // Preparation does file I/O, so it runs off the UI thread. Results are posted back with
        // runOnUiThread, and the finishing/destroyed check drops them if the activity is gone.
        Thread assetThread = new Thread(() -> {
            try {
                AssetBootstrap.prepare(getApplicationContext());
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    assetsReady = true;
                    Log.i(TAG, "Asset bootstrap complete");
                    launchGameIfForeground();
                });
            } catch (Exception e) {
                Log.e(TAG, "Asset bootstrap failed", e);
                // Falls back to toString when the exception has no message, so the dialog never
                // shows null.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Driver 2 data error")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                            .show();
                });
            }
        }, "redriver2-assets");
        assetThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        launchGameIfForeground();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        if (hasFocus) {
            enterImmersiveMode();
            launchGameIfForeground();
        }
    }

    private void launchGameIfForeground() {
        // If any condition is unmet the method just returns, and a later callback tries again.
        if (!assetsReady || !resumed || !windowFocused || launchStarted) return;
        if (isFinishing() || isDestroyed()) return;
        long shownFor = SystemClock.uptimeMillis() - splashStartedAt;
        // If only 400 ms have passed, the call is reposted 250 ms later and checks every condition
        // again then. A repost that arrives after launchStarted is set returns at once.
        if (shownFor < MINIMUM_SPLASH_MS) {
            getWindow().getDecorView().postDelayed(
                    this::launchGameIfForeground,
                    MINIMUM_SPLASH_MS - shownFor);
            return;
        }

        // Set before startActivity so any retry queued in the meantime exits at the first check.
        launchStarted = true;
        Intent intent = new Intent(this, Redriver2Activity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing waits 250 ms after startActivity instead of happening at once. The check skips
        // it if the activity is already finishing or destroyed.
        getWindow().getDecorView().postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) finish();
        }, 250);
    }

    private void enterImmersiveMode() {
        Window window = getWindow();
        // On API 30 and above the bars are hidden through WindowInsetsController; older releases
        // use the system UI visibility flags. A swipe can bring the bars back, and this method is
        // applied again on each focus gain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
