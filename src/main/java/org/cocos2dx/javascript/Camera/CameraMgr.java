/*
 * Drives image capture and selection for the JS layer. It checks and requests camera or gallery
 * runtime permissions, launches the system camera or picker, and turns the returned image into a
 * downscaled JPEG Base64 string passed to NativeMgr under the "PhotoGallery" key. Two
 * host-activity callbacks carry control onward: onRequestPermissionsResult resumes takePhoto or
 * launchGallery after codes 2002 and 2004, and onActivityResult routes codes 2000, 2001 and 2003
 * to their handlers. All state is static and shared, so curActivity must be set before any
 * permission check or launch, and tempFile links takePhoto to the later camera result. Decoding
 * runs on a new background thread, and the JS callback is posted back to the main looper.
 */
package org.cocos2dx.javascript.Camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeMgr;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * 相机管理类
 * 功能：拍照、相册选择、图片保存、相机权限管理
 */
public class CameraMgr {
    /**
     * Every field here is static, so all callers and the static takePhoto share one activity
     * reference, one pending photo file and one output Uri.
     */
    private static final String TAG = "CameraMgr";

    // 单例实例
    private static CameraMgr mInstance;

    // 当前Activity引用
    private static AppActivity curActivity;

    // 图片最大边长（像素）
    private static final int MAX_IMAGE_SIZE = 1024;

    // 临时拍照文件
    private static File tempFile;

    // FileProvider 生成的拍照输出Uri
    private static Uri contentUri;

    static String Uid = "";

    /**
     * 获取单例实例
     */
    public static CameraMgr getInstance() {
        // The instance is created lazily, but init runs on every call, so each fetch re-points
        // curActivity at whatever AppActivity.getInstance() returns at that moment, including
        // null.
        if (mInstance == null) {
            mInstance = new CameraMgr();
        }
        mInstance.init();
        return mInstance;
    }

    /**
     * 初始化
     */
    public void init() {
        // This overwrites curActivity unconditionally; checkPermission, launchGallery and
        // takePhoto all dereference it, so they need this (or an open/request method) to have
        // stored a non-null activity first.
        curActivity = AppActivity.getInstance();
    }

    /**
     * 将图片转换为Base64字符串
     * @param imagePath 图片文件路径
     * @return Base64字符串，转换失败返回null
     */
    private String imagePathToBase64(String imagePath) {
        // Null or empty input returns null at once, and processImageToBase64 then reports it to JS
        // as a conversion failure.
        if (imagePath == null || imagePath.isEmpty()) {
            return null;
        }

        Bitmap bitmap = null;
        ByteArrayOutputStream baos = null;

        try {
            File imageFile = new File(imagePath);
            // A content Uri that has no file path is read through the ContentResolver.
            boolean isContentUri = imagePath.startsWith("content:");
            // The existence check applies only to plain paths, because a content Uri string never
            // names a real file and would always fail it.
            if (!isContentUri && !imageFile.exists()) {
                Log.e(TAG, "图片文件不存在: " + imagePath);
                return null;
            }

            // 解码Bitmap
            if (isContentUri) {
                // try-with-resources closes the resolver stream even when decoding throws;
                // decodeStream returns null for data it cannot decode, which the check below
                // catches.
                try (InputStream in = AppActivity.getInstance().getContentResolver()
                        .openInputStream(Uri.parse(imagePath))) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(imagePath);
            }
            if (bitmap == null) {
                Log.e(TAG, "无法解码图片文件: " + imagePath);
                return null;
            }

            // 压缩图片尺寸
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Only images with a side above 1024 are scaled, keeping the aspect ratio. For
            // 4000x3000 the ratio is min(0.256, 0.3413) = 0.256, giving 1024x768; for 3000x4000 it
            // gives 768x1024.
            if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
                float ratio = Math.min(
                    (float) MAX_IMAGE_SIZE / width,
                    (float) MAX_IMAGE_SIZE / height
                );
                // The float-to-int cast truncates, so a result side can be one pixel smaller than
                // the exact product.
                int newWidth = (int) (width * ratio);
                int newHeight = (int) (height * ratio);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                // The original is recycled as soon as the scaled copy exists, to free its memory
                // early; the finally block then recycles the scaled one.
                bitmap.recycle();
                bitmap = scaled;
            }

            // 转换为Base64
            baos = new ByteArrayOutputStream();
            // The output is always JPEG at quality 80, whatever the source format. NO_WRAP keeps
            // the Base64 on a single line with no newlines, so it can sit in a JSON string as is.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] bytes = baos.toByteArray();
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "图片转换为base64异常", e);
            return null;
        } finally {
            // The finally block runs after the return value has been computed, so recycling the
            // bitmap here does not affect the Base64 string being returned.
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭输出流异常", e);
            }
        }
    }

    /**
     * 回调图片信息到JS层
     * @param imagePath 图片路径
     * @param base64 图片Base64字符串
     * @param errorMessage 错误信息
     */
    private void callbackToJs(final String imagePath, final String base64, final String errorMessage) {
        // Posting to the main looper means NativeMgr is always called from the main thread, even
        // though processImageToBase64 runs on a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The JSON always carries imagePath, plus either base64 on success or error on
                    // failure, for example {"imagePath":"/x/1.png","base64":"..."} or
                    // {"imagePath":"/x/1.png","error":"..."}.
                    JSONObject result = new JSONObject();
                    result.put("imagePath", imagePath);
                    if (base64 != null) {
                        result.put("base64", base64);
                        Log.e(TAG, "回调JS成功，路径: " + imagePath + ", base64长度: " + base64.length());
                    }
                    if (errorMessage != null) {
                        result.put("error", errorMessage);
                        Log.e(TAG, "回调JS失败: " + errorMessage);
                    }
                    // 使用NativeMgr统一回调JS层
                    NativeMgr.OnCallBackToJs("PhotoGallery", result.toString());
                } catch (Exception e) {
                    Log.e(TAG, "回调JS异常", e);
                }
            }
        });
    }

    /**
     * 图片转JS层
     */
    public void Img2Js(Uri uri) {
        // A null Uri, or one that yields no path, returns without any JS callback, so the JS side
        // gets no reply in these cases.
        if (uri == null) {
            return;
        }
        Log.e(TAG, "Img2Js: " + uri);

        // 将Uri转换为文件路径
        String imagePath = getImagePathFromUri(uri);
        if (imagePath == null || imagePath.isEmpty()) {
            Log.e(TAG, "无法获取图片路径");
            return;
        }

        Log.e(TAG, "获取到图片路径: " + imagePath);

        // 在后台线程中处理图片转base64
        // Decoding and encoding happen off the caller's thread so that large images do not block
        // the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                processImageToBase64(imagePath);
            }
        }).start();
    }

    /**
     * 从Uri获取图片路径
     * @param uri 图片Uri
     * @return 图片文件路径
     */
    private String getImagePathFromUri(Uri uri) {
        // The path is resolved in three steps: the MediaStore DATA column, then the path of a
        // file: Uri, and finally the Uri string itself, which imagePathToBase64 opens through the
        // ContentResolver.
        String imagePath = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        // The query can return null (for example for an unknown provider); in that case the code
        // skips straight to the fallbacks.
        Cursor cursor = AppActivity.getInstance().getContentResolver()
            .query(uri, proj, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(proj[0]);
                    // getColumnIndex returns -1 when the provider does not expose the DATA column,
                    // so the index is checked before it is read.
                    if (columnIndex >= 0) {
                        imagePath = cursor.getString(columnIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // 如果通过MediaStore获取不到，尝试其他方式
        if (imagePath == null || imagePath.isEmpty()) {
            // A file: Uri already carries a real path, so getPath is used directly.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                imagePath = uri.getPath();
            } else {
                // 对于content://类型的Uri，无法直接获取文件路径
                Log.e(TAG, "无法获取文件路径，使用Uri: " + uri.toString());
                // The Uri string is returned as a path. imagePathToBase64 reads a content Uri
                // through the ContentResolver.
                imagePath = uri.toString();
            }
        }
        return imagePath;
    }

    /**
     * 处理图片转base64并回调
     */
    private void processImageToBase64(final String imagePath) {
        // Runs on a worker thread. Every outcome, whether success, null, empty or an exception,
        // ends in exactly one callbackToJs call, so the JS side always gets a reply once
        // processing starts.
        try {
            String base64 = imagePathToBase64(imagePath);
            if (base64 != null && !base64.isEmpty()) {
                callbackToJs(imagePath, base64, null);
            } else {
                callbackToJs(imagePath, null, "图片转换失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "图片转base64异常", e);
            callbackToJs(imagePath, null, "处理异常: " + e.getMessage());
        }
    }

    /**
     * 检查并申请相机权限
     */
    public void openCamera() {
        // The cached activity is preferred, and AppActivity.getInstance() is the fallback. With
        // neither available, the request is dropped with only a log entry.
        final AppActivity activity = curActivity != null ? curActivity : AppActivity.getInstance();
        if (activity == null) {
            Log.e(TAG, "openCamera: Activity为空");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Work runs on the UI thread because permission dialogs and startActivityForResult
                // need it. Storing the activity first lets checkPermission and takePhoto, which
                // read the static field, use the same one.
                curActivity = activity;
                // 检查相机权限
                if (checkPermission(Manifest.permission.CAMERA)) {
                    Log.e(TAG, "相机权限已经开启");
                    takePhoto();
                } else {
                    Log.e(TAG, "相机权限未开启，动态申请权限");
                    startRequestPermission(Manifest.permission.CAMERA);
                }
            }
        });
    }

    /**
     * 检查并申请相册权限
     */
    public void openGallery() {
        final AppActivity activity = curActivity != null ? curActivity : AppActivity.getInstance();
        if (activity == null) {
            Log.e(TAG, "openGallery: Activity为空");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curActivity = activity;
                // Without permission, the request ends here; launchGallery is reached later from
                // onRequestPermissionsResult with code 2004 if the user grants it.
                if (needGalleryPermission()) {
                    Log.e(TAG, "相册权限未开启，动态申请");
                    startRequestGalleryPermission();
                    return;
                }
                launchGallery();
            }
        });
    }

    /**
     * 是否已有相机权限
     */
    public boolean hasCameraPermission() {
        // This lazily fills curActivity because checkPermission passes it to ContextCompat and
        // would fail on null.
        if (curActivity == null) {
            curActivity = AppActivity.getInstance();
        }
        return checkPermission(Manifest.permission.CAMERA);
    }

    /**
     * 是否已有相册权限
     */
    public boolean hasGalleryPermission() {
        if (curActivity == null) {
            curActivity = AppActivity.getInstance();
        }
        // On API levels below 23 needGalleryPermission is false, so this reports true.
        return !needGalleryPermission();
    }

    /**
     * 仅申请相机权限（不触发拍照）。
     * 结果通过 Cocos2dx 动态权限回调返回，requestCode=2005。
     */
    public void requestCameraPermissionOnly() {
        final AppActivity activity = curActivity != null ? curActivity : AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curActivity = activity;
                // When the permission is already held, no request is made, so no 2005 result
                // arrives; callers must check hasCameraPermission instead of waiting for one.
                if (hasCameraPermission()) {
                    return;
                }
                startRequestCameraPermissionOnly(Manifest.permission.CAMERA);
            }
        });
    }

    /**
     * 仅申请相册/存储权限（不触发选图）。
     * Android 13+ 使用 READ_MEDIA_IMAGES，requestCode=2006。
     */
    public void requestGalleryPermissionOnly() {
        final AppActivity activity = curActivity != null ? curActivity : AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curActivity = activity;
                if (!needGalleryPermission()) {
                    return;
                }
                startRequestGalleryPermissionOnly();
            }
        });
    }

    /**
     * 同时申请相机+相册权限（不触发拍照/选图）。
     * requestCode=2007。
     */
    public void requestCameraAndGalleryPermissionOnly() {
        final AppActivity activity = curActivity != null ? curActivity : AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curActivity = activity;
                // Only the missing permissions are collected, so a single system dialog (code
                // 2007) covers whichever of camera and storage are still needed.
                ArrayList<String> perms = new ArrayList<String>();

                if (!hasCameraPermission()) {
                    perms.add(Manifest.permission.CAMERA);
                }
                if (needGalleryPermission()) {
                    // Android 13 and later use READ_MEDIA_IMAGES. Older versions ask for both read
                    // and write storage, matching startRequestGalleryPermission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        perms.add(Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }

                // With nothing missing, no request is sent and no 2007 result will follow.
                if (perms.isEmpty()) {
                    return;
                }

                curActivity.requestDangerousPermissions(
                    perms.toArray(new String[perms.size()]),
                    2007
                );
            }
        });
    }

    /**
     * 检查权限（API<23默认拥有权限）
     */
    private static boolean checkPermission(String permission) {
        // Runtime permissions exist only from API 23 (M); below that every manifest permission
        // counts as granted, so the result is true without querying.
        Log.e(TAG, "手机系统版本: " + Build.VERSION.SDK_INT);
        // Android 6.0 以下默认拥有权限
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(curActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 相册是否需要动态权限
     */
    private boolean needGalleryPermission() {
        // Below API 23 no runtime grant exists to request, so the gallery never needs one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // From Android 13 (TIRAMISU) the image permission is READ_MEDIA_IMAGES. Before that only
        // READ_EXTERNAL_STORAGE is checked, even though the request also asks for
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(curActivity, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(curActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请相机权限
     */
    private static void startRequestPermission(String permission) {
        // 申请权限
        curActivity.requestDangerousPermissions(new String[]{permission}, 2002);
    }

    /**
     * 仅申请相机权限。
     */
    private static void startRequestCameraPermissionOnly(String permission) {
        // Code 2005 is only logged in onRequestPermissionsResult, so granting it does not open the
        // camera, unlike 2002.
        curActivity.requestDangerousPermissions(new String[]{permission}, 2005);
    }

    /**
     * 动态申请相册权限
     */
    private void startRequestGalleryPermission() {
        String[] permissions;
        // The permission set mirrors needGalleryPermission, so a grant here makes that check pass
        // next time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        // Code 2004 makes onRequestPermissionsResult call launchGallery when the first permission
        // is granted.
        curActivity.requestDangerousPermissions(permissions, 2004);
    }

    /**
     * 仅申请相册权限。
     */
    private void startRequestGalleryPermissionOnly() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        // Code 2006 is only logged on return and does not open the picker.
        curActivity.requestDangerousPermissions(permissions, 2006);
    }

    /**
     * 启动相册选择图片
     */
    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        curActivity.startActivityForResult(intent, 2000);
    }

    /**
     * 权限回调处理
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 授权结果数组
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked. For 2004 on Android 12, with read granted and write
        // denied, grantResults[0] is the read result, so the gallery still opens. An empty array,
        // as when the request is interrupted, counts as denied.
        if (requestCode == 2002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 授权成功，打开相机
                takePhoto();
            } else {
                showDialog();
            }
        } else if (requestCode == 2004) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                launchGallery();
            } else {
                showDialog();
            }
        } else if (requestCode == 2005 || requestCode == 2006 || requestCode == 2007) {
            // Permission-only requests just log the outcome; nothing is launched and no dialog is
            // shown on denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.e(TAG, "permission-only result requestCode=" + requestCode + " granted=" + granted);
        }
    }

    /**
     * 打开系统相机拍照
     */
    public static void takePhoto() {
        // This is static and reads curActivity directly, so it depends on openCamera or
        // onRequestPermissionsResult having set it; a null activity throws, and the catch below
        // logs it.
        try {
            File saveBaseDir;
            // From API 24 (N) the photo goes into app-specific storage and is exposed through
            // FileProvider; internal files are the fallback when external storage is unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0+ 使用应用专属目录（FileProvider 授权相机写入，无需存储权限）
                saveBaseDir = curActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (saveBaseDir == null) {
                    saveBaseDir = curActivity.getFilesDir();
                }
            } else {
                // Android 7.0 以下使用公共目录
                saveBaseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }

            // getExternalStoragePublicDirectory can return null, so the old-version path needs
            // this check too.
            if (saveBaseDir == null) {
                Log.e(TAG, "无法获取存储目录");
                return;
            }

            // 确保目录存在
            if (!saveBaseDir.exists()) {
                boolean created = saveBaseDir.mkdirs();
                Log.e(TAG, "创建目录: " + saveBaseDir.getPath() + ", 结果: " + created);
            }

            // 创建临时文件
            tempFile = new File(saveBaseDir, System.currentTimeMillis() + ".png");
            // The file name is the current time in milliseconds plus .png, for example
            // 1700000000000.png; tempFile keeps it so handleCameraResult can find the photo.
            Log.e(TAG, "打开相机，保存路径: " + tempFile.getPath());

            // With EXTRA_OUTPUT set, the camera writes the full-size image to that location
            // instead of returning a thumbnail in the result intent.
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Android 7.0 以上使用FileProvider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // The authority is the package name plus ".fileProvider".
                // FileProvider.getUriForFile throws IllegalArgumentException when no provider with
                // that authority covers the file's directory; this is caught below and the camera
                // is not launched.
                String packageName = Cocos2dxActivity.getContext().getPackageName();
                String authority = packageName + ".fileProvider";
                try {
                    contentUri = FileProvider.getUriForFile(curActivity, authority, tempFile);
                    // The grant flags added above let the camera app write through this content
                    // Uri; plain file Uris would trigger FileUriExposedException from API 24.
                    it.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                    Log.e(TAG, "使用 FileProvider，Uri: " + contentUri);
                } catch (Exception e) {
                    Log.e(TAG, "FileProvider 获取 Uri 失败", e);
                    return;
                }
            } else {
                // Android 7.0 以下直接使用文件Uri
                it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            }

            // 启动相机
            curActivity.startActivityForResult(it, 2001);
        } catch (Exception e) {
            // Any failure here is only logged, and JS gets no callback.
            Log.e(TAG, "打开相机异常", e);
        }
    }

    /**
     * 处理Activity返回结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        // 2002, used by goToSetting, has no case here, so returning from the settings screen falls
        // to default and does nothing.
        switch (requestCode) {
            case 2001:
                // 拍照返回
                handleCameraResult(resultCode, data);
                break;
            case 2003:
                // 裁剪返回
                handleClipResult(resultCode, data);
                break;
            case 2000:
                // 相册选择
                handleGalleryResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * 处理拍照返回结果
     */
    private void handleCameraResult(int resultCode, Intent data) {
        // A cancelled capture sends nothing to JS and leaves the empty temp file in place.
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "拍照取消或失败，resultCode: " + resultCode);
            return;
        }

        // tempFile is shared static state, so a second takePhoto before this result arrives would
        // point it at the newer file. The existence check covers a camera that reported success
        // without writing.
        if (tempFile != null && tempFile.exists()) {
            final String path = tempFile.getPath();
            Log.e(TAG, "拍照成功，文件路径: " + path + ", 大小: " + tempFile.length());

            // 在后台线程中处理图片转base64
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processImageToBase64(path);
                }
            }).start();
        } else {
            Log.e(TAG, "拍照文件不存在");
        }
    }

    /**
     * 处理裁剪返回结果
     */
    private void handleClipResult(int resultCode, Intent data) {
        // resultCode is not checked; a missing data intent or missing "data" extra ends quietly.
        // The saved path is only logged and never sent to JS.
        if (data == null) {
            Log.e(TAG, "裁剪返回data为null");
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            // The cropped bitmap arrives in the "data" extra because startPhotoZoom asks for
            // return-data.
            Bitmap bitmap = bundle.getParcelable("data");
            if (bitmap != null) {
                // 保存裁剪后的图片
                String savedPath = saveImage(bitmap);
                if (savedPath != null) {
                    Log.e(TAG, "裁剪图片保存成功: " + savedPath);
                } else {
                    Log.e(TAG, "裁剪图片保存失败");
                }
            }
        }
    }

    /**
     * 处理相册返回结果
     */
    private void handleGalleryResult(int resultCode, Intent data) {
        // Both RESULT_OK and a non-null intent are required; the chosen image's Uri is read from
        // getData.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Img2Js(uri);
            } else {
                Log.e(TAG, "PHOTO_GALLERY: uri为null");
            }
        } else {
            Log.e(TAG, "PHOTO_GALLERY: resultCode=" + resultCode + ", data=" + data);
        }
    }

    /**
     * 启动图片裁剪
     * @param uri 原图Uri
     */
    public void startPhotoZoom(Uri uri) {
        Log.e(TAG, "startPhotoZoom: " + uri);
        // The crop request asks for a 1:1 area output at 300x300 and the bitmap returned inline
        // (return-data), which comes back under code 2003 to handleClipResult.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX , outputY : 裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        curActivity.startActivityForResult(intent, 2003);
    }

    /**
     * 显示权限申请对话框
     */
    private void showDialog() {
        // This is shown on denial of 2002 or 2004. The positive button opens the app's settings
        // page, and the negative one only closes the dialog.
        new AlertDialog.Builder(curActivity)
                .setTitle("权限申请")
                .setMessage("请打开相关权限，否则无法正常运行！")
                .setPositiveButton("前去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToSetting();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * 跳转到应用设置页面
     */
    private void goToSetting() {
        // The package Uri makes the settings app open this app's details page. It is started with
        // code 2002, which onActivityResult does not handle.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", curActivity.getPackageName(), null));
        curActivity.startActivityForResult(intent, 2002);
    }

    /**
     * 保存Bitmap到本地
     * @param bitmap 要保存的图片
     * @return 保存路径，失败返回null
     */
    public String saveImage(Bitmap bitmap) {
        // Null input returns null before any directory work.
        if (bitmap == null) {
            return null;
        }

        File saveBaseDir;
        // The switch to app-specific storage happens at API 29 (Q) here, while takePhoto switches
        // at API 24 (N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用应用专属目录
            saveBaseDir = curActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (saveBaseDir == null) {
                saveBaseDir = curActivity.getFilesDir();
            }
        } else {
            // Android 10 以下使用公共目录
            saveBaseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        if (saveBaseDir == null) {
            Log.e(TAG, "无法创建保存目录");
            return null;
        }

        // mkdirs runs only when the directory is missing, thanks to the short-circuit. If creating
        // it fails, null is returned.
        if (!saveBaseDir.exists() && !saveBaseDir.mkdirs()) {
            Log.e(TAG, "无法创建保存目录");
            return null;
        }

        // The name uses the same millisecond timestamp pattern as takePhoto, plus a .png
        // extension.
        File file = new File(saveBaseDir, System.currentTimeMillis() + ".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality argument of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            // The path is returned after the flush. The finally block still closes the stream
            // before the value reaches the caller.
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "保存图片失败", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭文件流失败", e);
            }
        }
        // This is reached only when opening or writing the file throws IOException.
        return null;
    }
}
