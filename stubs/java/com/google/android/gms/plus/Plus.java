// Stand-in for Google+ `Plus`: PeopleApi, whose getCurrentPerson(client) answers the person of the account set with
// GoogleSignInAccount.setSignedIn, or null when none is signed in.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final People PeopleApi = new People();

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            GoogleSignInAccount acct = GoogleSignInAccount.getSignedIn();
            return acct == null ? null : new Person(acct);
        }
    }
}
