/*
 * Callback for the confirmed location, registered through MConfig and called from the selection
 * page's confirm.
 */
package com.bravivio.base.map.listener;

import com.bravivio.base.map.entity.LocationEntity;

/**
 * 地图选点结果
 */
public interface OnBravivioSelLocationListener {

    void onSelected(LocationEntity locationEntity);
}
