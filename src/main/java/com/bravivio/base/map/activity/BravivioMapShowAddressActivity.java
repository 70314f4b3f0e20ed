/*
 * Shows a location passed in the starting intent as text only. The coordinates are formatted to
 * six decimals with Locale.US, and the address falls back to "未知地址" when it is null or empty.
 */
package com.bravivio.base.map.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.R;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;

import java.util.Locale;

/**
 * 查看位置：地址和坐标（网页 showMap、聊天位置消息）
 */
public class BravivioMapShowAddressActivity extends BravivioBaseSlidingActivity {

    /**
     * 地点（String）
     */
    public static String EXTRA_POI_ADDR = AConstant.BravivioLocationInMap.EXTRA_ADDRESS.name();
    /**
     * 纬度（double）
     */
    public static String EXTRA_POI_LAT = AConstant.BravivioLocationInMap.EXTRA_LATITUDE.name();
    /**
     * 经度（double）
     */
    public static String EXTRA_POI_LNG = AConstant.BravivioLocationInMap.EXTRA_LONGITUDE.name();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_map_activity_show_address);
        setTitle("查看位置");
        String address = getIntent().getStringExtra(EXTRA_POI_ADDR);
        // A missing coordinate extra defaults to 0, so an intent without them shows "0.000000,
        // 0.000000" instead of failing.
        double latitude = getIntent().getDoubleExtra(EXTRA_POI_LAT, 0);
        double longitude = getIntent().getDoubleExtra(EXTRA_POI_LNG, 0);
        ((TextView) getView(R.id.android_base_map_tvLatLng)).setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        ((TextView) getView(R.id.android_base_map_tvAddress)).setText(TextUtils.isEmpty(address) ? "未知地址" : address);
    }
}
