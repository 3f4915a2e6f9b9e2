package cn.seltevel.bakevm.ui.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Shows the bundled about text like UserRuleActivity shows the user agreement, with the version
 * name in the title.
 */
public class AboutActivity extends UserRuleActivity {

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        super.afterCreate(savedInstanceState);
        try {
            // If the package is not found, the title keeps its previous text.
            setTitle("关于我们 v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getAsset() {
        return "About.txt";
    }
}
