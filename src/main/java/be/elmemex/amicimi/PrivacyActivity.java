package be.elmemex.amicimi;

import android.os.Bundle;

/** The privacy policy: TermsActivity's legal page with type "privacy", with or without extras. */
public class PrivacyActivity extends TermsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("type", "privacy");
        super.onCreate(savedInstanceState);
    }
}
