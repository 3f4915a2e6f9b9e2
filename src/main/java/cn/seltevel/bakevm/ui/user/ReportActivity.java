package cn.seltevel.bakevm.ui.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Report screen with eight toggleable reasons. Each tap toggles a flower mark on that reason. The
 * report button only shows a confirmation and closes, and the toggles are never read or sent.
 */
public class ReportActivity extends ToolbarActivity implements View.OnClickListener {

    private static final String TAG = "ReportActivity";

    Drawable drawable;
    List<Boolean> tag;
    TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, report;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("举报");
        // One flag per reason, indexed 0 to 7 in the order tv1 to tv8. This order must match the
        // switch below.
        tag = new ArrayList<>(8);
        for (int i = 0; i < 8; i++) {
            tag.add(false);
        }
        drawable = getResources().getDrawable(R.drawable.ic_flower);
        // Bounds must be set explicitly because setCompoundDrawables, unlike the
        // WithIntrinsicBounds variant, draws nothing without them.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv1 = findViewById(R.id.illegal);
        tv2 = findViewById(R.id.yellow);
        tv3 = findViewById(R.id.lie);
        tv4 = findViewById(R.id.abuse);
        tv5 = findViewById(R.id.trash);
        tv6 = findViewById(R.id.steal);
        tv7 = findViewById(R.id.reveal);
        tv8 = findViewById(R.id.disgust);
        report = findViewById(R.id.report);

        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);
        tv5.setOnClickListener(this);
        tv6.setOnClickListener(this);
        tv7.setOnClickListener(this);
        tv8.setOnClickListener(this);

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportOther();
            }
        });
    }

    @Override
    protected int getContentID() {
        return R.layout.activity_report;
    }

    /**
     * The positive button finishes the activity, so confirming ends the report flow. The dialog
     * uses the default cancel behaviour, so dismissing it leaves the user on this screen.
     */
    private void reportOther() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("举报情况");
        builder.setMessage(getString(R.string.report_message));
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View view) {
        // Every case flips its own flag and shows or clears the shared drawable at the end of that
        // label. Adding a reason needs a new view, a flag slot, and a case here.
        switch (view.getId()) {
            case R.id.illegal:
                if (tag.get(0) == true) {
                    tag.set(0, false);
                    tv1.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(0, true);
                    // The same Drawable instance is attached to several TextViews at once. This
                    // works only because its bounds and state never change per view.
                    tv1.setCompoundDrawables(null, null, drawable, null);
                }
                break;
            case R.id.yellow:
                if (tag.get(1) == true) {
                    tag.set(1, false);
                    tv2.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(1, true);
                    tv2.setCompoundDrawables(null, null, drawable, null);
                }
                break;
            case R.id.lie:
                if (tag.get(2) == true) {
                    tag.set(2, false);
                    tv3.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(2, true);
                    tv3.setCompoundDrawables(null, null, drawable, null);
                }

                break;
            case R.id.abuse:
                if (tag.get(3) == true) {
                    tag.set(3, false);
                    tv4.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(3, true);
                    tv4.setCompoundDrawables(null, null, drawable, null);
                }

                break;
            case R.id.trash:
                if (tag.get(4) == true) {
                    tag.set(4, false);
                    tv5.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(4, true);
                    tv5.setCompoundDrawables(null, null, drawable, null);
                }

                break;
            case R.id.steal:
                if (tag.get(5) == true) {
                    tag.set(5, false);
                    tv6.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(5, true);
                    tv6.setCompoundDrawables(null, null, drawable, null);
                }

                break;
            case R.id.reveal:
                if (tag.get(6) == true) {
                    tag.set(6, false);
                    tv7.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(6, true);
                    tv7.setCompoundDrawables(null, null, drawable, null);
                }
                break;
            case R.id.disgust:
                if (tag.get(7) == true) {
                    tag.set(7, false);
                    tv8.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(7, true);
                    tv8.setCompoundDrawables(null, null, drawable, null);
                }
                break;
        }
    }

}
