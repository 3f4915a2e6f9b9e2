/*
 * Shows collected message strings in a RecyclerView, each row with its text and one of four
 * sentence icons chosen by position. Taps and long presses are forwarded to the
 * RecyclerLongClickListener set through setRecyclerLongClickListener. The listeners are attached
 * on every bind and read the holder's adapter position only when the event fires, so rows moved up
 * by removeData report their current index.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.listener.RecyclerLongClickListener;

import java.util.List;

public class MessageCollectAdapter extends RecyclerView.Adapter<MessageCollectAdapter.MyViewHolder>{
    private Context context;
    private List<String> mDatas;
    //因为RecyclerView没有item的点击事件，需要自己定义
    protected RecyclerLongClickListener mRecyclerLongClickListener;

    /**
     * Icons cycle by position%4, so position 5 gets ic_sentence_2.
     */
    int[] mId = {R.drawable.ic_sentence_1,R.drawable.ic_sentence_2,R.drawable.ic_sentence_3,R.drawable.ic_sentence_4};
    public MessageCollectAdapter(Context context, List<String> datas){
        this.context = context;
        this.mDatas = datas;
    }

    //长按 点击事件
    public void setRecyclerLongClickListener(RecyclerLongClickListener recyclerLongClickListener) {
        // The listener may stay null; both handlers check for null before forwarding.
        mRecyclerLongClickListener = recyclerLongClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_collect,parent,false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            if (mRecyclerLongClickListener != null){
                mRecyclerLongClickListener.onLongClick(v,holder.getAdapterPosition());
            }
                // Returning true consumes the long press, so the same touch does not also fire
                // onClick.
                return true;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecyclerLongClickListener != null){
                    mRecyclerLongClickListener.onClick(view,holder.getAdapterPosition());
                }
            }
        });

        holder.textView.setText(mDatas.get(position));
        holder.iv.setImageDrawable(context.getResources().getDrawable(mId[position %4]));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        public ImageView iv;
        public TextView textView;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            textView = itemView.findViewById(R.id.text);
        }
    }

    public void removeData(int position) {
        // This removes from the list given to the constructor, which is the caller's own object,
        // then animates only that row away.
        mDatas.remove(position);
        notifyItemRemoved(position);
    }
}
