/*
 * Shows a full-screen carousel of four info pages in a ViewPager, with four indicator images that
 * follow the selected page. The adapter inflates each page's layout from the InfoPage enum. When
 * it inflates the fourth page it keeps that page's e-mail field, which sendEmail posts to the
 * backend on a worker thread before showing a result dialog on the UI thread. Other handlers open
 * the website in a browser or start VideoViewActivity.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import be.elmemex.amicimi.utils.AppUtils;

import com.github.kevinsawicki.http.HttpRequest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class IntroInfoActivity extends Activity {

    /**
     * Assigned only when the adapter inflates the fourth page; sendEmail reads it from a worker
     * thread.
     */
    EditText emailField;
    AmicimiApplication app;
    String websiteUrl;

    ImageView pageOne, pageTwo, pageThree, pageFour;

    /**
     * Lets the worker thread in sendEmail post its dialogs to the UI thread.
     */
    private IntroInfoActivity activity;
    /**
     * Static so that the dialog builders inside the worker thread's runnables and the pager
     * adapter can reach the activity as a Context.
     */
    public static Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro_info);

        //setup view page for images
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new InfoPagerAdapter(activityContext));

        pageOne = (ImageView) findViewById(R.id.page_one);
        pageTwo = (ImageView) findViewById(R.id.page_two);
        pageThree = (ImageView) findViewById(R.id.page_three);
        pageFour = (ImageView) findViewById(R.id.page_four);

        // The first indicator is filled by hand, since no page change has been reported yet when
        // the activity opens.
        pageOne.setImageResource(R.drawable.select_full);
        activity = this;

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int currentPage) {

                pageOne.setImageResource(R.drawable.select_semi);
                pageTwo.setImageResource(R.drawable.select_semi);
                pageThree.setImageResource(R.drawable.select_semi);
                pageFour.setImageResource(R.drawable.select_semi);

                switch (currentPage) {
                    case 0:
                        pageOne.setImageResource(R.drawable.select_full);
                        break;

                    case 1:
                        pageTwo.setImageResource(R.drawable.select_full);
                        break;

                    case 2:
                        pageThree.setImageResource(R.drawable.select_full);
                        break;

                    case 3:
                        pageFour.setImageResource(R.drawable.select_full);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });

    }

    public void openWebsite(View v) {
        app = (AmicimiApplication)getApplication();

        // The partner link is used only when debugFlag is set and appName matches; every other
        // case opens the default site.
        if (AmicimiApplication.debugFlag && AmicimiApplication.appName.equals("valomi"))
            websiteUrl = "http://www.partner-two.example";
        else
            websiteUrl = "https://www.app-home.example";

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
        startActivity(browserIntent);
    }

    public void playVideo(View v){
        Timber.d("video", "play");
        Intent intent = new Intent(this, VideoViewActivity.class);
        startActivity(intent);
    }

    /**
     * Builds JSON with the typed address and the full locale, and sends it in a part named "body"
     * to the API base URL plus "infoRequest". HTTP 200 shows the "sent" dialog, and any other
     * status logs the body and shows the generic error. Both dialogs cannot be cancelled, and
     * their OK button only dismisses them. Exceptions are only logged and show no dialog.
     */
    public void sendEmail(View v){
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("email_address", emailField.getText());
                        // The locale's underscore is turned into a hyphen, for example "nl_BE"
                        // becomes "nl-BE".
                        json.put("language", Locale.getDefault().toString().replace("_", "-"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    HttpRequest request = HttpRequest.get(AppUtils.getApiBaseUrl() + "infoRequest");
                    request.part("body", json.toString());

                    if (request.ok()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(IntroInfoActivity.activityContext);
                                builder.setMessage(R.string.txt_sent)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                    } else {
                        Timber.d("error", request.body());

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(IntroInfoActivity.activityContext);
                                builder.setMessage(R.string.txt_something_went_wrong)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                    }

                } catch (Exception e) {
                    Timber.d("Info error", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The order of the constants maps pager positions to layouts: position 0 is ONE, and so on up
     * to position 3, FOUR.
     */
    public enum  InfoPage {
        ONE(1,R.layout.view_amicimi_one), TWO(2,R.layout.view_amicimi_two),
        THREE(3,R.layout.view_amicimi_three), FOUR(4,R.layout.view_amicimi_four);

        private int number;
        private int layoutId;

        InfoPage(int number, int layoutId){
            this.number = number;
            this.layoutId = layoutId;
        }

        public int getLayoutId(){
            return layoutId;
        }
    }

    /**
     * Each page is a freshly inflated view that doubles as its own key. That is why
     * isViewFromObject compares identities and destroyItem removes that same view from the
     * container.
     */
    public class InfoPagerAdapter extends PagerAdapter{

        private Context context;

        public InfoPagerAdapter(Context ctx){
            context = ctx;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The position indexes the enum directly, and getCount returns the enum size, so
            // positions stay between 0 and 3.
            InfoPage page = InfoPage.values() [position];
            LayoutInflater inflater = LayoutInflater.from(context);

            ViewGroup layout = (ViewGroup) inflater.inflate(
                    page.getLayoutId(),container, false);
            container.addView(layout);

            // Because pages can be destroyed and inflated again, emailField always points to the
            // most recently inflated copy of the fourth page.
            if (page.getLayoutId() == R.layout.view_amicimi_four && this != null){
                emailField = (EditText)layout.findViewById(R.id.txtEmail);
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return InfoPage.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
