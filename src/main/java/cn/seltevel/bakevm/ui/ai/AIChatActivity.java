/*
 * Runs a chat screen with one AI robot, taking typed text, label picks, held-to-talk speech and
 * photos as the user's messages. Each user line goes into the list through insertToList, is posted
 * to the chat service, and the first reply text is spoken by the speech synthesizer and added as
 * the robot's line. Replies can also arrive by the local broadcast, which may swap the robot's
 * head for a downloaded GIF. A one-second handler ticker counts idle seconds and, once at least
 * fifty have passed while nothing is being spoken, speaks a greeting built from a shared title
 * list. The history is kept in SharedPreferences per login user, keyed by the robot's guid, and is
 * saved on back press.
 */
package cn.seltevel.bakevm.ui.ai;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import cn.seltevel.bakevm.listener.RecyclerClickListener;
import cn.seltevel.bakevm.listener.RecyclerLongClickListener;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.AIInfo;
import cn.seltevel.bakevm.pojo.AiMessage;
import cn.seltevel.bakevm.pojo.AiRespone;
import cn.seltevel.bakevm.pojo.MediaNote;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.ui.adapter.AiChatNoteAdapter;
import cn.seltevel.bakevm.ui.adapter.GridAdapter;
import cn.seltevel.bakevm.util.AiTipDialog;
import cn.seltevel.bakevm.util.AudioRecordUtil;
import cn.seltevel.bakevm.util.DisplayUtil;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.NetUtil;
import cn.seltevel.bakevm.util.SharedPrefsStrListUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;
import cn.seltevel.bakevm.view.LabelDialog;
import cn.seltevel.bakevm.view.RecognizerDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.BlurTransformation;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the copy, collect, camera, album and clear views, and as
 * the init listener for both speech engines.
 */
public class AIChatActivity extends BaseActivity implements View.OnClickListener, InitListener {

  private static final int MY_PERMISSIONS_REQUEST = 1;
  /**
   * Preferences file named after the login user's guid; each robot's history is stored in it under
   * the robot's guid as key.
   */
  private SharedPreferences sp;
  private SharedPreferences.Editor editor;
  private static final String TAG = "AIChatActivity";
  private Context context = this;
  View mSend, mAdd;
  ImageView userHead, aiHead, background, mVoice;
  Toolbar mToolbar;
  /* bottom menu item gorup*/
  View menuGroup;
  /**
   * Recognizer for held-to-talk speech; its results reach mRecognizerListener, which turns the
   * final text into a user message.
   */
  private SpeechRecognizer mSpeechRecognizer;
  RecyclerView recyclerViewChat;
  EmojiEditText input;
  AudioRecordUtil mAudioRecordUtil;
  AiChatNoteAdapter mNoteAdapter;
  private static final int MY_PERMISSIONS_REQUEST_AUDIO = 12;
  private static final int MY_PERMISSIONS_REQUEST_WRITE = 13;
  /**
   * Target file for the last camera or album request; onActivityResult falls back to it when the
   * returned intent carries no usable path.
   */
  private File sdcardTempFile;
  private AIInfo mAIInfo;
  LinearLayoutManager mLinearLayoutManager;
  private SpeechSynthesizer mSpeechSynthesizer;
  private EmojiPopup emojiPopup;
  private PopupWindow mPopupWindow;
  private View popupView;
  private TextView tv_collect, tv_copy;
  ViewSwitcher mViewSwitcher;
  ViewGroup rootView;
  private ImageView emojiButton;
  /**
   * Text of the item last long-pressed in the chat list, used by the copy and collect actions of
   * the popup.
   */
  private String content;
  private LabelDialog popWin;

  /**
   * Collected texts, reloaded from the "app" string list before each append so earlier collections
   * are kept.
   */
  List<String> mDatas = new ArrayList<>();

  /**
   * Handles "AI_REPLY_MESSAGE" broadcasts: a reply extra is spoken and shown as the robot's line,
   * and a log extra picks a head GIF whose name contains it.
   */
  BroadcastReceiver mReplyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("AI_REPLY_MESSAGE")) {
        Log.d(TAG, "I have a reply message!!!!!!!!");
        String reply = intent.getStringExtra("const.extra.data.reply");
        String log = intent.getStringExtra("const.extra.data.log");
        // An empty or missing reply is skipped, so a broadcast carrying only a log changes the
        // head without adding a line.
        if (!TextUtils.isEmpty(reply)) {
          mSpeechSynthesizer.startSpeaking(reply, mTtsListener);
          insertToList(reply, mAIInfo.getGuid());
        }
        if (!TextUtils.isEmpty(log)) {
          for (int i = 0; i < gifList.size(); i++) {
            Log.d(TAG, "I have a reply:" + reply);
            // Names are compared without the ".gif" suffix; e.g. log "smile" matches "big
            // smile.gif" because "big smile" contains it. The first match wins, thanks to the
            // break below.
            if (gifList.get(i).replace(".gif", "").trim().contains(log)) {
              String name = gifList.get(i);
              // The file service returns the GIF as a hex string, which is decoded back to bytes
              // before being written.
              ServiceBuilder.getFileService().nDownloadHead(0, name)
                  .compose(RxUtil.ioToMain())
                  .subscribe(new NetworkObserver<String>(AIChatActivity.this) {
                    @Override
                    public void onNext(String s) {
                      if (!s.isEmpty()) {
                        byte[] decode = NetUtil.hexStringToBytes(s);
                        // Cuts the last four characters, the ".gif" suffix, so "happy.gif" is
                        // written as "happy"; the field keeps this file for the long-press choice
                        // on the head.
                        gif = FileUtil.createFileWithByte(decode, name.substring(0, name.length() - 4));
                        Glide.with(AIChatActivity.this)
                            .load(gif).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(aiHead);
                        Log.d(TAG, "加载成功");
                      }
                      // The head is made visible even when the download came back empty, leaving
                      // the previous image in place.
                      aiHead.setVisibility(View.VISIBLE);
                    }
                  }.wrapInstance());
              break;
            }
          }
        }
      }
    }
  };
  /**
   * The robot's chat history, loaded from preferences or started empty in loadChatList, and the
   * list the clear action empties.
   */
  List<Note> mChatRecordList;
  File gif;

  /**
   * GIF names filled by getAIRobotData; while that request is pending the list is empty and no log
   * can match.
   */
  List<String> gifList = new ArrayList<>();

  @Override
  protected int getLayoutId() {
    return R.layout.activity_chat_media;
  }

  /**
   * The order matters: the speech utility is set up before either engine is created, mAIInfo and
   * the preferences must exist before initView reads the robot guid and loads the history, and the
   * emoji popup needs rootView and input, which initView looks up.
   */
  @Override
  protected void afterCreate(Bundle savedInstanceState) {
    SpeechUtility.createUtility(this, "appid= YOUR_IFLYTEK_APP_ID");
    mAIInfo = getIntent().getParcelableExtra("const.extra.data");
    sp = getSharedPreferences(String.valueOf(UserManager.getInstance().getLoginEntity().getGuid()), MODE_PRIVATE);
    editor = sp.edit();
    mSpeechRecognizer = SpeechRecognizer.createRecognizer(getApplicationContext(), this);
    mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(getApplicationContext(), this);
    mSpeechSynthesizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
    mAudioRecordUtil = new AudioRecordUtil();
    mAudioRecordUtil.setOnAudioStatusUpdateListener(new AudioRecordUtil.OnAudioStatusUpdateListener() {
      @Override
      public void onStop(String filePath) {
        Log.d(TAG, "onStop() called with: filePath = [" + filePath + "]");
        // The file recorded by AudioRecordUtil is fed to the recognizer by writeAudio rather than
        // captured live, at a 16000 Hz sample rate.
        mSpeechRecognizer.setParameter(SpeechConstant.AUDIO_SOURCE, "-1");
        mSpeechRecognizer.setParameter(SpeechConstant.SAMPLE_RATE, "16000");
        //指定音频文件转写
        int ret = mSpeechRecognizer.startListening(mRecognizerListener);
        if (ret != ErrorCode.SUCCESS) {
          Log.e(TAG, "识别失败,错误码： " + ret);
        } else {
          // A file that cannot be read ends the session with cancel, so no empty result is turned
          // into a message.
          byte[] audioData = readAudioFile(filePath);
          if (null != audioData) {
            mSpeechRecognizer.writeAudio(audioData, 0, audioData.length);
            mSpeechRecognizer.stopListening();
          }else{
            mSpeechRecognizer.cancel();
          }
        }
      }
    });
    initView();
    setUpEmojiPopup();
    listTitles();

    // Picks the synthesizer voice for each known robot guid; this runs after initView, so it
    // replaces the voice introduce set for the welcome line, and unlisted guids keep whatever
    // voice introduce left.
    switch (mAIInfo.getGuid()) {
      case 92:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaoyan");
        break;
      case 93:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixy");
        break;
      case 94:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixf");
        break;
      case 95:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaolin");
        break;
      case 132:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixf");
        break;
      case 441:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixf");
        break;
      case 442:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixx");
        break;
      case 138:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaolin");
        break;
      case 131:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "nannan");
        break;
    }

    setAccount();

    // The receiver is registered as not exported, so only broadcasts from this app reach it;
    // onDestroy unregisters it.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("AI_REPLY_MESSAGE");
    ContextCompat.registerReceiver(this, mReplyReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Tells the server which robot the login user is talking to, sending the robot guid as "robstr";
   * a success body is ignored and a failure is only logged.
   */
  private void setAccount() {
    Map<String, Object> params = new HashMap<>();
    params.put("robstr", mAIInfo.getGuid());
    ServiceBuilder.getService().setAccount(
        UserManager.getInstance().getLoginEntity().getGuid(),
        UserManager.getInstance().getLoginEntity().getSession(),
        params
    ).compose(RxUtil.ioToMain())
        .subscribe(new Consumer<String>() {
          @Override
          public void accept(String s) throws Exception {
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            Log.e(TAG, "setAccount: ", throwable);
          }
        });
  }

  /**
   * Binds the views and their listeners, chooses the robot's head GIF, loads the history with its
   * welcome line, starts the idle ticker and requests the GIF name list.
   */
  private void initView() {
    mViewSwitcher = findViewById(R.id.viewswitch);
    // The copy and collect popup is inflated once and reused for every long press; its buttons
    // route to onClick.
    popupView = getLayoutInflater().inflate(R.layout.layout_popwindow, null);
    tv_collect = popupView.findViewById(R.id.tv_collect);
    tv_copy = popupView.findViewById(R.id.tv_copy);
    tv_collect.setOnClickListener(this);
    tv_copy.setOnClickListener(this);
    mVoice = findViewById(R.id.voice);
    mVoice.setVisibility(View.VISIBLE);

    mPopupWindow = new PopupWindow(popupView,
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    // Without the record permission a dialog explains why and then requests it; with it, the
    // switcher moves to its next child and the keyboard and submenu are hidden.
    mVoice.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ContextCompat.checkSelfPermission(AIChatActivity.this,
            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          new AlertDialog.Builder(AIChatActivity.this).setMessage("需要权限开启录音功能，才能识别发送语音").setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              ActivityCompat.requestPermissions(AIChatActivity.this,
                  new String[]{Manifest.permission.RECORD_AUDIO},
                  MY_PERMISSIONS_REQUEST_AUDIO);
            }
          }).show();
        } else {
          mViewSwitcher.showNext();
          hideInputMethod(true);
          showSubmenu(false);
        }
      }
    });

    findViewById(R.id.record).setOnClickListener(this);

    // Holding the record view starts live recognition and releasing it stops it; each press resets
    // the idle counter so no greeting breaks in.
    findViewById(R.id.record).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        active_time=0;
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            Log.e(TAG, "onTouch: " + event.getAction() );
            // The event is passed on to the view itself so its own touch handling still sees
            // presses and releases that this listener consumes.
            findViewById(R.id.record).onTouchEvent(event);
            recordVoice(true);
            showRecordView(true);
            return true;
          case MotionEvent.ACTION_UP:
            findViewById(R.id.record).onTouchEvent(event);
            Log.e(TAG, "onTouch: " + event.getAction() );
            recordVoice(false);
            // Passing true again on release closes the dialog: showRecordView only shows a dialog
            // that is not yet added and otherwise dismisses and drops it.
            showRecordView(true);
            return true;
        }
        return false;
      }
    });
    mToolbar = findViewById(R.id.toolbar);
    mToolbar.setNavigationIcon(R.drawable.ic_back_black);
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    findViewById(R.id.camera).setOnClickListener(this);
    findViewById(R.id.album).setOnClickListener(this);
    findViewById(R.id.ar).setOnClickListener(this);
    findViewById(R.id.clean_ai_chat).setOnClickListener(this);
    rootView = findViewById(R.id.rootview);
    menuGroup = findViewById(R.id.subMenu);
    // Starts the once-a-second idle ticker; the handler keeps reposting what with "what" 1, and
    // onDestroy removes it.
    handler.sendEmptyMessageDelayed(1, 1000);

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
        // Any edit to the input resets the idle counter, pushing the next greeting back fifty
        // seconds.
        active_time=0;

      }
    });
    aiHead = findViewById(R.id.ai_head);
    // A long press offers a choice for the downloaded GIF, and only once a broadcast has stored
    // one.
    aiHead.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        if (gif != null) {
          showChoice(gif);
        }
        return false;
      }
    });
    userHead = findViewById(R.id.user_head);

    // Guids not listed here leave the layout's head image and defIcon unchanged.
    switch (mAIInfo.getGuid()) {
      case 92:
        defIcon = R.drawable.walk1;
        Glide.with(this).load(R.drawable.walk1)
            .asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
        break;
      case 93:
        defIcon = R.drawable.topic_couplets93;
        Glide.with(this).load(R.drawable.topic_couplets93)
            .asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
        break;
      case 94:
        defIcon = R.drawable.bus1;
        Glide.with(this).load(R.drawable.bus1)
            .asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
        break;
      case 95:
        defIcon = R.drawable.topic_encouragement95;
        Glide.with(this).load(R.drawable.topic_encouragement95)
            .asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
        break;
      case 131:
        defIcon = R.drawable.topic_wisdom131;
        Glide.with(this).load(R.drawable.topic_wisdom131)
            .asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
        break;
      case 132:
        defIcon = R.drawable.topic_gospel94;
        Glide.with(this).load(R.drawable.topic_gospel94)
            .asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(aiHead);
        break;
    }

    mAdd = findViewById(R.id.add);
    mAdd.setVisibility(View.GONE);
    // Focusing the input hides the bottom submenu so it does not sit beside the keyboard.
    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          showMenuGroup = false;
          showSubmenu(showMenuGroup);
        }
      }
    });
    mSend = findViewById(R.id.send);
    // A non-empty input is sent as typed; an empty one opens the label dialog, whose picked label
    // is sent instead.
    mSend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!input.getText().toString().isEmpty()) {
          sendMessage(input.getText().toString());
        } else
          showLabelDialog();
      }
    });
    mSend.setVisibility(View.VISIBLE);
    background = findViewById(R.id.background);

    mLinearLayoutManager = new LinearLayoutManager(this);
    recyclerViewChat = findViewById(R.id.recyclerview_chat);
    recyclerViewChat.setLayoutManager(mLinearLayoutManager);
    loadChatList();
    recyclerViewChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // dpTopx turns 15 dp into pixels; an upward scroll larger than that in one callback hides
        // the keyboard.
        if (dy < -DisplayUtil.dpTopx(15))
          hideInputMethod(true);
      }
    });

    emojiButton = findViewById(R.id.emoji);
    // Hides the submenu and then flips the emoji popup, which sets the button's icon through the
    // listeners built in setUpEmojiPopup.
    emojiButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showMenuGroup = false;
        showSubmenu(showMenuGroup);
        emojiPopup.toggle();
      }
    });

    getAIRobotData();

  }

  /**
   * The label dialog is built once and reused; while it shows, the window is dimmed to alpha 0.7
   * and its dismiss listener sets alpha back to 1.
   */
  private void showLabelDialog() {
    if (popWin == null) {
      popWin = new LabelDialog(this, new GridAdapter.OnItemClickListener() {
        @Override
        public void onClick(int position, String labelName) {
            sendMessage(labelName);
        }
      });
    }
    if (!popWin.isShowing()) {
      //显示窗口
      popWin.showAtLocation(mSend, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
      // The layout params are held in a field and fetched again on dismiss so the alpha change
      // reaches the live window.
      params = getWindow().getAttributes();
      params.alpha = 0.7f;//设置透明度
      getWindow().setAttributes(params);
      popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          params = getWindow().getAttributes();
          params.alpha = 1f;//设置透明度
          getWindow().setAttributes(params);
        }
      });
    }
  }

  WindowManager.LayoutParams params;

  /**
   * Fills gifList from the "Result" array of the directory listing; a parse error is logged and
   * leaves the previous list.
   */
  public void getAIRobotData() {

    ServiceBuilder.getService().nGetDir(0).compose(RxUtil.ioToMain())
        .subscribe(new NetworkObserver<String>(this) {
          @Override
          public void onNext(String s) {
            Log.e("UserFriendAdapter", "listAccount onNext: " + s);
            try {
              JSONObject object = new JSONObject(s);
              JSONArray info = object.getJSONArray("Result");
              gifList = App.get().getGson().fromJson(info.toString(), new TypeToken<List<String>>() {
              }.getType());
              Log.e("UserFriendAdapter", "gifList size: " + gifList.size());
            } catch (Exception e) {
              Log.e("UserFriendAdapter", "onNext: " + e);
            }
          }
        }.wrapInstance());
  }

  /**
   * Loads the shared title list used by activeGreeting, skipping the request while App.list holds
   * any entries; asks for up to 1000 titles.
   */
  public void listTitles() {
    if (App.list.size() != 0) return;
    Map<String, Object> params = new HashMap<>();
    params.put("num", 1000);
    ServiceBuilder.getService().listTitles(UserManager.getInstance().getLoginEntity().getSession(), params).compose(RxUtil.ioToMain())
        .subscribe(new NetworkObserver<String>(this) {
          @Override
          public void onNext(String s) {
            Log.e(TAG, UserManager.getInstance().getLoginEntity().getSession() + " listTitles onNext: " + s);
            try {
              JSONObject object = new JSONObject(s);

              // On a parse error App.list is left as it was, and greetings stay off while it is
              // empty.
              App.list = App.get().getGson().fromJson(object.getString("Result"), new TypeToken<List<String>>() {
              }.getType());

            } catch (Exception e) {
              Log.e(TAG, "onNext: " + e);
            }
            Log.e(TAG, " listTitles " + App.list.size());
          }
        }.wrapInstance());
  }

  /**
   * Toggles the recording dialog: an absent or not yet added dialog is shown, otherwise it is
   * dismissed and set to null so the next press builds a new one.
   */
  private void showRecordView(boolean show) {
    if (mDialogFragment == null) mDialogFragment = new RecognizerDialog();
    if (show && !mDialogFragment.isAdded()) {
      mDialogFragment.show(getSupportFragmentManager(), TAG);
    } else {
      mDialogFragment.dismiss();
      mDialogFragment = null;
    }
  }

  DialogFragment mDialogFragment;

  /**
   * Drives live microphone recognition; results arrive at mRecognizerListener, which sends the
   * text once the last one comes.
   */
  private void recordVoice(boolean isStart) {
    if (isStart)
      mSpeechRecognizer.startListening(mRecognizerListener);
    else
      mSpeechRecognizer.stopListening();
  }

  /**
   * Downloads the picture of the note at position as "<fileName>.png", writes it to the public
   * Pictures folder and asks the media scanner to index it.
   */
  private void saveToFile(int position) {
    final Note mNote = mChatRecordList.get(position);
    final MediaNote mediaNote = App.get().getGson().fromJson(mNote.getData(), MediaNote.class);
    ServiceBuilder.getFileService().downloadFileWithDynamicUrlSync(FileUtil.makeChatPicUrl(mediaNote.getFileName() + ".png"))
        .map(new Function<ResponseBody, String>() {
          @Override
          public String apply(ResponseBody responseBody) throws Exception {
            // The map step runs on the io scheduler before ioToMain moves delivery to the main
            // thread; a failed write throws, which routes to onError and its toast.
            File f = getOutputMediaFile(mediaNote.getFileName() + ".png");
            if (FileUtil.writeResponseBodyToDisk(responseBody, f)) {
              return f.getAbsolutePath();
            } else {
              throw new Exception("save pic fail");
            }
          }
        }).compose(RxUtil.ioToMain()).subscribe(new Observer<String>() {
      @Override
      public void onSubscribe(Disposable d) {
        // The subscription is handed to addDisposable so the base activity can cancel it.
        addDisposable(d);
      }

      @Override
      public void onNext(String s) {
        if (s != null) {
          Toast.makeText(AIChatActivity.this, "下载成功", Toast.LENGTH_SHORT).show();
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
              Uri.fromFile(new File(s))));
        } else
          Toast.makeText(AIChatActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onError(Throwable e) {
        Toast.makeText(AIChatActivity.this, "下载错误", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onComplete() {

      }
    });
  }

  /**
   * Builds a path in the public Pictures folder under "tuji"; mkdir only makes that last folder,
   * so the Pictures folder must already exist.
   */
  private File getOutputMediaFile(String fileName) {
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "tuji");

    // Create the storage directory if it does not exist
    if (!mediaStorageDir.exists()) {
      mediaStorageDir.mkdir();
    }

    return new File(mediaStorageDir.getPath() + File.separator + fileName);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Hiding the keyboard here keeps it from staying up over whatever screen comes next.
    hideInputMethod(true);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Releases both speech engines, stops the broadcast receiver and removes pending ticks so the
    // handler stops reposting itself after the screen is gone.
    mSpeechSynthesizer.destroy();
    mSpeechRecognizer.destroy();
    unregisterReceiver(mReplyReceiver);
    handler.removeMessages(1);
    super.onDestroy();
  }

  /**
   * Hiding clears the input's focus before closing the keyboard by the window token; showing asks
   * for focus first, since showSoftInput acts on the focused view.
   */
  private void hideInputMethod(boolean hide) {
    if (hide) {
      input.clearFocus();
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    } else {
      input.requestFocus();
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  private void showSendButton(boolean show) {
    if (show) {
      mAdd.setVisibility(View.GONE);
      mSend.setVisibility(View.VISIBLE);
    } else {
      mAdd.setVisibility(View.VISIBLE);
      mSend.setVisibility(View.GONE);
    }
  }

  /**
   * Showing the submenu first dismisses the emoji popup so the two never cover the same space.
   */
  private void showSubmenu(boolean isShow) {
    if (isShow) {
      if (emojiPopup != null && emojiPopup.isShowing()) {
        emojiPopup.dismiss();
      }
      menuGroup.setVisibility(View.VISIBLE);
    } else {
      menuGroup.setVisibility(View.GONE);
    }
  }

  private void setBackground(int res) {
    Glide.with(this).load(res).bitmapTransform(new BlurTransformation(this, Glide.get(this).getBitmapPool(), 15)).into(background);
  }

  boolean showMenuGroup;

  /**
   * getDataList yields null when this robot has no stored key, in which case a fresh list is used;
   * a stored history is scrolled to its end. The welcome line is added after the adapter is set,
   * since insertToList writes through it.
   */
  void loadChatList() {
    if (getDataList(String.valueOf(mAIInfo.getGuid())) != null) {
      mChatRecordList = getDataList(String.valueOf(mAIInfo.getGuid()));
      mNoteAdapter = new AiChatNoteAdapter(this, mChatRecordList);
      recyclerViewChat.setAdapter(mNoteAdapter);
      recyclerViewChat.getLayoutManager().scrollToPosition(mNoteAdapter.getItemCount());
    } else {
      mChatRecordList = new ArrayList<>();
      mNoteAdapter = new AiChatNoteAdapter(this, mChatRecordList);
      recyclerViewChat.setAdapter(mNoteAdapter);
    }
    introduce();
    // A tap opens a tip dialog with the tapped text, and its play action speaks that text with the
    // current voice.
    mNoteAdapter.setRecyclerClickListener(new RecyclerClickListener() {
      @Override
      public void onClick(View view, int position) {
      final  String text=mChatRecordList.get(position).getData();
        AiTipDialog aiTipDialog=new AiTipDialog(AIChatActivity.this,R.style.MyDialog);
        aiTipDialog.dismiss();
        aiTipDialog.show();
        aiTipDialog.setOnPlayListener(new AiTipDialog.onPlayListener() {
          @Override
          public void onPlay() {
            mSpeechSynthesizer.startSpeaking(text,mTtsListener);
          }
        });
        aiTipDialog.initView("");
        aiTipDialog.initView(text,"","","","","");
      }
    });

    // A long press shows the copy and collect popup at the right edge beside the pressed item and
    // remembers its text for onClick.
    mNoteAdapter.setRecyclerLongClickListener(new RecyclerLongClickListener() {
      @Override
      public void onLongClick(View view, int position) {
        mPopupWindow.showAtLocation(view, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 30, 0);
        content = mChatRecordList.get(position).getData();
      }


      @Override
      public void onClick(View view, int position) {

      }
    });

  }

  /**
   * Sets a voice for each listed guid and speaks and adds the same welcome line; other guids get
   * no welcome.
   */
  private void introduce() {
    switch (mAIInfo.getGuid()) {
      case 92:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaoyu");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
      case 93:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixy");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
      case 94:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixf");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
      case 95:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaolin");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
      case 131:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaolin");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
      case 132:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixf");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
      case 441:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixf");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
      case 442:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "vixx");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
      case 138:
        mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaolin");
        mSpeechSynthesizer.startSpeaking("欢迎来到暖聊，很高兴能和你聊天", mTtsListener);
        insertToList("欢迎来到暖聊，很高兴能和你聊天", mAIInfo.getGuid());
        break;
    }
  }

  /**
   * Empty text is dropped; otherwise the input is cleared, the text is added as the user's line
   * and sent to the chat service.
   */
  private void sendMessage(String content) {
    if (TextUtils.isEmpty(content)) return;
    input.setText("");
    insertToList(content, UserManager.getInstance().getLoginEntity().getGuid());
    getAiAnswer(content);
  }


  /**
   * Posts the user's text with the robot guid to the note service; the response is only logged.
   */
  private void postToAiService(String content) {
    Map<String, Object> params = new HashMap<>();
    params.put("RobotID", mAIInfo.getGuid());
    params.put("data", content);
    ServiceBuilder.getService().postAiNote(UserManager.getInstance().getLoginEntity().getSession(), params)
            .compose(RxUtil.ioToMain())
            .subscribe(new NetworkObserver<String>(this) {
              @Override
              public void onNext(String s) {
                Log.e(TAG, "onNext: " + s);
              }
            }.wrapInstance());
  }

  /**
   * The user's guid is the accountID for the user's own lines, the robot's guid for the robot's,
   * as insertToList stores it.
   */
  @NonNull
  private void addMyTxtToAdapter(String content) {
    content = content.trim();
    insertToList(content, UserManager.getInstance().getLoginEntity().getGuid());
  }

  @Override
  public void onBackPressed() {
    if (emojiPopup != null && emojiPopup.isShowing()) {
      emojiPopup.dismiss();
    } else {
      if (mChatRecordList != null) {
        setDataList(String.valueOf(mAIInfo.getGuid()), mChatRecordList);
      }
      super.onBackPressed();
    }
  }

  @Override
  protected void onStop() {
    if (emojiPopup != null) emojiPopup.dismiss();
    super.onStop();
  }

  /**
   * Builds the emoji popup over rootView for the input; its icon swaps between keyboard and emoji
   * as it shows and hides, and closing the soft keyboard closes the popup as well.
   */
  private void setUpEmojiPopup() {
    emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
        .setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
          @Override
          public void onEmojiBackspaceClicked(View v) {
            Log.d(TAG, "Clicked on Backspace");
          }
        })
        .setOnEmojiClickedListener(new OnEmojiClickedListener() {
          @Override
          public void onEmojiClicked(Emoji emoji) {
            Log.d(TAG, "Clicked on emoji");
          }
        })
        .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
          @Override
          public void onEmojiPopupShown() {
            emojiButton.setImageResource(R.drawable.ic_keyboard_n);
          }
        })
        .setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
          @Override
          public void onKeyboardOpen(int keyBoardHeight) {
            Log.d(TAG, "Opened soft keyboard");
          }
        })
        .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
          @Override
          public void onEmojiPopupDismiss() {
            emojiButton.setImageResource(R.drawable.ic_emoji);
          }
        })
        .setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
          @Override
          public void onKeyboardClose() {
            Log.d(TAG, "Closed soft keyboard");
            emojiPopup.dismiss();
          }
        })
        .build(input);

  }

  @Override
  public void onClick(View view) {
    // Routes clicks from the popup buttons and the submenu items that were registered with this
    // activity.
    switch (view.getId()) {
      case R.id.tv_copy:
        Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.setText(content);
        mPopupWindow.dismiss();
        break;
      case R.id.tv_collect:
        Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
        // The collected list is read fresh from preferences, extended by the remembered text and
        // written back whole.
        mDatas = SharedPrefsStrListUtil.getStrListValue(this, "app");
        mDatas.add(content);
        System.out.println(mDatas);
        SharedPrefsStrListUtil.putStrListValue(this, "app", mDatas);
        mPopupWindow.dismiss();
        break;
      case R.id.camera:
        checkPermission();
        break;
      case R.id.album:
        getImageFromAlbum(1);
        break;
      // Stores an empty string for this robot, which setDataList does for a null list, then
      // empties the in-memory list and the adapter.
      case R.id.clean_ai_chat:
        setDataList(String.valueOf(mAIInfo.getGuid()), null);
        mChatRecordList.clear();
        mNoteAdapter.clear();
        break;
    }
  }


  /**
   * Only the camera permission decides the path, though the request asks for camera, record audio
   * and storage together.
   */
  private void checkPermission() {
    String[] mPermissionList = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      new AlertDialog.Builder(this).setMessage("需要权限使用您的相机，用来拍照").setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          ActivityCompat.requestPermissions(AIChatActivity.this, mPermissionList, MY_PERMISSIONS_REQUEST);
        }
      }).show();
    } else {
      getImageFromCamera(0);
    }
  }

  /**
   * Handles the camera request only; its first result belongs to the camera, the first name in
   * both request arrays.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          // On denial a dialog offers to ask again, this time for the camera alone.
          new AlertDialog.Builder(this)
              .setMessage("程序将无法运作")
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  ActivityCompat.requestPermissions(AIChatActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST);
                }
              })
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  dialogInterface.dismiss();
                }
              }).show();
        } else if (grantResults.length > 0) {
          getImageFromCamera(0);
        }
        return;
      }
    }
  }

  //选择相册中的图片
  protected void getImageFromAlbum(int code) {
    // Request code 1 marks album results in onActivityResult; the temp file is passed as the
    // output target in case the picker writes a cropped image there.
    sdcardTempFile = createImageFile();
    Intent i = new Intent(Intent.ACTION_PICK);
    i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
    i.putExtra("crop", "true");
    startActivityForResult(i, code);
  }

  //通过相机获取照片
  protected void getImageFromCamera(int code) {
    // Request code 0 marks camera results; the camera writes to the temp file through the app's
    // FileProvider, whose authority is the package name plus ".provider".
    sdcardTempFile = createImageFile();
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT,
        FileProvider.getUriForFile(this,
            getApplicationContext().getPackageName() + ".provider",
            sdcardTempFile));
    startActivityForResult(intent, code);
  }

  //创建图片
  private File createImageFile() {
    String timeStamp = System.currentTimeMillis() + "";
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File image;
    try {
      image = File.createTempFile(imageFileName, ".jpg", storageDir);
    } catch (IOException e) {
      image = new File(getCacheDir().getAbsolutePath() + "/" + timeStamp + "_pic.jpg");
    }
    return image;
  }

  /**
   * Cancelled or failed results are ignored; the request code decides between album and camera
   * handling.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode != RESULT_OK) {
      return;
    }
    switch (requestCode) {
      case 1:/*调用相册返回*/
        // A returned content URI is resolved to a path; with no URI but extras present, the temp
        // file is used instead.
        if (data != null && data.getData() != null) {
          makePicNote(FileUtil.getPathFromUri(this, data.getData()));
        } else if (data != null && data.getExtras() != null) {
          makePicNote(sdcardTempFile.getAbsolutePath());
        }
        break;
      case 0:/*调用相机返回*/
        // A camera given an output file may return no URI, so the temp file is used when the
        // intent yields no path and the file exists.
        if (data != null && !TextUtils.isEmpty(FileUtil.getPathFromUri(this, data.getData()))) {
          makePicNote(FileUtil.getPathFromUri(this, data.getData()));
        } else {
          File file = new File(sdcardTempFile.getAbsolutePath());
          if (file.exists()) {
            makePicNote(sdcardTempFile.getAbsolutePath());
          }
        }
        break;
    }
  }

  /**
   * Sends a picture as a user message: the local path and byte size go into a MediaNote of mini
   * type 3, which is sent as JSON text. A missing file gives a size of 0.
   */
  private void makePicNote(String localPath) {
    File f = new File(localPath);
    MediaNote mediaNote = new MediaNote();
    mediaNote.setMiniType(3);
    mediaNote.setFileName(localPath);
    mediaNote.setSize(f.length());
    addMyTxtToAdapter(App.get().getGson().toJson(mediaNote));
  }

  /**
   * Adds one line to the chat list; type is stored as accountID, and the time is formatted in GMT
   * as date, 'T', time and 'Z'.
   */
  public void insertToList(String content, int type) {
    // A new formatter per call, as SimpleDateFormat is not thread safe; the UK locale fixes the
    // digits used.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
    format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    Note note = new Note();
    note.setData(content);
    note.setAccountID(type);
    note.setCreatetime(format.format(new Date()));
    mNoteAdapter.add(note);
    // The item count is one past the last index, which scrolls the list to its end.
    recyclerViewChat.smoothScrollToPosition(mNoteAdapter.getItemCount());
  }

  @Override
  public void onInit(int code) {
    Log.d(TAG, "onInit() called with: code = [" + code + "]");
  }

  /**
   * Only progress and completion are handled, and they keep isSpeeking current so the idle
   * greeting waits until speech ends.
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
    public void onSpeakProgress(int percent, int beginPos, int endPos) {
      isSpeeking = true;
    }

    @Override
    public void onCompleted(SpeechError speechError) {
      isSpeeking = false;
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

    }

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

    }

  };
  private RecognizerListener mRecognizerListener = new RecognizerListener() {
    // The pieces of one session are gathered here until its last result.
    private StringBuilder stringBuilder = new StringBuilder();

    @Override
    public void onVolumeChanged(int volume, byte[] bytes) {
      Log.d(TAG, "返回音频数据：" + bytes.length);
    }

    @Override
    public void onBeginOfSpeech() {
      Log.d(TAG, "onBeginOfSpeech() called");
      // A session that ended without its last result leaves nothing for this one.
      stringBuilder = new StringBuilder();
    }

    @Override
    public void onEndOfSpeech() {
      Log.d(TAG, "onEndOfSpeech() called");
    }

    @Override
    public void onResult(RecognizerResult recognizerResult, boolean isLast) {
      Log.d(TAG, "onResult() called with: results = " + recognizerResult.getResultString());
      final String results = recognizerResult.getResultString();
      TTL ttl = App.get().getGson().fromJson(results, TTL.class);
      // The recognized text is all cw words of all ws segments of all results of the session
      // joined in order, with no separators; it is sent once, with the last result.
      for (TTL.WsBean ws : ttl.getWs()) {
        for (TTL.WsBean.CwBean cw : ws.getCw()) {
          stringBuilder.append(cw.getW());
        }
      }
      if (isLast) {
        getResultFromSpeaker(stringBuilder.toString());
        stringBuilder = new StringBuilder();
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
   * Adds the recognized text, trimmed, as the user's line and sends it for an answer.
   */
  private void getResultFromSpeaker(final String results) {
    Log.d(TAG, "getResultFromSpeaker() called with: s = [" + results + "]");
    addMyTxtToAdapter(results);
    getAiAnswer(results);
  }

  /**
   * Posts the text with the user's guid to the chat service and shows the first result's text as
   * the reply; the disposable goes to addDisposable.
   */
  private void getAiAnswer(final String content) {
    AiMessage message = new AiMessage();
    message.setInfo(content);
    message.setUserid(UserManager.getInstance().getLoginEntity().getGuid());
    ServiceBuilder.getChatService().postMessage(message)
        .compose(RxUtil.ioToMain())
        .subscribe(new Observer<AiRespone>() {
          @Override
          public void onSubscribe(Disposable d) {
            addDisposable(d);
          }

          @Override
          public void onNext(final AiRespone response) {
            // startSpeaking returns an error code instead of throwing, which the toast below shows
            // when it is not success; the reply line is added either way.
            int code = mSpeechSynthesizer.startSpeaking(response.getResults().get(0).getValues().getText(), mTtsListener);
            insertToList(response.getResults().get(0).getValues().getText(), mAIInfo.getGuid());
            // The user's text is posted to the note service only after a reply arrived.
            postToAiService(content);
            if (code != ErrorCode.SUCCESS) {
              Toast.makeText(AIChatActivity.this, "code = " + code, Toast.LENGTH_SHORT).show();
            }
          }

          // When the request fails, no reply is added and a toast tells the user.
          @Override
          public void onError(Throwable e) {
            Toast.makeText(AIChatActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onComplete() {

          }
        });
  }

  /**
   * Reads the whole recorded file into memory: the buffer is sized by available() and filled by
   * one read call. An IOException is logged and gives null, and the caller then cancels
   * recognition.
   */
  public byte[] readAudioFile(String path) {
    try {
      File file = new File(path);
      InputStream inputStream = new FileInputStream(file);
      byte[] data = new byte[inputStream.available()];
      inputStream.read(data);
      inputStream.close();
      return data;
    } catch (IOException e) {
      Log.e(TAG, "readAudioFile: ", e);
      return null;
    }
  }

  /**
   * Default head drawable, chosen per robot guid in initView.
   */
  int defIcon;
  /**
   * Ten greeting templates; activeGreeting picks one by the title's index mod 10 and fills it with
   * the title twice.
   */
  int[] greetings = new int[]{R.string.text_active_greeting_1
      , R.string.text_active_greeting_2
      , R.string.text_active_greeting_3
      , R.string.text_active_greeting_4
      , R.string.text_active_greeting_5
      , R.string.text_active_greeting_6
      , R.string.text_active_greeting_7
      , R.string.text_active_greeting_8
      , R.string.text_active_greeting_9
      , R.string.text_active_greeting_10
  };

  /**
   * Idle seconds counter. Starting at 47, the ticker reaches 50 after three ticks, so the first
   * greeting comes about three seconds after opening; after any reset the next needs fifty ticks.
   */
  int active_time = 47;

  /**
   * Ticks once a second: counts idle time, greets once at least 50 seconds passed and nothing is
   * being spoken, and reposts itself.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      active_time++;
      // While speech plays the counter keeps rising, so a greeting follows on the first tick after
      // speech ends.
      if (active_time >= 50&&!isSpeeking) {
        activeGreeting();
      }
      handler.sendEmptyMessageDelayed(1, 1000);
    }
  };
  /**
   * Set true by synthesizer progress and false on completion.
   */
  boolean isSpeeking=false;

  /**
   * Speaks and adds a greeting built from a random title, then drops that title from App.list so
   * it is not used again; an empty list turns greetings off.
   */
  private void activeGreeting() {
    if (App.list.size() == 0) return;
    active_time = 0;
    Random random = new Random(System.currentTimeMillis());
    // E.g. with 120 titles and index 37, template 37 mod 10 = 7, the eighth greeting, is filled
    // with title 37 with its dots removed.
    int index = random.nextInt(App.list.size());
    String text = getString(greetings[index % 10], App.list.get(index).replace(".", ""), App.list.get(index).replace(".", ""));
    App.list.remove(index);
    mSpeechSynthesizer.startSpeaking(text, mTtsListener);
    insertToList(text, mAIInfo.getGuid());
  }

  /**
   * A null or empty list is stored as an empty string instead of removing the key; anything else
   * is stored as Gson JSON. commit writes at once, before the screen closes.
   */
  public <T> void setDataList(String tag, List<T> datalist) {
    if (null == datalist || datalist.size() <= 0) {
      editor.putString(tag, "");
      editor.commit();
      return;
    }

    Gson gson = App.get().getGson();
    String strJson = gson.toJson(datalist);
    editor.putString(tag, "");
    editor.putString(tag, strJson);
    editor.commit();
  }

  /**
   * Returns null only when the key was never stored, which loadChatList takes as no history; the
   * stored JSON is always parsed as a list of Note whatever T is.
   */
  public <T> List<T> getDataList(String tag) {
    List<T> datalist = new ArrayList<T>();
    String strJson = sp.getString(tag, null);
    if (null == strJson) {
      return null;
    }
    Gson gson = App.get().getGson();
    datalist = gson.fromJson(strJson, new TypeToken<List<Note>>() {
    }.getType());
    return datalist;

  }
}
