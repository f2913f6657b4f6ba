/*
 * Wraps device-level effects: a one-shot vibration that reports whether it ran, showing an
 * activity over the lock screen with the screen turned on, clearing that again, and a fixed
 * capability text. The lock-screen calls branch on API 27, using Activity methods there and window
 * flags on older releases.
 */
package cn.syraro.watch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;

/**
 * Centralizes capabilities that differ across Android watch SKUs.
 * Replace implementations here before adding vendor-specific branches elsewhere.
 */
public class HardwareAdapter {
  public boolean vibrate(Context context) { return vibrate(context, 4_000); }

  public boolean vibrate(Context context, long durationMs) {
    try {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator == null || !vibrator.hasVibrator()) return false;
      // The duration is floored at 1 ms because createOneShot rejects non-positive values; any
      // failure returns false instead of throwing.
      vibrator.vibrate(VibrationEffect.createOneShot(Math.max(1, durationMs), VibrationEffect.DEFAULT_AMPLITUDE));
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  public void showAlert(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(true);
      activity.setTurnScreenOn(true);
    } else {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }

  public void clearAlert(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(false);
      activity.setTurnScreenOn(false);
    }
    // Window flags are cleared on every version, so flags set through either route are removed.
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
  }

  public String capabilities() {
    return "标准安卓适配；侧键由系统处理。后台自动亮屏、整班接收及厂商唤醒接口待真机验证。";
  }
}
