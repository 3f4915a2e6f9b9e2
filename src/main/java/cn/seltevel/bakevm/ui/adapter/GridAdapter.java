/*
 * Shows an array of label names as a grid. Tapping a cell passes its position and label text to
 * the listener. The row count is the array's length, so the array must not be null.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.R;

/**
 * The label grid of LabelDialog; a tap reports the label.
 */
public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position, String labelName);
    }

    /**
     * The array is held as passed; changing it later changes what is shown.
     */
    private final String[] mLabels;
    private final OnItemClickListener mListener;

    public GridAdapter(String[] labels, OnItemClickListener listener) {
        mLabels = labels;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(mLabels[position]);
        // The click listener is set on every bind, so a recycled cell always reports its current
        // label.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local position is the adapter position at tap time and shadows the bind
                // parameter. For example, tapping the third cell passes 2 and mLabels[2].
                int position = holder.getAdapterPosition();
                mListener.onClick(position, mLabels[position]);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One cell per label; an empty array shows an empty grid.
        return mLabels.length;
    }
}
