/*
 * Keeps one TCP connection to a fixed host and port, bound to a session string, and turns the
 * server's text messages into in-app broadcasts or activity launches. connectTask runs on a
 * single-thread executor: it opens the socket, sends a Binding line with the session, starts a
 * periodic ping, then blocks in loopSocket. Read chunks pile up in a shared buffer until '{' and
 * '}' counts balance, and deliverResult then splits the text into lines and routes each line by
 * the path it contains. If a logged-in user's socket fails, reconnectTask queues another
 * connectTask after a delay that doubles each time. The static writer, session and isWorking let
 * sendTag and setMession reach the live connection without an instance.
 */
package cn.seltevel.bakevm.service;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.exception.SessionException;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.manager.MessageManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.MediaNote;
import cn.seltevel.bakevm.service.bean.ChatBean;
import cn.seltevel.bakevm.service.bean.MatchBean;
import cn.seltevel.bakevm.service.bean.ReplyBean;
import cn.seltevel.bakevm.ui.ai.MatchResultActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ConnectService extends Service {
    private static final String TAG = "ConnectService";
    /**
     * True while a connectTask run is in progress. onStartCommand uses it to choose between
     * starting and replacing a connection, loopSocket uses it as a loop condition, and sendTag
     * uses it as a gate.
     */
    static volatile boolean isWorking;
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    /**
     * Seconds between keep-alive writes.
     */
    private static final int PING_INTERVAL = 20;
    /**
     * Starting reconnect delay in seconds, restored after every successful connect.
     */
    public static final int TIMES = 10;
    public static final int NOTIFY_ID_EXCHANGE_RESUTL = 1;
    String ip;
    int port;
    /**
     * Static so that sendTag can write to it; release sets it to null, and the ping timer treats
     * null as a dead connection.
     */
    static Writer mOutput;
    Reader mInput;
    StringBuilder mStringBuilder;
    /**
     * Session bound on the current socket. onStartCommand compares a new session against it, so a
     * repeated start with the same value does nothing.
     */
    static String mSession;
    volatile SocketChannel socketChannel;
    //重连时间
    public int mReConnectTime = TIMES;
    /**
     * Running counts of '{' and '}' over all chunks of the message being built; initBuffer sets
     * both back to zero.
     */
    int leftCounts, rightCount;
    /**
     * Has a single worker, so queued connect tasks run strictly one after another.
     */
    static ExecutorService mExecutorService;
    volatile Disposable mPingTimerDisable, mReConnectDisable;
    /**
     * Flags that stop a second reconnect timer or a second ping timer from being scheduled while
     * one is already pending or running.
     */
    volatile boolean isReConnecting, isUserLogin, isTimerWork;

    Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            // Fresh buffer for each attempt, so partial text left by an earlier socket is not put
            // in front of the new data.
            mStringBuilder = new StringBuilder();
            isWorking = true;
            try {
                connectSocket();
                // Backoff goes back to its starting value only after the connect succeeded.
                mReConnectTime = TIMES;
                Log.d(TAG, "connectTask  mSession " + mSession);
                // First frame on every connection; it binds the socket to the current session.
                mOutput.write("Binding/" + mSession + " {}");
                mOutput.flush();
                pingTimerTask(PING_INTERVAL);
                // Blocks until the server closes the socket, a read fails, or isWorking becomes
                // false.
                loopSocket();
            } catch (SocketException e) {
                Log.d(TAG, "socket fail" + e.getMessage() + e.getLocalizedMessage());
                // A failure with no logged-in user ends here without retrying.
                if (isUserLogin) {
                    reconnectTask();
                }
            } catch (SessionException e) {
                // The server reported a failed connect; the service stops instead of retrying.
                stopSelf();
            } catch (IOException e) {
                Log.e(TAG, "connectTask run(): ", e);
            } finally {
                isWorking = false;
                // Runs even after reconnectTask has been scheduled. The timer only queues a new
                // connect when socketChannel is null, which release ensures.
                release();
                Log.d(TAG, "connectTask run() finish ");
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: ");
        ip = "server.example";
        port = 8072;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called with: flags = [" + flags + "], startId = [" + startId + "]");
        String session = intent.getStringExtra("CONST.SESSTION");
        isUserLogin = intent.getBooleanExtra("const.extra.bool", false);
        // A missing or empty session stops the service.
        if (TextUtils.isEmpty(session)) {
            stopSelf();
        } else if (!session.equals(mSession)) {
            // Nothing is running, so a new executor starts the first connection for this session.
            if (!isWorking) {
                mSession = session;
                mExecutorService = Executors.newSingleThreadExecutor();
                mExecutorService.execute(connectTask);
            } else {
                // Replacing a live session: resetData clears isWorking so the old loop exits, and
                // release closes the socket so its blocked read fails.
                resetData();
                release();
                mSession = session;
                // Queued behind the old task, which ends once release() has closed its socket, so
                // its finally block cannot clear the new connection.
                mExecutorService.execute(connectTask);
            }
        }
        // The system will not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Writes "Ping {}" every period seconds, the first after one full period, on an io thread; the
     * timer stops itself once the connection is gone or a write fails.
     */
    void pingTimerTask(int period) {
        // At most one ping timer runs at a time.
        if (isTimerWork) return;
        isTimerWork = true;
        Observable.interval(period, TimeUnit.SECONDS).observeOn(Schedulers.io())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mPingTimerDisable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.d(TAG, "pingTimerTask onNext: " + aLong);
                        try {
                            // The connection was released. Clearing the flag lets the next
                            // successful connect start a new timer.
                            if (mOutput == null) {
                                mPingTimerDisable.dispose();
                                isTimerWork = false;
                            } else {
                                mOutput.write("Ping {}");
                                mOutput.flush();
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "pingTimerTask onNext: " + e.getMessage());
                            mPingTimerDisable.dispose();
                            isTimerWork = false;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "pingTimerTask onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Schedules one connectTask after mReConnectTime seconds, then doubles the delay for the next
     * failure.
     */
    public void reconnectTask() {
        Log.d(TAG, "reconnectTask() called reset time " + mReConnectTime);
        // A reconnect is already pending. connectSocket clears this flag when the next attempt
        // begins.
        if (isReConnecting) return;
        isReConnecting = true;
        Observable.timer(mReConnectTime, TimeUnit.SECONDS).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                mReConnectDisable = disposable;
            }
        }).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long aLong) {
                Log.d(TAG, "reconnectTask() accept() called with: aLong = [" + aLong + "]");
                // Skips the attempt if a socket already exists.
                if (socketChannel == null) {
                    mExecutorService.execute(connectTask);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, " reconnectTask onError: ", e);
            }

            @Override
            public void onComplete() {

            }
        });
        // Starting at 10 the delays are 10, 20, 40, 80 and then 160. Since 160 is not below 100,
        // doubling stops and the delay stays at 160 seconds.
        if (mReConnectTime < 100) {
            mReConnectTime <<= 1;
        }
    }

    void connectSocket() throws IOException {
        // Cleared before connecting, so a failure in this attempt can schedule another reconnect.
        isReConnecting = false;
        socketChannel = SocketChannel.open();
        // Blocking connect; failures surface as IOException in connectTask.
        socketChannel.connect(new InetSocketAddress(ip, port));
        // Both streams wrap the same channel with the platform default charset.
        mInput = new BufferedReader(new InputStreamReader(Channels.newInputStream(socketChannel)));
        mOutput = new BufferedWriter(new OutputStreamWriter(Channels.newOutputStream(socketChannel)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only driven through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        // Clearing the session lets a later start with any session connect again. shutdownNow
        // interrupts the worker thread.
        resetData();
        if (mPingTimerDisable != null) mPingTimerDisable.dispose();
        if (mReConnectDisable != null) mReConnectDisable.dispose();
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdownNow();
        }
    }

    /**
     * Closing the channel makes a blocked read in loopSocket fail, which ends that task. The
     * finally block sets the fields to null even if close throws.
     */
    void release() {
        Log.d(TAG, "release() called");
        try {
            if (socketChannel != null) socketChannel.close();
        } catch (IOException e) {
            Log.e(TAG, "release: ", e);
        } finally {
            mInput = null;
            mOutput = null;
            socketChannel = null;
        }
    }

    /**
     * Only resets state; it does not close the socket, so callers pair it with release.
     */
    private void resetData() {
        mSession = null;
        isWorking = false;
        isReConnecting = false;
        isTimerWork = false;
    }


    /**
     * Reads up to 4096 chars per call. End of stream becomes a SocketException, so a server-side
     * close takes the same reconnect path as a network error.
     */
    void loopSocket() throws IOException, SessionException {
        char[] chars = new char[4096];
        char[] subChar;
        initBuffer();
        while (isWorking && socketChannel != null && socketChannel.isConnected()) {
            int ret = mInput.read(chars);
            Log.d(TAG, "loopSocket: " + ret);
            if (ret < 0) throw new SocketException("closed by the server");
            // Zero chars read means there is nothing to add.
            if (ret < 1) continue;
            // Copies only the chars just read, so stale chars from a longer earlier read are not
            // processed.
            subChar = Arrays.copyOfRange(chars, 0, ret);
            deliverResult(concatString(subChar));
            Log.w(TAG, "loopSocket() called " + subChar.length);
        }
    }

    /**
     * Appends the chunk and reports whether the buffered text now has as many '{' as '}'. For
     * example, chunk "Ping {" gives 1 against 0 and returns false; a later "}\n" makes it 1
     * against 1 and returns true. Braces inside string values are counted too.
     */
    boolean concatString(char[] str) throws SessionException {
        String s = new String(str);
        boolean complete = false;
        // Recognised only when a single read returns exactly this text.
        if (s.equals("Server connect failed!"))
            throw new SessionException("Server connect failed!");
        mStringBuilder.append(s);
        for (char c : str) {
            if (c == '{') leftCounts++;
            if (c == '}') rightCount++;
        }
        if (leftCounts == rightCount) complete = true;
        return complete;
    }

    /**
     * Does nothing until the buffer is complete. A complete buffer may hold several
     * newline-separated messages, and each line is routed by the first path substring it contains,
     * in the order below.
     */
    void deliverResult(boolean complete) {
        String left = mStringBuilder.toString();
        if (complete) {
            Log.d(TAG, "deliverResult-start: " + left);
            String[] jsonResult = left.split("\n");
            lines:
            for (String js : jsonResult) {
                Intent intent;
                if (js.contains("Account/RobotNotes")) {
                    Log.e(TAG, "deliverResult-barrage: " + js);
                    intent = new Intent("BARRAGE_MESSAGE");
                    intent.putExtra("const.extra.data", js);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } else if (js.contains("Add/GoodNotes")) {
                    Log.e(TAG, "deliverResult-message: " + js);
                    ChatBean mChatBean = App.get().getGson().fromJson(js, ChatBean.class);
                    // Records the sender's account ID in the message list once, creating the list
                    // when it is null or empty.
                    if (MessageManager.getInstance().getmList() == null || MessageManager.getInstance().getmList().isEmpty()) {
                        MessageManager.getInstance().setmList(new CopyOnWriteArrayList<>());
                        MessageManager.getInstance().getmList().add(mChatBean.getData().getAccountID());
                    } else {

                        if (!MessageManager.getInstance().getmList().contains(mChatBean.getData().getAccountID()))
                            MessageManager.getInstance().getmList().add(mChatBean.getData().getAccountID());
                    }

                    intent = new Intent("ACTION_CHAT_MESSAGE");
                    // A payload with a "miniType" key is also parsed as a MediaNote. If parsing
                    // fails, the error is logged and the message is still broadcast without it.
                    if (mChatBean.getData().getData().contains("\"miniType\":")) {
                        try {
                            MediaNote mediaNote = App.get().getGson().fromJson(mChatBean.getData().getData(), MediaNote.class);
                            mChatBean.getData().setMediaNote(mediaNote);
                        } catch (Exception e) {
                            Log.e(TAG, "deliverResult: ", e);
                        }
                    }
                    intent.putExtra("const.extra.data", mChatBean.getData());
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } else if (js.contains("Set/GoodNotes")) {
                    Log.e(TAG, "deliverResult-message-ai: " + js);
                    ChatBean mChatBean = App.get().getGson().fromJson(js, ChatBean.class);
                    intent = new Intent("AI_CHAT_MESSAGE");
                    intent.putExtra("const.extra.data", mChatBean.getData());
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } else if (js.contains("Reply/RobotNotes")) {
                    Log.e(TAG, "deliverResult-Reply-robot: " + js);
                    ReplyBean mReplyBean = App.get().getGson().fromJson(js, ReplyBean.class);
                    intent = new Intent("AI_REPLY_MESSAGE");
                    intent.putExtra("const.extra.data.reply", mReplyBean.getData());
                    intent.putExtra("const.extra.data.log", mReplyBean.getLog());
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } else if (js.contains("Match/Account")) {
                    MatchBean mMatchBean = App.get().getGson().fromJson(js, MatchBean.class);
                    // Match aimed at the logged-in user: skipped if the matched ID equals a
                    // friend's account ID or goods ID, otherwise shown in MatchResultActivity.
                    // Matches for other accounts are broadcast as raw JSON.
                    if (mMatchBean.getData().getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                        if (FriendManager.getInstance().getList() != null) {
                            for (Friend f : FriendManager.getInstance().getList()) {
                                if (mMatchBean.getData().getGuid() == f.getAccountID() || mMatchBean.getData().getGuid() == f.getGoodsID()) {
                                    Log.d(TAG, "will not show match");
                                    // Needed here because the labelled continue skips the
                                    // initBuffer at the end of the loop body.
                                    initBuffer();
                                    continue lines;
                                }
                            }
                        }
                        intent = new Intent(this, MatchResultActivity.class);
                        // Required to start an activity from a service context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("const.extra.data", mMatchBean.getData());
                        intent.putExtra("const.extra.string", mMatchBean.getTitle());

                        startActivity(intent);
                    } else {
                        intent = new Intent("BARRAGE_MESSAGE_MATCH");
                        intent.putExtra("const.extra.data.match", js);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                }
                // Clears the buffer and brace counts after each line, so a complete buffer is
                // always emptied once it has been handled.
                initBuffer();
            }
        }
    }

    void initBuffer() {
        mStringBuilder = new StringBuilder();
        leftCounts = 0;
        rightCount = 0;
    }


    /**
     * Posts a system notification that opens MainActivity, with its parent stack, when
     * notifications are allowed; otherwise stores the text through the app's own
     * NotificationManager, which is named in full because of the clash with the platform class.
     */
    public void notification(int notifyId, String content) {
        if (isNotificationEnabled(this)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo_default)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(content);
            Intent intent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses the same pending
            // intent and updates its extras.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notifyId, builder.build());
        } else {
            cn.seltevel.bakevm.manager.NotificationManager.getInstance().saveNotification(content);
        }
    }

    @SuppressLint("NewApi")
    public static boolean isNotificationEnabled(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, int.class, int.class,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the object passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes "Ping/Close {}" on a new thread, and only while a connect task is running, so the
     * socket write never runs on the caller's thread.
     */
    public static void sendTag() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again because release may have set the writer to null after
                    // isWorking was read.
                    if (mOutput != null) {
                        mOutput.write("Ping/Close {}");
                        mOutput.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        if (isWorking) {
            new Thread(task).start();
        }
    }

    /**
     * Sets the session directly, so a later onStartCommand with this same value leaves the
     * connection untouched.
     */
    public static void setMession(String mSession) {
        ConnectService.mSession = mSession;
    }
}
