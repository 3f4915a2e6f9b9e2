/*
 * Shows the signed-in user's profile page: name, description, a round head picture fetched from
 * the file service, a three-column grid of album pictures, and rows that open other screens.
 * Tapping a grid cell starts a gallery pick. The chosen image is cropped square with UCrop, saved
 * as a JPEG, base64-encoded and uploaded under either that cell's existing name or the first free
 * lifePic_N.png name. Picks, camera shots and crops are all launched on the host activity, so
 * their results reach this code only through handleActivityResult. Long-pressing a cell removes
 * its name from ablumList and sends a delete request on a plain thread, while picIndex, picName,
 * photoURI and sdcardTempFile carry state from a launch to its result.
 */
package cn.seltevel.bakevm.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseFragment;
import cn.seltevel.bakevm.collect.MessageCollect;
import cn.seltevel.bakevm.listener.RecyclerClickListener;
import cn.seltevel.bakevm.listener.RecyclerLongClickListener;
import cn.seltevel.bakevm.manager.ActivityQueueManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.HttpRequest;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.ui.adapter.GridDecoration;
import cn.seltevel.bakevm.ui.adapter.ImageAdapter;
import cn.seltevel.bakevm.ui.ai.AiUserActivity;
import cn.seltevel.bakevm.ui.setting.SettingActivity;
import cn.seltevel.bakevm.ui.user.MyCollectionActivity;
import cn.seltevel.bakevm.ui.user.MyFriendActivity;
import cn.seltevel.bakevm.ui.user.MytopicActivity;
import cn.seltevel.bakevm.ui.user.UserEditActivity;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.NetUtil;
import cn.seltevel.bakevm.util.PicUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;
import cn.seltevel.bakevm.view.GlideCircleTransform;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.umeng.socialize.net.utils.Base64;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeFragment extends BaseFragment implements View.OnClickListener {
    public static final int HEAD_WIDTH      = 400;
    /**
     * Request code for the system crop started by startPhotoZoom; its image is read back from
     * sdcardTempFile in handleActivityResult.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * Request code for the camera capture, whose photo is written to the file behind photoURI.
     */
    private static final int REQUEST_CODE_CAPTURE_CAMEIA = 2;
    private static final int MY_PERMISSIONS_REQUEST = 3;
    /**
     * Request code whose result hands the picked URI on to startPhotoZoom.
     */
    private static final int REQUEST_CODE_CROP = 4;
    /**
     * Shares the value 3 with MY_PERMISSIONS_REQUEST. handleActivityResult tests this name first,
     * so any OK result with code 3 is treated as a gallery pick and sent to UCrop.
     */
    private static final int REQUEST_SELECT_PICTURE = MY_PERMISSIONS_REQUEST;
    /**
     * Each of these rows opens another screen through onClick; tv_me leads to UserEditActivity.
     */
    TextView tv_my_friend, tv_my_follow, tv_my_sentence, tv_my_topic, tv_setting, tv_me;

    ImageView iv_head;
    TextView tv_name,tv_content;
    RecyclerView recyclerView;
    ImageAdapter mBaseAdapter;
    /**
     * Filled with the two choices each time showChoiceDialog runs.
     */
    private CharSequence[] menus = new CharSequence[2];
    /**
     * Target file for a camera shot or a system crop. It is set by getImageFromCamera and
     * startPhotoZoom, and read or deleted in handleActivityResult.
     */
    private File sdcardTempFile;
    /**
     * FileProvider URI of sdcardTempFile handed to the camera, kept so the camera result can be
     * sent to UCrop.
     */
    Uri photoURI;
    GridLayoutManager gridLayoutManager;
    /**
     * Grid cell the user last tapped. It is written on click and read later, when the upload
     * starts, to pick the file name, so a second tap before then changes the name used.
     */
    int picIndex;
    /** The name the last upload was sent under, read when the server answers. */
    String picName;
    /**
     * Names of the album pictures, taken from the adapter in afterCreate; a grid position at or
     * past its size gets a new name in the upload. It is read on the delete thread and in the
     * upload chain; volatile only makes the reference visible across threads, not changes to the
     * list's contents.
     */
    volatile List<String> ablumList;

    /**
     * Every lookup goes through getView(), so this must run after the view exists. It binds the
     * rows and builds the grid, and for a signed-in account it loads the profile text and head
     * picture.
     */
    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        tv_my_friend=  getView().findViewById(R.id.tv_my_friend) ;
        tv_my_follow=  getView().findViewById(R.id.tv_my_follow);
        tv_my_sentence=  getView().findViewById(R.id.tv_my_sentence) ;
        tv_my_topic= getView().findViewById(R.id.tv_my_topic) ;
        tv_setting= getView().findViewById(R.id.tv_setting) ;
        tv_me= getView().findViewById(R.id.tv_me) ;
        tv_name= getView().findViewById(R.id.tv_name) ;
        tv_content= getView().findViewById(R.id.tv_content) ;
        iv_head= getView().findViewById(R.id.iv_head) ;
        tv_my_friend.setOnClickListener(this);
        tv_my_follow.setOnClickListener(this);
        tv_my_sentence.setOnClickListener(this);
        tv_my_topic.setOnClickListener(this);
        tv_setting.setOnClickListener(this);
        tv_me.setOnClickListener(this);
        getView().findViewById(R.id.tv_ai_user).setOnClickListener(this);
        // Starts empty; the grid's list is the one returned by getAblumList below.
        mBaseAdapter = new ImageAdapter(getContext(), new ArrayList<>());
        mBaseAdapter.setRecyclerClickListener(new RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Stored for the upload, which reads it later to choose the file name.
                picIndex = position;
                // A cell tap always goes to the gallery, never to the camera.
                pickFromGallery(REQUEST_SELECT_PICTURE);
            }
        });
        mBaseAdapter.setRecyclerLongClickListener(new RecyclerLongClickListener() {
            @Override
            public void onLongClick(View view, int position) {
                // Only asks for confirmation here; positions at or past ablumList's size are
                // ignored in the dialog.
                deleteIntroduce(position);
            }

            @Override
            public void onClick(View view, int position) {

            }
        });
        ablumList = mBaseAdapter.getAblumList();
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView = getView().findViewById(R.id.recyclerview);
        recyclerView.setAdapter(mBaseAdapter);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridDecoration(5,3));
        // With nested scrolling off, the grid moves with its scrolling parent instead of scrolling
        // on its own.
        recyclerView.setNestedScrollingEnabled(false);
        // Without an account, the text fields and head keep their layout defaults and nothing is
        // fetched.
        if(UserManager.getInstance().getAccount()!=null){
            tv_name.setText(UserManager.getInstance().getAccount().getNickname());
            tv_content.setText(UserManager.getInstance().getAccount().getDescription());

            // Asks the file service for the account's user.png, which comes back as a hex string;
            // an empty string shows the default logo.
            ServiceBuilder.getFileService()
                    .nDownloadHead(UserManager.getInstance().getLoginEntity().getGuid(),"user.png")
                    .compose(RxUtil.ioToMain())
                    .subscribe(new NetworkObserver<String>(MeFragment.this) {
                                   @Override
                                   public void onNext(String val) {
                                       if (!val.isEmpty()) {
                                           // Hex digits turn into bytes two to a byte, so a
                                           // 4-character string gives 2 bytes. These are passed
                                           // with the guid to FileUtil.createFileWithByte, and
                                           // Glide loads the File it returns.
                                           byte[] data = NetUtil.hexStringToBytes(val);
                                           // Glide applies GlideCircleTransform and passes the
                                           // drawable to the SimpleTarget below, not straight into
                                           // iv_head.
                                           Glide
                                                   .with(getContext())
                                                   .load(FileUtil.createFileWithByte(data, String.valueOf(UserManager.getInstance().getLoginEntity().getGuid())))
                                                   .listener(new RequestListener<File, GlideDrawable>() {
                                                                 @Override
                                                                 public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                                     iv_head.setImageResource(R.drawable.logo_default);
                                                                     // Returning true marks the failure as handled, so
                                                                     // Glide skips its own error path and the default
                                                                     // logo set here stays.
                                                                     return true;
                                                                 }

                                                                 @Override
                                                                 public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                                     // Returning false lets Glide go on and deliver the
                                                                     // drawable to the target.
                                                                     return false;
                                                                 }
                                                             }
                                                   )
                                                   .error(R.drawable.logo_default)
                                                   .bitmapTransform(new GlideCircleTransform(getContext()))
                                                   .into(new SimpleTarget<GlideDrawable>() {
                                                       @Override
                                                       public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                           iv_head.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                                       }
                                                   });
                                       } else {
                                           iv_head.setImageResource(R.drawable.logo_default);
                                       }
                                   }
                               }
                    .wrapInstance());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Repeats the reload from afterCreate, so the name, description and head are fetched again
        // on every resume and values changed on other screens show on return.
        if(UserManager.getInstance().getAccount()!=null){
            tv_name.setText(UserManager.getInstance().getAccount().getNickname());
            tv_content.setText(UserManager.getInstance().getAccount().getDescription());



            ServiceBuilder.getFileService()
                    .nDownloadHead(UserManager.getInstance().getLoginEntity().getGuid(),"user.png")
                    .compose(RxUtil.ioToMain())
                    .subscribe(new NetworkObserver<String>(MeFragment.this) {
                                   @Override
                                   public void onNext(String val) {
                                       if (!val.isEmpty()) {
                                           byte[] data = NetUtil.hexStringToBytes(val);
                                           Glide
                                                   .with(getContext())
                                                   .load(FileUtil.createFileWithByte(data, String.valueOf(UserManager.getInstance().getLoginEntity().getGuid())))
                                                   .listener(new RequestListener<File, GlideDrawable>() {
                                                                 @Override
                                                                 public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                                     iv_head.setImageResource(R.drawable.logo_default);
                                                                     return true;
                                                                 }

                                                                 @Override
                                                                 public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                                     return false;
                                                                 }
                                                             }
                                                   )
                                                   .error(R.drawable.logo_default)
                                                   .bitmapTransform(new GlideCircleTransform(getContext()))
                                                   .into(new SimpleTarget<GlideDrawable>() {
                                                       @Override
                                                       public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                           iv_head.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                                       }
                                                   });
                                       } else {
                                           iv_head.setImageResource(R.drawable.logo_default);
                                       }
                                   }
                               }
                    .wrapInstance());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me;
    }

    public static Fragment newInstance(int pageNumber) {
      return  null;
    }

    /**
     * Every row follows the same pattern: push the host activity onto ActivityQueueManager, then
     * start the target screen. Ids not listed do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_my_friend:
                gotoMyFriend();
                break;
            case R.id.tv_my_follow:
                gotoCollect();
                break;
            case R.id.tv_my_sentence:
                gotoCollectMessage();
                break;
            case R.id.tv_my_topic:
                gotoMytopicActivity();
                break;
            case R.id.tv_setting:
                gotoSetting();
                break;
            case R.id.tv_me:
                gotoUserEdit();
                break;
            case R.id.tv_ai_user:
                gotoAiuser();
                break;
        }
    }

    private void gotoCollectMessage() {
        ActivityQueueManager.getInstance().push(getActivity());
        startActivity(new Intent(getActivity(), MessageCollect.class));
    }

    private void gotoMytopicActivity() {
        ActivityQueueManager.getInstance().push(getActivity());
        startActivity(new Intent(getActivity(), MytopicActivity.class));
    }

    private void gotoCollect() {
        ActivityQueueManager.getInstance().push(getActivity());
        startActivity(new Intent(getActivity(), MyCollectionActivity.class));
    }

    private void gotoMyFriend() {
        ActivityQueueManager.getInstance().push(getActivity());
        startActivity(new Intent(getActivity(), MyFriendActivity.class));
    }

    private void gotoSetting() {
        ActivityQueueManager.getInstance().push(getActivity());
        startActivity(new Intent(getActivity(), SettingActivity.class));
    }

    private void gotoUserEdit() {
        ActivityQueueManager.getInstance().push(getActivity());
        startActivity(new Intent(getActivity(), UserEditActivity.class));
    }

    private void gotoAiuser() {
        ActivityQueueManager.getInstance().push(getActivity());
        startActivity(new Intent(getActivity(), AiUserActivity.class));
    }


    /**
     * Offers the gallery as item 0 and the camera as item 1. The gallery uses
     * REQUEST_SELECT_PICTURE, so its result goes through UCrop like a cell tap; cancelling does
     * nothing.
     */
    private void showChoiceDialog() {
        menus[0] = "从照片库取";
        menus[1] = "从相机拍照";
        new AlertDialog.Builder(getContext())
                .setItems(menus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                pickFromGallery(REQUEST_SELECT_PICTURE);
                                dialog.dismiss();
                                break;
                            case 1:
                                getImageFromCamera(REQUEST_CODE_CAPTURE_CAMEIA);
                                dialog.dismiss();
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    /**
     * Starts the picker with no permission check, unlike pickFromGallery; the result goes to the
     * host activity under the given code.
     */
    protected void getImageFromAlbum(final int requestCode) {
        Intent i = new Intent(Intent.ACTION_PICK, null);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        getActivity().startActivityForResult(i, requestCode);
    }


    /**
     * Opens the system picker for external images only once read permission is held. Otherwise it
     * shows a dialog whose OK asks for the permission and opens no picker, so the user must tap
     * again after granting.
     */
    private void pickFromGallery(final int requestCode) {
        // Check permission
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        // Below Jelly Bean the check is skipped and the pick goes ahead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            permissionCheck = ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("需要权限访问您的相册，用来获取照片")
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        // The answer to this request comes with code 101 through the activity's
                        // permission callback, not through handleActivityResult.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Request permission
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    101);
                        }
                    })
                    .show();
        } else {
            Intent i = new Intent(Intent.ACTION_PICK, null);
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Launched on the host activity, so the result arrives with requestCode at the
            // activity's onActivityResult.
            getActivity().startActivityForResult(i, requestCode);
        }
    }

    /**
     * Needs camera permission from Marshmallow on. With it, the shot goes into a new temp file
     * shared through FileProvider, and the URI is left in photoURI for the result step.
     */
    protected void getImageFromCamera(int requestCode) {
        // Check permission
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck = ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("需要权限使用您的摄像头，用来拍照")
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        // Code 1 matches REQUEST_CODE_PICK_IMAGE in value, but permission answers
                        // come through a separate callback, so the two never meet in
                        // handleActivityResult.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Request permission
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CAMERA},
                                    1);
                        }
                    })
                    .show();
        } else {
            // If no app can handle the capture intent, nothing happens and no file is made.
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            // 有相机应用时才打开相机
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                try {
                    // createImageFile catches IOException itself, so this catch only sees other
                    // failures, such as a null activity.
                    sdcardTempFile = createImageFile();
                } catch (Exception e) {
                    e.printStackTrace();

                }
                if (sdcardTempFile != null) {
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    photoURI = FileProvider.getUriForFile(getContext(),
                            "cn.seltevel.bakevm.provider", sdcardTempFile);
                    List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        // Write access goes to every app that resolves the intent, so whichever
                        // camera app runs can save into the file.
                        getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // With EXTRA_OUTPUT the image goes to the file rather than into the result
                    // intent, which is why the result step uses photoURI.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    getActivity().startActivityForResult(cameraIntent, requestCode);
                }
            }
        }
    }

    /**
     * Returns a temp file in the app's external pictures directory. For a timestamp of 12345 its
     * name is JPEG_12345_ plus a part chosen by createTempFile, then .jpg. If that throws, it
     * returns the cache-dir path 12345_pic.jpg without creating the file.
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = System.currentTimeMillis() + "";
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

        } catch (IOException e) {
            image = new File(getActivity().getCacheDir().getAbsolutePath() + "/" + timeStamp + "_pic.jpg");
        }

        return image;

    }

    /**
     * The name leaves ablumList at once on the UI thread. The server delete and the adapter update
     * only follow after the request returns.
     */
    private void deleteIntroduce(int position) {
        new AlertDialog.Builder(getContext())
                .setTitle("删除") //设置对话框的标题
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skips the add cell and stale positions; with 3 names, position 3 falls
                        // through and the dialog just closes.
                        if (position < ablumList.size()) {
                            String url = ablumList.remove(position);
                            List<String> deletelist = new ArrayList<>();
                            deletelist.add(url);
                            // Kept here, as the fragment has no activity once the user has left.
                            final Activity activity = getActivity();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The body is a JSON array with the one name, for example
                                    // ["lifePic_2.png"], and the path ends with the account guid.
                                    // The response is only printed, so the cell is removed
                                    // whatever the server answers.
                                    String response = HttpRequest.sendPost("http://files.example:8071/Domain.svc/Delfiles/Account/" + UserManager.getInstance().getLoginEntity().getGuid(), "[\"" + url + "\"]");
                                    System.out.println(response);
                                    // sendPost runs on its own thread, so UI work is handed back
                                    // through runOnUiThread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Clearing Glide's in-memory cache means the images
                                            // shown next are decoded again rather than taken from
                                            // memory.
                                            Glide.get(App.get()).clearMemory();
                                            // Uses the position captured when the dialog opened.
                                            mBaseAdapter.remove(position);
                                        }
                                    });

                                }
                            }).start();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Crops to a square of at most 1000×1000, saved as JPEG into simple.png in the cache dir,
     * which overwrites any earlier result. UCrop reports back to the host activity with
     * UCrop.REQUEST_CROP.
     */
    private void startCropActivity(@NonNull Uri uri) {
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getContext().getCacheDir(), "simple.png")));
        uCrop.withAspectRatio(1, 1);
        uCrop.withMaxResultSize(1000, 1000);//设置最大宽高
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        uCrop.withOptions(options);
        uCrop.start(getActivity());
    }

    /**
     * Uses the system crop intent with a square 300×300 output into a new temp file. The result
     * comes back with the request code passed in as requestCode.
     */
    public void startPhotoZoom(Uri uri, int requestCode) {
        // A fresh temp file is made on each call. When startPhotoZoom is called with
        // REQUEST_CODE_PICK_IMAGE, as handleActivityResult does, that branch reads this file back.
        sdcardTempFile = createImageFile();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例，如果是圆形裁剪这里要强行转化为1：1
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
        // No bitmap comes back in the result intent; the image exists only in the output file.
        intent.putExtra("return-data", false);
        getActivity().startActivityForResult(intent, requestCode);
    }

    
    /**
     * Acts only on RESULT_OK and on the code the launch used. The gallery, camera and
     * REQUEST_CODE_CROP codes start another step and give no bitmap here. REQUEST_CODE_PICK_IMAGE
     * and UCrop.REQUEST_CROP end a step with a bitmap, which is then uploaded.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_PICTURE) {
                // The picked URI goes straight to UCrop, whose result returns as
                // UCrop.REQUEST_CROP.
                startCropActivity(data.getData());
            } else {
                Bitmap bm = null;
                if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
                    try {
                        // Uses the URI stored at launch, since the camera result carries no image.
                        startCropActivity(photoURI);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                    // Tries the temp file written by the system crop first, then the result URI,
                    // then a bitmap stored in the extras under data.
                    if (sdcardTempFile.exists()) {
                        try {
                            bm = PicUtil.getBitmap(sdcardTempFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bm == null) {
                        Uri selectedImage = data.getData(); // get the uri
                        if (selectedImage != null) {
                            // Resolves the URI to a file path and decodes the whole file at full
                            // size.
                            String imagePath = FileUtil.getPathFromUri(this.getContext(), selectedImage);
                            bm = BitmapFactory.decodeFile(imagePath);
                        } else {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                bm = (Bitmap) bundle.get("data");
                            }
                        }
                    }
                } else if (requestCode == UCrop.REQUEST_CROP) {
                    Uri resultUri = UCrop.getOutput(data);
                    // Decodes the cropped file in the cache, then removes the camera temp file,
                    // which is no longer needed.
                    bm = BitmapFactory.decodeFile(new File(resultUri.getPath()).getAbsolutePath());
                    if (sdcardTempFile != null && sdcardTempFile.exists()) {
                        sdcardTempFile.delete();
                    }
                } else if (requestCode == REQUEST_CODE_CROP) {
                    // Hands the picked URI to the system crop, whose answer returns as
                    // REQUEST_CODE_PICK_IMAGE.
                    startPhotoZoom(data.getData(), REQUEST_CODE_PICK_IMAGE);
                }
                if (bm != null) {
                    // Saves the bitmap as a JPEG named photo_ plus the guid, reads it back as
                    // bytes, base64-encodes them and uploads them under one name. The name is kept
                    // in picName for when the answer comes.
                    Observable.just(bm)
                            .map(new Function<Bitmap, File>() {
                                @Override
                                public File apply(Bitmap val) throws Exception {
                                    return FileUtil.saveInJpg(val, "photo_" + UserManager.getInstance().getLoginEntity().getGuid());
                                }
                            })
                            .flatMap(new Function<File, ObservableSource<String>>() {
                                @Override
                                public ObservableSource<String> apply(File file) throws Exception {
                                    // A picture's own cell keeps its name, so the upload replaces
                                    // it; the add cell takes a lifePic_ name that no picture holds.
                                    int free = 0;
                                    // Finds the lowest unused lifePic_N.png; with lifePic_0.png
                                    // and lifePic_2.png in the list it stops at 1.
                                    while (ablumList.contains("lifePic_" + free + ".png")) {
                                        free++;
                                    }
                                    // With 2 names, tapping index 0 re-uploads under that cell's
                                    // name, while index 2, the add cell, gets lifePic_1.png from
                                    // the loop above.
                                    String name = picName = picIndex < ablumList.size() ? ablumList.get(picIndex) : "lifePic_" + free + ".png";
                                    Map<String, Object> map = new HashMap<>();
                                    // The map holds a single entry: the name mapped to the file's
                                    // base64 text.
                                    map.put(name, Base64.encodeBase64String(FileUtil.toByteArray(file)));
                                    return ServiceBuilder.getFileService()
                                            .nUploadHead(UserManager.getInstance().getLoginEntity().getGuid(), map);
                                }
                            })
                            .compose(RxUtil.ioToMain())
                            .subscribe(new NetworkObserver<String>(this) {
                                           @Override
                                           public void onNext(String val) {
                                               // Success is judged only by the response containing
                                               // "Result". Only then is a new name added to the list
                                               // and the adapter refreshed.
                                               if (val.contains("Result")) {
                                                   // A replaced picture keeps its entry, so the list
                                                   // grows only for new names.
                                                   if (!ablumList.contains(picName)) {
                                                       ablumList.add(picName);
                                                   }
                                                   // The grid is refreshed from the same list.
                                                   mBaseAdapter.setAblumList(ablumList);
                                                   Toast.makeText(MeFragment.this.getContext(), "已上传", Toast.LENGTH_SHORT).show();
                                               } else {
                                                   // Any answer without Result is shown as a failed
                                                   // upload.
                                                   Toast.makeText(MeFragment.this.getContext(), "上传失败", Toast.LENGTH_SHORT).show();
                                               }
                                           }
                                       }
                            .wrapInstance());
                }
            }
        }
    }
}
