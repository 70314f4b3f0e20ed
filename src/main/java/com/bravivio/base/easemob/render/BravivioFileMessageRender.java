/*
 * Renders FILE messages as a row with the file name, a type icon and a size or download status,
 * and on tap opens the file or starts fetching it when it is not on disk. The ARecord entry for
 * each message id carries a "downing" flag and a "download" percent from downFile's callback to
 * later onChatRender calls, which read them to show progress. Progress and completion callbacks
 * post to a main-looper handler, which refreshes the whole list through the holder's adapter so
 * onChatRender runs again with the new state.
 */
package com.bravivio.base.easemob.render;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;

import java.io.File;

/**
 * 消息文件的处理器
 */
public class BravivioFileMessageRender extends BravivioBaseMessageRender {

    /**
     * Bound to the main looper, so download callbacks run on the UI thread before they touch views
     * or the adapter.
     */
    private Handler handler;

    public BravivioFileMessageRender() {
        handler=new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onChatShow(String action, EMMessage emMessage) {
        // Selection goes by message type alone; the action string is ignored.
        return emMessage.getType()== EMMessage.Type.FILE;
    }


    @Override
    public int getChatLayout(String action, EMMessage emMessage) {
        return R.layout.android_base_easemob_message_file;
    }

    @Override
    public void onChatRender(String action, EMMessage emMessage, BravivioViewHolder holder, BravivioBaseChatAction baseChatAction) {
        EMFileMessageBody chatBody= (EMFileMessageBody) emMessage.getBody();
        holder.setTextView(R.id.tvContent,chatBody.getFileName());
        // After a finished download this local URL is the target path that downFile stored in the
        // body.
        final File file=new File(chatBody.getLocalUrl());
        if(file.exists()){
            holder.setTextView(R.id.tvFileSize, FileUtils.formatSize(file.length()));
        }else{
            // If the file is missing and a download is running, the row shows the last stored
            // percent, e.g. "文件下载：40%", which is 0 before the first throttled update. Otherwise it
            // shows a not-downloaded label.
            if(ARecord.get(emMessage.getMsgId()).getBoolean("downing",false)){
                holder.setTextView(R.id.tvFileSize,"文件下载："+ ARecord.get(emMessage.getMsgId()).getInt("download",0)+"%");
            }else{
                holder.setTextView(R.id.tvFileSize,"文件未下载");
            }
        }
        LinearLayout llTop = holder.getView(R.id.llTop);
        // Sent bubbles get the wider 20dp padding on the right and received bubbles get it on the
        // left.
        if (emMessage.direct() == EMMessage.Direct.SEND) {
            llTop.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
        } else {
            llTop.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
        }
        holder.onClick(R.id.llTop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file's existence is checked when the row is tapped, not when it is rendered.
                if(file.exists()){
                    FileUtils.openFile(holder.context, file);
                }else{
                    downFile(holder,emMessage);
                }
            }
        });
        ImageView imgFile = holder.getView(R.id.android_base_imgFile);
        imgFile.setImageResource(BaseAppUtils.getFileIconResource(holder.context,chatBody.getFileName()));
        // The long-press menu is bound only when a chat action is supplied.
        if (baseChatAction != null) {
            baseChatAction.getLongClickMenu(emMessage.getMsgId()).bindLongClick(llTop);
        }
    }

    /**
     * Returns at once if a download is already marked running for this message id, so repeated
     * taps don't start parallel downloads. It saves the file as the MD5 of the message id plus the
     * original extension. When the download completes it stores that path in the body and saves
     * the message, so the next render finds the file.
     */
    private void downFile(final BravivioViewHolder holder,final EMMessage emsg) {
        if(ARecord.get(emsg.getMsgId()).getBoolean("downing",false)){
            return;
        }
        final EMFileMessageBody fileMessageBody= (EMFileMessageBody) emsg.getBody();
        // The file is named by the MD5 of the message id plus the file name's extension, so "a.pdf"
        // becomes "<md5 of the id>.pdf". Each message's file gets its own path, whatever its name.
        final String targetPath= Environment.getExternalStorageDirectory().getPath() + "/Bravivio/Files/"+ MD5Encrypt.MD5(emsg.getMsgId())+"."
                +FileUtils.getFileExtName(fileMessageBody.getFileName());
        // The flag is set before the request starts, so a tap during the download stops at the
        // guard above.
        ARecord.get(emsg.getMsgId()).setAttr("downing",true);
        OKHttpUtils.getInstance().downFile(holder.context,fileMessageBody.getRemoteUrl(), targetPath,
                new OKHttpUtils.HttpDownFileCallBack() {
                    // Time of the last published progress, in milliseconds. Because it starts at
                    // 0, the first progress callback publishes at once.
                    long lastNotify=0;
                    @Override
                    public boolean onDownLoad(final long allFileCount, long readFileCount, final String localPath) {
                        // Completion means the read count equals the total. A total of 0 with 0
                        // read also counts as complete.
                        if(allFileCount==readFileCount){
                            // The body's local URL is updated before the message is saved, so
                            // later renders and taps look at targetPath.
                            fileMessageBody.setLocalUrl(targetPath);
                            EMClient.getInstance().chatManager().updateMessage(emsg);
                            ARecord.get(emsg.getMsgId()).setAttr("downing",false);
                            // Opening the file and refreshing the list run on the main thread. If
                            // the holder's adapter is null, both are skipped.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(holder!=null&&holder.getAdapter()!=null){
                                        FileUtils.openFile(holder.context,new File(localPath));
                                        holder.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            });
                        }else{
                            // The division is done in floating point so early progress isn't
                            // truncated to 0, e.g. 400 of 1000 bytes gives 0.4 * 100 = 40.
                            int percent = (int) ((Double.valueOf(readFileCount) / Double.valueOf(allFileCount)) * 100);
                            // Progress is stored and the list refreshed at most once every 3
                            // seconds; values that arrive between publishes are dropped.
                            if(System.currentTimeMillis()-lastNotify>3*1000){
                                ARecord.get(emsg.getMsgId()).setAttr("download",percent);
                                lastNotify=System.currentTimeMillis();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(holder!=null&&holder.getAdapter()!=null){
                                            holder.getAdapter().notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onDownFail(String result) {
                        // Clearing the flag lets a later tap retry the download.
                        ARecord.get(emsg.getMsgId()).setAttr("downing",false);
                        AIntent.doAlert("文件下载失败："+result);
                    }
                });
    }
}
