/*
 * Shows a text asset bundled with the app in a WebView, loading it from the android_asset folder
 * under the name getAsset returns. A subclass changes the document by overriding that one method.
 */
package cn.seltevel.bakevm.ui.setting;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;

public class UserRuleActivity extends ToolbarActivity {

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("用户服务");
        WebView showWeb = findViewById(R.id.show);
        showWeb.loadUrl("file:///android_asset/" + getAsset());
        // Reads the asset's bytes as UTF-8 text.
        showWeb.getSettings().setDefaultTextEncodingName("UTF-8");
        showWeb.getSettings().setBuiltInZoomControls(false);
        showWeb.getSettings().setJavaScriptEnabled(true);
        showWeb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        showWeb.getSettings().setLoadWithOverviewMode(true);
    }

    /**
     * The asset shown; PrivacyActivity, AboutActivity and HelpActivity show their own.
     */
    protected String getAsset() {
        return "UserProtocol.txt";
    }

    @Override
    protected int getContentID() {
        // Reuses the about layout, whose WebView has the id show.
        return R.layout.activity_about;
    }

}
