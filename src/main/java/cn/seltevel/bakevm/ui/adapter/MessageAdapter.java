/*
 * Renders raw message strings as one of two row kinds. Strings containing "Account/RobotNotes" are
 * parsed as JSON into a MessageBean and shown with a nickname and a topic label. Every other
 * string shows a pair of randomly picked male and female heads. getItemViewType decides the kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it by testing the
 * holder's class. mList is the caller's own list object, so add, clear and remove change it in
 * place and then post the matching notification.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseAdapter;
import cn.seltevel.bakevm.service.bean.MessageBean;

import java.util.List;
import java.util.Random;

public class MessageAdapter extends BaseAdapter<String> {
    //男女头像库
    private int[] mHeadId_m = {
            R.drawable.h1,R.drawable.h2,R.drawable.h3,R.drawable.h4,R.drawable.h7
    };
    /**
     * There are four female heads against five male ones, so the bind step indexes each array with
     * its own modulus.
     */
    private int[] mHeadId_f = {
            R.drawable.h5,R.drawable.h6,R.drawable.h8,R.drawable.h9
    };

    /**
     * mList and mContext are assigned here because the inflate and bind steps read them directly.
     */
    public MessageAdapter(Context context, List<String> list) {
        super(context,list);
        this.mList = list;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0){
            // getItemViewType returns only 0 or 1, so type 1 always lands here.
            return new Holder1(LayoutInflater.from(mContext).inflate(R.layout.item_message_1, parent, false));
        } else
            return new Holder2(LayoutInflater.from(mContext).inflate(R.layout.item_message_2, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Random 为了随机取头像
        if (holder instanceof Holder1){
            // This is reached only for strings that held the RobotNotes marker, so the text is
            // expected to be JSON matching MessageBean.
            MessageBean bean = App.get().getGson().fromJson(mList.get(position), MessageBean.class);
            Holder1 holder1 = (Holder1)holder;
            holder1.name.setText(bean.getNickname());

            holder1.name.setTextColor(mContext.getResources().getColor(R.color.colorPrimary_new));

            // Robot IDs not listed here show no topic label.
            switch (bean.getRobotID()){
                case 138:
                    holder1.aiName.setText("吉言诗词话题");
                    break;
                case 441:
                    holder1.aiName.setText("运动话题");
                    break;
                case 442:
                    holder1.aiName.setText("游戏运动话题");
                    break;
                case 132:
                    holder1.aiName.setText("名人名言话题");
                    break;
                case 131:
                    holder1.aiName.setText("诗词曲话题");
                    break;
                case 92:
                    holder1.aiName.setText("爱情星座话题");
                    break;
                case 94:
                    holder1.aiName.setText("福音话题");
                    break;
                case 95:
                    holder1.aiName.setText("励志鸡汤话题");
                    break;
                case 93:
                    holder1.aiName.setText("对联段子话题");
                    break;
                default:
                    holder1.aiName.setText("");
                    break;
            }

        } else if (holder instanceof Holder2){
            //头像
            int r = new Random(System.currentTimeMillis()).nextInt(5);
            Holder2 holder2 = (Holder2)holder;
            // r is in 0..4, so r%5 is r itself while r%4 folds 4 back to 0: r=4 gives h7 and h5.
            // Rows bound within the same millisecond share the seed and get the same pair.
            holder2.head1.setImageResource(mHeadId_m[r%5]);
            holder2.head2.setImageResource(mHeadId_f[r%4]);
        }
    }

    @Override
    public int getItemViewType(int position) {
        //包含 Account/RobotNotes 的为话题消息，其余显示头像
        if (mList.get(position).contains("Account/RobotNotes")) {
            // A string containing ".../Account/RobotNotes/..." gives 0, while plain text gives 1
            // and its content is not displayed.
            return 0;
        } else {
            return 1;
        }

    }

    class Holder1 extends RecyclerView.ViewHolder {

        TextView name, aiName;

        public Holder1(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_msg_name);
            aiName = itemView.findViewById(R.id.tv_msg_ai_name);
        }
    }

    class Holder2 extends RecyclerView.ViewHolder {
        ImageView head1,head2;

        public Holder2(View itemView) {
            super(itemView);
            head1 = itemView.findViewById(R.id.img_msg2_head);
            head2 = itemView.findViewById(R.id.img_msg2_head2);
        }
    }

    //下面都是自定义方法
    public void add(String item) {
        mList.add(item);
        // Only the new last slot is notified; adding a fourth item reports position 3.
        notifyItemInserted(mList.size() - 1);
    }

    @Override
    public void setList(List<String> list) {
        // This swaps the list without any notification, so the caller must refresh the view,
        // unlike reset.
        this.mList = list;
    }

    public void reset(List<String> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public void clear() {
        // This also empties the caller's list, since mList refers to that same object.
        mList.clear();
        notifyDataSetChanged();
    }

    public void remove(int pos) {
        // Later items shift down one place, and only that row is animated away.
        mList.remove(pos);
        notifyItemRemoved(pos);
    }

}
