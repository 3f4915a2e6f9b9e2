/*
 * Hosts three pages in a ViewPager steered by a row of bottom image buttons, opening on the middle
 * page. afterCreate runs init, which wires the buttons and pager, starts a server version check
 * and registers this activity with NoteManager, and onDestroy later unregisters it. Scrolling the
 * pager swaps the button icons so the current index shows its pressed drawable, while button
 * clicks move the pager. onResume shows queued NotificationManager messages as toasts, and
 * activity results are passed to the fragment at pager index 0 or 2.
 */
package cn.seltevel.bakevm.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.manager.NoteManager;
import cn.seltevel.bakevm.manager.NotificationManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.ui.adapter.MainPagerAdapter;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.amap.api.location.AMapLocationClient;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * 主界面
 */

public class MainActivity extends BaseActivity implements View.OnClickListener, NoteManager.Observer, ViewPager.OnPageChangeListener {
    private static final String TAG = "MainActivity";
    private Context context = this;

    ImageView btn_main_recommend;
    ImageView btn_main_topic;
    ImageView btn_main_me;

    ViewPager viewPager;
    MainPagerAdapter mainPagerAdapter;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        init();
        // Must follow init, because viewPager is only assigned there; index 1 is the middle of the
        // three pages.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports the leftmost visible page here while a drag is in progress. Dragging
        // from page 1 toward 0 reports 0 at once, so the highlight moves before the page settles.
        // Dragging from 1 toward 2 keeps reporting 1 until page 2 is reached.
        changeButtomBtn(position);

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Resets all three icons to their normal drawables and then highlights only the one for the
     * given index. For example, position 2 leaves recommend and topic normal and sets the pressed
     * drawable on me. A position outside 0 to 2 leaves every icon unhighlighted.
     */
    private void changeButtomBtn(int position) {
        btn_main_me.setImageDrawable(getResources().getDrawable(R.drawable.btn_main_me));
        btn_main_topic.setImageDrawable(getResources().getDrawable(R.drawable.btn_main_topic));
        btn_main_recommend.setImageDrawable(getResources().getDrawable(R.drawable.btn_main_recommend));
        switch (position) {
            case 0:
                btn_main_recommend.setImageDrawable(getResources().getDrawable(R.drawable.btn_main_recommend_p));
                break;
            case 1:
                btn_main_topic.setImageDrawable(getResources().getDrawable(R.drawable.btn_main_topic_p));
                break;
            case 2:
                btn_main_me.setImageDrawable(getResources().getDrawable(R.drawable.btn_main_me_p));
                break;
        }
    }

    public void init() {
        // Any exception from speech setup or file creation is caught and ignored, so the rest of
        // init still runs.
        try {
            SpeechUtility.createUtility(this, "appid= YOUR_IFLYTEK_APPID");
            App.createFile();
        } catch (Exception e) {
        }
        /**需要显示和同意用户协议和隐私政策*/
        AMapLocationClient.updatePrivacyShow(this,true,true);
        // Both privacy flags are set before any location client is created, since the location SDK
        // expects them first.
        AMapLocationClient.updatePrivacyAgree(this,true);
        btn_main_recommend = findViewById(R.id.btn_main_recommend);
        btn_main_topic = findViewById(R.id.btn_main_topic);
        btn_main_me = findViewById(R.id.btn_main_me);
        btn_main_recommend.setOnClickListener(this);
        btn_main_topic.setOnClickListener(this);
        btn_main_me.setOnClickListener(this);
        viewPager = findViewById(R.id.viewpager);
        // A limit of 3 covers more than the two neighbours of any page, so all three page
        // fragments stay attached whichever page is shown.
        viewPager.setOffscreenPageLimit(3);
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mainPagerAdapter);
        viewPager.addOnPageChangeListener(this);
        checkVersionCode();
        NoteManager.getInstance().register(this);

    }

    /**
     * Sends the fixed key to the server and handles the reply on the main thread via ioToMain. The
     * JSON is parsed as ResultEntity<String>, and its result is compared as an integer with the
     * installed versionCode. For example, a result of "12" against installed 10 shows the update
     * dialog. An empty response, a null result, or a result of 10 or lower does nothing.
     */
    private void checkVersionCode() {
        Map<String, Object> map = new HashMap<>();
        map.put("key", "Version#Android");
        ServiceBuilder.getService().getVersionCode(map)
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String value) {
                        if (!TextUtils.isEmpty(value)) {
                            ResultEntity<String> resultEntity = App.get().getGson().fromJson(value, new TypeToken<ResultEntity<String>>() {
                            }.getType());
                            try {
                                PackageManager packageManager = getPackageManager();
                                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                int versionCode = packageInfo.versionCode;
                                if (resultEntity.getResult() != null && (Integer.valueOf(resultEntity.getResult()) > versionCode)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle("版本更新");
                                    builder.setMessage("发现有新的版本可下载，是否前往更新？");
                                    builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the positive button leads to the download page;
                                            // the negative button just closes the dialog.
                                            goToDownload();
                                        }
                                    });
                                    builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                }

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.wrapInstance());

    }

    private void goToDownload() {
        // An ACTION_VIEW intent with an http URI hands the app's store page to whatever browser or
        // store app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://sj.qq.com/myapp/detail.htm?apkName=cn.seltevel.bakevm"));
        startActivity(intent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult:" + requestCode);
        // Only results with RESULT_OK are forwarded. Request code 100 goes to the fragment at
        // index 0, and every other request code goes to the fragment at index 2.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            ((RecommendFragment) this.mainPagerAdapter.getItem(0)).handleActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            ((MeFragment) this.mainPagerAdapter.getItem(2)).handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_main_recommend:
                viewPager.setCurrentItem(0);
                break;
            case R.id.btn_main_topic:
                viewPager.setCurrentItem(1);
                break;
            case R.id.btn_main_me:
                viewPager.setCurrentItem(2);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkHasNetMessage();
        // Each queued message is shown once, and the list is then cleared so the same messages do
        // not reappear on the next resume.
        if (NotificationManager.getInstance().getNotificationList() != null) {
            for (String string : NotificationManager.getInstance().getNotificationList()) {
                Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
            }
            NotificationManager.getInstance().clean();
        }
        SpUtil.findInt(Const.Sp.Main_UI_Style);
    }


    private void checkHasNetMessage() {
        NoteManager.getInstance().hasNote();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops NoteManager from holding or calling back into
        // this destroyed activity.
        NoteManager.getInstance().unregister(this);
        super.onDestroy();
    }


    @Override
    public void onNewNoteArrive(int count, Note note) {

    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setMessage("确定退出撩机吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
