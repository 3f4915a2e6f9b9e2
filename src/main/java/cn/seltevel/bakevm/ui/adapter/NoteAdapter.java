/*
 * Binds a list of chat notes to a RecyclerView, choosing one of three row layouts by whether a
 * note is hidden or was sent by the logged-in user. For each row, onBindViewHolder loads the
 * sender's avatar from a cache file named by account ID, or downloads it as a hex string when no
 * file exists. It then shows either a timestamp or the new-message marker, and renders the note as
 * a media item parsed from JSON or as text. mList, mNewCount and username are shared by binding
 * and the mutators; add, remove, sort, reset and clear notify the view, while setList and add_ai
 * do not.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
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

/**
 * mList, mContext, mRecyclerClickListener and mRecyclerLongClickListener are inherited from
 * BaseAdapter and used throughout binding.
 */
public class NoteAdapter extends BaseAdapter<Note> {
    private static final String TAG = "NoteAdapter";
    private AdapterView.OnItemClickListener mPicListener;
    /**
     * Count of trailing unread notes; the row at index size - mNewCount gets the marker. For
     * example, with 10 notes and a count of 3, index 7 is marked. Binding that row resets it to 0.
     */
    private int mNewCount;
    private String username;
    /**
     * Shared by every holder; it forwards picture clicks to the listener given to the constructor
     * and does nothing when that listener is null.
     */
    AdapterView.OnItemClickListener picListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (mPicListener != null) {
                mPicListener.onItemClick(parent, view, position, id);
            }
        }
    };

    /**
     * The list is held by reference, so later changes through clear, add or remove also change the
     * caller's list.
     */
    public NoteAdapter(Context context, List<Note> list, AdapterView.OnItemClickListener picListener) {
        super(context, list);
        mList = list;
        mContext = context;
        mPicListener = picListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view types match getItemViewType: 0 is the user's own note, 1 is another sender's
        // note, and anything else (2, a hidden note) uses a third layout that still gets an
        // OtherHolder.
        if (viewType == 0) {
            return new MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_my_chat_record, parent, false), picListener);
        } else if (viewType == 1) {
            return new OtherHolder(LayoutInflater.from(mContext).inflate(R.layout.item_other_chat_record, parent, false), picListener);
        } else {
            return new OtherHolder(LayoutInflater.from(mContext).inflate(R.layout.item_other_chat_record_0, parent, false), picListener);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final Note note = mList.get(position);
        // Holders are recycled, so a hidden note hides every part of the row and returns early. A
        // visible note must restore every part, because the view may last have shown a hidden
        // note.
        if (note.getHiden() == 1) {
            ((Holder) holder).head.setVisibility(View.GONE);
            ((Holder) holder).content.setVisibility(View.GONE);
            ((Holder) holder).time.setVisibility(View.GONE);
            ((Holder) holder).chatImg.setVisibility(View.GONE);
            ((Holder) holder).fl_bg.setVisibility(View.GONE);
            return;
        } else {
            ((Holder) holder).head.setVisibility(View.VISIBLE);
            ((Holder) holder).content.setVisibility(View.VISIBLE);
            ((Holder) holder).time.setVisibility(View.VISIBLE);
            ((Holder) holder).chatImg.setVisibility(View.VISIBLE);
            ((Holder) holder).fl_bg.setVisibility(View.VISIBLE);
            ((Holder) holder).linearLayout.setVisibility(View.VISIBLE);
        }

        File file;
        // The avatar cache path is the account ID plus ".png", so account 42 maps to ".../42.png".
        // If building the external cache path throws, for example because no external cache dir is
        // returned, the internal cache dir is used instead.
        try {
            file = new File(App.get().getExternalCacheDir().getAbsolutePath() + File.separator + note.getAccountID() + ".png");
        } catch (Throwable e) {
            Log.e(TAG, "save: ", e);
            file = new File(App.get().getCacheDir().getAbsolutePath() + File.separator + note.getAccountID() + ".png");
        }

        // The head is tagged with the sender it shows, so a late load for an earlier sender is
        // dropped.
        ((Holder) holder).head.setTag(String.valueOf(note.getAccountID()));
        // A cached avatar is loaded through Glide. onException sets the default logo and returns
        // true, so Glide does not also apply its error drawable. onResourceReady returns false, so
        // the SimpleTarget below receives the image.
        if (file.exists()) {
            Glide.with(mContext).load(file).listener(new RequestListener<File, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                    ((Holder) holder).head.setImageResource(R.drawable.logo_default);
                    return true;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            }).error(R.drawable.logo_default).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    // This runs only if the head still carries this note's account tag, so a late
                    // result is not drawn over a row that was rebound to another sender. The cast
                    // assumes Glide decoded a bitmap.
                    if (((Holder) holder).head.getTag().equals(String.valueOf(note.getAccountID())))
                        ((Holder) holder).head.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                }
            });
        } else {
            ((Holder) holder).head.setImageResource(R.drawable.logo_default);
            // With no cached file, the default logo shows at once while "user.png" for this
            // account is fetched as a hex string on an IO thread and delivered on the main thread.
            // The context must be a BaseActivity because NetworkObserver takes one.
            ServiceBuilder.getFileService().nDownloadHead(note.getAccountID(), "user.png")
                    .compose(RxUtil.<String>ioToMain())
                    .subscribe(new NetworkObserver<String>((BaseActivity) mContext) {
                        @Override
                        public void onNext(String hex) {
                            // An empty reply means there is no avatar to show; the default is then
                            // reset only if the row still belongs to this sender.
                            if (!hex.isEmpty()) {
                                byte[] bytes = NetUtil.hexStringToBytes(hex);
                                // The hex is turned into bytes and written to a file by FileUtil
                                // under the account ID, and then loaded the same way as the cached
                                // case.
                                Glide.with(mContext).load(FileUtil.createFileWithByte(bytes, String.valueOf(note.getAccountID()))).listener(new RequestListener<File, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        ((Holder) holder).head.setImageResource(R.drawable.logo_default);
                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }
                                }).error(R.drawable.logo_default).into(new SimpleTarget<GlideDrawable>() {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        if (((Holder) holder).head.getTag().equals(String.valueOf(note.getAccountID())))
                                            ((Holder) holder).head.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                    }
                                });

                            } else if (((Holder) holder).head.getTag().equals(String.valueOf(note.getAccountID()))) {
                                ((Holder) holder).head.setImageResource(R.drawable.logo_default);
                            }
                        }
                    }.wrapInstance());
        }


        // The first unread message gets a marker instead of a timestamp
        if (position != mList.size() - mNewCount) {

            // Create times are parsed as UTC ISO strings such as "2020-01-02T03:04:05Z", while the
            // Calendar uses the device's zone, so the shown hour and minute are local time.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
            format.setTimeZone(TimeZone.getTimeZone("GMT+0"));

            try {
                Date date = format.parse(note.getCreatetime());
                calendar.setTime(date);



                DecimalFormat mFormat = new DecimalFormat("####");
                mFormat.setGroupingUsed(false);
                // A previous time of 0 means the first row is always more than five minutes after
                // it, so the first row always shows its time.
                long preTime = 0;

                if (position >= 1) {
                    preTime = format.parse(mList.get(position - 1).getCreatetime()).getTime();
                }

                // A time is shown only when more than 5 minutes (300000 ms) have passed since the
                // previous note. A gap of 4:59 hides it; a gap of 5:01 shows it. The text reads
                // "month/day hour:minute", with the month adding 1 because Calendar months start
                // at 0 and only the minute padded, as in "3/7 9:05".
                if (date.getTime() - preTime > 1000 * 60 * 5) {
                    ((Holder) holder).time.setVisibility(View.VISIBLE);
                    ((Holder) holder).time.setText(MessageFormat.format("{0}/{1} {2}:{3}", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), String.format("%02d", calendar.get(Calendar.MINUTE))));
                } else {
                    ((Holder) holder).time.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                // On a parse failure the time view keeps the visibility set above and whatever
                // text the recycled view last had.
                Log.e(TAG, "onBindViewHolder: ", e);
            }
        } else {
            // Resetting the count makes the marker appear once. Afterwards the check compares
            // against size - 0, an index no row has.
            mNewCount = 0;
            ((Holder) holder).time.setText("以下为新消息");
        }

        // A note is treated as media when its raw data contains the "miniType" key; parsing it
        // into MediaNote can throw, and that is caught and logged at the end of this branch.
        if (note.getData().contains("\"miniType\":")) {

            try {
                final MediaNote mediaNote = App.get().getGson().fromJson(note.getData(), MediaNote.class);
                ((Holder) holder).content.setVisibility(View.GONE);
                ((Holder) holder).chatImg.setVisibility(View.VISIBLE);
                ((Holder) holder).chatImg.setTag(mediaNote.getFileName());
                // Type 1 is a file image. The click listener set here replaces the one the
                // holder's constructor put on chatImg, and it reads the position at click time
                // through getAdapterPosition.
                if (mediaNote.getMiniType() == 1) {
                    if (mRecyclerClickListener != null) {
                        ((Holder) holder).chatImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRecyclerClickListener.onClick(v, holder.getAdapterPosition());
                            }
                        });
                    }
                    if (mRecyclerLongClickListener != null) {
                        ((Holder) holder).chatImg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                mRecyclerLongClickListener.onLongClick(v, holder.getAdapterPosition());
                                return true;
                            }
                        });
                    }
                    // The same external-then-internal cache fallback as the avatar, but keyed by
                    // the media file name.
                    File imageFile;
                    File imageDir;
                    try {
                        imageDir = App.get().getExternalCacheDir();
                        imageFile = new File(imageDir.getAbsolutePath() + File.separator + mediaNote.getFileName());
                    } catch (Throwable e) {
                        Log.e(TAG, "save: ", e);
                        imageDir = App.get().getCacheDir();
                        imageFile = new File(imageDir.getAbsolutePath() + File.separator + mediaNote.getFileName());
                    }

                    // A file name that resolves outside the cache dir, for example one with "../"
                    // segments, is never loaded; the placeholder is shown instead.
                    if (!isInsideDir(imageDir, imageFile)) {
                        ((Holder) holder).chatImg.setImageResource(R.drawable.th);
                    } else if (imageFile.exists()) {
                        // The memory cache stays on and DiskCacheStrategy.RESULT keeps the decoded
                        // result on disk. The bitmap is passed through PicUtil.reSize with 300
                        // before it is shown.
                        Glide.with(mContext).load(imageFile).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.RESULT).listener(new RequestListener<File, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        }).into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable glideBitmapDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                if (((Holder) holder).chatImg.getTag() == mediaNote.getFileName())
                                    ((Holder) holder).chatImg.setImageBitmap(PicUtil.reSize(((GlideBitmapDrawable) glideBitmapDrawable).getBitmap(), 300));
                            }
                        });
                    } else {
                        ((Holder) holder).chatImg.setImageResource(R.drawable.th);
                        // When the file is missing, a placeholder shows while the file is fetched
                        // by account ID and file name through the same hex download service as
                        // avatars.
                        ServiceBuilder.getFileService().nDownloadHead(note.getAccountID(), mediaNote.getFileName())
                                .compose(RxUtil.<String>ioToMain())
                                .subscribe(new NetworkObserver<String>((BaseActivity) mContext) {
                                    @Override
                                    public void onNext(String hex) {
                                        if (!hex.isEmpty()) {
                                            byte[] bytes = NetUtil.hexStringToBytes(hex);
                                            // The file is written under the name without its last
                                            // four characters, so "photo.jpg" is written as
                                            // "photo".
                                            Glide.with(mContext).load(FileUtil.createFileWithByte(bytes, mediaNote.getFileName().substring(0, mediaNote.getFileName().length() - 4))).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.RESULT).listener(new RequestListener<File, GlideDrawable>() {
                                                @Override
                                                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                    ((Holder) holder).chatImg.setImageResource(R.drawable.th);
                                                    return true;
                                                }

                                                @Override
                                                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                    return false;
                                                }
                                            }).into(new SimpleTarget<GlideDrawable>() {
                                                @Override
                                                public void onResourceReady(GlideDrawable bitmapDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                    if (((Holder) holder).chatImg.getTag() == mediaNote.getFileName()) {
                                                        ((Holder) holder).chatImg.setImageBitmap(PicUtil.reSize(((GlideBitmapDrawable) bitmapDrawable).getBitmap(), 300));
                                                    }
                                                }
                                            });

                                        } else {
                                            ((Holder) holder).chatImg.setImageResource(R.drawable.th);
                                        }
                                    }
                                }.wrapInstance());
                    }

                } else if (mediaNote.getMiniType() == 3) {
                    ((Holder) holder).chatImg.setImageBitmap(PicUtil.reSize(BitmapFactory.decodeFile(mediaNote.getFileName()), 300));
                }
            } catch (Exception e) {
                Log.e(TAG, "deliverResult: ", e);
            }
        } else {
            // This is a text note. Robot notes get the robot bubble and a white frame whether they
            // were sent by the user or by others. Other notes get the gray bubble, and own notes
            // also set the text color here.
            if (note.getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                if (note.isRobot()) {
                    ((Holder) holder).content.setBackgroundResource(R.drawable.bg_chat_rob);
                    ((Holder) holder).content.setTextColor(Color.parseColor("#333333"));
                    ((Holder) holder).fl_bg.setBackgroundResource(R.color.white);
                } else {
                    ((Holder) holder).content.setTextColor(Color.parseColor("#333333"));
                    ((Holder) holder).content.setBackgroundResource(R.drawable.gray_btn_2);
                }
            } else {
                if (note.isRobot()) {
                    ((Holder) holder).content.setBackgroundResource(R.drawable.bg_chat_rob);
                    ((Holder) holder).fl_bg.setBackgroundResource(R.color.white);
                } else {
                    ((Holder) holder).content.setBackgroundResource(R.drawable.gray_btn_2);
                }

                // Only other senders' rows get an avatar click, which reports the row's current
                // adapter position.
                if (mRecyclerClickListener != null) {
                    ((Holder) holder).head.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRecyclerClickListener.onClick(v, holder.getAdapterPosition());
                        }
                    });
                }
            }

            ((Holder) holder).content.setOnClickListener(null);
            ((Holder) holder).content.setTextColor(Color.parseColor("#333333"));
            // Location notes are recognized by a fixed notice text. The text after the first
            // full-stop character becomes part of the map link's place name; the notice itself
            // ends in one, so indexOf always finds a match.
            if (note.getData().trim().contains("当前版本太低，无法查看地理位置消息。")) {
                if (note.getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                    ((Holder) holder).content.setText("您发出一条地理位置消息");
                    ((Holder) holder).content.setTextColor(mContext.getResources().getColor(R.color.blue));
                    ((Holder) holder).content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The link is built by plain concatenation with a "viewMap" scheme,
                            // the app name, the place text and dev=0.
                            Uri uri = Uri.parse("androidamap://viewMap?sourceApplication=" + mContext.getString(R.string.app_name) + "&poiname=我共享的位置" + note.getData().trim().substring(note.getData().trim().indexOf("。") + 1) + "&dev=" +
                                    0);
                            intent.setData(uri);
                            try {
                                // startActivity throws when no installed app handles the scheme;
                                // the catch turns that into a long toast instead of a crash.
                                mContext.startActivity(intent);
                            } catch (Exception err) {
                                Toast.makeText(mContext, "请安装高德地图进行查看", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    ((Holder) holder).content.setText("您收到一条地理位置消息，点击查看");
                    ((Holder) holder).content.setTextColor(mContext.getResources().getColor(R.color.blue));
                    ((Holder) holder).content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The place name starts with getUsername(), so setUsername should be
                            // called first; otherwise string concatenation inserts "null".
                            Uri uri = Uri.parse("androidamap://viewMap?sourceApplication=" + mContext.getString(R.string.app_name) + "&poiname=" + getUsername() + "的位置" + note.getData().trim().substring(note.getData().trim().indexOf("。") + 1) + "&dev=" +
                                    0);
                            intent.setData(uri);
                            try {
                                mContext.startActivity(intent);
                            } catch (Exception err) {
                                Toast.makeText(mContext, "请安装高德地图进行查看", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else {
                ((Holder) holder).content.setText(note.getData().trim());
            }
            ((Holder) holder).content.setVisibility(View.VISIBLE);
            ((Holder) holder).chatImg.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemViewType(int position) {
        // The hidden check comes first, so a hidden note from the user still gets type 2 and the
        // third layout.
        final int senderId = mList.get(position).getAccountID();
        final int myId = UserManager.getInstance().getLoginEntity().getGuid();
        if (mList.get(position).getHiden() == 1) {
            return 2;
        } else if (senderId == myId) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Appends at the end and notifies only that last index, so existing rows keep their state.
     */
    public void add(Note note) {
        mList.add(note);
        notifyItemInserted(mList.size() - 1);
    }

    /**
     * Appends without notifying the view; the caller must follow with sort, reset or another
     * notify call before the row shows.
     */
    public void add_ai(Note note) {
        mList.add(note);
    }


    /**
     * Sorts ascending by note guid, so guids 9 and 5 compare as 4 and 5 comes first. Any exception
     * is logged and the pair is treated as equal.
     */
    public void sort() {
        Collections.sort(mList, new Comparator<Note>() {
            @Override
            public int compare(Note note, Note other) {
                try {
                    return note.getGuid() - other.getGuid();
                } catch (Exception e) {
                    Log.e(TAG, "compare: ", e);
                }
                return 0;
            }
        });

        // A full refresh is needed because sorting can move any row.
        notifyDataSetChanged();
    }


    /**
     * Swaps the list without notifying; the view keeps showing the old rows until a notify call.
     */
    @Override
    public void setList(List<Note> list) {
        mList = list;
    }


    /**
     * Swaps the list and redraws every row.
     */
    public void reset(List<Note> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list object itself, so the list the caller passed in is emptied as well.
     */
    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    /**
     * Should be set before the rows bind; a value of 0 puts the marker at index size, which no row
     * has, so no marker shows.
     */
    public void setNewCount(int newCount) {
        mNewCount = newCount;
    }

    /**
     * The position must be a valid index into mList, or List.remove throws before the view is
     * notified.
     */
    public void remove(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator stops "/cache" from matching "/cache2/x". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            Log.e(TAG, "isInsideDir: ", e);
            return false;
        }
    }

    /**
     * Holds the views every row layout must provide, because binding uses them without null
     * checks, including on the hidden path.
     */
    class Holder extends RecyclerView.ViewHolder {
        ImageView head;
        TextView content;
        TextView time;
        ImageView chatImg;
        FrameLayout fl_bg;
        LinearLayout linearLayout;

        public Holder(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.chat_item_bg);
            head = itemView.findViewById(R.id.img_head);
            content = itemView.findViewById(R.id.tv_content);
            time = itemView.findViewById(R.id.tv_time);
            chatImg = itemView.findViewById(R.id.chat_img);
            fl_bg = itemView.findViewById(R.id.fl_bg);
        }
    }

    /**
     * Used for the user's own notes. A tap on the picture reports null as the parent, the image
     * view, getPosition() and getItemId(), unless binding later replaces this click listener.
     */
    public class MyHolder extends Holder {
        private AdapterView.OnItemClickListener mPicListener;

        public MyHolder(View itemView, AdapterView.OnItemClickListener picListener) {
            super(itemView);
            mPicListener = picListener;
            chatImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPicListener != null) {
                        mPicListener.onItemClick(null, chatImg, getPosition(), getItemId());
                    }
                }
            });
        }
    }

    /**
     * Used for other senders' notes and for hidden rows, and handles picture taps the same way as
     * MyHolder.
     */
    public class OtherHolder extends Holder {
        private AdapterView.OnItemClickListener mPicListener;

        public OtherHolder(View itemView, AdapterView.OnItemClickListener picListener) {
            super(itemView);
            mPicListener = picListener;
            chatImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPicListener != null) {
                        mPicListener.onItemClick(null, chatImg, getPosition(), getItemId());
                    }
                }
            });
        }
    }
}
