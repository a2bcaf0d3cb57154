package be.elmemex.amicimi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

import java.util.Locale;

/**
 * Shows a legal document in a WebView. The "type" extra picks the first document, and two buttons
 * switch to fixed documents.
 */
public class TermsActivity  extends Activity {

    private WebView webView;
    UserData userInfo;
    boolean accepted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accepted = false;

        userInfo = AlarmDatabase.getInstance().getUserData();

        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_terms);

        // The activity must be started with extras; getExtras returns null when there are none.
        Bundle bundle = getIntent().getExtras();
        String type = bundle.getString("type");

        // Not cancelable and closed only in onPageFinished, so input stays blocked until the first
        // page finishes loading.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.txt_loading));
        progressDialog.setMessage(getResources().getString(R.string.txt_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        webView = (WebView) findViewById( R.id.terms_webview );
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                progressDialog.dismiss();

            }
        });

        // Dutch is the default. A French device language switches to "fr", and any other language
        // (e.g. "de") keeps "nl".
        String url = "https://legal.example/legal/legal.php?language=nl&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                + "&type=" + type + "&client=" +  getApplicationContext().getPackageName();


        // Builds the same string as the default above.
        if(Locale.getDefault().getLanguage().equals(new Locale("nl").getLanguage())) {
            url = "https://legal.example/legal/legal.php?language=nl&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                    + "&type=" + type + "&client=" + this.getApplicationContext().getPackageName();
        }

        if(Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage())) {
            url =  "https://legal.example/legal/legal.php?language=fr&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                    + "&type=" + type + "&client=" +  this.getApplicationContext().getPackageName();
        }

        webView.loadUrl(url);

        Button amiButton = (Button)findViewById(R.id.btn_ami);
        Button secuButton = (Button)findViewById(R.id.btn_secu);

        amiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String documentUrl = "https://legal.example/legal/legal.php?language=nl&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                        + "&type=eula_ami&client=" +  getApplicationContext().getPackageName();

                if(Locale.getDefault().getLanguage().equals(new Locale("nl").getLanguage())) {
                    documentUrl = "https://legal.example/legal/legal.php?language=nl&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                            + "&type=eula_ami&client=" +  getApplicationContext().getPackageName();
                }

                if(Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage())) {
                    documentUrl =  "https://legal.example/legal/legal.php?language=fr&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                            + "&type=eula_ami&client=" +  getApplicationContext().getPackageName();
                }

                webView.loadUrl(documentUrl);
            }
        });

        secuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two document URLs, this one carries no "client" parameter.
                String documentUrl = "https://legal.example/legal/legal.php?language=nl&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                        + "&type=eula_secu";

                if(Locale.getDefault().getLanguage().equals(new Locale("nl").getLanguage())) {
                    documentUrl = "https://legal.example/legal/legal.php?language=nl&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                            + "&type=eula_secu";
                }

                if(Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage())) {
                    documentUrl =  "https://legal.example/legal/legal.php?language=fr&country=" + userInfo.getCountry() + "&user_id=" + userInfo.getUserId()
                            + "&type=eula_secu";
                }

                webView.loadUrl(documentUrl);
            }
        });


    }


}
