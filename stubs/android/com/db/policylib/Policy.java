// Stand-in for the com.db.policylib privacy-policy dialog library (not served by any registry):
// a dialog with the title, the content with its 《服务协议》 and 《隐私政策》 links in the given
// colour (tapping them calls oneClick / twoClick), and 同意 / 不同意 buttons that call
// rule(true / false) and close it; it cannot be cancelled otherwise.
package com.db.policylib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class Policy {

    private static Policy sPolicy;

    public static Policy getInstance() {
        if (sPolicy == null) {
            sPolicy = new Policy();
        }
        return sPolicy;
    }

    public void showRuleDialog(Context context, String title, String content, int colorResId, final RuleListener listener) {
        int color = ContextCompat.getColor(context, colorResId);
        SpannableString text = new SpannableString(content);
        link(text, "《服务协议》", color, listener::oneClick);
        link(text, "《隐私政策》", color, listener::twoClick);
        TextView message = new TextView(context);
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, 0);
        message.setText(text);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(message)
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> listener.rule(true))
                .setNegativeButton("不同意", (dialog, which) -> listener.rule(false))
                .show();
    }

    private static void link(SpannableString text, String word, final int color, final Runnable onClick) {
        int start = text.toString().indexOf(word);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
            }
        }, start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public interface RuleListener {
        void rule(boolean agree);

        void oneClick();

        void twoClick();
    }
}
