package cn.seltevel.bakevm.ui.setting;

import android.os.Bundle;

/**
 * Shows the bundled help text like UserRuleActivity shows the user agreement.
 */
public class HelpActivity extends UserRuleActivity {

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        super.afterCreate(savedInstanceState);
        // Set after super, so this title is the one shown.
        setTitle("帮助");
    }

    @Override
    protected String getAsset() {
        // File name under the app's assets.
        return "Help.txt";
    }
}
