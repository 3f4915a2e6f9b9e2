package cn.seltevel.bakevm.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.util.SpUtil;

/**
 * Filters of the recommend tab: sex (0 any, 1 female, 2 male, the order of the radio buttons)
 * and the age bounds (exclusive). Confirm saves them and makes getResult() 1.
 */
public class FilterPopWin extends PopupWindow {

    private final RadioGroup mSex;
    private final EditText mAgeMin;
    private final EditText mAgeMax;
    private int mResult;

    public FilterPopWin(Context context) {
        // Focusable, so the age fields can take keyboard input.
        super(LayoutInflater.from(context).inflate(R.layout.pop_filter, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setAnimationStyle(R.style.mypopwindow_anim_style);
        mSex = getContentView().findViewById(R.id.filter_sex);
        mAgeMin = getContentView().findViewById(R.id.filter_age_min);
        mAgeMax = getContentView().findViewById(R.id.filter_age_max);
        getContentView().findViewById(R.id.filter_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getContentView().findViewById(R.id.filter_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the checked button's position among the group's children, which
                // showAtLocation re-checks, so the button order is part of the saved value.
                SpUtil.saveOrUpdate(Const.Sp.Sex_Setting, mSex.indexOfChild(mSex.findViewById(mSex.getCheckedRadioButtonId())));
                // Empty fields store 0 and 100, the same defaults showAtLocation reads back.
                SpUtil.saveOrUpdate(Const.Sp.Age_Min, toInt(mAgeMin, 0));
                SpUtil.saveOrUpdate(Const.Sp.Age_Max, toInt(mAgeMax, 100));
                mResult = 1;
                dismiss();
            }
        });
    }

    /**
     * Each showing starts from the saved filters and counts as cancelled until confirmed.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Reset here so a dismiss without confirm leaves getResult() at 0.
        mResult = 0;
        ((RadioButton) mSex.getChildAt(SpUtil.findInt(Const.Sp.Sex_Setting))).setChecked(true);
        mAgeMin.setText(String.valueOf(SpUtil.findInt(Const.Sp.Age_Min, 0)));
        mAgeMax.setText(String.valueOf(SpUtil.findInt(Const.Sp.Age_Max, 100)));
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * 1 when the filters were saved, so the list should be loaded again; 0 when cancelled.
     */
    public int getResult() {
        return mResult;
    }

    /** An empty field means no bound: the default. */
    private static int toInt(EditText field, int def) {
        String text = field.getText().toString();
        // Non-digits or a number beyond int range make parseInt throw NumberFormatException.
        return TextUtils.isEmpty(text) ? def : Integer.parseInt(text);
    }
}
