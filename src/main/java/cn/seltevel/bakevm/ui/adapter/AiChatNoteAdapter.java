/*
 * Shows a chat history in a RecyclerView and picks one of two row layouts by whether a note's
 * account matches the logged-in user. Each bind sets the row's time label from the gap to the
 * previous note, or marks the first unread row. It then shows either trimmed text or, when the
 * note's data is media JSON, an image: type 1 is downloaded as a hex string, saved to a file and
 * loaded with Glide. The adapter shares the caller's list object and mNewCount with its callers,
 * so setNewCount must come before the binds it should affect. The mutating methods differ in
 * whether they notify the view.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.base.BaseAdapter;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.MediaNote;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.NetUtil;
import cn.seltevel.bakevm.util.PicUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AiChatNoteAdapter extends BaseAdapter<Note> {

    private static final String TAG = "NoteAdapter";
    /**
     * Number of trailing notes counted as new. The bind at index size minus this count shows the
     * new-messages text; for example, 10 notes with a count of 3 put it on index 7.
     */
    private int mNewCount;


    /**
     * Keeps the caller's list reference itself, so later add, remove and clear calls act on that
     * same list object.
     */
    public AiChatNoteAdapter(Context context, List<Note> noteList) {
        super(context, noteList);
        this.mList = noteList;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.e(TAG, "onCreateViewHolder: 0 为自己" + viewType);
        // View type 0 comes from getItemViewType for the user's own notes, and any other value
        // gets the other-party layout. Both holders extend Holder, which onBindViewHolder relies
        // on when it casts.
        if (viewType == 0)
            return new MyHolder(LayoutInflater.from(this.mContext)
                    .inflate(R.layout.item_my_chat_record, parent, false));
        return new OtherHolder(LayoutInflater.from(this.mContext)
                .inflate(R.layout.item_other_chat_record, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final Note note = mList.get(position);
        Holder viewHolder = (Holder) holder;
        // Tags the picture with the note it shows, so a late download for an earlier note is
        // dropped.
        viewHolder.chatImg.setTag(note);

        // The avatar is hidden on every bind. Only other parties' rows get a click listener on it
        // below.
        viewHolder.head.setVisibility(View.GONE);
        if (position != mList.size() - mNewCount) {
            Calendar c = Calendar.getInstance();
            // Creation times are parsed as strings with a literal Z, read in GMT. The Calendar
            // keeps the default zone, so the label shows local clock fields.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
            format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            try {
                Date date = format.parse(note.getCreatetime());
                c.setTime(date);
                DecimalFormat df = new DecimalFormat("####");
                df.setGroupingUsed(false);
                long lastTime = 0L;
                // For the first row lastTime stays 0, so the gap is the whole epoch time and
                // always passes the five-minute test.
                if (position >= 1) {
                    lastTime = format.parse(mList.get(position - 1).getCreatetime()).getTime();
                }
                Log.e(TAG, "date.getTime() : " + date.getTime() + " lastTime :" + lastTime);
                // 5 * 60 * 1000 is five minutes in milliseconds. A note six minutes after the
                // previous one is 360000 ms apart and passes; String.format zero-pads the minute,
                // so 7 becomes 07.
                if (date.getTime() - lastTime > 5 * 60 * 1000) {
                    viewHolder.time.setVisibility(View.GONE);
                    viewHolder.time
                            .setText(MessageFormat.format("{0}/{1} {2}:{3}", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                                    c.get(Calendar.HOUR_OF_DAY), String.format("%02d", c.get(Calendar.MINUTE))));
                } else {
                    viewHolder.time.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                // A time that fails to parse, here or for the previous note, leaves the label as
                // it was and is only logged.
                Log.e(TAG, "onBindViewHolder: ", e);
            }
        } else {
            // Resetting here shows the new-messages text once. Later binds compare against size
            // minus zero, which no valid index equals.
            mNewCount = 0;
            viewHolder.time.setText("以下为新消息");
        }

        // Media notes are recognised by this JSON key substring in the raw data; anything else is
        // shown as text.
        if (note.getData().contains("\"miniType\":")) {
            try {
                final MediaNote mediaNote = App.get().getGson().fromJson(note.getData(), MediaNote.class);
                viewHolder.content.setVisibility(View.GONE);
                viewHolder.chatImg.setVisibility(View.VISIBLE);
                // Type 1 is fetched from the server and type 3 is decoded from a local path. Other
                // types leave the image view showing whatever it last had.
                if (mediaNote.getMiniType() == 1) {
                    // Listeners are attached only when set. They read holder.getAdapterPosition at
                    // click time, so the position is current after inserts or removals.
                    if (mRecyclerClickListener != null) {
                        viewHolder.chatImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRecyclerClickListener.onClick(v, holder.getAdapterPosition());
                            }
                        });
                    }
                    if (mRecyclerLongClickListener != null) {
                        viewHolder.chatImg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                mRecyclerLongClickListener.onLongClick(v, holder.getAdapterPosition());
                                // Returning true consumes the long press, so no ordinary click
                                // follows it.
                                return true;
                            }
                        });
                    }
                    // Shows the placeholder at once, so a recycled row does not keep the previous
                    // note's picture while the download runs.
                    viewHolder.chatImg.setImageResource(R.drawable.th);
                    // The download is keyed by the note's account and file name and runs through
                    // RxUtil.ioToMain before reaching the observer. The observer takes mContext
                    // cast to BaseActivity, so that cast throws for any other context.
                    ServiceBuilder.getFileService().nDownloadHead(note.getAccountID(), mediaNote.getFileName())
                            .compose(RxUtil.ioToMain())
                            .subscribe(new NetworkObserver<String>((BaseActivity) mContext) {
                                @Override
                                public void onNext(String hexString) {
                                    // An empty hex string means no content. A non-empty one is
                                    // turned into bytes and written to a file.
                                    if (!hexString.isEmpty()) {
                                        byte[] bytes = NetUtil.hexStringToBytes(hexString);
                                        // The file is named after the last path segment minus its
                                        // last four characters: pics/photo.jpg becomes photo.
                                        Glide.with(mContext)
                                                .load(FileUtil.createFileWithByte(bytes, new File(mediaNote.getFileName()
                                                        .substring(0, mediaNote.getFileName().length() - 4)).getName()))
                                                .listener(new RequestListener<File, GlideDrawable>() {
                                                    @Override
                                                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                        // Returning true tells Glide the failure is handled,
                                                        // so the placeholder set here is what shows.
                                                        viewHolder.chatImg.setImageResource(R.drawable.th);
                                                        return true;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                        // Returning false lets Glide hand the image on to
                                                        // the target below.
                                                        return false;
                                                    }
                                                })
                                                .placeholder(R.drawable.th)
                                                .fallback(R.drawable.th)
                                                .error(R.drawable.th)
                                                .into(new SimpleTarget<GlideDrawable>() {
                                                    @Override
                                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                        // The identity check against the tag skips the image
                                                        // if this holder has since been bound to another
                                                        // note.
                                                        if (viewHolder.chatImg.getTag() == note)
                                                            viewHolder.chatImg.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                                    }
                                                });
                                    } else if (viewHolder.chatImg.getTag() == note) {
                                        viewHolder.chatImg.setImageResource(R.drawable.th);
                                    }
                                }
                            }.wrapInstance());
                } else if (mediaNote.getMiniType() == 3) {
                    // Type 3 decodes a local file path on the binding thread and scales it through
                    // PicUtil.reSize with 300.
                    Bitmap thumb = BitmapFactory.decodeFile(mediaNote.getFileName());
                    viewHolder.chatImg.setImageBitmap(PicUtil.reSize(thumb, 300));
                }
            } catch (Exception e) {
                // Any failure in parsing or setup is only logged, leaving the image view visible
                // with whatever it last showed.
                Log.e(TAG, "deliverResult: ", e);
            }
        } else {
            // Own notes get no head click listener. All three branches set the same background
            // drawable.
            if (note.getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                //自己发给别人或者ai
                if (note.isRobot()) {
                    //是ai
                    viewHolder.content.setBackgroundResource(R.drawable.gray_btn_2);
                } else {
                    viewHolder.content.setBackgroundResource(R.drawable.gray_btn_2);
                }
            } else {
                //别人给自己发//别人给其他人发//ai给自己发//ai给别人发
                viewHolder.content.setBackgroundResource(R.drawable.gray_btn_2);
                if (mRecyclerClickListener != null) {
                    viewHolder.head.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRecyclerClickListener.onClick(v, holder.getAdapterPosition());
                        }
                    });
                }
            }
            // Text is trimmed of surrounding whitespace. The image view is hidden because this
            // holder may have shown media before.
            viewHolder.content.setText(note.getData().trim());
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.chatImg.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onCreateViewHolder: 0 for the logged-in user's own notes, 1 for everyone
        // else.
        if (mList.get(position).getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
            return 0;
        }
        return 1;
    }

    /**
     * Appends to the shared list and animates only the new row.
     */
    public void add(Note data) {
        mList.add(data);
        // The new item's index is size minus one after the add.
        notifyItemInserted(mList.size() - 1);
    }

    /**
     * Appends without notifying the view. The row appears only after a later sort, reset or other
     * full refresh.
     */
    public void add_ai(Note data) {
        mList.add(data);
    }

    public void sort() {
        // Orders notes by ascending guid, so guid rather than creation time decides row order.
        Collections.sort(mList, new Comparator<Note>() {
            @Override
            public int compare(Note o1, Note o2) {
                try {
                    return (o1.getGuid() - o2.getGuid());
                } catch (Exception e) {
                    Log.e(TAG, "compare: ", e);
                }
                return 0;
            }
        });
        // Sorting may move every row, so all of them are redrawn.
        notifyDataSetChanged();
    }

    @Override
    public void setList(List<Note> list) {
        // Swaps the list reference without notifying the view; reset does the same and then
        // redraws.
        this.mList = list;
    }

    public void reset(List<Note> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void clear() {
        // Clears the list object in place. That is the caller's own list unless setList or reset
        // has replaced it.
        mList.clear();
        notifyDataSetChanged();
    }

    public void setNewCount(int count) {
        this.mNewCount = count;
    }

    public void remove(int pos) {
        // pos must be a valid index, or List.remove throws IndexOutOfBoundsException before any
        // notify.
        mList.remove(pos);
        notifyItemRemoved(pos);
    }


    /**
     * Both row layouts must contain these four ids. A missing id leaves its field null, and
     * binding then throws on it.
     */
    class Holder extends RecyclerView.ViewHolder {
        ImageView head;
        TextView content;
        TextView time;
        ImageView chatImg;

        public Holder(View itemView) {
            super(itemView);
            head = itemView.findViewById(R.id.img_head);
            content = itemView.findViewById(R.id.tv_content);
            time = itemView.findViewById(R.id.tv_time);
            chatImg = itemView.findViewById(R.id.chat_img);
        }
    }

    public class MyHolder extends Holder {
        /**
         * Adds nothing to Holder and only marks rows built from the user's own layout.
         */
        public MyHolder(View itemView) {
            super(itemView);
        }
    }

    public class OtherHolder extends Holder {
        /**
         * Adds nothing to Holder and only marks rows built from the other-party layout.
         */
        public OtherHolder(View itemView) {
            super(itemView);
        }
    }
}
