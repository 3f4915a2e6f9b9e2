package cn.seltevel.bakevm.listener;

import android.view.View;

/**
 * @desc Recyclerview 的 Item 点击监听
 */

public interface RecyclerClickListener {
    /**
     * Position is the adapter index of the clicked item; handlers receive it as passed, without
     * range checks here.
     */
    void onClick(View view,int position);
}
