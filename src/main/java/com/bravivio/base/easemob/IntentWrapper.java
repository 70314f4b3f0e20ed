package com.bravivio.base.easemob;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.bravivio.android.base.utils.DialogUtils;

/**
 * 保活白名单：引导用户把应用加入电池优化白名单，以便在后台及时收到消息
 */
public class IntentWrapper {

    /**
     * @param reason 加入白名单的理由，如“及时收到好友消息”
     */
    public static void whiteListMatters(final Activity activity, String reason) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(activity, "当前系统无需设置白名单！", Toast.LENGTH_LONG).show();
            return;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Toast.makeText(activity, "已加入白名单！", Toast.LENGTH_LONG).show();
            return;
        }
        DialogUtils.confirm(activity, "加入白名单", "为了" + reason + "，请在接下来的设置中允许应用忽略电池优化。", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
                }
            }
        });
    }
}
