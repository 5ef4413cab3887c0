/*
 * Enters the platform picture-in-picture mode for an activity, and answers whether the device
 * supports it and whether an activity is in it now. The class has only static members and cannot
 * be instantiated. Entering first rejects API levels below 26 and non-positive aspect ratios. It
 * then warns, without stopping, if the system feature is not reported. Finally it builds the
 * params and asks the activity to enter, turning any exception into a false result.
 */
package com.volcengine.VolcApiEngine.pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

/**
 * System-level (platform) Picture-in-Picture via {@link Activity#enterPictureInPictureMode}.
 */
public final class SystemPictureInPictureHelper {

    private SystemPictureInPictureHelper() {
    }

    private static final String TAG = "SystemPictureInPictureHelper";
    @NonNull
    private static final VolcLogger logger = VolcLogger.getInstance();

    /** System PiP API available on current device (Android 8.0+). */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Whether the given Activity is currently showing PiP UI. */
    public static boolean isActive(@Nullable Activity activity) {
        // The null check and the API check run before the activity call, so a null activity or an
        // older device yields false rather than an error.
        return activity != null && isSupported() && activity.isInPictureInPictureMode();
    }

    /**
     * Enter system PiP for the given activity.
     *
     * @param activity         player activity
     * @param videoAspectRatio width/height
     * @param autoEnterEnabled API 31+ only; ignored below API 31
     * @return true if {@link Activity#enterPictureInPictureMode} returned true
     */
    public static boolean enterPictureInPicture(@NonNull Activity activity,
                                                float videoAspectRatio,
                                                boolean autoEnterEnabled) {
        if (!isSupported()) {
            logger.warn("[PIP][%s] System PiP requires API26+", TAG);
            return false;
        }
        if (videoAspectRatio <= 0f) {
            logger.warn("[PIP][%s] Invalid aspect ratio: %s", TAG, videoAspectRatio);
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A missing feature flag only logs a warning; the enter attempt still goes ahead and
            // its own result decides the return value.
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                logger.warn("[PIP][%s] PackageManager does not report FEATURE_PICTURE_IN_PICTURE; enter may fail",
                        TAG);
            }
        }
        try {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // Express the ratio as numerator/100, keeping the numerator at least 1
            int denominator = 100;
            // Example: 16:9 gives 1.7778 × 100 = 177.78, which rounds to 178, so the platform
            // receives 178/100; ratios are therefore quantised to steps of 0.01.
            int numerator = Math.round(videoAspectRatio * denominator);
            // A positive ratio below 0.005, e.g. 0.004, rounds to 0, which would make a zero-width
            // ratio, so it is clamped to 1/100.
            if (numerator < 1) {
                numerator = 1;
            }
            builder.setAspectRatio(new Rational(numerator, denominator));
            // Auto-enter exists only on API 31+, so the flag is silently dropped on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(autoEnterEnabled);
            }
            boolean ok = activity.enterPictureInPictureMode(builder.build());
            logger.debug("[PIP][%s] enterPictureInPictureMode -> %s", TAG, ok);
            return ok;
        } catch (Exception e) {
            logger.error("[PIP][%s] enterPictureInPictureMode failed: %s", TAG, e.getMessage());
            return false;
        }
    }

}
