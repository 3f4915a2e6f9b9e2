/*
 * Edits the profile and the avatar. afterCreate fills the fields from the Account cached in
 * UserManager, if there is one. The toolbar's right button posts every field, and on a "Result"
 * answer reloads the account through LoginActivity.loadAccount, so UserManager holds the saved
 * profile before MainActivity is shown. Tapping the avatar picks a gallery image; onActivityResult
 * hands it to uCrop for a square crop of at most 500 by 500, then re-encodes the crop as JPEG and
 * uploads it.
 */
package cn.seltevel.bakevm.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.LoginEntity;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.umeng.socialize.net.utils.Base64;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UnknownFormatConversionException;

/**
 * Edits the profile (nickname, sex, birthday, favorite, description) and the avatar "user.png",
 * which is picked from the gallery, cropped square with uCrop and uploaded.
 */
public class UserEditActivity extends ToolbarActivity {
    /**
     * Must differ from UCrop.REQUEST_CROP, because both results arrive in onActivityResult and are
     * told apart only by request code.
     */
    private static final int REQUEST_SELECT_PICTURE = 1;
    private ImageView mHead;
    private EditText mNickname;
    private RadioGroup mSex;
    private EditText mBirthday;
    private EditText mFavorite;
    private EditText mDescription;

    @Override
    protected int getContentID() {
        return R.layout.activity_user_edit;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("编辑资料");
        tv_right.setText("保存");
        mHead = findViewById(R.id.edit_head);
        mNickname = findViewById(R.id.edit_nickname);
        mSex = findViewById(R.id.edit_sex);
        mBirthday = findViewById(R.id.edit_birthday);
        mFavorite = findViewById(R.id.edit_favorite);
        mDescription = findViewById(R.id.edit_description);
        Account account = UserManager.getInstance().getAccount();
        // Without a cached account the fields stay as the layout defines them.
        if (account != null) {
            mNickname.setText(account.getNickname());
            // isSex true stands for male, matching the boolean onClickRight sends.
            mSex.check(account.isSex() ? R.id.edit_male : R.id.edit_female);
            mBirthday.setText(account.getBirthday());
            mFavorite.setText(account.getFavorite());
            mDescription.setText(account.getDescription());
        }
        // ACTION_PICK limited to external images with an image MIME type; its result comes back
        // under REQUEST_SELECT_PICTURE.
        mHead.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, null)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), REQUEST_SELECT_PICTURE));
    }

    @Override
    protected void onClickRight() {
        Map<String, Object> map = new HashMap<>();
        map.put("nickname", mNickname.getText().toString());
        // Sent as a boolean: true only when the male button is checked, so no selection also sends
        // false.
        map.put("sex", mSex.getCheckedRadioButtonId() == R.id.edit_male);
        map.put("birthday", mBirthday.getText().toString());
        map.put("favorite", mFavorite.getText().toString());
        map.put("description", mDescription.getText().toString());
        LoginEntity login = UserManager.getInstance().getLoginEntity();
        ServiceBuilder.getService().setAccount(login.getGuid(), login.getSession(), map)
                .flatMap(s -> s.contains("Result") ? LoginActivity.loadAccount()
                        : Observable.<Account>error(new UnknownFormatConversionException(s)))
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<Account>(this) {
                    @Override
                    public void onNext(Account account) {
                        // An open MainActivity is reused; its Me tab reloads the profile in onResume.
                        startActivity(new Intent(UserEditActivity.this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Overriding onError gives refused saves, network failures and reload
                        // failures the same toast, and the screen stays open.
                        Toast.makeText(UserEditActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                }.wrapInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop is ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_SELECT_PICTURE) {
            // The crop is written to a fixed file in the internal cache dir, overwritten on every
            // crop.
            UCrop.of(data.getData(), Uri.fromFile(new File(getCacheDir(), "user_head.png")))
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(500, 500)
                    .start(this);
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // UCrop.getOutput gives the cropped file's Uri, and its path is decoded back into a
            // Bitmap for upload and display.
            uploadHead(BitmapFactory.decodeFile(UCrop.getOutput(data).getPath()));
        }
    }

    /**
     * Saves the cropped picture as a JPEG and uploads its Base64 as "user.png", the name every
     * avatar in the app is downloaded by.
     */
    private void uploadHead(final Bitmap bm) {
        // Read once, so the saved file name and the upload target use the same guid.
        final int guid = UserManager.getInstance().getLoginEntity().getGuid();
        Observable.just(bm)
                .map(val -> FileUtil.saveInJpg(val, "user_" + guid))
                .flatMap(file -> {
                    Map<String, Object> map = new HashMap<>();
                    // The map key is the name the server stores the avatar under; the value is the
                    // Base64 of the JPEG bytes.
                    map.put("user.png", Base64.encodeBase64String(FileUtil.toByteArray(file)));
                    return ServiceBuilder.getFileService().nUploadHead(guid, map);
                })
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String val) {
                        // The new avatar appears on screen only after the upload answer contains
                        // "Result".
                        if (val.contains("Result")) {
                            mHead.setImageBitmap(bm);
                            Toast.makeText(UserEditActivity.this, "已上传", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(UserEditActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.wrapInstance());
    }
}
