/*
 * Robolectric tests that walk a new account from the launcher into profile setup, then check the
 * parent's profile, the profile form's checks and the family screen against a local chat server
 * and a `QuiverServer` stub. Before each test the chat server is started, a fresh Quiver stub is
 * started and the application is fetched. After each test `ChatTestHelper.tearDown` runs and that
 * stub is stopped, while the chat server is stopped once after the whole class. The helpers build
 * on one another: `openSetupProfile` reaches the setup screen, `saveParent` fills in the parent's
 * profile there, and both it and `addChild` use `pickFromGallery` to give a form its picture.
 */
package com.drabeza.playkids.talk.activities;

import static com.drabeza.playkids.talk.activities.WelcomeAndLoginTest.error;
import static com.drabeza.playkids.talk.activities.WelcomeAndLoginTest.text;
import static com.drabeza.playkids.talk.activities.WelcomeAndLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.AppHost;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.avatarimagecapture.PKTAvatarImageCaptureActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.activities.inviteadults.PKTInviteAdultsActivity;
import com.drabeza.playkids.talk.activities.kidsprofile.PKTKidsProfileActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupCreateAccountActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupCreateFamilyActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupSetupProfileActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupUserProfileActivity;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.helper.PKTImageCompressorHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTFamilyDataHolder;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.stubs.QuiverServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Setting up the parent's profile and the family, from the launcher through a new account (outside
 * the US), on the local chat, file and Quiver servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB", shadows = ProfileAndFamilyTest.ShadowCameraWithPictures.class)
public class ProfileAndFamilyTest {

    /**
     * Holds the picture files that `galleryPick` writes; JUnit removes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set in `setUp` from Robolectric's runtime environment; used for resource strings,
     * permissions and system services.
     */
    private Application app;
    /**
     * A new stub per test, so invites and subordinates recorded by one test are not seen by the
     * next.
     */
    private QuiverServer quiver;

    /** The device's cameras take pictures: Robolectric's hand the callback no bytes. */
    @Implements(Camera.class)
    public static class ShadowCameraWithPictures extends ShadowCamera {
        /**
         * Hands the JPEG callback a 640×480 solid blue JPEG from `picture`. The shutter and raw
         * callbacks are never called, and the camera argument is null.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture(Color.BLUE, 640, 480, Bitmap.CompressFormat.JPEG), null);
        }
    }

    @Before
    public void setUp() throws Exception {
        ChatServer.start();
        quiver = new QuiverServer();
        quiver.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        ChatTestHelper.tearDown();
        quiver.stop();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once for the class, while `setUp` starts the chat server before every test.
        ChatServer.stop();
    }

    /**
     * Fills a width×height ARGB_8888 bitmap with one colour and compresses it at quality 90. PNG
     * ignores that quality because it is lossless. For example, the camera shadow asks for 640×480
     * JPEG and the gallery asks for 400×300 PNG.
     */
    static byte[] picture(int color, int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** A picture in the gallery, as the picker hands it back. */
    private Intent galleryPick(int color) throws Exception {
        // Each call makes a new file with a unique name, so several picks in one test don't
        // overwrite each other.
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture(color, 400, 300, Bitmap.CompressFormat.PNG));
        }
        // The picker's result carries only the file's Uri as its data.
        return new Intent().setData(Uri.fromFile(file));
    }

    private static View fragmentView(AppCompatActivity activity, int fragment) {
        // If no fragment has that id, `findFragmentById` returns null and `getView` throws a
        // NullPointerException.
        return ((Fragment) activity.getSupportFragmentManager().findFragmentById(fragment)).getView();
    }

    private static Bitmap shown(View avatar) {
        // Expects the avatar image to hold a `BitmapDrawable`; any other drawable fails with a
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) avatar.findViewById(R.id.pkt_avatar_placeholder_image)).getDrawable()).getBitmap();
    }

    /** A new account, created from the launcher, goes on to set up its profile. */
    private PKTSignupSetupProfileActivity openSetupProfile() throws Exception {
        // Requires the device to be online, since the create button leads to the offline screen
        // when there is no network (see `WelcomeAndLoginTest`).
        Activity welcome = AppHost.launch(app);
        welcome.findViewById(R.id.login_or_signup_create_btn).performClick();
        PKTSignupCreateAccountActivity create = AppHost.next(welcome, PKTSignupCreateAccountActivity.class);
        CreateAccountTest.fillIn(create, "mum@family.com", "secret1");
        // Account creation completes in the background, so the test waits for the create screen to
        // finish before reading its result.
        ChatTestHelper.await(create::isFinishing);
        // The create screen's result is handed back to the welcome screen before the setup screen
        // is looked for among the activities that welcome started.
        AppHost.returnResult(create, welcome);
        return AppHost.next(welcome, PKTSignupSetupProfileActivity.class);
    }

    /** The parent's profile saved with a picture from the gallery. */
    private void saveParent(PKTSignupSetupProfileActivity setup) throws Exception {
        // A lone ACTION_DOWN is enough: the first test shows the avatar opening the profile on the
        // press, with the following ACTION_UP starting nothing more.
        fragmentView(setup, R.id.pkt_signup_setup_profile_avatar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        PKTSignupUserProfileActivity profile = AppHost.next(setup, PKTSignupUserProfileActivity.class);
        pickFromGallery(profile, R.id.configure_profile_add_btn, Color.RED);
        type(profile, R.id.configure_profile_name, "Ana");
        type(profile, R.id.configure_profile_nickname, "Mum");
        profile.findViewById(R.id.configure_profile_save_button).performClick();
        ChatTestHelper.await(profile::isFinishing);
        AppHost.returnTo(profile, setup);
    }

    /** Add photo, "choose from the gallery", the picked picture cut in the capture screen. */
    private void pickFromGallery(Activity form, int addPhoto, int color) throws Exception {
        form.findViewById(addPhoto).performClick();
        // Item 1 of the photo dialog is the gallery choice, and item 0 takes a photo (see the
        // first test).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(form).getNextStartedActivity();
        // The started intent is a chooser, and the request it wraps in EXTRA_INTENT must be a
        // GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers the gallery file as an OK result, as if the user had picked it from the
        // chooser.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, galleryPick(color));
        PKTAvatarImageCaptureActivity capture = AppHost.next(form, PKTAvatarImageCaptureActivity.class);
        // Snapping in the capture screen cuts the picked picture before the result goes back to
        // the form.
        capture.findViewById(R.id.pkt_avatar_image_capture_btn_snap).performClick();
        AppHost.returnResult(capture, form);
    }

    @Test
    public void parentProfileTakesAPhotoRegistersTheChatUploadsTheAvatarAndUpdatesQuiver() throws Exception {
        // The capture screen opens the cameras, so CAMERA is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Each camera is registered under its facing constant as the id, with BACK being 0 and
        // FRONT being 1.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info); // camera 0 faces back, camera 1 front
        }
        PKTSignupSetupProfileActivity setup = openSetupProfile();
        // Before the parent is saved, the subtitle asks for the supervisor and the done button
        // stays hidden.
        assertEquals(app.getString(R.string.PKT_SIGNUP_UPDATE_SUPERVISOR_SUBTITLE), text(setup, R.id.pkt_signup_setup_profile_info_text));
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.pkt_signup_setup_profile_button_done).getVisibility());

        // one tap on the avatar opens the profile once
        View avatar = fragmentView(setup, R.id.pkt_signup_setup_profile_avatar);
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        PKTSignupUserProfileActivity profile = AppHost.next(setup, PKTSignupUserProfileActivity.class);
        // Null here means the down/up pair started only the one profile screen.
        assertNull(shadowOf(setup).getNextStartedActivity());

        profile.findViewById(R.id.configure_profile_add_btn).performClick();
        // Item 0 takes a photo with the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PKTAvatarImageCaptureActivity capture = AppHost.next(profile, PKTAvatarImageCaptureActivity.class);
        // the window's surface comes up: the front camera opens, then the switch opens the other
        SurfaceView preview = capture.findViewById(R.id.pkt_avatar_image_capture_preview);
        // Robolectric's fake holder only records its callbacks, so each registered callback is
        // told the surface exists by hand.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The front camera, id 1, opens first; after the menu switch the back camera, id 0, is the
        // last opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shadowOf(capture).clickMenuItem(R.id.action_change_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Moves the main looper's clock 100 ms ahead so that tasks posted with a delay up to then
        // run before the snap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View snap = capture.findViewById(R.id.pkt_avatar_image_capture_btn_snap);
        snap.performClick();
        // The main looper is drained between the two snap clicks, and the result is read only
        // after the second.
        shadowOf(Looper.getMainLooper()).idle();
        snap.performClick();
        AppHost.returnResult(capture, profile);
        View mask = capture.findViewById(R.id.pkt_avatar_image_capture_mask);
        Bitmap cut = shown(fragmentView(profile, R.id.configure_profile_avatar));
        // The cut avatar shown in the profile has exactly the mask's width and height.
        assertEquals(Arrays.asList(mask.getWidth(), mask.getHeight()), Arrays.asList(cut.getWidth(), cut.getHeight()));

        type(profile, R.id.configure_profile_name, "Ana");
        type(profile, R.id.configure_profile_nickname, "Mum");
        profile.findViewById(R.id.configure_profile_save_button).performClick();
        ChatTestHelper.await(profile::isFinishing);
        PKTUser parent = PKTFamilyDataHolder.getInstance().getParent();
        // Saving registers the parent in the chat: the logged supervisor's id is the parent's id,
        // and the chat server knows the name "Ana".
        assertEquals(parent.id(), PKTChatManager.getInstance().getSupervisorLoggedUser().userId());
        assertEquals("Ana", ChatServer.get().nameOf(parent.id()));
        try (InputStream stored = new URL(parent.getRemoteAvatarImageURL()).openStream()) {
            // `read` returns -1 at end of stream, so this checks that the uploaded avatar holds at
            // least one byte.
            assertTrue(stored.read() >= 0);
        }
        // The parent now exists on Quiver with no children yet.
        assertEquals(Collections.emptyList(), quiver.subordinateNames(parent.id()));

        AppHost.returnTo(profile, setup);
        // Once back on setup, the text greets the nickname and the done button shows.
        assertEquals(app.getString(R.string.PKT_HOME_WELCOME, "Mum"), text(setup, R.id.pkt_signup_setup_profile_info_text));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.pkt_signup_setup_profile_button_done).getVisibility());
        // the avatar as uploaded; Picasso hands its results over every 200 ms of the device's clock
        int uploaded = PKTImageCompressorHelper.avatarFromImage(cut).getWidth();
        // At most 100 rounds, each advancing the device clock by 100 ms and sleeping 20 ms of real
        // time for the background load. That is at most 10 s of device clock and about 2 s of
        // sleep, after which the assertion fails if the width never matched.
        for (int i = 0; i < 100 && shown(avatar).getWidth() != uploaded; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(uploaded, shown(avatar).getWidth());
    }

    @Test
    public void profileFormsAskForTheNameTheNicknameAndAPicture() throws Exception {
        PKTSignupSetupProfileActivity setup = openSetupProfile();
        fragmentView(setup, R.id.pkt_signup_setup_profile_avatar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        PKTSignupUserProfileActivity profile = AppHost.next(setup, PKTSignupUserProfileActivity.class);
        profile.findViewById(R.id.configure_profile_save_button).performClick();
        assertEquals(app.getString(R.string.PKT_SIGNUP_NAME_INVALID_ERROR), error(profile, R.id.configure_profile_name_wrapper));
        type(profile, R.id.configure_profile_name, "Ana");
        profile.findViewById(R.id.configure_profile_save_button).performClick();
        assertNull(error(profile, R.id.configure_profile_name_wrapper));
        assertEquals(app.getString(R.string.PKT_SIGNUP_NICKNAME_INVALID_ERROR), error(profile, R.id.configure_profile_nickname_wrapper));
        type(profile, R.id.configure_profile_nickname, "Mum");
        profile.findViewById(R.id.configure_profile_save_button).performClick();
        assertEquals(app.getString(R.string.PKT_SIGNUP_PICTURE_INVALID_ERROR), ShadowToast.getTextOfLatestToast());
        // After the failed saves the form stays open and no supervisor is registered in the chat.
        assertTrue(!profile.isFinishing() && PKTChatManager.getInstance().getSupervisorLoggedUser() == null);
    }

    @Test
    public void familyAddsEditsAndDeletesChildrenInvitesTheOtherParentAndCreatesTheChildrenOnQuiver() throws Exception {
        PKTSignupSetupProfileActivity setup = openSetupProfile();
        saveParent(setup);
        // Kept to check the invite sender and the children created on Quiver.
        String parentId = PKTFamilyDataHolder.getInstance().getParent().id();
        setup.findViewById(R.id.pkt_signup_setup_profile_button_add).performClick();
        PKTSignupCreateFamilyActivity family = AppHost.next(setup, PKTSignupCreateFamilyActivity.class);
        // The row of child slots: the next empty slot is tapped to add a child, and a filled slot
        // is tapped to edit or delete.
        ViewGroup row = family.findViewById(R.id.pkt_signup_create_family_horizontalview_layout);

        addChild(family, row.getChildAt(0), "Bia", Color.GREEN);
        addChild(family, row.getChildAt(1), "Caio", Color.YELLOW);
        // Caio's bitmap is kept to show that it moves with him when Bia's slot is removed.
        Bitmap caio = ((BitmapDrawable) ((ImageView) row.getChildAt(1).findViewById(R.id.child_item_image)).getDrawable()).getBitmap();
        // edit Bia, then delete her: Caio moves to the first slot, and a new child takes the next
        row.getChildAt(0).performClick();
        // On a filled slot, dialog item 0 edits the child and item 1 deletes it (at 281).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PKTKidsProfileActivity edit = AppHost.next(family, PKTKidsProfileActivity.class);
        type(edit, R.id.pkt_kids_profile_name, "Bia B.");
        edit.findViewById(R.id.pkt_kids_profile_create_button).performClick();
        AppHost.returnResult(edit, family);
        assertEquals("Bia B.", label(row.getChildAt(0), R.id.child_item_text_info));
        row.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Caio", label(row.getChildAt(0), R.id.child_item_text_info));
        addChild(family, row.getChildAt(1), "Duda", Color.MAGENTA);
        // The first slot shows the very same bitmap object as before, and Duda's slot has a
        // different one.
        assertEquals(caio, ((BitmapDrawable) ((ImageView) row.getChildAt(0).findViewById(R.id.child_item_image)).getDrawable()).getBitmap());
        assertNotSame(caio, ((BitmapDrawable) ((ImageView) row.getChildAt(1).findViewById(R.id.child_item_image)).getDrawable()).getBitmap());

        fragmentView(family, R.id.pkt_signup_create_family_other_parent_avatar).performClick();
        PKTInviteAdultsActivity invite = AppHost.next(family, PKTInviteAdultsActivity.class);
        // An address without a dot in its domain is rejected with the invalid-email error.
        type(invite, R.id.pkt_invite_adults_email, "dad@family");
        invite.findViewById(R.id.pkt_invite_adults_button).performClick();
        assertEquals(app.getString(R.string.PKT_INPUT_EMAIL_INVALID), error(invite, R.id.pkt_invite_adults_email_wrapper));
        type(invite, R.id.pkt_invite_adults_email, "dad@family.com");
        invite.findViewById(R.id.pkt_invite_adults_button).performClick();
        ChatTestHelper.await(invite::isFinishing);
        // Quiver records exactly one invite to that address, sent by the parent's id, and the
        // session counter reads 1.
        assertEquals(Collections.singletonList(parentId), quiver.invitesTo("dad@family.com"));
        assertEquals(1, PKTAppSessionData.invitesMade);
        AppHost.returnResult(invite, family);
        // The other parent's sign then shows the invited placeholder.
        assertEquals(app.getString(R.string.PKT_INVITED_CELL_PLACEHOLDER),
                label(fragmentView(family, R.id.pkt_signup_create_family_other_parent_avatar_sign), R.id.pkt_avatar_sign_text));

        family.findViewById(R.id.pkt_signup_create_family_button).performClick();
        ChatTestHelper.await(family::isFinishing);
        // Only the remaining children are created, in slot order; Bia, deleted before the create
        // button, never reaches Quiver.
        assertEquals(Arrays.asList("Caio", "Duda"), quiver.subordinateNames(parentId));
        // Finishing the family opens the contact list.
        assertEquals(PKTContactListActivity.class.getName(), shadowOf(family).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Taps an empty slot, gives the child a gallery picture and a name, then hands the
     * kids-profile result back to the family screen.
     */
    private void addChild(PKTSignupCreateFamilyActivity family, View slot, String name, int color) throws Exception {
        slot.performClick();
        PKTKidsProfileActivity child = AppHost.next(family, PKTKidsProfileActivity.class);
        pickFromGallery(child, R.id.add_child_profile_add_btn, color);
        type(child, R.id.pkt_kids_profile_name, name);
        child.findViewById(R.id.pkt_kids_profile_create_button).performClick();
        AppHost.returnResult(child, family);
    }

    /**
     * Assumes the found view is a TextView; any other view fails the cast.
     */
    private static String label(View parent, int view) {
        return ((android.widget.TextView) parent.findViewById(view)).getText().toString();
    }
}
