/*
 * Lists the activity lifecycle callbacks and onActivityResult, using the same signatures as
 * Activity.
 */
package com.velvonex.sdk.iapi.common;

import android.content.Intent;
import android.os.Bundle;

public interface IAppStatus {
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
