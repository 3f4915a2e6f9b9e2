/*
 * Decides at startup where the user goes. With a stored name it logs in again after two seconds
 * and opens the main screen, or the login screen on failure. With no name but an earlier open flag
 * it goes to login after two seconds; otherwise it shows the privacy dialog and a three-page
 * guide. One shared Timer field drives every delayed step: each schedule replaces it, the page
 * listener cancels the previous one, and onDestroy cancels the last. Timer tasks run off the main
 * thread, so pager changes go through runOnUiThread.
 */
package cn.seltevel.bakevm.ui.launch;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.LoginEntity;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.setting.PrivacyActivity;
import cn.seltevel.bakevm.ui.setting.UserRuleActivity;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.db.policylib.Policy;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UnknownFormatConversionException;

public class LauncherActivity extends BaseActivity {

    /**
     * Guide pages in order, two image pages then the last page. The list is built only on the
     * first-run path, and the adapter reads it for both items and count.
     */
    private List<Fragment> mFragmentList;
    SimpleFragmentPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Holds the most recently scheduled delay. Each new schedule replaces it, and onDestroy
     * cancels it so a pending task does not move on after the activity is gone.
     */
    Timer timer = null;
    private static final String TAG = "LauncherActivity";

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // The layout flags let the content draw behind the status and navigation bars, which are
        // then made transparent; this is applied only from Lollipop on, where these window calls
        // exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            getWindow().setNavigationBarColor(Color.TRANSPARENT); // A trasparent nav bar
            getWindow().setStatusBarColor(Color.TRANSPARENT); // A trasparent status bar (here for completeness sake)
        }
        String name = SpUtil.findString(" const.name");
        // Three cases: no stored name but opened before goes to login, a stored name logs in
        // again, and anything else is treated as a first run that shows the guide.
        if (TextUtils.isEmpty(name) && SpUtil.findBoolean("ALREADY_OPEN")) {//无用户名但已打开过
            timer=new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {          //要执行的方法
                    gotoNext();
                }
            };
            // The 2000 ms delay keeps the launch screen visible; gotoNext then finishes this
            // activity.
            timer.schedule(task, 2000);          //开始执行
        } else if (!TextUtils.isEmpty(name)) {//有用户名
            timer=new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {          //要执行的方法
                    // The credentials are read again when the task runs, two seconds later, not
                    // when it is scheduled.
                    realLogin(SpUtil.findString(" const.name"), SpUtil.findString("const.password"));
                }
            };
            timer.schedule(task, 2000);
        } else {
            //显示协议对话框
            showPrivacyDialog();
            // Order matters because the scroll listener below treats index 1 as the second image
            // and index 2 as the last page.
            mFragmentList = new ArrayList<Fragment>();
            mFragmentList.add(LaunchFragment.newInstance(0));
            mFragmentList.add(LaunchFragment.newInstance(1));
            mFragmentList.add(LaunchLastFragment.newInstance());

            pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());
            viewPager = findViewById(R.id.viewpager);

            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // onPageScrolled fires repeatedly while a page moves, so each call cancels the
                    // pending timer and starts a fresh two-second one. Landing on position 2 leads
                    // to login, position 1 advances to the last page, and position 0 leaves any
                    // pending timer in place.
                    if (position == 2) {
                        if (null != timer) {//销毁上次的
                            timer.cancel();
                        }
                        //初始化定时器操作
                        timer = new Timer();

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {          //要执行的方法
                                gotoNext();
                            }
                        };
                        timer.schedule(task, 2000);
                    } else if (position == 1) {
                        if (null != timer) {//销毁上次的
                            timer.cancel();
                        }
                        //初始化定时器操作
                        timer = new Timer();

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {          //要执行的方法
                                //因为是子线程，所以需要手动切换到主线程。

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //将viewPager切换到下一个item
                                        viewPager.setCurrentItem(2, true);
                                    }
                                });
                            }
                        };
                        timer.schedule(task, 2000);
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {

                }
            });
            viewPager.setNestedScrollingEnabled(false);
        }

    }

    /**
     * Shows the service agreement and privacy dialog through the policy library. Its two link
     * callbacks open the agreement screens, and agreeing schedules a move to the second guide page
     * after two seconds. Declining schedules nothing, so the guide stays on its first page.
     */
    private void showPrivacyDialog() {
        String content = "感谢您使用XXAPP，在您使用本软件过程中," +
                "我们可能会对您的部分个人信息进行收集、使用和共享。请您仔细阅读《服务协议》与《隐私政策》，" +
                "并确定完全了解我们对您个人信息的处理规则。如您同意\"服务协议\"与\"隐私政策\"，请点击\"同意\"" +
                "开始使用XX，我们会尽全力保护您的个人信息安全。";

        // replaceAll treats XX as a regex, which here matches the two letters literally, so every
        // placeholder becomes the app name.
        content = content.replaceAll("XX", getString(R.string.app_name));

        Policy.getInstance().showRuleDialog(this, "撩机APP服务协议与隐私政策", content, R.color.link, new Policy.RuleListener() {
            @Override
            public void rule(boolean agree) {
                if (agree) {
                    // Once the pager reaches index 1, the scroll listener takes over the timer,
                    // cancelling this one and scheduling the move to the last page.
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //将viewPager切换到第二个item
                                    viewPager.setCurrentItem(1, true);
                                }
                            });
                        }
                    };
                    timer.schedule(task, 2000);
                }
            }

            @Override
            public void oneClick() {
                //用户协议
                goToUser();
            }

            @Override
            public void twoClick() {
                //隐私协议
                goToPrivacy();
            }
        });
    }

    private void goToPrivacy() {
        Intent intent = new Intent(this, PrivacyActivity.class);
        startActivity(intent);
    }

    private void goToUser() {
        Intent intent = new Intent(this, UserRuleActivity.class);
        startActivity(intent);
    }

    /**
     * Shared exit to login, called from timer threads and from the login callbacks; finish keeps
     * the user from returning to this screen.
     */
    private void gotoNext() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Serves pages straight from mFragmentList, so item order and count follow that list.
     */
    private class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        private String[] collectTitles = {"可兑换", "已兑换"};

        SimpleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return collectTitles[position];
        }
    }


    /**
     * Logs in with the stored credentials and then loads the account in one Rx chain. The login
     * reply is parsed into a LoginEntity and stored in UserManager, and its guid and session are
     * passed to getAccount. The account reply is parsed into a map keyed by guid. Through ioToMain
     * the work runs on io and the result arrives on the main thread; true starts the socket and
     * opens the main screen, while false or any error goes to login.
     */
    private void realLogin(final String email, final String password) {
        Map<String, String> map = new HashMap<>();
        map.put("sname", email);
        map.put("spass", password);
        ServiceBuilder.getService().login(
                map
        ).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                // The anonymous TypeToken subclass keeps the generic type
                // ResultEntity<LoginEntity>, so Gson can build the nested result.
                TypeToken<ResultEntity<LoginEntity>> token = new TypeToken<ResultEntity<LoginEntity>>() {
                };
                ResultEntity<LoginEntity> resultEntity;
                try {
                    resultEntity = ((App) getApplication()).getGson().fromJson(s, token.getType());
                } catch (Exception e) {
                    Log.e(TAG, "flatMap: ", e);
                    // A parse failure ends the stream with an error, which reaches onError and so
                    // the login screen.
                    return Observable.error(e);
                }
                // A null entity or an empty session also becomes an error, so getAccount runs only
                // after a login that produced a session.
                if (null == resultEntity || TextUtils.isEmpty(resultEntity.getResult().getSession())) {
                    return Observable.error(new UnknownFormatConversionException("数据不可用"));
                }
                // Stored before getAccount because the next call reads the guid back from
                // UserManager, and the map step reads it again.
                UserManager.getInstance().setLoginEntity(resultEntity.getResult());

                return ServiceBuilder.getService().getAccount(UserManager.getInstance().getLoginEntity().getGuid(),
                        resultEntity.getResult().getSession())
                        .map(new Function<String, String>() {
                            @Override
                            public String apply(String requestResult) throws Exception {
                                return requestResult;
                            }
                        });
            }
        }).map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String s) throws Exception {
                // A reply that cannot be parsed or lacks the account returns false, so the user
                // goes to the login screen instead of the main screen with no account stored.
                if (null == s) {
                    return false;
                }
                try {
                    Map<String, Account> map = App.get().getGson().fromJson(s, new TypeToken<Map<String, Account>>() {
                    }.getType());

                    Log.e(TAG, "Function: " + UserManager.getInstance().getLoginEntity().getGuid() + s);
                    // The guid is turned into a string for the lookup because the map keys come
                    // from JSON object names.
                    UserManager.getInstance().setAccount(map.get("" + UserManager.getInstance().getLoginEntity().getGuid()));
                    // The email parameter, here the stored name, is kept as the account name.
                    UserManager.getInstance().setAccountName(email);
                } catch (Exception e) {
                    Log.e(TAG, "onNext: " + e);
                    return false;
                }
                return true;
            }
        }).compose(RxUtil.<Boolean>ioToMain())
                .subscribe(new NetworkObserver<Boolean>(this) {
                    @Override
                    public void onNext(Boolean loggedIn) {
                        if (loggedIn) {
                            // Starts the socket with the session just stored, then opens the main
                            // screen.
                            startSocket(UserManager.getInstance().getLoginEntity().getSession(), true);
                            checkEvent();
                        } else {
                            gotoNext();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures from either request end up here and fall back to the login
                        // screen.
                        gotoNext();
                    }
                }.wrapInstance());
    }


    private void checkEvent() {
        showProgress(false);
        gotoMain();
    }

    private void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void onDestroy() {
        // The timer is null only when no delay was ever scheduled; cancelling stops a pending task
        // from opening another screen after this activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
