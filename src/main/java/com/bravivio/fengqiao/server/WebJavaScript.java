/*
 * Exposes actions that pages in the app's WebView can call, each receiving a WebResponse first
 * through which results go back to the page via callBack(true, value). Toolbar calls are forwarded
 * to the base class's OnWebViewUIListener and do nothing when no listener is set. Other calls use
 * the host activity from webView to start activities, change conversation settings through
 * EConfig, or post strings, maps and Intents on the default EventBus for subscribers elsewhere.
 * openFile downloads non-media files into external storage behind a progress dialog before opening
 * them.
 */
package com.bravivio.fengqiao.server;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.map.activity.BravivioMapSelAddressActivity;
import com.bravivio.base.map.activity.BravivioMapShowAddressActivity;
import com.bravivio.base.map.entity.LocationEntity;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.listener.OnBravivioSelLocationListener;
import com.bravivio.base.map.utils.BravivioMapUtils;
import com.bravivio.fengqiao.utils.AppUtils;
import com.hyphenate.chat.EMMessage;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class WebJavaScript extends BravivioBaseJavaScript {

    /**
     * Does nothing and sends no response when no UI listener is attached; the setters below follow
     * the same pattern.
     */
    public void setTabButton(WebResponse webResponse, String titles, String clickFunction) {
        if (getOnWebViewUIListener() != null) {
            getOnWebViewUIListener().setTabButton(titles, clickFunction);
        }
    }

    /**
     * The two-argument form passes "0" as the message number to the four-argument overload.
     */
    public void setRightButton(WebResponse webResponse, String value, String clickFunction) {
        setRightButton(webResponse, value, clickFunction, "0");
    }

    public void setRightButton(WebResponse webResponse, String value, String clickFunction, String messageNumber) {
        if (getOnWebViewUIListener() != null) {
            getOnWebViewUIListener().setRightButton(value, clickFunction, messageNumber);
        }
    }

    public void setRightMenu(WebResponse webResponse, String value, String menuTexts, String menuIcons, String clickFunction) {
        if (getOnWebViewUIListener() != null) {
            getOnWebViewUIListener().setRightMenu(value, menuTexts, menuIcons, clickFunction);
        }
    }

    public void setSearch(WebResponse webResponse, String value, String clickFunction) {
        if (getOnWebViewUIListener() != null) {
            getOnWebViewUIListener().setSearch(value, clickFunction);
        }
    }

    /**
     * Answers the page only when a listener exists; otherwise the page's callback is never
     * invoked.
     */
    public void getSearch(WebResponse webResponse) {
        if (getOnWebViewUIListener() != null) {
            webResponse.callBack(true, getOnWebViewUIListener().getSearchValue());
        }
    }

    /**
     * Posts the credentials as a map on EventBus and then closes the hosting activity; unlike
     * ServerRequest.login, no MD5 step is applied here, so the password goes into the map as
     * given.
     */
    public void login(WebResponse webResponse, String username, String pwd) {
        Map<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("password", pwd);
        EventBus.getDefault().post(map);
        webView.getActivity().finish();
    }

    /**
     * The toast and the "Logout" event happen only inside the confirm listener, so nothing is
     * posted unless the user confirms.
     */
    public void logout(WebResponse webResponse) {
        DialogUtils.confirm(webView.getActivity(), "系统提醒", "确定退出当前登录吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(webView.getActivity(), "退出成功！", Toast.LENGTH_LONG).show();
                EventBus.getDefault().post("Logout");
            }
        });
    }

    /**
     * The page receives -1 when nobody is logged in, and getUserCode below then returns null.
     */
    public void getUserId(WebResponse webResponse) {
        webResponse.callBack(true, ServerRequest.getUserId());
    }

    public void getUserCode(WebResponse webResponse) {
        webResponse.callBack(true, ServerRequest.getUserCode());
    }

    /**
     * Posts a plain string event and gives the page no response.
     */
    public void checkVersion(WebResponse webResponse) {
        EventBus.getDefault().post("CheckVersion");
    }

    /**
     * Only a type that NumberUtils.formatToInt turns into 0 opens a single chat; any other value,
     * e.g. "1", opens a group chat with userCode used as the group.
     */
    public void chat(WebResponse webResponse, String userCode, String type) {
        if (NumberUtils.formatToInt(type) == 0) {
            AIntent.startSingleChat(webView.getActivity(), userCode);
        } else {
            AIntent.startChatGroup(webView.getActivity(), userCode);
        }
    }

    /**
     * Types other than "top" and "mute" get no callback, and a null type throws from equals.
     */
    public void getChatConfig(WebResponse webResponse, String userCode, String type) {
        if (type.equals("top")) {
            webResponse.callBack(true, EConfig.isConversationTop(userCode));
        } else if (type.equals("mute")) {
            webResponse.callBack(true, EConfig.isConversationMute(userCode));
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a page that sends "1" turns
     * the setting off. "clear" asks for confirmation first, and code is final because the dialog
     * listener reads it.
     */
    public void chatConfig(WebResponse webResponse, final String code, String type, String value) {
        Log.d("STAG", "type:" + type + "value:" + value);
        if (type.equals("top")) {
            EConfig.setConversationTop(code, Boolean.valueOf(value));
        } else if (type.equals("mute")) {
            EConfig.setConversationMute(code, Boolean.valueOf(value));
        } else if (type.equals("clear")) {
            DialogUtils.confirm(webView.getActivity(), "系统提醒", "将清除与该联系人的聊天记录！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EConfig.clearConversation(code);
                    Toast.makeText(webView.getActivity(), "清理成功！", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sends a group-chat action message named RefreshMute to benchCode; no local setting is
     * changed here.
     */
    public void refreshMute(WebResponse webResponse, String benchCode) {
        EMessage.sendActionMessage(EMMessage.ChatType.GroupChat, "RefreshMute", benchCode);
    }

    public void getLocation(final WebResponse webResponse) {
        // The page gets its answer from inside the location listener rather than from this method,
        // so the reply arrives only once a location is delivered.
        new BravivioMapUtils(webView.getActivity()).startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(AMapLocation aMapLocation) {
                Map<String, Object> map = new HashMap<>();
                map.put("latitude", aMapLocation.getLatitude()); //纬度
                map.put("longitude", aMapLocation.getLongitude()); //经度
                map.put("address", aMapLocation.getAddress()); //地址
                map.put("province", aMapLocation.getProvince()); //省
                map.put("city", aMapLocation.getCity()); //市
                // The page receives the district under the key area.
                map.put("area", aMapLocation.getDistrict()); //区
                webResponse.callBack(true, map);
            }
        });
    }

    /**
     * Parameters arrive in longitude-then-latitude order, but each is put under its matching
     * extra, so lat goes to EXTRA_POI_LAT.
     */
    public void showMap(WebResponse webResponse, String address, String lng, String lat) {
        Intent intent = new Intent();
        intent.setClass(webView.getActivity(), BravivioMapShowAddressActivity.class);
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_ADDR, address); //地点
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_LAT, NumberUtils.formatToDouble(lat)); //纬度
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_LNG, NumberUtils.formatToDouble(lng)); //经度
        webView.getActivity().startActivity(intent);
    }

    public void selectMap(final WebResponse webResponse) {
        // The selection listener is set in MConfig before the activity starts, so it is already in
        // place when the user picks a point; the chosen LocationEntity is returned to the page as
        // is.
        MConfig.setOnBravivioSelLocationListener(new OnBravivioSelLocationListener() {
            @Override
            public void onSelected(LocationEntity locationEntity) {
                webResponse.callBack(true, locationEntity);
            }
        });
        Intent intent = new Intent();
        intent.setClass(webView.getActivity(), BravivioMapSelAddressActivity.class);
        webView.getActivity().startActivity(intent);
    }

    public void jumpUrl(WebResponse webResponse, String url) {
        AppUtils.openUrl(webView.getActivity(), url, "");
    }

    public void collect(WebResponse webResponse) {
        AIntent.startCollection(webView.getActivity());
    }

    public void openFile(WebResponse webResponse, String url, String fileName) throws Exception {
        // Images and videos, judged by fileName, open in the image viewer with the URL as their
        // path; every other file is downloaded first.
        if (FileUtils.isImageUrl(fileName) || FileUtils.isVideoUrl(fileName)) {
            Bundle bundle = new Bundle();
            bundle.putStringArray(BravivioShowImageActivity.EXTRA_FILE_NAME, new String[]{fileName});
            bundle.putStringArray(BravivioShowImageActivity.EXTRA_IMAGES_PATH, new String[]{url});
            AIntent.startShowImage(webView.getActivity(), bundle);
        } else {
            String fileSaveDir = Environment.getExternalStorageDirectory().getPath() + "/Bravivio/" + "Files";
            // fileName is URL-decoded before it is joined to the folder, so encoded separators
            // become real ones; e.g. "..%2Fx.pdf" decodes to "../x.pdf", whose canonical path lies
            // outside Files and is rejected by the next check.
            String fileSavePath = fileSaveDir + "/" + URLDecoder.decode(fileName, "utf-8");
            if (!isInsideFolder(new File(fileSaveDir), new File(fileSavePath))) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
            // The dialog both shows progress and steers the callback's result, because onDownLoad
            // returns whether the dialog is still showing.
            final ProgressDialog progressDialog = new ProgressDialog(webView.getActivity());
            progressDialog.setMessage("文件打开中：0%");
            progressDialog.show();
            OKHttpUtils.getInstance().downFile(webView.getActivity(), url, fileSavePath, new OKHttpUtils.HttpDownFileCallBack() {
                @Override
                public boolean onDownLoad(final long fileSize, final long readSize, String downLoadPath) {
                    // When the total size exceeds the bytes read, a percentage is shown, e.g. 250
                    // of 1000 bytes gives 25; otherwise only the formatted byte count read so far
                    // is shown.
                    if (fileSize > readSize) {
                        final int progress = (int) ((double) readSize / fileSize * 100.0);
                        // Dialog text changes are posted through handler instead of calling
                        // setMessage directly in the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage("文件打开中：" + progress + "%");
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage("文件打开中：" + FileUtils.formatSize(readSize));
                            }
                        });
                    }
                    // On completion the file is opened, the dialog is dismissed and false is
                    // returned; before that the result is true only while the dialog is showing.
                    if (fileSize == readSize) {
                        FileUtils.openFile(webView.getActivity(), new File(downLoadPath));
                        progressDialog.dismiss();
                        return false;
                    }
                    return progressDialog.isShowing();
                }

                @Override
                public void onDownFail(String errorMsg) {
                    progressDialog.dismiss();
                    AIntent.doAlert("文件打开错误：" + errorMsg);
                }
            });
        }
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. The trailing separator stops a
     * sibling such as Files2/a from matching the Files prefix. The folder itself, which has no
     * separator after it, also fails the test.
     */
    private static boolean isInsideFolder(File folder, File file) throws java.io.IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    /**
     * Comma lists are split into arrays, e.g. "a,b" becomes [a, b], and names and codes are
     * expected in matching order. No activity is started here: the Intent, tagged with
     * EXTRA_DO_ACTION, is posted on EventBus for a subscriber to act on.
     */
    public void selectGroupUsers(WebResponse webResponse, String accountName, String accountCode) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_DO_ACTION", "BravivioChatGroupUsersActivity");
        intent.putExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_NAME.name(), accountName.split(","));
        intent.putExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_CODE.name(), accountCode.split(","));
        EventBus.getDefault().post(intent);
    }
}
