/*
 * Runs the settings screen for the logged-in user. afterCreate opens a preferences file named
 * after the user's guid, starts an asynchronous version lookup, shows the installed version name
 * and binds each settings row to a handler. The age and sex match preferences are stored through
 * SpUtil, while cleanRecord empties chat-record keys in the per-user file held in sp and editor.
 * Logout and the version lookup both call the server through ServiceBuilder. Their results come
 * back through NetworkObserver callbacks that update this activity.
 */
package cn.seltevel.bakevm.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.manager.ActivityQueueManager;
import cn.seltevel.bakevm.manager.CacheManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends ToolbarActivity {
    private static final String TAG = "SettingActivity";
    // preference keys holding chat records, emptied by cleanRecord()
    private String[] guid = {"92", "93", "94", "95", "131", "132", "138", "441", "442"};
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Bound to this instance when the activity is constructed; realLogout's observer passes it to
     * CacheManager when clearing the cache.
     */
    private Context context = SettingActivity.this;
    /**
     * Latest version code reported by the server; it stays 0 until checkVersionCode's request
     * answers with a number.
     */
    private int versionCode;

    TextView versionName;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("设置");
        // The file name is the login guid, so each account's chat keys are kept apart; a login
        // entity must already exist when the screen opens.
        sp = getSharedPreferences(String.valueOf(UserManager.getInstance().getLoginEntity().getGuid()), Context.MODE_PRIVATE);
        editor = sp.edit();
        // Only starts the request; versionCode is filled in later by its onNext, which also
        // repeats the update-tip check below.
        checkVersionCode();

        versionName = findViewById(R.id.version_name);
        try {
            // Shows the update tip when the server's code is newer than the installed one; until
            // checkVersionCode has answered, versionCode holds 0 and this test fails, so the check
            // in its onNext is the one that can show the tip.
            if (versionCode > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                findViewById(R.id.iv_version_tip).setVisibility(View.VISIBLE);
            }
            // Displays the installed versionName string, not the code fetched from the server.
            versionName.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAbout();
            }
        });
        findViewById(R.id.loginout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realLogout();
            }
        });
        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSendMessage();
            }
        });
        findViewById(R.id.show_sex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSexDialog();
            }
        });
        findViewById(R.id.set_age).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgeDialog();
            }
        });
        findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToChangePassword();
            }
        });
        findViewById(R.id.clean_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanCache();
            }
        });
        findViewById(R.id.clean_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanRecord();
            }
        });
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToHelp();
            }
        });
        findViewById(R.id.law).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLaw();
            }
        });
        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrivacy();
            }
        });
    }

    /**
     * Shows the age-range choice with the stored choice pre-checked; nothing is saved until OK is
     * pressed, and Cancel leaves all three stored values unchanged.
     */
    private void showAgeDialog() {
        int ageType = SpUtil.findInt(Const.Sp.Age_Setting);
        int min = SpUtil.findInt(Const.Sp.Age_Min, 0);
        int max = SpUtil.findInt(Const.Sp.Age_Max, 100);
        View v = getLayoutInflater().inflate(R.layout.dialog_choice_age, null);
        final RadioGroup group = v.findViewById(R.id.radioGroup);
        // Stored codes 0 to 4 map to the five radio buttons; any other value leaves no button
        // checked.
        switch (ageType) {
            case 0:
                group.check(R.id.age_free);
                break;
            case 1:
                group.check(R.id.age_max_25);
                break;
            case 2:
                group.check(R.id.age_max_35);
                break;
            case 3:
                group.check(R.id.age_max_50);
                break;
            case 4:
                group.check(R.id.age_min_50);
                break;
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Remembers the previous selection; the listener only logs and updates it, so changing
            // the selection has no other effect before OK.
            int lastCheckId = group.getCheckedRadioButtonId();
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                Log.d(TAG, "onCheckedChanged() called with: group = [" + group + "], checkedId = [" + checkedId + "]");
                if (lastCheckId != checkedId) {
                    lastCheckId = checkedId;

                }

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("匹配年龄设置").setView(v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If nothing is checked, the id matches no case and nothing is written. Each
                // choice stores its band as exclusive bounds Age_Min < age < Age_Max.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.age_free:
                        SpUtil.saveOrUpdate(Const.Sp.Age_Setting, 0);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Max, 100);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Min, 0);
                        break;
                    case R.id.age_max_25:
                        SpUtil.saveOrUpdate(Const.Sp.Age_Setting, 1);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Max, 25);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Min, 0);
                        break;
                    case R.id.age_max_35:
                        SpUtil.saveOrUpdate(Const.Sp.Age_Setting, 2);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Max, 35);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Min, 24);
                        break;
                    // For example, this choice stores code 3 with Min 34 and Max 51, so read as
                    // exclusive bounds it covers ages 35 to 50.
                    case R.id.age_max_50:
                        SpUtil.saveOrUpdate(Const.Sp.Age_Setting, 3);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Max, 51);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Min, 34);
                        break;
                    // The upper band keeps 100 as its ceiling, the same value the age_free choice
                    // stores.
                    case R.id.age_min_50:
                        SpUtil.saveOrUpdate(Const.Sp.Age_Setting, 4);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Max, 100);
                        SpUtil.saveOrUpdate(Const.Sp.Age_Min, 50);
                        break;
                }


            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Shows the sex choice with the stored value pre-checked; unlike the age dialog, each tap is
     * saved at once.
     */
    private void showSexDialog() {
        int sexType = SpUtil.findInt(Const.Sp.Sex_Setting);
        View v = LayoutInflater.from(this).inflate(R.layout.group_sex_check, null);
        // The root view of the inflated layout is itself the RadioGroup, hence the cast.
        RadioGroup group = (RadioGroup) v;
        // Codes 0, 1 and 2 map to no_sex, rb_female and rb_male; any other value leaves the group
        // unchecked.
        switch (sexType) {
            case 0:
                group.check(R.id.no_sex);
                break;
            case 1:
                group.check(R.id.rb_female);
                break;
            case 2:
                group.check(R.id.rb_male);
                break;
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.no_sex:
                        SpUtil.saveOrUpdate(Const.Sp.Sex_Setting, 0);
                        break;
                    case R.id.rb_female:
                        SpUtil.saveOrUpdate(Const.Sp.Sex_Setting, 1);
                        break;
                    case R.id.rb_male:
                        SpUtil.saveOrUpdate(Const.Sp.Sex_Setting, 2);
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons only dismiss, because the change listener has already written the choice;
        // Cancel does not restore the earlier value.
        builder.setTitle("匹配性别设置").setView(v).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void gotoAbout() {
        Intent aboutIntent = new Intent(SettingActivity.this, AboutActivity.class);
        startActivity(aboutIntent);
    }

    private void goToSendMessage() {
        Intent sendIntent = new Intent(SettingActivity.this, FeedBackActivity.class);
        startActivity(sendIntent);
    }

    private void goToChangePassword() {

        Intent changePasswordIntent = new Intent(SettingActivity.this, ChangePasswordActivity.class);
        startActivity(changePasswordIntent);
    }

    private void cleanCache() {
        try {
            // The size is read before clearing so the toast reports how much was removed; if
            // either call throws, the stack trace is printed and no toast is shown.
            String oldSize = CacheManager.getTotalCacheSize(SettingActivity.this);
            CacheManager.clearAllCache(SettingActivity.this);
            Toast.makeText(SettingActivity.this,
                    "清除" + oldSize, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites each listed key that exists with an empty string rather than removing it; keys
     * that are absent are skipped.
     */
    private void cleanRecord() {
        for (String s : guid) {
            if (sp.contains(s)) {
                editor.putString(s, "");
                // commit writes synchronously, once for each key that is present.
                editor.commit();
            }
        }
        // Shown even when none of the keys was present.
        Toast.makeText(this, "已清除聊天记录", Toast.LENGTH_SHORT).show();
    }

    private void goToHelp() {
        Intent helpIntent = new Intent(SettingActivity.this, HelpActivity.class);
        startActivity(helpIntent);

    }

    private void goToLaw() {
        Intent LawIntent = new Intent(SettingActivity.this, UserRuleActivity.class);
        startActivity(LawIntent);
    }

    private void goToPrivacy() {
        Intent privacyIntent = new Intent(SettingActivity.this, PrivacyActivity.class);
        startActivity(privacyIntent);
    }

    /**
     * Shows the progress indicator, then asks the server to end the session; local state is torn
     * down only after a reply that counts as success.
     */
    public void realLogout() {
        playAnimation(true);
        Map<String, Object> params = new HashMap<>();
        // The session is read here, before any clean-up, and sent both as the call's first
        // argument and in the parameter map.
        params.put("session", UserManager.getInstance().getLoginEntity().getSession());
        ServiceBuilder.getService().loginOut(UserManager.getInstance().getLoginEntity().getSession(), params)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String s) {
                        // Success is judged by the raw reply text containing "Result"; any other
                        // reply, including an empty one, takes the failure path and hides the
                        // progress indicator.
                        if (s.contains("Result")) {
                            Toast.makeText(SettingActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                            showProgress(false);

                            // Closes the activities tracked by ActivityQueueManager and then calls
                            // UserManager.clean, so the rest of this block does not read the login
                            // entity.
                            ActivityQueueManager.getInstance().finishAll();
                            UserManager.getInstance().clean();

                            // If clearing the cache fails, the error is only logged and the switch
                            // to the login screen still happens.
                            try {
                                CacheManager.clearAllCache(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                            startActivity(intent);
                            stopSocket();
                            finish();
                        } else {
                            Toast.makeText(SettingActivity.this, "退出失败", Toast.LENGTH_SHORT).show();
                            playAnimation(false);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Toast.makeText(SettingActivity.this, "退出失败", Toast.LENGTH_SHORT).show();
                        playAnimation(false);
                    }
                }.wrapInstance());
    }

    /**
     * Asks the server for the value stored under the "Version#Android" key and keeps it in
     * versionCode.
     */
    private void checkVersionCode() {
        Map<String, Object> params = new HashMap<>();
        params.put("key", "Version#Android");
        ServiceBuilder.getService()
                .getVersionCode(params)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String s) {
                        // An empty reply or a null result is ignored, which leaves versionCode at
                        // its previous value.
                        if (!TextUtils.isEmpty(s)) {
                            ResultEntity<String> resultEntity = App.get()
                                    .getGson()
                                    .fromJson(s,
                                            new TypeToken<ResultEntity<String>>() {
                                            }.getType());
                            if (resultEntity.getResult() != null) {
                                String version = resultEntity.getResult();
                                // The result must be a decimal integer string: "12" gives 12, and
                                // a non-numeric value makes Integer.valueOf throw
                                // NumberFormatException.
                                versionCode = Integer.valueOf(version);
                                try {
                                    // For example, a server code of 12 against an installed 11
                                    // shows the tip; an equal or lower code leaves its visibility
                                    // unchanged.
                                    if (versionCode > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                                        findViewById(R.id.iv_version_tip).setVisibility(View.VISIBLE);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }.wrapInstance());
    }

    /**
     * Forwards the flag to showProgress, so realLogout can turn the progress indicator on and off
     * through one call.
     */
    public void playAnimation(boolean play) {
        showProgress(play);
    }

    @Override
    protected int getContentID() {
        return R.layout.activity_setting;
    }
}
