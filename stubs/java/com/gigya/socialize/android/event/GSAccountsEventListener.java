// Stand-in for the Gigya SDK's GSAccountsEventListener: told when a user logs in or out.
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

public interface GSAccountsEventListener {
    void onLogin(GSObject user, Object context);

    void onLogout(Object context);
}
