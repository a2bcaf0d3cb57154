// Stand-in for Google+ Person: getId, getImage (getUrl), getName (getFamilyName, getGivenName), made from a signed-in
// GoogleSignInAccount stand-in.
package com.google.android.gms.plus.model.people;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Person {
    private final GoogleSignInAccount acct;

    public Person(GoogleSignInAccount acct) { this.acct = acct; }

    public String getId() { return acct.id; }
    public Image getImage() { return new Image(); }
    public Name getName() { return new Name(); }

    public final class Image { public String getUrl() { return acct.photoUrl; } }

    public final class Name {
        public String getFamilyName() { return acct.familyName; }
        public String getGivenName() { return acct.givenName; }
    }
}
