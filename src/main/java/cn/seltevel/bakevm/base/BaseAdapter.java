/*
 * Shared RecyclerView base that keeps the row list and wires row clicks and long clicks to
 * optional listeners. Subclasses create and bind their own rows; delete removes one row and
 * animates its removal.
 */
package cn.seltevel.bakevm.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.listener.RecyclerClickListener;
import cn.seltevel.bakevm.listener.RecyclerLongClickListener;

import java.util.List;

/**
 * des: RecyclerView Adapter基类，行的点击和长按交给监听器
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context mContext;
    protected List<T> mList;
    /**
     * Both listeners are optional; set them before rows are bound, because binding is where they
     * get attached.
     */
    protected RecyclerClickListener mRecyclerClickListener;
    protected RecyclerLongClickListener mRecyclerLongClickListener;

    public BaseAdapter(Context context, List<T> list) {
        mContext = context;
        mList = list;
    }

    public void setRecyclerClickListener(RecyclerClickListener listener) {
        mRecyclerClickListener = listener;
    }

    public void setRecyclerLongClickListener(RecyclerLongClickListener listener) {
        mRecyclerLongClickListener = listener;
    }

    /**
     * Stores the caller's list object itself, so delete below also changes the caller's list.
     */
    public void setList(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Hands row clicks and long clicks to the listeners; without a listener the row keeps its own.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (mRecyclerClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects rows removed since this
                    // row was bound.
                    mRecyclerClickListener.onClick(v, holder.getAdapterPosition());
                }
            });
        }
        if (mRecyclerLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mRecyclerLongClickListener.onLongClick(v, holder.getAdapterPosition());
                    // Returning true consumes the long press, so no ordinary click fires after it.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        return mList == null ? 0 : mList.size();
    }

    /**
     * A position outside the list throws from List.remove before any notification is sent.
     */
    public void delete(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }
}
