/*
 * Submits user feedback. send refuses an empty text with a field error; otherwise it posts the
 * guid and the content to the file service's feedback call. Any answer that arrives is treated as
 * success: the screen toasts and closes. The body is not inspected, and failures are left to
 * NetworkObserver, with the screen staying open.
 */
package cn.seltevel.bakevm.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.EntityT;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the user's feedback text to the file server.
 */
public class FeedBackActivity extends ToolbarActivity {
    private EditText mContent;

    @Override
    protected int getContentID() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("意见反馈");
        mContent = findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_send).setOnClickListener(v -> send());
    }

    private void send() {
        if (TextUtils.isEmpty(mContent.getText())) {
            mContent.setError("请输入");
            return;
        }
        Map<String, String> map = new HashMap<>();
        // The guid is sent as a decimal string because the map holds only strings.
        map.put("guid", String.valueOf(UserManager.getInstance().getLoginEntity().getGuid()));
        map.put("content", mContent.getText().toString());
        ServiceBuilder.getFileService().feedback(map)
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<EntityT<Object>>(this) {
                    @Override
                    public void onNext(EntityT<Object> entity) {
                        // The entity is not inspected; reaching onNext is enough to report
                        // success.
                        Toast.makeText(FeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }.wrapInstance());
    }
}
