/*
 * Shows one account's profile and a square, swipeable wall of its photos, with a row of dots
 * marking the current page. afterCreate reads the account id and the viewer's location from the
 * intent and, only for a positive id, starts two independent requests. getInfo fills the profile
 * text from a JSON map keyed by id, while getData lists that account's files, keeps the photo
 * names and builds one PicShowFragment per name. mFragmentList is read by both the pager adapter
 * and the dot-building loop, so pages and dots come out equal in number. The right toolbar button
 * returns the id and the loaded account to the caller.
 */
package cn.seltevel.bakevm.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.manager.CacheManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.util.CountUtil;
import cn.seltevel.bakevm.util.DataUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PicWallActivity extends ToolbarActivity {

    private static final String TAG = "PicWallActivity";

    /**
     * Created in afterCreate but attached to the pager only in getData's onSuccess, after
     * mFragmentList has been filled.
     */
    SimpleFragmentPagerAdapter simpleFragmentPagerAdapter;
    private List<Fragment> mFragmentList = new ArrayList<>();

    /**
     * Dot views, where index i belongs to page i; onPageSelected recolors them by that index.
     */
    private List<ImageView> mBottomImage = new ArrayList<>();
    private Context mContext = this;
    LinearLayout linearLayout;

    /**
     * The -1000 default applies when the extra is missing and fails the ID > 0 check, so nothing
     * is loaded.
     */
    private int ID;
    private LatLng mLatLng;
    /**
     * Written inside getInfo's map step and read in onNext and onClickRight; it stays null until a
     * matching entry is parsed.
     */
    private Account friInfo;

    private TextView name;
    private TextView years;
    private TextView distance;
    private TextView favorite;
    private TextView description;
    private ImageView sex;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("照片墙");
        // Only this intent action gets the "关注" label on the right toolbar text.
        if ("action.collection".equals(getIntent().getAction())) {
            tv_right.setText("关注");
        }
        ID = getIntent().getIntExtra("const.extra.data", -1000);
        // The viewer's position, compared with the account's position in getInfo to show a
        // distance.
        mLatLng = getIntent().getParcelableExtra("const.extra.data.location");

        name = findViewById(R.id.pic_wall_name);
        years = findViewById(R.id.pic_wall_year);
        distance = findViewById(R.id.pic_wall_distance);
        favorite = findViewById(R.id.pic_wall_favorite);
        description = findViewById(R.id.pic_wall_description);
        sex = findViewById(R.id.pic_wall_sex);
        linearLayout = findViewById(R.id.circle);

        simpleFragmentPagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());

        if (ID > 0) {
            getInfo();
            getData();
        }
    }

    private void getInfo() {
        // map returns false only for a null body. An empty map, a missing key or a parse failure
        // still return true and leave friInfo null, which is why onNext checks both the flag and
        // friInfo.
        ServiceBuilder.getService().getFriAccount(ID).map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String s) throws Exception {
                Log.e(TAG, "apply: " + s);
                if (s == null) {
                    return false;
                }
                try {
                    Map<String, Account> map = App.get().getGson().fromJson(s, new TypeToken<Map<String, Account>>() {
                    }.getType());
                    Log.e(TAG, "map: " + map.size());
                    if (map.size() == 0) {
                        return true;
                    }
                    // Keys are the id as decimal text, so ID 42 reads the entry under "42".
                    friInfo = map.get(ID + "");
                    Log.e(TAG, "friInfo: " + friInfo.getNickname());
                } catch (Exception e) {
                    Log.e(TAG, "onNext: " + e);
                }
                return true;
            }
        }).compose(RxUtil.ioToMain()).subscribe(new NetworkObserver<Boolean>(PicWallActivity.this) {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.e(TAG, "onNext: " + aBoolean + (friInfo != null ? friInfo.getNickname() : null));
                // With no usable account the profile views keep their layout defaults.
                if (!aBoolean || friInfo == null) {
                    return;
                }

                name.setText(friInfo.getNickname());
                // The age comes from DataUtil.getYear on the birthday, shown with a "岁" suffix,
                // e.g. "25岁".
                years.setText(MessageFormat.format("{0}岁", DataUtil.getYear(friInfo.getBirthday())));
                // A 0,0 coordinate pair on either side counts as an unknown location, so the
                // distance view is hidden instead of showing a figure.
                if ((mLatLng.getLatitude() == 0 && mLatLng.getLongitude() == 0)
                        || (friInfo.getLatitude() == 0 && friInfo.getLongitude() == 0)) {
                    distance.setVisibility(View.GONE);
                } else {
                    // The CountUtil.getDistance result is divided by 1000 before being shown with
                    // a "km" suffix.
                    distance.setText(MessageFormat.format("距离{0}km", CountUtil.getDistance(mLatLng.getLatitude(),
                            mLatLng.getLongitude(), friInfo.getLatitude(), friInfo.getLongitude()) / 1000));
                }
                favorite.setText(friInfo.getFavorite());
                description.setText(friInfo.getDescription());
                // isSex() true selects the male icon, false the female one.
                if (friInfo.isSex()) {
                    sex.setImageResource(R.drawable.ic_sex_male);
                } else {
                    sex.setImageResource(R.drawable.ic_sex_female);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }
        }.wrapInstance());
    }

    private void getData() {
        // Lists the account's files, keeps the names containing "lifePic", and gathers them with
        // toList so onSuccess receives every name at once. The work is subscribed on the io
        // scheduler and observed on the main thread, where views are touched.
        ServiceBuilder.getFileService().nGetDir(ID)
                .flatMap(s -> {
                    // Only bodies containing "Result" are parsed as a list of names. Any other
                    // body returns null from flatMap, which RxJava reports as an error, and
                    // onError leaves the pager unset.
                    if (s.contains("Result")) {
                        ResultEntity result =
                                App.get().getGson().fromJson(s, new TypeToken<ResultEntity<List<String>>>() {
                                }.getType());
                        return Observable.fromIterable((Iterable<String>) result.getResult());
                    } else {
                        return null;
                    }
                })
                .filter(s -> {
                    if (s.contains("lifePic")) {
                        return true;
                    }
                    return false;
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is handed to addDisposable from the base activity.
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(List<String> strings) {
                        Log.d(TAG, "onSuccess() called with: value = [" + strings + "]");
                        // An empty list leaves the pager without an adapter and builds no dots.
                        if (strings.isEmpty() || strings.contains("Error")) {
                            return;
                        }
                        for (String item : strings) {
                            // One fragment per name, in the order the server listed them.
                            mFragmentList.add(PicShowFragment.newInstance(mContext, ID, item));
                        }
                        ViewPager viewPager = findViewById(R.id.pic_viewpager);
                        // Keeps exactly one dot pink: the one whose index equals the selected
                        // page.
                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                for (int i = 0; i < mBottomImage.size(); i++) {
                                    if (i == position) {
                                        mBottomImage.get(i).setImageResource(R.drawable.ic_pink);
                                    } else {
                                        mBottomImage.get(i).setImageResource(R.drawable.ic_gray);
                                    }
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        // The pager spans the screen's width; that width is also its height, to make it square.
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, screenWidth);
                        viewPager.setLayoutParams(layoutParams);
                        viewPager.setAdapter(simpleFragmentPagerAdapter);
                        // A limit of size - 1 keeps every page alive. With a single photo this is
                        // 0, which ViewPager raises to its minimum of 1.
                        viewPager.setOffscreenPageLimit(mFragmentList.size() - 1);

                        // One 18x18 pixel dot with 5 pixel side margins per page, added in page
                        // order; the first starts pink because page 0 shows first.
                        for (int i = 0; i < mFragmentList.size(); i++) {
                            ImageView img = new ImageView(mContext);
                            //要先设置imageview的layoutParams再赋值给imageview
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(18, 18);
                            params.setMargins(5, 0, 5, 0);
                            img.setLayoutParams(params);
                            if (i == 0) {
                                // Set as the image, as page changes do, so a swipe replaces it.
                                img.setImageResource(R.drawable.ic_pink);
                            } else {
                                img.setImageResource(R.drawable.ic_gray);
                            }
                            mBottomImage.add(img);
                            linearLayout.addView(img);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On any failure, including a body without "Result", a short toast appears
                        // and the pager stays empty.
                        Toast.makeText(PicWallActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onClickRight() {
        // friInfo is null here if getInfo has not finished or found no account.
        Intent data = new Intent();
        data.putExtra("id", ID);
        data.putExtra("friInfo", friInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads mFragmentList directly, so its count and items are whatever the list holds when the
     * pager asks.
     */
    private class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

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


    }

    @Override
    public void onBackPressed() {
        try {
            // A cache-clearing failure is only printed, and the back navigation still happens.
            CacheManager.clearAllCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    protected int getContentID() {
        return R.layout.activity_pic_wall;
    }
}
