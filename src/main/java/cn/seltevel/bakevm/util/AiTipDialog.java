package cn.seltevel.bakevm.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.seltevel.bakevm.R;

/**
 * Shows one message with a play button; the views exist from construction, so the text can be
 * set before or after show().
 */
public class AiTipDialog extends Dialog {

    private final TextView mText;
    private onPlayListener mOnPlayListener;

    public AiTipDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_ai_tip);
        mText = findViewById(R.id.tip_text);
        findViewById(R.id.tip_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnPlayListener.onPlay();
            }
        });
    }

    public void setOnPlayListener(onPlayListener listener) {
        mOnPlayListener = listener;
    }

    public void initView(String text) {
        // The empty extras are skipped, so only the text is shown.
        initView(text, "", "", "", "", "");
    }

    /**
     * The text, then each non-empty extra on a line of its own.
     */
    public void initView(String text, String extra1, String extra2, String extra3, String extra4, String extra5) {
        // Example: ("a", "b", "", "c", "", "") shows "a\nb\nc".
        StringBuilder builder = new StringBuilder(text);
        for (String extra : new String[]{extra1, extra2, extra3, extra4, extra5}) {
            if (!TextUtils.isEmpty(extra)) {
                builder.append('\n').append(extra);
            }
        }
        mText.setText(builder);
    }

    /**
     * Called when the play button is tapped.
     */
    public interface onPlayListener {
        void onPlay();
    }
}
