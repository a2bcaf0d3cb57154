/*
 * Walks the onboarding flow end to end: routing from the stored state, the intro pages, the info
 * pager, sign-up through Facebook, Google or e-mail, activation of an existing account, the
 * profile, picture and medical steps, the agreement, the legal pages, the PIN, and the push token.
 * Most tests build a screen directly with a "type" extra that selects its mode, such as steps,
 * stepsLight, settings or the code variants. They then check which activity it starts next and
 * with which type, and what ends up in the stored UserData and in the server's account. The
 * helpers at the end read views, dialogs, WebViews and recorded requests, so the tests stay short.
 */
package be.elmemex.amicimi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import be.elmemex.amicimi.intro.ActivateScreenActivity;
import be.elmemex.amicimi.intro.IntroAnimationActivity;
import be.elmemex.amicimi.intro.ReactionsActivity;
import be.elmemex.amicimi.intro.StartIntroActivity;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AesEncryptor;
import replacement.Platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingTest extends AppTestBase {

    /**
     * Clears the Facebook and Google sign-in accounts that registration tests set, so the next
     * test starts with no one signed in.
     */
    @After
    public void signOut() {
        com.facebook.login.LoginManager.setAccount(null, null, null, null, null);
        GoogleSignInAccount.setSignedIn(null);
    }

    @Test
    public void eachStoredStateOpensItsScreenWithItsType() {
        // A fresh install starts in state "intro".
        assertEquals("intro", user().getState()); // a fresh install
        // Each row holds a stored state, the activity MainActivity must start for it, and that
        // intent's expected "type" extra, with null meaning none. For example, "doneshort" leads
        // to DoneActivity with "stepsshort". The four done states share DoneActivity and differ
        // only in their type.
        Object[][] routes = {{"intro", IntroActivity.class, null}, {"activate", ActivateActivity.class, null}, {"info", PersonalInfoActivity.class, "steps"},
                {"picture", PictureActivity.class, "steps"}, {"medical", MedicalActivity.class, "steps"},
                {"done", DoneActivity.class, "steps"}, {"doneshort", DoneActivity.class, "stepsshort"},
                {"donealarm", DoneActivity.class, "stepsalarm"}, {"donelong", DoneActivity.class, "stepslong"},
                {"agree", AgreeActivity.class, null}, {"home", HomeActivity.class, null}};
        for (Object[] route : routes) {
            UserData user = user();
            user.setState((String) route[0]);
            saveUser(user);
            // A new MainActivity is built after each state is saved, so the routing is checked
            // once per row.
            Robolectric.buildActivity(MainActivity.class).setup();
            Intent next = nextStarted();
            // The message carries the state and the started intent, so a failure shows which row
            // went wrong and where it went instead.
            assertTrue(route[0] + ": " + next, started(next, (Class<? extends Activity>) route[1]));
            assertEquals((String) route[0], route[2], next.getStringExtra("type"));
        }
    }

    @Test
    public void introPagesBackAndNextLeadToActivateScreen() {
        Robolectric.buildActivity(MainActivity.class).setup();
        follow(IntroActivity.class);
        StartIntroActivity start = follow(StartIntroActivity.class);
        click(start, "doAngel");
        // The angel's vertical offset must not change after the start screen has been left.
        assertStandsStill(start, R.id.angel);  // the angel's bobbing ends with its screen
        IntroAnimationActivity anim = follow(IntroAnimationActivity.class);
        // With a null handler, pageAfter reads the first page without clicking anything.
        assertEquals(getString(R.string.txt_intro_first), pageAfter(anim, null));
        assertEquals(getString(R.string.txt_intro_second), pageAfter(anim, "doNext"));
        assertEquals(getString(R.string.txt_intro_third), pageAfter(anim, "doNext"));
        // Back from the third page returns to the second, and the following next returns to the
        // third.
        assertEquals(getString(R.string.txt_intro_second), pageAfter(anim, "doBack"));
        assertEquals(getString(R.string.txt_intro_third), pageAfter(anim, "doNext"));
        // Next on the third page leaves the pager for the reactions screen.
        click(anim, "doNext");
        ReactionsActivity reactions = follow(ReactionsActivity.class);
        click(reactions, "doBack");
        assertStandsStill(reactions, R.id.arrow);
        // Back from the reactions screen reopens the pager on its third page, so the following
        // backs step down to the first.
        anim = follow(IntroAnimationActivity.class);  // opened on its last page
        assertEquals(getString(R.string.txt_intro_third), pageAfter(anim, null));
        assertEquals(getString(R.string.txt_intro_second), pageAfter(anim, "doBack"));
        assertEquals(getString(R.string.txt_intro_first), pageAfter(anim, "doBack"));
        assertEquals(getString(R.string.txt_intro_second), pageAfter(anim, "doNext"));
        pageAfter(anim, "doNext");
        click(anim, "doNext");
        click(follow(ReactionsActivity.class), "doNext");
        // Next on the reactions screen ends the intro at ActivateScreenActivity.
        awaitStarted(ActivateScreenActivity.class);
    }

    @Test
    @Config(qualifiers = "w200dp-h200dp")
    public void infoPagerOpensWebsiteAndProductVideo() {
        Robolectric.buildActivity(MainActivity.class).setup();
        click(follow(IntroActivity.class), "doInfo");
        IntroInfoActivity info = follow(IntroInfoActivity.class);
        click(info, "openWebsite");
        Intent web = nextStarted();
        // The website button starts an ACTION_VIEW intent for the site's address.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.app-home.example", web.getDataString());
        ((ViewPager) info.findViewById(R.id.viewpager)).setCurrentItem(1);
        // dot returns the drawable resource each page indicator was loaded from. After paging to
        // index 1, only the second dot is select_full and the first has turned select_semi.
        assertEquals(R.drawable.select_full, dot(info, R.id.page_two));
        assertEquals(R.drawable.select_semi, dot(info, R.id.page_one));
        click(info, "playVideo");
        VideoView video = follow(VideoViewActivity.class).findViewById(R.id.VideoView);
        assertEquals("https://videos.example/video/en_video.mp4", shadowOf(video).getVideoURIString());
        // A stream that fails to load takes the buffering dialog away.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // A load error on the video must dismiss the latest dialog, which is the buffering one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((ViewPager) info.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Index 3 is the fourth page, so its dot page_four becomes full.
        assertEquals(R.drawable.select_full, dot(info, R.id.page_four));
    }

    @Test
    public void infoRequestByEmailShowsSentOrError() {
        IntroInfoActivity info = Robolectric.buildActivity(IntroInfoActivity.class).setup().get();
        ((ViewPager) info.findViewById(R.id.viewpager)).setCurrentItem(3);
        type(info, R.id.txtEmail, "curious@example.org");
        click(info, "sendEmail");
        // A valid address shows a txt_sent dialog, and the server records the address.
        assertEquals(getString(R.string.txt_sent), dialogMessage(null));
        assertTrue(server.infoRequests().contains("curious@example.org"));
        // The first dialog is kept so that the next check waits for a newer one instead of
        // rereading it.
        Dialog sent = ShadowDialog.getLatestDialog();
        type(info, R.id.txtEmail, "");
        click(info, "sendEmail");
        // An empty address is expected to produce the txt_something_went_wrong dialog.
        assertEquals(getString(R.string.txt_something_went_wrong), dialogMessage(sent));
    }

    @Test
    public void registerWithFacebookAndWithGoogle() {
        // The Facebook account's id, first name, last name and e-mail drive the registration that
        // is checked below.
        com.facebook.login.LoginManager.setAccount("fb-7", "Ann", "Peeters", "ann.fb@example.org", "");
        ActivateScreenActivity screen = Robolectric.buildActivity(ActivateScreenActivity.class).setup().get();
        click(screen, "doLoginFacebook");
        // Facebook sign-up goes straight to the light personal-info step and marks it as coming
        // from the intro.
        Intent next = awaitStarted(PersonalInfoActivity.class);
        assertEquals("stepsLight", next.getStringExtra("type"));
        assertTrue(next.getBooleanExtra("intro", false));
        Platform.Account fb = server.account("ann.fb@example.org");
        // The server account records the external login as type "FB" with the Facebook id.
        assertEquals("FB fb-7", fb.extLoginType + " " + fb.extLoginId);
        assertRegistered(fb, "Ann", "Peeters");
        // A profile.png is written under the directory stored as the user's picture.
        assertTrue(new File(user().getPicture(), "profile.png").isFile());

        GoogleSignInAccount.setSignedIn(new GoogleSignInAccount("g-9", "Bo", "Jansen", "bo.gp@example.org", null));
        screen = Robolectric.buildActivity(ActivateScreenActivity.class).setup().get();
        click(screen, "doLoginGoogle");
        // Google sign-in is started for a result. The result is fed back with the request's own
        // extras copied, which the screen must accept as a successful sign-in.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtras(signIn.intent));
        assertEquals("stepsLight", awaitStarted(PersonalInfoActivity.class).getStringExtra("type"));
        Platform.Account gp = server.account("bo.gp@example.org");
        assertEquals("GP g-9", gp.extLoginType + " " + gp.extLoginId);
        assertRegistered(gp, "Bo", "Jansen");

        // the sign-in button (hidden in the layout) asks for the accounts permission first, then signs in the same way
        GoogleSignInAccount.setSignedIn(new GoogleSignInAccount("g-5", "Eva", "Smet", "eva.gp@example.org", null));
        screen = Robolectric.buildActivity(ActivateScreenActivity.class).setup().get();
        // The button is hidden in the layout but still clickable here. The click asks for
        // GET_ACCOUNTS, and the grant is delivered with request code 1001, the code the screen
        // must handle.
        screen.findViewById(R.id.sign_in_button).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        screen.onRequestPermissionsResult(1001, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        signIn = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtras(signIn.intent));
        awaitStarted(PersonalInfoActivity.class);
        assertRegistered(server.account("eva.gp@example.org"), "Eva", "Smet");
    }

    @Test
    public void registerWithEmail() {
        click(Robolectric.buildActivity(ActivateScreenActivity.class).setup().get(), "doLoginMail");
        PersonalInfoActivity info = follow(PersonalInfoActivity.class);
        type(info, R.id.txtFirstName, "Cas");
        type(info, R.id.txtName, "Wouters");
        type(info, R.id.txtEmail, "cas@example.org");
        click(info, "doSave");
        assertEquals("stepsLight", awaitStarted(PictureActivity.class).getStringExtra("type"));
        // Registration by e-mail sends an externalLogin request whose ext_login_type is "email".
        assertEquals("email", last("externalLogin").get("ext_login_type").getAsString());
        assertRegistered(server.account("cas@example.org"), "Cas", "Wouters");
    }

    @Test
    public void activateExistingAccountWithWrongThenGoodData() {
        // The stored phone is "0470 12 34 56" with spaces.
        account("dirk@example.org", "Test", "User", "0470 12 34 56", null);
        Platform.Account acc = server.account("dirk@example.org");
        click(Robolectric.buildActivity(ActivateScreenActivity.class).setup().get(), "doLoginActivate");
        ActivateActivity activate = follow(ActivateActivity.class);
        assertEquals("activate", user().getState());
        type(activate, R.id.txtEmail, "dirk@example.org");
        // A phone that does not match is refused with a toast, and no auth token is stored.
        type(activate, R.id.txtPhone, "0470 99 99 99");
        click(activate, "doActivate");
        waitFor(() -> "unknown e-mail address or phone number".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", user().getAuthToken());
        // "0470123456" matches the stored "0470 12 34 56" once spaces are ignored, so the account
        // is activated.
        type(activate, R.id.txtPhone, "0470123456");
        click(activate, "doActivate");
        assertEquals("steps", awaitStarted(PersonalInfoActivity.class).getStringExtra("type"));
        // Activation stores state "info" and copies the server's auth token and user id both into
        // UserData and into app.authToken.
        assertEquals("info", user().getState());
        assertEquals(acc.authToken, user().getAuthToken());
        assertEquals(acc.id, user().getUserId());
        assertEquals(acc.authToken, app.authToken);
    }

    @Test
    public void askForNewActivation() {
        account("eva@example.org", "Test", "User", "0470555666", null);
        click(Robolectric.buildActivity(ActivateActivity.class, new Intent().putExtra("type", "steps")).setup().get(), "doForgot");
        LoginActivity login = follow(LoginActivity.class);
        // The login screen reached through doForgot hides its activate button.
        assertFalse(login.findViewById(R.id.button_activate).isShown());
        type(login, R.id.txtEmail, "eva@example.org");
        // The password field receives the phone number, and the forgot request then sends it as
        // mphone.
        type(login, R.id.txtPassword, "0470555666");
        click(login, "doLogin");
        assertEquals("steps", awaitStarted(ActivateActivity.class).getStringExtra("type"));
        assertEquals(getString(R.string.txt_request_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("0470555666", last("forgot").get("mphone").getAsString());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txtEmail, "nobody@example.org");
        click(login, "doLogin");
        // An address the server does not know is answered with the txt_wrong_forgot toast.
        waitFor(() -> getString(R.string.txt_wrong_forgot).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void personalInfoStepsSavesProfileAndOpensPicture() {
        register("fien@example.org");
        Platform.Account acc = server.account("fien@example.org");
        UserData user = user();
        user.setState("info");
        saveUser(user);
        Robolectric.buildActivity(MainActivity.class).setup();
        PersonalInfoActivity info = follow(PersonalInfoActivity.class);
        fill(info, "Fien", "Claes", "Kerkstraat", "Utrecht", "0470111222");
        ((Spinner) info.findViewById(R.id.spinnerCountry)).setSelection(1);
        click(info, "doSave");
        // The steps flow moves on to the picture step, stores state "picture" and sends the street
        // both locally and to the server.
        assertEquals("steps", awaitStarted(PictureActivity.class).getStringExtra("type"));
        assertEquals("picture", user().getState());
        assertEquals("Kerkstraat", user().getStreet());
        assertEquals("Kerkstraat", acc.profile.get("street").getAsString());
        assertEquals("NL", acc.profile.get("country_iso").getAsString());
    }

    @Test
    public void personalInfoModesCheckTheirOwnRequiredFields() {
        register("gert@example.org");
        Platform.Account acc = server.account("gert@example.org");
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class,
                new Intent().putExtra("type", "steps")).setup().get();
        fill(info, "Gert", "Maes", "Dorp", "", "0470222333");
        // The count of updateProfile requests is taken before the save, so an unchanged count
        // proves that a save with a missing field sent nothing.
        int sent = server.received("updateProfile").size();
        click(info, "doSave");
        // An empty city is refused in steps mode with the txt_req_city toast.
        waitFor(() -> getString(R.string.txt_req_city).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, server.received("updateProfile").size());

        // The light flow needs no address or phone, and keeps the stored state.
        info = Robolectric.buildActivity(PersonalInfoActivity.class, new Intent().putExtra("type", "stepsLight")).setup().get();
        // The light mode accepts empty street, city and phone.
        fill(info, "Gert", "Maes", "", "", "");
        click(info, "doSave");
        assertEquals("stepsLight", awaitStarted(PictureActivity.class).getStringExtra("type"));
        assertEquals("Maes", acc.profile.get("name").getAsString());
        // The state stays "home", as it was before the light save.
        assertEquals("home", user().getState());
    }

    @Test
    public void profilePictureStoredAndEachModeGoesOn() {
        PictureActivity picture = Robolectric.buildActivity(PictureActivity.class, new Intent().putExtra("type", "steps")).setup().get();
        click(picture, "doTakePicture");
        Intent camera = nextStarted();
        // The camera is asked for through ACTION_IMAGE_CAPTURE. Its result returns an 800×600
        // bitmap in the "data" extra.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(picture).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
        click(picture, "doSave");
        assertEquals("steps", awaitStarted(MedicalActivity.class).getStringExtra("type"));
        // The picture is written to profile.png in the app's private imageDir, and that
        // directory's path is stored as the user's picture.
        File dir = app.getDir("imageDir", Context.MODE_PRIVATE), png = new File(dir, "profile.png");
        assertEquals(dir.getAbsolutePath(), user().getPicture());
        assertTrue(png.isFile());
        assertEquals("medical", user().getState());

        // Deleting the file first proves that the light save writes it again even though no photo
        // was taken.
        assertTrue(png.delete());  // no photo chosen: the angel is stored
        picture = Robolectric.buildActivity(PictureActivity.class, new Intent().putExtra("type", "stepsLight")).setup().get();
        click(picture, "doSave");
        // The light mode continues to the PIN screen in "code4Light" mode.
        assertEquals("code4Light", awaitStarted(CodeActivity.class).getStringExtra("type"));
        assertTrue(png.isFile());

        // Settings mode only finishes. It starts nothing and leaves the stored state "medical" as
        // it was.
        picture = Robolectric.buildActivity(PictureActivity.class, new Intent().putExtra("type", "settings")).setup().get();
        click(picture, "doSave");
        assertTrue(picture.isFinishing());
        assertNull(nextStarted());
        assertEquals("medical", user().getState());
    }

    @Test
    public void medicalInfoAndBloodTypeStoredInStepsAndSettings() {
        UserData user = user();
        user.setState("medical");
        saveUser(user);
        Robolectric.buildActivity(MainActivity.class).setup();
        MedicalActivity medical = follow(MedicalActivity.class);
        type(medical, R.id.txtMedical, "asthma");
        ((Spinner) medical.findViewById(R.id.blood_type)).setSelection(8);
        click(medical, "doSave");
        assertEquals("steps", awaitStarted(DoneActivity.class).getStringExtra("type"));
        // Saving in steps mode stores the text and the blood type and moves the state to "done".
        assertEquals("asthma O- done", user().getMedicalInfo() + " " + user().getBloodType() + " " + user().getState());

        medical = Robolectric.buildActivity(MedicalActivity.class, new Intent().putExtra("type", "settings")).setup().get();
        Spinner blood = medical.findViewById(R.id.blood_type);
        // Settings mode shows the stored blood type at position 8 again.
        assertEquals(8, blood.getSelectedItemPosition());
        blood.setSelection(0);
        click(medical, "doSave");
        assertTrue(medical.isFinishing());
        assertNull(nextStarted());
        // Position 0 stores an empty blood type, which shows as the double space between "asthma"
        // and "done".
        assertEquals("asthma  done", user().getMedicalInfo() + " " + user().getBloodType() + " " + user().getState());
    }

    @Test
    public void agreeLeadsToPinWithOrWithoutLinkedButton() {
        // Building AgreeActivity stores state "agree". With a button's minor, major and MAC,
        // agreeing leads to CodeActivity in "code1" mode with minor 7 and major 3 passed on.
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, new Intent().putExtra("type", "steps")
                .putExtra("minor", 7).putExtra("major", 3).putExtra("MAC", "AA:BB:CC:DD:EE:FF")).setup().get();
        assertEquals("agree", user().getState());
        click(agree, "doAgree");
        Intent code = awaitStarted(CodeActivity.class);
        assertEquals("code1 7 3", code.getStringExtra("type") + " " + code.getIntExtra("minor", 0) + " " + code.getIntExtra("major", 0));

        // Without a linked button, agreeing leads to "code4" instead.
        Robolectric.buildActivity(MainActivity.class).setup();  // state "agree", no button linked
        click(follow(AgreeActivity.class), "doAgree");
        assertEquals("code4", awaitStarted(CodeActivity.class).getStringExtra("type"));
    }

    @Test
    public void termsAndPrivacyOpenTheLegalPages() {
        click(Robolectric.buildActivity(AgreeActivity.class).setup().get(), "doTerms");
        TermsActivity terms = follow(TermsActivity.class);
        // The terms page loads a URL with type=eula_ami. The btn_secu button reloads it with
        // type=eula_secu at the end.
        assertTrue(legalUrl(terms).contains("&type=eula_ami&"));
        terms.findViewById(R.id.btn_secu).performClick();
        assertTrue(legalUrl(terms).endsWith("&type=eula_secu"));

        ActivateScreenActivity screen = Robolectric.buildActivity(ActivateScreenActivity.class).setup().get();
        TextView bottom = screen.findViewById(R.id.bottomText);
        Spanned text = (Spanned) bottom.getText();
        // Clicks only the clickable span whose text equals intro_activate_privacy, which must open
        // PrivacyActivity with type=privacy.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(getString(R.string.intro_activate_privacy)))
                span.onClick(bottom);
        assertTrue(legalUrl(follow(PrivacyActivity.class)).contains("&type=privacy&"));
    }

    @Test
    public void setPinThenChangeItAndWrongOldPinIsRefused() throws Exception {
        register("hanne@example.org");
        Platform.Account acc = server.account("hanne@example.org");
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, new Intent().putExtra("type", "code4")).setup().get();
        digits(code, "1234");
        assertEquals("steps", awaitStarted(ContactsActivity.class).getStringExtra("type"));
        String first = user().getPin();
        // The stored PIN is the AesEncryptor output for "1234" under PIN_KEY. The equality relies
        // on encryption giving the same output for the same key and text, and the server holds the
        // same value.
        assertEquals(new AesEncryptor(PIN_KEY).encrypt("1234"), first);
        assertEquals(first, acc.pin);
        assertEquals("agree", user().getState());

        code = Robolectric.buildActivity(CodeActivity.class, new Intent().putExtra("type", "code3")).setup().get();
        // In "code3" mode the first entry is the old PIN and the second is the new one. The change
        // to 5678 is saved on the server and locally.
        digits(code, "1234");
        digits(code, "5678");
        waitFor(() -> getString(R.string.txt_pin_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new AesEncryptor(PIN_KEY).encrypt("5678"), acc.pin);
        assertEquals(acc.pin, user().getPin());

        int sent = server.received("updateProfile").size();
        code = Robolectric.buildActivity(CodeActivity.class, new Intent().putExtra("type", "code3")).setup().get();
        // "1234" is no longer the current PIN, so the screen finishes without sending any
        // updateProfile request and the PIN stays unchanged.
        digits(code, "1234");
        assertTrue(code.isFinishing());
        assertEquals(sent, server.received("updateProfile").size());
        assertEquals(acc.pin, user().getPin());
    }

    @Test
    public void pinSetWithButtonStoresItAndLightFlowEndsAtHome() {
        register("ines@example.org");
        // "code1" mode also stores the button's minor 7 and major 3, sets listen "on" and leaves
        // the state at "agree".
        digits(Robolectric.buildActivity(CodeActivity.class, new Intent().putExtra("type", "code1")
                .putExtra("minor", 7).putExtra("major", 3)).setup().get(), "1111");
        awaitStarted(ContactsActivity.class);
        assertEquals("7 3 on agree", user().getMinor() + " " + user().getMajor() + " " + user().getListen() + " " + user().getState());

        // "code4Light" ends the light flow at HomeActivity with type "firstLight" and state
        // "home".
        digits(Robolectric.buildActivity(CodeActivity.class, new Intent().putExtra("type", "code4Light")).setup().get(), "2222");
        assertEquals("firstLight", awaitStarted(HomeActivity.class).getStringExtra("type"));
        assertEquals("home", user().getState());
    }

    /** The PIN pad's delete key takes the last digit back; with no PIN stored yet any PIN stops. */
    @Test
    public void pinDeleteKeyAndNoStoredPin() throws Exception {
        storePin("2468");
        // "249<68" enters 2, 4 and 9, deletes the 9 and then adds 6 and 8. That leaves 2468, the
        // stored PIN, so the result is "stopAlarm".
        assertEquals("stopAlarm", shadowOf(enterPin("249<68")).getResultIntent().getStringExtra("type"));
        UserData user = user();
        // An empty stored PIN makes any entry, here "0000", stop the alarm.
        user.setPin("");
        saveUser(user);
        assertEquals("stopAlarm", shadowOf(enterPin("0000")).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void pushTokenStoredAndSentAsDeviceToken() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's start of RegistrationIntentService is picked up, and the service is run
        // with that intent. Once it has run, the user's identifier must be non-empty.
        Robolectric.buildService(RegistrationIntentService.class, nextStartedService(RegistrationIntentService.class)).create().startCommand(0, 1);
        waitFor(() -> !user().getIdentifier().isEmpty());

        register("jan@example.org");
        Platform.Account acc = server.account("jan@example.org");
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class,
                new Intent().putExtra("type", "settings")).setup().get();
        type(info, R.id.txtCity, "Gent");
        click(info, "doSave");
        waitFor(info::isFinishing);
        // The settings save sends the stored identifier as the account's deviceToken together with
        // the changed city.
        assertEquals(user().getIdentifier(), acc.deviceToken);
        assertEquals("Gent", acc.profile.get("city").getAsString());
    }

    // ---- helpers

    private String getString(int id) {
        return app.getString(id);
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void fill(Activity info, String first, String last, String street, String city, String phone) {
        type(info, R.id.txtFirstName, first);
        type(info, R.id.txtName, last);
        type(info, R.id.txtStreet, street);
        // A postal code of "3500" is filled only when the street is non-empty, so a call with an
        // empty address also leaves the postal code empty.
        type(info, R.id.txtPostal, street.isEmpty() ? "" : "3500");
        type(info, R.id.txtCity, city);
        type(info, R.id.txtPhone, phone);
    }

    /** The intro page's text after the click (null: none) and its animations. */
    private static String pageAfter(Activity anim, String handler) {
        if (handler != null) click(anim, handler);
        idle(1);
        return ((TextView) anim.findViewById(R.id.text)).getText().toString();
    }

    /** The view of a screen that was left stays where it is while two seconds pass. */
    private static void assertStandsStill(Activity left, int id) {
        // The offset is read after one idle step. Then eight steps of 250 ms each, two seconds in
        // total, must leave it exactly equal, because the delta is 0.
        View view = left.findViewById(id);
        idle(1);
        float y = view.getTranslationY();
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals(y, view.getTranslationY(), 0);
        }
    }

    private static int dot(Activity activity, int id) {
        // getCreatedFromResId gives the resource id the indicator's drawable was loaded from, so
        // it can be compared with select_full or select_semi.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String dialogMessage(Dialog before) {
        // Waits for a latest dialog that differs from before. A null before accepts any dialog.
        // The cast then requires that dialog to be an android.app.AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        return String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    private static String legalUrl(Activity terms) {
        // Reads the last URL the terms WebView loaded.
        return shadowOf((WebView) terms.findViewById(R.id.terms_webview)).getLastLoadedUrl();
    }

    /** A PIN entered on the smart-alarm check (as HomeActivity opens it). */
    private static CodeActivity enterPin(String keys) {
        // Opens the PIN check in "codeSmartAlarm" mode with noSnooze set. The check must finish
        // with RESULT_OK before its result intent is returned.
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, new Intent().putExtra("type", "codeSmartAlarm")
                .putExtra("noSnooze", true)).setup().get();
        digits(code, keys);
        assertTrue(code.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        return code;
    }

    private void assertRegistered(Platform.Account acc, String first, String last) {
        UserData user = user();
        // The name, auth token and user id stored locally must match the server account, and the
        // application's authToken must be that same token.
        assertEquals(first + " " + last, user.getFirstName() + " " + user.getName());
        assertEquals(acc.authToken, user.getAuthToken());
        assertEquals(acc.id, user.getUserId());
        assertEquals(acc.authToken, app.authToken);
    }

    private static JsonObject last(String endpoint) {
        List<replacement.ReplacementServer.Req> all = server.received(endpoint);
        // Returns the body of the latest request to endpoint. With none recorded, size() - 1 is
        // -1, an index that List.get rejects.
        return all.get(all.size() - 1).body();
    }
}
