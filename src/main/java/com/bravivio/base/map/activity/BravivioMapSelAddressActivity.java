/*
 * Takes one location fix, shows its coordinates and address, and on confirm hands the location to
 * one of two consumers. If the starting intent carries EXTRA_DO_ACTION, it posts an Intent on
 * EventBus holding a JSON poi that includes the path of a map snapshot. Otherwise it calls the
 * listener registered in MConfig. confirm does nothing until showLocation has stored
 * locationEntity, so the location callback must come before the button has any effect.
 */
package com.bravivio.base.map.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.R;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.map.entity.LocationEntity;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.utils.BravivioMapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择位置：定位当前位置，确定后交出
 * 网页 selectMap：交给 MConfig 的选点监听；
 * 聊天发送位置（带 EXTRA_DO_ACTION 启动）：以 EventBus Intent 交回 RESULT_POI_ENTITY（latitude、longitude、address、mapShort）
 */
public class BravivioMapSelAddressActivity extends BravivioBaseSlidingActivity {

    private TextView tvLatLng;
    private TextView tvAddress;
    private View btnConfirm;
    private LocationEntity locationEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_map_activity_sel_address);
        setTitle("选择位置");
        tvLatLng = getView(R.id.android_base_map_tvLatLng);
        tvAddress = getView(R.id.android_base_map_tvAddress);
        btnConfirm = getView(R.id.android_base_map_btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // There is only one fix. On failure BravivioMapUtils shows just a toast, so locationEntity
        // stays null and confirm stays a no-op.
        new BravivioMapUtils(context).startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(AMapLocation aMapLocation) {
                // The fix can arrive after the user has left the page; then no views are updated.
                if (isFinishing()) {
                    return;
                }
                showLocation(aMapLocation);
            }
        });
    }

    private void showLocation(AMapLocation aMapLocation) {
        locationEntity = new LocationEntity();
        locationEntity.setLatitude(aMapLocation.getLatitude());
        locationEntity.setLongitude(aMapLocation.getLongitude());
        locationEntity.setAddress(aMapLocation.getAddress());
        locationEntity.setProvince(aMapLocation.getProvince());
        locationEntity.setCity(aMapLocation.getCity());
        locationEntity.setArea(aMapLocation.getDistrict());
        // Locale.US keeps the decimal point the same on every device locale. Latitude 39.9087 and
        // longitude 116.3975 show as "39.908700, 116.397500".
        tvLatLng.setText(String.format(Locale.US, "%.6f, %.6f", locationEntity.getLatitude(), locationEntity.getLongitude()));
        tvAddress.setText(TextUtils.isEmpty(locationEntity.getAddress()) ? "未知地址" : locationEntity.getAddress());
        btnConfirm.setEnabled(true);
    }

    private void confirm() {
        if (locationEntity == null) {
            return;
        }
        // Whether this extra is present decides the route. Its value is copied into the posted
        // Intent so subscribers can match the answer to their request.
        String doAction = getIntent().getStringExtra(EXTRA_DO_ACTION);
        if (doAction != null) {
            JSONObject poi = new JSONObject();
            poi.put("latitude", locationEntity.getLatitude());
            poi.put("longitude", locationEntity.getLongitude());
            poi.put("address", locationEntity.getAddress());
            // The snapshot is taken during the click, before finish, while the map view is still
            // laid out.
            poi.put("mapShort", saveMapShort());
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DO_ACTION, doAction);
            intent.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_POI_ENTITY.name(), poi.toJSONString());
            EventBus.getDefault().post(intent);
        } else if (MConfig.getOnBravivioSelLocationListener() != null) {
            MConfig.getOnBravivioSelLocationListener().onSelected(locationEntity);
        }
        finish();
    }

    /**
     * 地图截图（位置消息的图片）：保存到 files/Bravivio/MapShort/<时间>.png，返回路径
     */
    private String saveMapShort() {
        View map = getView(R.id.android_base_map_flMap);
        // Bitmap.createBitmap rejects a zero width or height. A view that has not been laid out
        // gives a 1x1 bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(map.getWidth(), 1), Math.max(map.getHeight(), 1), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // The file is named by the current time in milliseconds. The parent folders are created
        // first because FileOutputStream does not create them.
        File file = new File(getFilesDir(), "Bravivio/MapShort/" + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // When the write fails the path is still returned, so the file at that path may be
            // missing or partial.
            toast("地图截图保存失败：" + e.getMessage());
        }
        return file.getPath();
    }
}
