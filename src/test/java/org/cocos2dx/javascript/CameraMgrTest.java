/*
 * Exercises CameraMgr through NativeMgr's static calls and AppActivity's result callbacks while
 * Robolectric records the intents and permission requests started. Each test reads the request
 * code of what was started, answers it with receiveResult or onRequestPermissionsResult, and
 * checks the next started intent, a dialog, a CameraMgr log line, or the PhotoGallery answer sent
 * to the script. That answer is read from the script bridge's log, since evalString logs each
 * script, and may come later, so awaitPhotoGallery polls. Codes seen: 2000 pick, 2001 capture,
 * 2002 camera permission, 2003 crop, 2004 gallery permission, 2005 to 2007 permission-only.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.cocos2dx.javascript.Camera.CameraMgr;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraMgrTest {
    /**
     * Start of the script that OnCallBackToJs builds for a PhotoGallery answer; what follows is
     * the data as a quoted string literal and a closing parenthesis.
     */
    private static final String CALL = "NativeMgr.OnCallBackToJs(\"PhotoGallery\", ";

    private AppActivity activity;
    private ShadowActivity shadow;
    private Application application;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots for the life of the process; each Robolectric test has
        // new folders, so the roots that an earlier test found are dropped.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
        application = activity.getApplication();
    }

    /** Waits, bounded in time, for the script to receive PhotoGallery, and returns its JSON. */
    private JSONObject awaitPhotoGallery() throws Exception {
        // Gives up after ten seconds and returns null, so a missing answer ends the test at its
        // first use instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs main-looper work, including the runOnGLThread post that makes the bridge
            // log the script.
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
                if (item.msg.startsWith(CALL)) {
                    // Drops the prefix and the final parenthesis to leave the quoted literal;
                    // JSONTokener reads it back to plain JSON text, so a message ending in ,
                    // "{\"a\":1}") gives {"a":1}, which is then parsed.
                    String literal = item.msg.substring(CALL.length(), item.msg.length() - 1);
                    return new JSONObject((String) new JSONTokener(literal).nextValue());
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        // Compressing a blank bitmap at quality 90 gives a decodable JPEG of the given size;
        // closing the stream flushes it before CameraMgr reads the file.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static Bitmap decodeBase64(JSONObject answer) throws Exception {
        // Turns the answer's base64 field back into an image so the test can check the size that
        // was sent.
        byte[] jpeg = Base64.decode(answer.getString("base64"), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void photoReachesTheScriptScaledToAtMost1024AndACancelSendsNothing() throws Exception {
        // CAMERA is already granted, so openCamera goes straight to the capture intent without
        // asking.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        NativeMgr.openCamera();

        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo's destination is a content Uri from the app's FileProvider authority, not a
        // file Uri.
        assertEquals(2001, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("org.cocos2dx.javascript.fileProvider", output.getAuthority());

        // The camera writes the photo through the Uri it was given.
        writeJpeg(activity.getContentResolver().openOutputStream(output), 4000, 3000);
        // A cancelled capture must send nothing even though the file now exists; the sleep and
        // idle give a wrong answer time to reach the log before it is checked.
        shadow.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).isEmpty());

        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject answer = awaitPhotoGallery();
        assertTrue(answer.getString("imagePath").endsWith(".png"));
        Bitmap photo = decodeBase64(answer);
        // 4000 x 3000 is scaled by 1024 / 4000 = 0.256 to 1024 x 768: the longer side becomes 1024
        // and the aspect ratio is kept.
        assertEquals(1024, photo.getWidth());
        assertEquals(768, photo.getHeight());
    }

    @Test
    public void pickedPictureReachesTheScriptAndAnUnreadableOneGivesTheError() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        NativeMgr.openGallery();

        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(2000, pick.requestCode);

        // The file doesn't exist yet, so this first pick can't be decoded.
        File picture = new File(activity.getFilesDir(), "picked.jpg");
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        JSONObject answer = awaitPhotoGallery();
        assertEquals(picture.getPath(), answer.getString("imagePath"));
        // An unreadable picture still gets an answer: its path and the fixed error text, with no
        // base64 field.
        assertEquals("图片转换失败", answer.getString("error"));
        assertFalse(answer.has("base64"));

        // awaitPhotoGallery returns the first matching log line, so the old answer is cleared
        // before each new pick.
        ShadowLog.clear();
        writeJpeg(new FileOutputStream(picture), 600, 400);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        answer = awaitPhotoGallery();
        assertEquals(picture.getPath(), answer.getString("imagePath"));
        Bitmap sent = decodeBase64(answer);
        // 600 x 400 is within the 1024 bound and arrives at its own size.
        assertEquals(600, sent.getWidth());
        assertEquals(400, sent.getHeight());

        // A provider with no file path column: the picture is read through its content Uri.
        ShadowLog.clear();
        Uri content = FileProvider.getUriForFile(activity, "org.cocos2dx.javascript.fileProvider", picture);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(content));
        answer = awaitPhotoGallery();
        // For a content Uri the answer's imagePath is the Uri's string form rather than a file
        // path.
        assertEquals(content.toString(), answer.getString("imagePath"));
        assertEquals(600, decodeBase64(answer).getWidth());
    }

    @Test
    public void refusedCameraShowsTheDialogThatOpensSettings() {
        // With CAMERA denied, openCamera asks for it under 2002 instead of starting the capture.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        NativeMgr.openCamera();
        assertEquals(2002, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        // Requesting the permission also leaves an activity started for a result under 2002;
        // taking it off the queue here keeps later reads on the intents that follow.
        assertEquals(2002, shadow.getNextStartedActivityForResult().requestCode);

        activity.onRequestPermissionsResult(2002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("权限申请", shadowOf(dialog).getTitle().toString());
        assertEquals("前去开启", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button starts this app's details page in system settings, again under 2002.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:org.cocos2dx.javascript", settings.intent.getDataString());
        assertEquals(2002, settings.requestCode);
    }

    @Test
    public void grantedRequestsGoOnAndRefusedGalleryShowsTheDialog() {
        // Though both are denied, openGallery asks only for READ_MEDIA_IMAGES, under 2004.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        NativeMgr.openGallery();
        assertEquals(2004, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(2004, shadow.getNextStartedActivityForResult().requestCode);

        // A grant for 2004 goes on to the gallery pick (2000) with no new openGallery call.
        activity.onRequestPermissionsResult(2004, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2000, shadow.getNextStartedActivityForResult().requestCode);

        activity.onRequestPermissionsResult(2004, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限申请", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With CAMERA granted too, a granted 2002 result goes on to the capture intent (2001).
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2001, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void permissionQuestionsFollowAndroidAndRequestsAskForJustTheMissingOnes() {
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        assertFalse(NativeMgr.hasCameraPermission());
        assertFalse(NativeMgr.hasGalleryPermission());
        // The permission-only calls use 2005 for the camera, 2006 for the gallery and 2007 for
        // both.
        NativeMgr.requestCameraPermissionOnly();
        assertEquals(2005, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);

        NativeMgr.requestGalleryPermissionOnly();
        assertEquals(2006, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, shadow.getLastRequestedPermission().requestedPermissions);

        NativeMgr.requestCameraAndGalleryPermissionOnly();
        assertEquals(2007, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                shadow.getLastRequestedPermission().requestedPermissions);

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA now granted, the combined request asks only for what is still missing.
        NativeMgr.requestCameraAndGalleryPermissionOnly();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, shadow.getLastRequestedPermission().requestedPermissions);

        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(NativeMgr.hasCameraPermission());
        assertTrue(NativeMgr.hasGalleryPermission());
        // Once both are granted, none of the three requests reaches the platform, so the last
        // recorded request is still this same object.
        ShadowActivity.PermissionsRequest last = shadow.getLastRequestedPermission();
        NativeMgr.requestCameraPermissionOnly();
        NativeMgr.requestGalleryPermissionOnly();
        NativeMgr.requestCameraAndGalleryPermissionOnly();
        assertSame(last, shadow.getLastRequestedPermission());

        // A result for a permission-only code is logged under the CameraMgr tag with its code and
        // whether it was granted.
        activity.onRequestPermissionsResult(2007, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowLog.getLogsForTag("CameraMgr").stream()
                .anyMatch(item -> item.msg.equals("permission-only result requestCode=2007 granted=true")));
    }

    @Test
    public void croppedPictureIsSavedAsPng() throws Exception {
        // The file needn't exist: the test checks only the crop intent and supplies the cropped
        // bitmap itself.
        Uri picture = Uri.fromFile(new File(activity.getCacheDir(), "picture.jpg"));
        CameraMgr.getInstance().startPhotoZoom(picture);

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(2003, crop.requestCode);
        assertEquals(picture, crop.intent.getData());
        // The crop asks for a 1:1 aspect, a 300-pixel output and the bitmap returned in the
        // result's data extra.
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(300, crop.intent.getIntExtra("outputX", 0));
        assertTrue(crop.intent.getBooleanExtra("return-data", false));

        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // The crop result is written to the app's external Pictures folder as one file named .png.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        byte[] signature = new byte[4];
        try (FileInputStream in = new FileInputStream(saved[0])) {
            assertEquals(4, in.read(signature));
        }
        // 0x89 followed by P, N, G opens every PNG file, so this checks the content as well as the
        // name.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, signature);
    }
}
