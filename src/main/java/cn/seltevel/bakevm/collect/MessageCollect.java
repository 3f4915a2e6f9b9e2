/*
 * Screen that lists the strings saved in shared preferences under the key "app". A tap opens an
 * AiTipDialog that copies the item to the clipboard as soon as it shows and can read the item
 * aloud with the iFlytek speech synthesizer. A long press opens a copy or delete menu. Delete
 * removes the string from preferences and from the adapter. onDestroy releases the synthesizer
 * held in the field.
 */
package cn.seltevel.bakevm.collect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.listener.RecyclerLongClickListener;
import cn.seltevel.bakevm.ui.adapter.MessageCollectAdapter;
import cn.seltevel.bakevm.util.AiTipDialog;
import cn.seltevel.bakevm.util.SharedPrefsStrListUtil;
import cn.seltevel.bakevm.view.DividerItemDecoration;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.util.ArrayList;
import java.util.List;

public class MessageCollect extends BaseActivity implements RecyclerLongClickListener {

    Toolbar mToolbar;
    private RecyclerView mRecycler;
    private MessageCollectAdapter adapter;
    private String searchItem;
    /**
     * Replaced in afterCreate by the list read from preferences; positions from the click
     * callbacks index into it.
     */
    private List<String> mData = new ArrayList<String>();
    private final String TAG = "test";
    /**
     * Index 0 is copy and 1 is delete, matching the which value in the menu handler.
     */
    private CharSequence[] menus = new CharSequence[2];
    private SpeechRecognizer mSpeechRecognizer;
    private SpeechSynthesizer mSpeechSynthesizer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_collect;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_back_black);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mRecycler = findViewById(R.id.recyclerview_collect);
        LinearLayoutManager layoutManager = new LinearLayoutManager(MessageCollect.this);
        // Reads the saved string list under the same "app" key that the delete action later
        // removes from.
        mData = SharedPrefsStrListUtil.getStrListValue(this, "app");
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        layoutManager.setOrientation(OrientationHelper.VERTICAL);

        if (mData.size() == 0) {
            mData = SharedPrefsStrListUtil.getStrListValue(this, "app");
            //创建适配器并绑定到列表
            adapter = new MessageCollectAdapter(this, mData);
        } else {
            //创建适配器并绑定到列表
            adapter = new MessageCollectAdapter(this, mData);
        }

        adapter = new MessageCollectAdapter(this, mData);
        //设置长按点击事件
        adapter.setRecyclerLongClickListener(this);
        mRecycler.setAdapter(adapter);
        //添加动画
        mRecycler.setItemAnimator(new DefaultItemAnimator());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLongClick(View view, int position) {
        Log.i(TAG, "删除项：" + position);
        showChoiceDialog(position);
    }

    @Override
    public void onClick(View view, final int position) {
        Log.i(TAG, "点击项：" + position);
        final AiTipDialog aiTipDialog = new AiTipDialog(this, R.style.MyDialog);
        aiTipDialog.dismiss();
        aiTipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copying runs in the show listener, so each tap puts the item on the clipboard at
                // once.
                cmb.setText(mData.get(position));
                Toast.makeText(MessageCollect.this, "复制成功", Toast.LENGTH_SHORT).show();
            }
        });
        // The show listener is set before show(): Dialog hands show() the listener it has then.
        aiTipDialog.show();
        aiTipDialog.setOnPlayListener(new AiTipDialog.onPlayListener() {
            @Override
            public void onPlay() {
                //创建 SpeechSynthesizer 对象并朗读选中项
                mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(MessageCollect.this, null);
                mSpeechSynthesizer.setParameter("voice_name", "vixf");
                mSpeechSynthesizer.setParameter("speed", "50");
                mSpeechSynthesizer.setParameter("volume", "80");
                // The text read aloud is taken from mData at play time; progress callbacks go to
                // mSynListener, whose methods are empty.
                mSpeechSynthesizer.startSpeaking(mData.get(position), mSynListener);
            }
        });

        // The dialog is filled after show(), with the selected text as the first argument of the
        // six-argument call and empty strings for the rest.
        aiTipDialog.initView("");
        aiTipDialog.initView(mData.get(position), "", "", "", "", "");
    }

    @Override
    protected void onDestroy() {
        // Null when play was never pressed.
        if (mSpeechSynthesizer != null) mSpeechSynthesizer.destroy();
        super.onDestroy();
    }

    private void showChoiceDialog(final int position) {
        // The labels are set on each call, before the builder reads the array.
        menus[0] = "复制";
        menus[1] = "刪除";
        new AlertDialog.Builder(MessageCollect.this)
                .setItems(menus, new DialogInterface.OnClickListener() {
                    @SuppressWarnings({"unchecked", "deprecation"})
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                //获取剪贴板管理器：
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                // 创建普通字符型ClipData
                                ClipData mClipData = ClipData.newPlainText(null, mData.get(position));
                                // 将ClipData内容放到系统剪贴板里。
                                cm.setPrimaryClip(mClipData);
                                Toast.makeText(MessageCollect.this, "复制成功", Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // The string is read from mData before removeData runs, so removal
                                // from preferences does not depend on what removeData does to the
                                // list.
                                SharedPrefsStrListUtil.removeStrListItem(MessageCollect.this, "app", mData.get(position));
                                // Preferences are changed by value but the adapter by position.
                                adapter.removeData(position);
                                dialog.dismiss();
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the menu does nothing.
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .show();
    }

    //讯飞语音合成回调
    SynthesizerListener mSynListener = new SynthesizerListener() {
        //会话结束回调接口，没有错误时，error为null
        public void onCompleted(SpeechError error) {
        }
        //会话事件回调接口
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
        //缓冲进度回调
        //percent为缓冲进度0~100，beginPos为缓冲音频在文本中开始位置，endPos表示缓冲音频在文本中结束位置，info为附加信息。
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }
        //开始播放
        public void onSpeakBegin() {
        }
        //暂停播放
        public void onSpeakPaused() {
        }
        //播放进度回调
        //percent为播放进度0~100,beginPos为播放音频在文本中开始位置，endPos表示播放音频在文本中结束位置.
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }
        //恢复播放回调接口
        public void onSpeakResumed() {
        }
    };
}
