package a;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

import app.obd.ObdSessionState;
import settings.AppSettings;

/**
 * The reward of a watched rewarded ad in the lite edition: the points held before the ad, plus
 * REWARD_POINTS, at most 100, are stored (key_my_car_points) and shown.
 */
public final class PointsRewardListener implements OnUserEarnedRewardListener {
    public static final int REWARD_POINTS = 10;

    public final int points;

    public PointsRewardListener(int points) {
        this.points = points;
    }

    @Override
    public void onReset() {
        int total = Math.min(points + REWARD_POINTS, 100);
        AppSettings.editor.putInt("key_my_car_points", total);
        AppSettings.editor.apply();
        ObdSessionState.setPoints(total);
    }
}
