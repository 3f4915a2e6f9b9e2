package cn.seltevel.bakevm.listener;

import android.view.View;

/**
 * @desc Recyclerview 的 Item 长按监听器
 */

public interface RecyclerLongClickListener {
    /**
     * Implementers must also handle plain clicks, since this interface declares both callbacks.
     */
    void onLongClick(View view,int position);
    void onClick(View view,int position);
}
