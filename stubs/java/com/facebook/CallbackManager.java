// Stand-in for the Facebook SDK's CallbackManager: the handle a LoginButton registers with. The stand-in's login
// opens no Facebook activity, so no activity result is ever its own and onActivityResult returns false.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
