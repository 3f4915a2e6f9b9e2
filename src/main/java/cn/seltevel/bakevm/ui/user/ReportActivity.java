/*
 * Lets the user toggle any of eight report reasons and then confirm with a dialog. Each reason's
 * TextView shares one click handler that flips that reason's flag in tag and shows or removes a
 * flower icon at the view's right edge. The report button only opens a dialog whose button
 * finishes the activity; it does not read the flags.
 */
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

public class ReportActivity extends ToolbarActivity implements View.OnClickListener {

    private static final String TAG = "ReportActivity";

    /**
     * One drawable instance is shared by all eight reason views.
     */
    Drawable drawable;
    /**
     * true while a reason is selected. It must hold eight entries before any click arrives, which
     * afterCreate ensures.
     */
    List<Boolean> tag;
    TextView tvIllegal, tvYellow, tvLie, tvAbuse, tvTrash, tvSteal, tvReveal, tvDisgust, report;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("举报");
        // One flag per reason, indexed 0 to 7 in the order tvIllegal to tvDisgust. This order must match the
        // switch below.
        tag = new ArrayList<>(8);
        for (int i = 0; i < 8; i++) {
            tag.add(false);
        }
        drawable = getResources().getDrawable(R.drawable.ic_flower);
        // setCompoundDrawables uses the bounds already set on the drawable, so without this call
        // the icon would draw with empty bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvIllegal = findViewById(R.id.illegal);
        tvYellow = findViewById(R.id.yellow);
        tvLie = findViewById(R.id.lie);
        tvAbuse = findViewById(R.id.abuse);
        tvTrash = findViewById(R.id.trash);
        tvSteal = findViewById(R.id.steal);
        tvReveal = findViewById(R.id.reveal);
        tvDisgust = findViewById(R.id.disgust);
        report = findViewById(R.id.report);

        tvIllegal.setOnClickListener(this);
        tvYellow.setOnClickListener(this);
        tvLie.setOnClickListener(this);
        tvAbuse.setOnClickListener(this);
        tvTrash.setOnClickListener(this);
        tvSteal.setOnClickListener(this);
        tvReveal.setOnClickListener(this);
        tvDisgust.setOnClickListener(this);

        // The report button has its own listener, so it never reaches the reason switch below.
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

    private void reportOther() {
        // A dialog with a title, a message from resources and a single confirming button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("举报情况");
        builder.setMessage(getString(R.string.report_message));
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming closes the report screen; dismissing the dialog by other means leaves
                // it open.
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View view) {
        // Each case toggles one flag. A selected reason is cleared and loses its icon; an
        // unselected one is set and gets the flower in the right-hand slot. For example, a first
        // tap on R.id.lie sets tag[2] to true and shows the flower, and a second tap clears both.
        // Clicks from views with other ids match no case and change nothing.
        switch (view.getId()) {
            case R.id.illegal:
                if (tag.get(0) == true) {
                    tag.set(0, false);
                    // Passing null on all four sides removes any compound drawable from the view,
                    // not only the right one.
                    tvIllegal.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(0, true);
                    tvIllegal.setCompoundDrawables(null, null, drawable, null);
                }
                break;
            case R.id.yellow:
                if (tag.get(1) == true) {
                    tag.set(1, false);
                    tvYellow.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(1, true);
                    tvYellow.setCompoundDrawables(null, null, drawable, null);
                }
                break;
            case R.id.lie:
                if (tag.get(2) == true) {
                    tag.set(2, false);
                    tvLie.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(2, true);
                    tvLie.setCompoundDrawables(null, null, drawable, null);
                }

                break;
            case R.id.abuse:
                if (tag.get(3) == true) {
                    tag.set(3, false);
                    tvAbuse.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(3, true);
                    tvAbuse.setCompoundDrawables(null, null, drawable, null);
                }

                break;
            case R.id.trash:
                if (tag.get(4) == true) {
                    tag.set(4, false);
                    tvTrash.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(4, true);
                    tvTrash.setCompoundDrawables(null, null, drawable, null);
                }

                break;
            case R.id.steal:
                if (tag.get(5) == true) {
                    tag.set(5, false);
                    tvSteal.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(5, true);
                    tvSteal.setCompoundDrawables(null, null, drawable, null);
                }

                break;
            case R.id.reveal:
                if (tag.get(6) == true) {
                    tag.set(6, false);
                    tvReveal.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(6, true);
                    tvReveal.setCompoundDrawables(null, null, drawable, null);
                }
                break;
            case R.id.disgust:
                if (tag.get(7) == true) {
                    tag.set(7, false);
                    tvDisgust.setCompoundDrawables(null, null, null, null);
                } else {
                    tag.set(7, true);
                    tvDisgust.setCompoundDrawables(null, null, drawable, null);
                }
                break;
        }
    }

}
