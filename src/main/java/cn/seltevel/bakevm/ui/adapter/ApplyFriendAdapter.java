/*
 * Lists pending friend requests, with the requester's avatar and nickname on each row. The agree
 * and reject buttons report the row's current position to the two callbacks. When delete removes
 * the last request, the adapter calls the ApplyList host's finish, so the request view closes
 * itself once nothing is pending.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseAdapter;
import cn.seltevel.bakevm.iinterface.ApplyList;
import cn.seltevel.bakevm.iinterface.Location;
import cn.seltevel.bakevm.pojo.Friend;

import java.util.List;

/**
 * The pending friend requests: the requester's avatar and nickname with 同意 / 拒绝, which call
 * agree / reject with the row's position (parent null).
 */
public class ApplyFriendAdapter extends BaseAdapter<Friend> {

    /**
     * These are borrowed AdapterView listeners, so clicks pass a null parent and id 0. Only the
     * position and the view carry meaning.
     */
    private final AdapterView.OnItemClickListener mAgree;
    private final AdapterView.OnItemClickListener mReject;
    private final ApplyList mApplyList;

    public ApplyFriendAdapter(Context context, List<Friend> list, Location location, AdapterView.OnItemClickListener agree,
                              AdapterView.OnItemClickListener reject, ApplyList applyList) {
        super(context, list);
        mAgree = agree;
        mReject = reject;
        mApplyList = applyList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_apply_friend, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // mList must not be null here; the base getItemCount guards only the count.
        Friend friend = mList.get(position);
        ImageView head = holder.itemView.findViewById(R.id.apply_head);
        // The default image is set first, so a recycled row does not keep the previous requester's
        // avatar before showFile fills in the new one.
        head.setImageResource(R.drawable.logo_default);
        // A request comes from AccountID; its avatar is kept under the same name as in the friend list.
        ImageAdapter.showFile(mContext, head, friend.getAccountID(), "user.png", String.valueOf(friend.getAccountID()));
        ((TextView) holder.itemView.findViewById(R.id.apply_name)).setText(friend.getNickname());
        holder.itemView.findViewById(R.id.apply_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays correct after earlier rows are
                // deleted.
                mAgree.onItemClick(null, v, holder.getAdapterPosition(), 0);
            }
        });
        holder.itemView.findViewById(R.id.apply_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReject.onItemClick(null, v, holder.getAdapterPosition(), 0);
            }
        });
    }

    @Override
    public void delete(int position) {
        super.delete(position);
        // super.delete has already removed the row; an empty list means the last request was
        // handled.
        if (mList.isEmpty()) {
            mApplyList.finish();
        }
    }
}
