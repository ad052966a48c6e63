package com.norvevia.laterceracom.Activities;

import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;

public class FullscreenPaperPageView extends LTActivity {

    @Override
    public void onBackPressed() {
        // Leaving plays the same transition3/transition4 pair as the other screens.
        super.onBackPressed();
        overridePendingTransition(R.anim.transition3, R.anim.transition4);
    }
}
