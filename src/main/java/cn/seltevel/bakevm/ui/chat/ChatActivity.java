/*
 * Runs a one-to-one chat screen. It loads the history with one peer in both directions and sends
 * typed, spoken, location and cropped-photo messages to the server, showing each one locally at
 * once. It appends notes that arrive by local broadcast, and AI notes are read aloud with a speech
 * synthesizer. Text sent through sendMessage is also passed to a chat service and then to the
 * first robot account loaded by getData. Voice input runs through a speech recognizer whose words
 * take the same send path as typed text. An animated avatar cycles through bundled GIFs on a timer
 * until a reply broadcast names a server GIF, which is downloaded and shown in its place.
 */
package cn.seltevel.bakevm.ui.chat;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.libInterface.TTL;
import cn.seltevel.bakevm.manager.MessageManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.AIInfo;
import cn.seltevel.bakevm.pojo.AiMessage;
import cn.seltevel.bakevm.pojo.AiRespone;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.pojo.MediaNote;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.ui.adapter.NoteAdapter;
import cn.seltevel.bakevm.util.AudioRecordUtil;
import cn.seltevel.bakevm.util.DisplayUtil;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.NetUtil;
import cn.seltevel.bakevm.util.PicUtil;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;
import cn.seltevel.bakevm.view.RecognizerDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.umeng.socialize.net.utils.Base64;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InitListener so this one object receives the init code of both the recognizer and the
 * synthesizer made in afterCreate. View.OnClickListener serves the toolbar and submenu buttons
 * wired in initView.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, InitListener {
    /**
     * Request code for the camera permission prompt and the only code onRequestPermissionsResult
     * acts on; the camera intent itself returns under request code 0, not this one.
     */
    private final static int MY_PERMISSIONS_REQUEST = 1;
    private final static int MY_PERMISSIONS_REQUEST_AUDIO = 12;
    private final static int MY_PERMISSIONS_REQUEST_WRITE = 13;
    /**
     * Server GIF file names filled by getAIRobotData; mReplyReceiver searches it, so while it is
     * empty no reply can change the avatar.
     */
    List<String> gifList = new ArrayList<>();
    private final static int REQUEST_SELECT_PICTURE = 3;
    private final static String TAG = "ChatActivity";
    ImageView ai_head_hiden;
    /**
     * Downloaded GIF file shown in aiHead, or null while a bundled random GIF is shown, so the
     * long-press on aiHead does nothing until a reply download has succeeded.
     */
    private File gif;
    ImageView aiHead;
    /**
     * Account id of the other party, worked out in afterCreate; history queries, posts and the
     * incoming-note filters all key on it.
     */
    private int friendID;
    private boolean isRobot;
    private Context context = this;
    private String chatPicName;
    private String filesize;
    /**
     * Scratch slot for the note taken from the latest broadcast, cleared once it has been added to
     * the list.
     */
    private Note chatNote;
    /**
     * Static, so a held note outlives this activity instance and is shared by every instance; it
     * keeps the user's own AI note until the peer's next chat message arrives.
     */
    private static Note myAiNote;
    /**
     * Content URI of the camera output file, kept between launching the camera and
     * onActivityResult, which crops from it.
     */
    private Uri photoURI;
    /**
     * Camera output file, deleted once the crop result has been decoded.
     */
    private File sdcardTempFile;

    private SpeechRecognizer mSpeechRecognizer;
    private SpeechSynthesizer mSpeechSynthesizer;

    private Friend mFriend;
    List<Note> mChatRecordList;
    LatLng mLatLng;

    private EmojiPopup emojiPopup;
    View mSend;              //发送按钮
    ImageView mVoice;
    EmojiEditText input;
    private ImageView emojiButton;
    /**
     * Whether the submenu should be open; the add button flips it, while focusing the input or
     * pressing the emoji button sets it back to false.
     */
    boolean showMenuGroup;
    ViewGroup rootView;
    View menuGroup;
    View mAdd;
    ImageView robSet;
    /**
     * Recording dialog, created lazily by showRecordView and set to null when it is dismissed.
     */
    DialogFragment mDialogFragment;
    AudioRecordUtil mAudioRecordUtil;
    ViewSwitcher mViewSwitcher;
    ImageView background;
    TextView mTvTitle;
    RecyclerView recyclerViewChat;
    LinearLayoutManager mLinearLayoutManager;
    Toolbar mToolbar;
    NoteAdapter mNoteAdapter;
    /**
     * Logged-in user's id, read once when the screen is created.
     */
    private int guid;

    /**
     * Robot accounts returned by getData; postToAiService uses only the first entry.
     */
    List<AIInfo> robotList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // Set up before the recognizer and synthesizer are created further down in this method.
        SpeechUtility.createUtility(ChatActivity.this, "appid= YOUR_IFLYTEK_APPID");
        guid = UserManager.getInstance().getLoginEntity().getGuid();
        // With no account loaded, isRobot keeps its default of false.
        if (null != UserManager.getInstance().getAccount()) {
            isRobot = UserManager.getInstance().getAccount().isRobot();
        }
        mFriend = getIntent().getParcelableExtra("const.extra.data");
        // When the friend record's AccountID is the user, the peer sits on the GoodsID side: guid
        // 7 with AccountID 7 and GoodsID 12 gives friendID 12, while any other AccountID is taken
        // as the peer. The extra must be present, since mFriend is dereferenced here.
        if (guid == mFriend.getAccountID()) {
            friendID = mFriend.getGoodsID();
        } else {
            friendID = mFriend.getAccountID();
        }
        if (MessageManager.getInstance().getmList() != null && !MessageManager.getInstance().getmList().isEmpty()) {
            // Clears this peer from the manager's unread id list; removing by index shifts later
            // entries down, so the index steps back to check the entry moved into the slot.
            for (int i = 0; i < MessageManager.getInstance().getmList().size(); i++) {
                if (friendID == MessageManager.getInstance().getmList().get(i)) {
                    MessageManager.getInstance().getmList().remove(i--);
                }
            }
        }

        // Both engines pass this activity as their InitListener, so onInit logs the code of each
        // one.
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(getApplicationContext(), this);
        mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(getApplicationContext(), this);
        mAudioRecordUtil = new AudioRecordUtil();
        // Replays a finished recording file through the recognizer. The parameters are set before
        // startListening so the new session takes them; the whole file is then written in one call
        // and stopListening ends the session, so its results reach mRecognizerListener.
        mAudioRecordUtil.setOnAudioStatusUpdateListener(new AudioRecordUtil.OnAudioStatusUpdateListener() {
            @Override
            public void onStop(String filePath) {
                Log.d(TAG, "onStop() called with: filePath = [" + filePath + "]");
                mSpeechRecognizer.setParameter("audio_source", "-1");
                mSpeechRecognizer.setParameter("sample_rate", "16000");
                int ret = mSpeechRecognizer.startListening(mRecognizerListener);
                // If the session fails to start nothing is written; if the file cannot be read the
                // session is cancelled rather than stopped.
                if (ret != ErrorCode.SUCCESS) {
                    Log.e(TAG, "识别失败,错误码： " + ret);
                } else {
                    byte[] audioData = readAudioFile(filePath);

                    if (null != audioData) {
                        mSpeechRecognizer.writeAudio(audioData, 0, audioData.length);
                        mSpeechRecognizer.stopListening();
                    } else {
                        mSpeechRecognizer.cancel();
                    }
                }
            }
        });
        // initView has to run first because it assigns mTvTitle, rootView and input, which the
        // title and emoji popup setup below use.
        initView();
        mTvTitle.setText(mFriend.getNickname());
        setUpEmojiPopup();
        // Both receivers are registered as not exported, so other apps cannot deliver to them.
        // onDestroy unregisters each one, and registration and unregistration have to stay paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CHAT_MESSAGE");
        intentFilter.addAction("AI_CHAT_MESSAGE");
        ContextCompat.registerReceiver(this, mUrlReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The caller's position, or -1000 when none was given, is returned unchanged as the
        // result. It is set here, before any user action, so it is what back navigation delivers.
        int position = getIntent().getIntExtra("position", -1000);
        Intent intentback = new Intent();
        intentback.putExtra("position", position);
        setResult(RESULT_OK, intentback);

        // May be null; the location button checks for that before sending.
        mLatLng = getIntent().getParcelableExtra("LatLng");
        // register ai Reply Message BroadcastReceiver
        IntentFilter AIReplyfilter = new IntentFilter();
        AIReplyfilter.addAction("AI_REPLY_MESSAGE");
        ContextCompat.registerReceiver(this, mReplyReceiver, AIReplyfilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Finds and wires every view, then starts the history load and the two robot lookups.
     * recyclerViewChat and its layout manager are set before loadChatList because its completion
     * sets the adapter on them and scrolls through them.
     */
    private void initView() {
        mViewSwitcher = findViewById(R.id.viewswitch);
        mVoice = findViewById(R.id.voice);
        mVoice.setVisibility(View.VISIBLE);
        mVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt only asks for the permission; the view switch below runs whether or
                // not it is granted.
                if (ContextCompat.checkSelfPermission(ChatActivity.this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(ChatActivity.this)
                            .setMessage("需要权限开启录音功能，才能识别发送语音")
                            .setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(ChatActivity.this,
                                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                                    MY_PERMISSIONS_REQUEST_AUDIO);
                                        }
                                    }
                            ).show();
                }
                // showNext moves the switcher to its other child, toggling between its two
                // children, and the keyboard and submenu are closed for the new mode.
                mViewSwitcher.showNext();
                hideInputMethod(true);
                showSubmenu(false);
            }
        });
        findViewById(R.id.record).setOnClickListener(this);
        // Returning true on ACTION_DOWN is what makes ACTION_UP reach this listener. Each event is
        // also forwarded to the view's own onTouchEvent so its pressed state follows the finger.
        findViewById(R.id.record).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e(TAG, "onTouch: " + event.getAction());
                        findViewById(R.id.record).onTouchEvent(event);
                        recordVoice(true);
                        showRecordView(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.record).onTouchEvent(event);
                        Log.e(TAG, "onTouch: " + event.getAction());
                        recordVoice(false);
                        // By now the dialog is added, so showRecordView(true) takes its dismiss
                        // branch and closes it.
                        showRecordView(true);
                        return true;
                    default:
                        // Other actions, including move and cancel, are not consumed and do not
                        // stop listening.
                        return false;
                }
            }
        });
        mTvTitle = findViewById(R.id.chat_tv_title);
        mToolbar = findViewById(R.id.chat_toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_back_black);

        robSet = findViewById(R.id.chat_rob_set);

        //设置聊天界面显示隐藏内容初始状态
        SpUtil.saveOrUpdate("isHidenChatList", false);
        // The flag was written false just above, so this read returns false and the closed icon is
        // shown; the chat_rob_set button later flips and saves it.
        boolean isHiden = SpUtil.findBoolean("isHidenChatList");
        robSet.setVisibility(View.VISIBLE);
        if (isHiden) {
            robSet.setImageResource(R.drawable.ic_chater_open);
        } else {
            robSet.setImageResource(R.drawable.ic_chater_close);
        }

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findViewById(R.id.chat_rob_set).setOnClickListener(this);
        findViewById(R.id.chat_camera).setOnClickListener(this);
        findViewById(R.id.chat_location).setOnClickListener(this);
        findViewById(R.id.chat_album).setOnClickListener(this);
        findViewById(R.id.clean_chat).setOnClickListener(this);
        // aiHead
        aiHead = findViewById(R.id.ai_head);
        aiHead.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (gif != null) showChoice(gif);
                return false;
            }
        });
        ai_head_hiden = findViewById(R.id.ai_head_hiden);
        // Seeded with the clock, nextInt picks 0 to 4 for the five bundled GIFs, and the timer
        // steps on from this index.
        randomIndex = new Random(System.currentTimeMillis()).nextInt(randomIds.length);
        gif = null;
        // The first random GIF goes into the hidden image view while aiHead stays gone until the
        // timer's first run.
        Glide.with(this).load(randomIds[randomIndex]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ai_head_hiden);
        aiHead.setVisibility(View.GONE);
        // First run after 10 seconds and then every 10 seconds. onDestroy and a matched reply
        // cancel it, and a cancelled Timer cannot be scheduled again.
        timer.schedule(timerTask, 10 * 1000, 10 * 1000);

        rootView = findViewById(R.id.chat_rootview);
        menuGroup = findViewById(R.id.chat_subMenu);
        input = findViewById(R.id.emoji_edittext);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text swaps the add button for the send button, and clearing the input
                // after a send swaps them back.
                if (s.length() > 0) {
                    showSendButton(true);
                } else {
                    showSendButton(false);
                }

            }
        });
        mAdd = findViewById(R.id.add);
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the menu hides the keyboard. Closing it requests focus and shows the
                // keyboard, and that focus gain runs the listener below, which keeps the menu
                // closed.
                showMenuGroup = !showMenuGroup;
                showSubmenu(showMenuGroup);
                hideInputMethod(showMenuGroup);
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus on the input always closes the submenu, so the keyboard and the menu are
                // not open together.
                if (hasFocus) {
                    showMenuGroup = false;
                    showSubmenu(showMenuGroup);
                }
            }
        });

        mSend = findViewById(R.id.send);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(input.getText().toString());
            }
        });
        background = findViewById(R.id.chat_background);
        // Filled by loadChatList and handed to the adapter built there; the hide toggle and item
        // clicks read it by position.
        mChatRecordList = new ArrayList<>();
        mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerViewChat = findViewById(R.id.chat_recyclerview_chat);
        recyclerViewChat.setLayoutManager(mLinearLayoutManager);
        loadChatList();
        recyclerViewChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is negative when the list scrolls back towards older items. A single step of
                // more than 15 dp in that direction hides the keyboard, and smaller steps are
                // ignored.
                if (dy < -DisplayUtil.dpTopx(15)) {
                    hideInputMethod(true);
                }
            }
        });

        emojiButton = findViewById(R.id.emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The submenu is closed before the toggle so it does not stay open under the emoji
                // popup.
                showMenuGroup = false;
                showSubmenu(showMenuGroup);
                emojiPopup.toggle(); // Toggles visibility of the Popup.
            }
        });
        // 请求机器人列表
        getData();
        // These lookups run alongside loadChatList. Until they answer, robotList and gifList stay
        // empty, so AI forwarding and reply GIFs do nothing.
        getAIRobotData();
    }

    // 获取 gif 文件名列表
    public void getAIRobotData() {
        // Fetches the GIF directory listing. The reply is a JSON object whose Result array is
        // parsed as file names into gifList; on a parse error gifList keeps its previous value,
        // which starts out empty.
        ServiceBuilder
                .getService()
                .nGetDir(0)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String s) {
                        Log.e("UserFriendAdapter", "listAccount onNext: " + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            JSONArray array = jsonObject.getJSONArray("Result");

                            gifList = App.get().getGson().fromJson(array.toString(), new TypeToken<List<String>>() {
                            }.getType());
                            Log.e("UserFriendAdapter", "gifList size: " + gifList.size());
                        } catch (Exception e) {
                            Log.e("UserFriendAdapter", "onNext: " + e);
                        }
                    }
                }.wrapInstance());
    }

    /**
     * Shows the dialog when asked and it is not already added. Every other call, including a show
     * request while it is up, dismisses it and drops the instance, so the next call builds a fresh
     * one.
     */
    private void showRecordView(boolean isShow) {
        if (mDialogFragment == null) {
            mDialogFragment = new RecognizerDialog();
        }
        if (isShow && !mDialogFragment.isAdded()) {
            mDialogFragment.show(getSupportFragmentManager(), "ChatActivity");
        } else {
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
    }

    /**
     * Press starts a recognizer session and release stops it; results arrive at
     * mRecognizerListener, which sends the text with the last result.
     */
    private void recordVoice(boolean isRecord) {
        if (isRecord) {
            mSpeechRecognizer.startListening(mRecognizerListener);
        } else {
            mSpeechRecognizer.stopListening();
        }
    }

    /**
     * Builds a path in the shared Pictures/tuji directory and creates that single directory level
     * when it is missing; the file itself is not created.
     */
    private File getOutputMediaFile(String picName) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "tuji");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        return new File(mediaStorageDir.getPath() + File.separator + picName);

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the keyboard before the screen leaves the foreground so it is not left over the
        // next screen.
        hideInputMethod(true);
        super.onPause();
    }

    /**
     * Reads the whole recording into one array sized by available(). Any IOException is logged and
     * gives null, which the replay in afterCreate turns into a cancelled session.
     */
    public byte[] readAudioFile(String filename) {
        try {
            File file = new File(filename);
            InputStream ins = new FileInputStream(file);
            byte[] data = new byte[ins.available()];
            ins.read(data);
            ins.close();
            return data;
        } catch (IOException e) {
            Log.e(TAG, "readAudioFile: ", e);
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Releases both speech engines, unregisters the two receivers registered in afterCreate
        // and stops the avatar timer; purge drops the cancelled task from the timer's queue.
        mSpeechSynthesizer.destroy();
        mSpeechRecognizer.destroy();
        unregisterReceiver(mUrlReceiver);
        // unregister ai Reply Message BroadcastReceiver
        unregisterReceiver(mReplyReceiver);
        // stop the avatar timer
        timerTask.cancel();
        timer.cancel();
        timer.purge();
        super.onDestroy();
    }

    /**
     * Hiding clears input focus before closing the keyboard. Showing requests focus first, since
     * showSoftInput targets the focused view, and that focus gain closes the submenu through the
     * input's focus listener.
     */
    private void hideInputMethod(boolean isHide) {
        if (isHide) {
            input.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            input.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void showSendButton(boolean isShow) {
        if (isShow) {
            mAdd.setVisibility(View.GONE);
            mSend.setVisibility(View.VISIBLE);
        } else {
            mAdd.setVisibility(View.VISIBLE);
            mSend.setVisibility(View.GONE);
        }

    }

    private void showSubmenu(boolean isShow) {
        // Opening the submenu closes the emoji popup so only one panel covers the input area.
        if (isShow) {
            if (emojiPopup != null && emojiPopup.isShowing()) {
                emojiPopup.dismiss();
            }
            menuGroup.setVisibility(View.VISIBLE);
        } else {
            menuGroup.setVisibility(View.GONE);
        }
    }

    private void setBackground(int imgId) {
        // Loads the drawable into the background view through Glide with a blur of radius 15.
        Glide.with(this)
                .load(imgId)
                .bitmapTransform(new BlurTransformation(this, Glide.get(this).getBitmapPool(), 15))
                .into(background);
    }

    void loadChatList() {
        // Loads history in both directions. One query has the peer as GoodsID and the user as
        // AccountID, the other swaps them, and merge emits each response as it arrives. Each
        // response is checked for an expired session on the main thread and then parsed to notes
        // on an io thread.
        showProgress(true);

        Map<String, Object> params = new HashMap<>();
        params.put("GoodsID", friendID);
        params.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid());
        Map<String, Object> params2 = new HashMap<>();
        params2.put("GoodsID", UserManager.getInstance().getLoginEntity().getGuid());
        params2.put("AccountID", friendID);
        Observable<String> observable = ServiceBuilder.getService().listNote(
                UserManager.getInstance().getLoginEntity().getSession(),
                params
        );
        Observable<String> observable2 = ServiceBuilder.getService().listNote(
                UserManager.getInstance().getLoginEntity().getSession(),
                params2);

        Observable.merge(observable, observable2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        // In RxJava 2 a map that returns null signals a NullPointerException, so
                        // an expired session ends the stream through onError, which still builds
                        // the adapter.
                        if (shouldLoginAgain(s)) return null;
                        return s;
                    }

                }).observeOn(Schedulers.io())
                .map(new Function<String, List<Note>>() {
                    @Override
                    public List<Note> apply(String s) throws Exception {
                        Log.d(TAG, s);
                        return ((App) getApplication()).getGson().fromJson(s, new TypeToken<List<Note>>() {
                        }.getType());
                    }
                })
                .compose(RxUtil.<List<Note>>ioToMain())
                .subscribe(new Observer<List<Note>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(List<Note> list) {
                        if (list != null) {
                            // Each response is appended and the hidden flag is reapplied to the
                            // whole list, so notes from both directions carry the saved state: 1
                            // when the preference is true, 0 otherwise.
                            mChatRecordList.addAll(list);
                            // set chat content is hiden
                            int isHiden = SpUtil.findBoolean("isHidenChatList") ? 1 : 0;
                            for (int i = 0; i < mChatRecordList.size(); i++) {
                                mChatRecordList.get(i).setHiden(isHiden);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        // The adapter is still built, from what loaded, so messages can be sent.
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        showProgress(false);
                        // The adapter is built only once both queries have completed, or one has
                        // failed; sort orders the merged directions before the list scrolls to the
                        // last item.
                        mNoteAdapter = new NoteAdapter(context, mChatRecordList,
                                new AdapterView.OnItemClickListener() {
                                    // Opens the tapped note in ChatPicActivity with a fade;
                                    // position indexes mChatRecordList, the list handed to the
                                    // adapter.
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        System.out.println(mChatRecordList.get(position).getData());
                                        Intent intent = new Intent(ChatActivity.this, ChatPicActivity.class);
                                        intent.putExtra("const.extra.data", mChatRecordList.get(position));
                                        startActivity(intent);
                                        overridePendingTransition(android.R.anim.fade_in,
                                                android.R.anim.fade_out);
                                    }
                                }
                        );
                        mNoteAdapter.setUsername(mFriend.getNickname());
                        mNoteAdapter.setList(mChatRecordList);
                        mNoteAdapter.sort();
                        recyclerViewChat.setAdapter(mNoteAdapter);
                        // With n items, n - 1 is the last one, and an offset of 0 aligns it with
                        // the list's start edge.
                        int count = mNoteAdapter.getItemCount();
                        mLinearLayoutManager.scrollToPositionWithOffset(count - 1, 0);
                    }
                });
    }

    /**
     * Deletes the notes with the peer after a getNote lookup succeeds; with no loaded notes it
     * only reports success without a server call.
     */
    void deleteChatList() {
        if (mChatRecordList != null && mChatRecordList.size() > 0) {
            ServiceBuilder
                    .getService()
                    .getNote(
                            UserManager.getInstance().getLoginEntity().getSession(),
                            friendID
                    ).compose(RxUtil.<String>ioToMain())
                    .subscribe(new NetworkObserver<String>(this) {
                        @Override
                        public void onNext(String s) {
                            try {
                                // The getNote reply only has to parse as a JSON object. A
                                // JSONException skips the delete and shows the user nothing.
                                new JSONObject(s);
                                ServiceBuilder
                                        .getService()
                                        .deleteNote(
                                                UserManager.getInstance().getLoginEntity().getSession(),
                                                friendID
                                        ).compose(RxUtil.<String>ioToMain())
                                        .subscribe(new NetworkObserver<String>(ChatActivity.this) {
                                            @Override
                                            public void onNext(String s) {
                                                showProgress(false);
                                                // Clears the adapter so the list shows empty once
                                                // the server reports the delete.
                                                mNoteAdapter.clear();
                                                mNoteAdapter.notifyDataSetChanged();
                                                Toast.makeText(ChatActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                showProgress(false);
                                                Toast.makeText(ChatActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }.wrapInstance());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);
                            Toast.makeText(ChatActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }.wrapInstance());
        } else {
            // With no loaded notes there is nothing to remove, so success is reported without a
            // request.
            Toast.makeText(ChatActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendMessage(String msg) {
        // Common send path for typed, spoken and location text. Empty text is dropped; otherwise
        // the input is cleared, the text is shown at once as the user's own note, posted to the
        // peer and then passed to the AI flow. The local note stays whether or not the post
        // succeeds.
        if (TextUtils.isEmpty(msg)) return;
        input.setText("");
        insertToList(msg, UserManager.getInstance().getLoginEntity().getGuid());
        postToService(msg);
        getAiAnswer(msg);
    }

    /**
     * Posts the text with the user id to the chat service. The content of its reply is ignored and
     * only triggers postToAiService with the original text; errors are dropped without notice.
     */
    private void getAiAnswer(final String data) {
        AiMessage message = new AiMessage();
        message.setInfo(data);
        message.setUserid(UserManager.getInstance().getLoginEntity().getGuid());
        ServiceBuilder.getChatService()
                .postMessage(message)
                .compose(RxUtil.<AiRespone>ioToMain())
                .subscribe(new Observer<AiRespone>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(AiRespone aiRespone) {
                        postToAiService(data);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    //    和AI 聊天机器人 系统关联
    public void getData() {
        // Lists accounts filtered by the acter value and stores them as robotList; a parse error
        // leaves the previous list in place.
        Map<String, Object> params = new HashMap<>();
        params.put("acter", 65536);
        ServiceBuilder
                .getService()
                .listAccount(UserManager.getInstance().getLoginEntity().getSession(), params)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String s) {
                        Log.e("UserFriendAdapter", "listAccount onNext: " + s);
                        try {
                            robotList = App.get().getGson().fromJson(s, new TypeToken<List<AIInfo>>() {
                            }.getType());
                        } catch (Exception e) {
                            Log.e("UserFriendAdapter", "onNext: " + e);
                        }
                    }
                }.wrapInstance());
    }

    private void postToAiService(String msg) {
        // With no robot loaded yet, or none returned, nothing is forwarded; otherwise the first
        // robot's guid receives the text.
        if (robotList.size() == 0) return;
        Map<String, Object> params = new HashMap<>();
        params.put("RobotID", robotList.get(0).getGuid());
        params.put("data", msg);
        ServiceBuilder.getService().postAiNote(UserManager.getInstance().getLoginEntity().getSession(), params).compose(RxUtil.<String>ioToMain()).subscribe(new NetworkObserver<String>(this) {
            @Override
            public void onNext(String s) {
                Log.e(TAG, "onNext: " + s);
            }
        }.wrapInstance());
    }

    private void postToService(String msg) {

        // Sends text, or a JSON media description, to the peer given as GoodsID. A failure shows a
        // toast but leaves the local note in the list.
        Map<String, Object> params = new HashMap<>();
        params.put("GoodsID", friendID);
        params.put("data", msg);
        ServiceBuilder.getService().postMessage(UserManager.getInstance().getLoginEntity().getSession(), params).compose(RxUtil.<String>ioToMain()).subscribe(new NetworkObserver<String>(this) {
            @Override
            public void onNext(String s) {
                Log.e(TAG, "onNext: " + s);
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
            }
        }.wrapInstance());
    }

    @NonNull
    private void addMyTxtToAdapter(String msg) {
        // Trims before inserting, so leading and trailing spaces around the text or JSON are not
        // shown.
        insertToList(msg.trim(), UserManager.getInstance().getLoginEntity().getGuid());
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes the emoji popup; the next one removes this peer from the
        // unread list and leaves.
        if (null != emojiPopup && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        } else {
            if (MessageManager.getInstance().getmList() != null && !MessageManager.getInstance().getmList().isEmpty()) {
                // The list is copy-on-write, so the for-each walks a snapshot and removing from the
                // list inside it is safe; comparing Integer with int unboxes key.
                for (Integer key : MessageManager.getInstance().getmList()) {
                    if (key == friendID) {
                        MessageManager.getInstance().getmList().remove(key);
                    }
                }
            }
            super.onBackPressed();
        }
    }


    @Override
    protected void onStop() {
        // Dismissed here so the popup is not left attached once the screen is no longer visible.
        if (emojiPopup != null) {
            emojiPopup.dismiss();
        }
        super.onStop();
    }

    private void setUpEmojiPopup() {
        // Builds the emoji popup over rootView for the input, so both must already be assigned by
        // initView. The emoji button shows a keyboard icon while the popup is up and the emoji
        // icon after it closes, and a closing soft keyboard also closes the popup.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).
                setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
                    @Override
                    public void onEmojiBackspaceClicked(View v) {
                        Log.d(TAG, "Clicked on Backspace");
                    }
                }).setOnEmojiClickedListener(
                new OnEmojiClickedListener() {
                    @Override
                    public void onEmojiClicked(Emoji emoji) {
                        Log.d(TAG, "Clicked on emoji");
                    }
                }).setOnEmojiPopupShownListener(
                new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        emojiButton.setImageResource(R.drawable.ic_keyboard_n);
                    }
                }).setOnSoftKeyboardOpenListener(
                new OnSoftKeyboardOpenListener() {
                    @Override
                    public void onKeyboardOpen(final int keyBoardHeight) {
                        Log.d(TAG, "Opened soft keyboard");
                    }
                }).setOnEmojiPopupDismissListener(
                new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emojiButton.setImageResource(R.drawable.ic_emoji);
                    }
                }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                Log.d(TAG, "Closed soft keyboard");
                emojiPopup.dismiss();
            }
        }).build(input);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_rob_set:
                // XOR with 1 flips the flag. A stored false gives 0, every note is set to 1 and
                // the preference becomes true; a stored true gives 1, the notes go to 0 and it
                // becomes false. The toast and icon follow the state before the flip, and
                // mNoteAdapter must exist, which it does only after the history load.
                int isHiden = SpUtil.findBoolean("isHidenChatList") ? 1 : 0;
                for (int i = 0; i < mChatRecordList.size(); i++)
                    mChatRecordList.get(i).setHiden(isHiden ^ 1);
                mNoteAdapter.notifyDataSetChanged();
                if (isHiden == 0) {
                    Toast.makeText(this, "隐藏聊天内容", Toast.LENGTH_SHORT).show();
                    robSet.setImageResource(R.drawable.ic_chater_open);
                } else {
                    Toast.makeText(this, "恢复聊天内容显示", Toast.LENGTH_SHORT).show();
                    robSet.setImageResource(R.drawable.ic_chater_close);
                }
                SpUtil.saveOrUpdate("isHidenChatList", (isHiden ^ 1) != 0);
                break;
            case R.id.chat_camera:
                // Opens the camera, after a permission prompt when the camera permission is
                // missing.
                checkPermission();
                break;
            case R.id.chat_album:
                // REQUEST_SELECT_PICTURE routes the picked image to the crop step in
                // onActivityResult.
                pickFromGallery(REQUEST_SELECT_PICTURE);
                break;
            case R.id.chat_location:
                if (null == mLatLng) {
                    Toast.makeText(this, "未获取到当前位置", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The coordinates follow a fixed notice inside the text, so latitude 10.5 and
                // longitude 20.25 append &lat=10.5&lon=20.25, and the message goes through the
                // normal send path.
                sendMessage("当前版本太低，无法查看地理位置消息。&lat=" + mLatLng.latitude + "&lon=" + mLatLng.longitude);
                break;
            case R.id.clean_chat:
                deleteChatList();
                break;
        }
    }

    /**
     * Asks the server to turn the user's robot mode off. The reply counts as success only when it
     * contains Result, and only then are isRobot, the icon and the cached account flag updated.
     */
    private void closeRobot() {
        Map<String, Object> params = new HashMap<>();
        params.put("robot", false);
        ServiceBuilder
                .getService()
                .AiSwitch(
                        UserManager.getInstance().getLoginEntity().getSession(),
                        UserManager.getInstance().getLoginEntity().getGuid(),
                        params
                ).compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String s) {
                        Log.e(TAG, "onNext: " + s);
                        if (s.contains("Result")) {
                            isRobot = false;
                            robSet.setImageResource(R.drawable.ic_chater_close);
                            UserManager.getInstance().getAccount().setRobot(false);
                            Toast.makeText(ChatActivity.this, " 关闭成功", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(ChatActivity.this, "关闭失败", Toast.LENGTH_SHORT).show();
                    }
                }.wrapInstance());
    }

    /**
     * Same request as closeRobot with the flag true; on success it also makes the icon visible and
     * shows the open icon.
     */
    private void openRobot() {
        Map<String, Object> params = new HashMap<>();
        params.put("robot", true);
        ServiceBuilder
                .getService()
                .AiSwitch(
                        UserManager.getInstance().getLoginEntity().getSession(),
                        UserManager.getInstance().getLoginEntity().getGuid(),
                        params
                ).compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String s) {
                        Log.e(TAG, "onNext: " + s);
                        if (s.contains("Result")) {
                            isRobot = true;
                            robSet.setVisibility(View.VISIBLE);
                            robSet.setImageResource(R.drawable.ic_chater_open);
                            UserManager.getInstance().getAccount().setRobot(true);
                            Toast.makeText(ChatActivity.this, "开启成功", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(ChatActivity.this, "开启失败", Toast.LENGTH_SHORT).show();
                    }
                }.wrapInstance());
    }

    /**
     * Only the camera permission is checked. When it is missing, a prompt requests all three
     * listed permissions under MY_PERMISSIONS_REQUEST; otherwise the camera opens at once with
     * request code 0.
     */
    private void checkPermission() {
        final String[] mPermissionList = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage("需要权限使用您的相机，用来拍照")
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ChatActivity.this,
                                            mPermissionList,
                                            MY_PERMISSIONS_REQUEST);
                                }
                            }
                    ).show();
        } else {
            getImageFromCamera(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                // An empty grant array, which the platform reports when the request is
                // interrupted, is not a grant and offers the request again.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // grantResults[0] is the camera result, because camera comes first in both
                    // request arrays; the other two results do not affect whether the camera
                    // opens.
                    getImageFromCamera(0);
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage("程序将无法运作")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The retry asks for the camera permission alone.
                                    ActivityCompat.requestPermissions(ChatActivity.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            MY_PERMISSIONS_REQUEST);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                // Any other request code, such as the audio prompt's 12 or the gallery prompt's
                // 101, falls through here with no follow-up.
                return;
        }
    }

    /**
     * 启动系统相机
     */
    protected void getImageFromCamera(int requestcode) {
        Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing is launched when no camera app resolves the intent or no output file could be
        // made.
        if (getImageByCamera.resolveActivity(getPackageManager()) != null) {
            try {
                sdcardTempFile = createImageFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != sdcardTempFile) {
                photoURI = FileProvider.getUriForFile(this, "cn.seltevel.bakevm.provider", sdcardTempFile);

                // Each activity that can take the capture intent is granted write access to the
                // URI, since the camera app writes the photo through EXTRA_OUTPUT rather than
                // returning it.
                List<ResolveInfo> resInfoList = getPackageManager()
                        .queryIntentActivities(getImageByCamera, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // requestcode comes back to onActivityResult; the only caller passes 0, which is
                // the branch that crops photoURI.
                startActivityForResult(getImageByCamera, requestcode);
            }
        }
    }

    /**
     * Creates a uniquely named JPEG_<millis>_…jpg file in the app's external Pictures directory; a
     * null directory makes createTempFile use the system temp directory. On IOException it falls
     * back to a path in the cache directory, which is not created here.
     */
    private File createImageFile() {
        File storageDir = null;
        File image = null;
        String fileTimpstamp = "" + System.currentTimeMillis();
        String imageFileName = "JPEG_" + fileTimpstamp + "_";
        storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            image = new File(getCacheDir().getAbsolutePath() + "/" + fileTimpstamp + "_pic.jpg");
        }
        return image;
    }

    /**
     * Describes a local file as a JSON MediaNote with miniType 3, its path and its length, which
     * is 0 for a missing file, and shows it as the user's note without posting it to the server.
     */
    private void makePicNote(String picName) {

        File photo = new File(picName);
        MediaNote mediaNote = new MediaNote();
        mediaNote.setMiniType(3);
        mediaNote.setFileName(picName);
        mediaNote.setSize(photo.length());
        addMyTxtToAdapter(App.get().getGson().toJson(mediaNote));

    }

    /**
     * Appends a note from account id stamped with the current UTC time in the form
     * yyyy-MM-ddTHH:mm:ssZ, where Z is a literal letter; Locale.UK keeps the digits ASCII.
     * mNoteAdapter must exist, so this works only after loadChatList has completed.
     */
    public void insertToList(String str, int id) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Note note = new Note();
        note.setData(str);
        note.setAccountID(id);
        note.setCreatetime(sdf.format(new Date()));
        mNoteAdapter.add(note);
        recyclerViewChat.smoothScrollToPosition(mNoteAdapter.getItemCount());

    }

    /**
     * Handles two broadcasts that carry a Note. A chat message from the peer is appended, followed
     * by any held AI note of the user's, which is also spoken. An AI note from the peer is
     * appended and spoken, while an AI note the user sent to this peer is held in myAiNote until
     * the peer's next chat message.
     */
    BroadcastReceiver mUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_CHAT_MESSAGE")) {

                chatNote = intent.getParcelableExtra("const.extra.data");
                if (chatNote != null && chatNote.getAccountID() == friendID) {

                    mNoteAdapter.add(chatNote);
                    if (myAiNote != null) {
                        mNoteAdapter.add(myAiNote);
                        // The held note is the user's own, so the voice follows the user's account
                        // flag.
                        if (UserManager.getInstance().getAccount().isSex()) {
                            mSpeechSynthesizer.setParameter("voice_name", "xiaoyu");
                        } else {
                            mSpeechSynthesizer.setParameter("voice_name", "vixy");
                        }
                        mSpeechSynthesizer.startSpeaking(myAiNote.getData().trim(), mTtsListener);
                    }
                    recyclerViewChat.smoothScrollToPosition(mLinearLayoutManager.getItemCount());
                    // Both slots are cleared so a held note is shown and spoken only once.
                    chatNote = null;
                    myAiNote = null;
                }
            }
            if (intent.getAction().equals("AI_CHAT_MESSAGE")) {
                chatNote = intent.getParcelableExtra("const.extra.data");
                if (chatNote != null && chatNote.getAccountID() == friendID) {
                    mNoteAdapter.add(chatNote);
                    // Here the voice follows the peer's flag, since the peer's note is the one
                    // spoken.
                    if (mFriend.isSex()) {
                        mSpeechSynthesizer.setParameter("voice_name", "xiaoyu");
                    } else {
                        mSpeechSynthesizer.setParameter("voice_name", "vixy");
                    }
                    mSpeechSynthesizer.startSpeaking(chatNote.getData().trim(), mTtsListener);
                    recyclerViewChat.smoothScrollToPosition(mLinearLayoutManager.getItemCount());
                    chatNote = null;
                } else if (chatNote != null && chatNote.getAccountID() == UserManager.getInstance().getLoginEntity().getGuid() && chatNote.getGoodsID() == friendID) {
                    myAiNote = chatNote;
                }

            }

        }
    };

    /**
     * startSpeaking needs a listener; every callback here is empty, so speech progress and errors
     * are not tracked.
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {

        }

        @Override
        public void onCompleted(SpeechError speechError) {

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

        }
    };

    /**
     * Called once for each of the two engines created in afterCreate; the code is only logged, so
     * a failed init shows only in the log.
     */
    @Override
    public void onInit(int code) {
        Log.d(TAG, "onInit() called with: code = [" + code + "]");
    }

    /**
     * Receives results for both the press-to-talk session and the recording-file replay.
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        // Words are gathered across the ws/cw structure of the results of one session and sent
        // as one message with its last result; the builder is reset then and at each start.
        private StringBuilder mStringBuilder = new StringBuilder();

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Only logs the size of each audio chunk the recognizer reports.
            Log.d(TAG, "返回音频数据：" + data.length);
        }

        @Override
        public void onBeginOfSpeech() {
            Log.d(TAG, "onBeginOfSpeech() called");
            mStringBuilder = new StringBuilder();
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "onEndOfSpeech() called");
        }

        /**
         * 发送消息
         */
        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            Log.d(TAG, "onResult() called with: results = " + recognizerResult.getResultString());
            // Each result is JSON mapped to TTL. For ws [{cw:[{w:"ab"}]},{cw:[{w:"c"}]}] the loops
            // append ab and then c, giving abc.
            TTL ttl = App.get().getGson().fromJson(recognizerResult.getResultString(), TTL.class);
            for (TTL.WsBean wsBean : ttl.getWs()) {
                for (TTL.WsBean.CwBean cwBean : wsBean.getCw()) {
                    mStringBuilder.append(cwBean.getW());
                }
            }
            // Only the last result of a session sends the gathered words.
            if (isLast) {
                // A session with no words yields an empty string, which sendMessage drops.
                getResultFromSpeaker(mStringBuilder.toString());
                mStringBuilder = new StringBuilder();
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            Log.e(TAG, "onError: ", speechError);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
            Log.d(TAG, "onEvent() called with: eventType = [" + eventType + "], arg1 = [" + arg1 + "], arg2 = [" + arg2 + "], obj = [" + bundle + "]");

        }
    };


    /**
     * Passes recognized text into sendMessage, so spoken input is posted, shown and forwarded just
     * like typed input.
     */
    private void getResultFromSpeaker(String msg) {
        Log.d(TAG, "getResultFromSpeaker() called with: s = [" + msg + "]");
        sendMessage(msg);
    }

    /**
     * On JELLY_BEAN and later the read permission is checked first. The prompt requests it with
     * code 101, which onRequestPermissionsResult does not act on, so the picker opens only on a
     * later tap. With the permission, ACTION_PICK over external images returns under req.
     */
    private void pickFromGallery(int req) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat
                .checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage("需要查看相簿的功能")
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ChatActivity.this, new String[]{
                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                            101);
                                }
                            }
                    ).show();
        } else {
            Intent it = new Intent(Intent.ACTION_PICK, null);
            it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(it, req);
        }
    }

    /**
     * Chains the results: the gallery pick (REQUEST_SELECT_PICTURE) and the camera capture (0)
     * both start UCrop, and only the crop result yields a bitmap to upload. Results other than
     * RESULT_OK do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            if (requestCode == REQUEST_SELECT_PICTURE) {
                startCropActivity(data.getData());
            } else if (requestCode == 0) {
                try {

                    startCropActivity(photoURI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                bitmap = BitmapFactory.decodeFile(new File(UCrop.getOutput(data).getPath())
                        .getAbsolutePath());
                // The camera file is not needed once the crop is decoded; this is skipped when the
                // file is null or already gone.
                if (null != sdcardTempFile && sdcardTempFile.exists()) {
                    sdcardTempFile.delete();
                }
            }
            if (null != bitmap) {
                Observable.just(bitmap)
                        .map(new Function<Bitmap, File>() {
                            @Override
                            public File apply(@NonNull Bitmap bitmap) throws Exception {
                                // Scaled and written as a JPEG under photo_<guid> on the io
                                // thread, so every upload reuses that file name.
                                bitmap = PicUtil.reSize(bitmap, 300);
                                return FileUtil.saveInJpg(bitmap, "photo_" + UserManager.getInstance().getLoginEntity().getGuid());
                            }
                        })
                        .flatMap(new Function<File, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(@NonNull File file) throws Exception {
                                // filesize and chatPicName are fields that carry this upload's
                                // values from this io step to onNext below.
                                filesize = String.valueOf(file.length());
                                String timestamp = String.valueOf(new Date().getTime());

                                // timestamp is a String, so MessageFormat inserts it as it is; a
                                // long would be formatted with grouping separators, such as 1,234
                                // instead of 1234.
                                chatPicName = MessageFormat.format("chatPic_{0}.png", timestamp);
                                Map<String, Object> params = new HashMap<String, Object>();
                                // The file goes up as one Base64 string keyed by its new name.
                                params.put(chatPicName, Base64.encodeBase64String(FileUtil.toByteArray(file)));

                                return ServiceBuilder.getFileService()
                                        .nUploadHead(
                                                UserManager.getInstance().getLoginEntity().getGuid(),
                                                params
                                        );
                            }
                        }).compose(RxUtil.<String>ioToMain())
                        .subscribe(new NetworkObserver<String>(this) {
                            @Override
                            public void onNext(String s) {
                                // Success is judged by Result appearing in the reply. A JSON note
                                // such as {"fileName":"chatPic_1700.png","miniType":1,"size":2048}
                                // is then posted to the peer and shown locally.
                                if (s.contains("Result")) {
                                    String chatPic = String.format("{\"fileName\":\"%s\",\"miniType\":1,\"size\":%s}", chatPicName, filesize);
                                    postToService(chatPic);
                                    addMyTxtToAdapter(chatPic);
                                } else {
                                    Toast.makeText(ChatActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.wrapInstance());
            }
        }
    }

    /**
     * Crops to a square no larger than 1000 by 1000 and writes JPEG data to simple.png in the
     * cache directory, the same file every time, with the bottom controls hidden; the result
     * returns under UCrop.REQUEST_CROP.
     */
    private void startCropActivity(@NonNull Uri uri) {
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), "simple.png")))
                .withAspectRatio(1, 1)
                .withMaxResultSize(1000, 1000);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        uCrop.withOptions(options);
        uCrop.start(this);
    }

    // ai Talk
    int randomIndex = 0;
    /**
     * Five bundled GIFs the avatar cycles through; randomIndex stays in the range 0 to 4.
     */
    int[] randomIds = {
            R.drawable.random_1,
            R.drawable.random_2,
            R.drawable.random_3,
            R.drawable.random_4,
            R.drawable.random_5
    };
    Timer timer = new Timer();           // 每隔一段时间切换一次头像动画
    /**
     * Runs on the Timer's own thread, so each tick posts to the UI thread before touching views.
     * It advances the index with wrap-around, so 4 becomes 5 % 5 = 0, drops any downloaded gif and
     * shows the bundled one in aiHead.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    randomIndex++;
                    randomIndex = randomIndex % randomIds.length;
                    gif = null;
                    Glide.with(ChatActivity.this).load(randomIds[randomIndex]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
                    aiHead.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    /**
     * Looks for the first server GIF whose name, without .gif and trimmed, contains the log text;
     * a log of cat matches happy_cat.gif. On a match the rotation timer stops for good and that
     * GIF is downloaded, while a reply without log text is ignored.
     */
    BroadcastReceiver mReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals("AI_REPLY_MESSAGE")) {
                Log.d(TAG, "I have a reply message!!!!!!!!");
                String replyMessage = intent.getStringExtra("const.extra.data.reply");
                String logMessage = intent.getStringExtra("const.extra.data.log");
                if (TextUtils.isEmpty(logMessage)) return;
                for (int i = 0; i < gifList.size(); i++) {
                    Log.d(TAG, "I have a reply:" + replyMessage + "," + "log:" + logMessage);
                    if (gifList.get(i).replace(".gif", "").trim().contains(logMessage)) {
                        timerTask.cancel();
                        timer.cancel();
                        timer.purge();
                        final String name = gifList.get(i);
                        ServiceBuilder.getFileService().nDownloadHead(0, name).compose(RxUtil.<String>ioToMain()).subscribe(new NetworkObserver<String>(ChatActivity.this) {
                            @Override
                            public void onNext(String s) {
                                if (!s.isEmpty()) {
                                    // The response is hex text turned into bytes and written to a
                                    // file named without the last four characters, so
                                    // happy_cat.gif becomes happy_cat, and gif keeps it for the
                                    // long-press. An empty response falls back to the current
                                    // bundled GIF.
                                    byte[] bytes = NetUtil.hexStringToBytes(s);
                                    Glide.with(context).load(gif = FileUtil.createFileWithByte(bytes, name.substring(0, name.length() - 4))).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
                                    Log.d(TAG, "加载成功");
                                } else {
                                    gif = null;
                                    Glide.with(context).load(randomIds[randomIndex]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
                                    Log.d(TAG, "加载失败");
                                }
                                aiHead.setVisibility(View.VISIBLE);
                            }
                        }.wrapInstance());
                        // Only the first matching name is handled.
                        return;
                    }
                }
            }
        }
    };

}
