// Stand-in for the Gigya SDK's GSPluginFragment: the plugin screen a plugin dialog shows (here the
// plain sign-in form of GSAPI.showPluginDialog); listeners receive it, the app calls nothing on it.
package com.gigya.socialize.android;

public class GSPluginFragment {

    GSPluginFragment() {
    }
}
