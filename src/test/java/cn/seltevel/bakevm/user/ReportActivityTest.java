/*
 * Starts the report screen directly, marks every reason, unmarks one, then reports and confirms
 * the dialog.
 */
package cn.seltevel.bakevm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.ui.user.ReportActivity;

public class ReportActivityTest extends AppTest {

    /**
     * Eight reason views, each toggled on its own.
     */
    private static final int[] REASONS = {R.id.illegal, R.id.yellow, R.id.lie, R.id.abuse, R.id.trash, R.id.steal, R.id.reveal, R.id.disgust};

    @Test
    public void eachReasonTogglesItsMarkAndReportingShowsTheMessageAndCloses() {
        ReportActivity report = start(ReportActivity.class);
        for (int id : REASONS) {
            TextView reason = report.findViewById(id);
            reason.performClick();
            // Index 2 of getCompoundDrawables is the right-hand drawable, where a chosen reason
            // shows its mark.
            assertEquals(R.drawable.ic_flower, shadowOf(reason.getCompoundDrawables()[2]).getCreatedFromResId());
        }
        TextView lie = report.findViewById(R.id.lie);
        lie.performClick();
        // A second click clears only that reason's mark; the first reason keeps its own.
        assertNull(lie.getCompoundDrawables()[2]);
        assertTrue(((TextView) report.findViewById(R.id.illegal)).getCompoundDrawables()[2] != null);

        report.findViewById(R.id.report).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(report.getString(R.string.report_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button closes the screen; the wait lets finishing happen after the click
        // returns.
        waitFor("the report screen to close", report::isFinishing);
    }
}
