/*
 * Shows the sign gift layout; getBack closes the screen by calling finish.
 */
package com.evnerel.edu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SignGiftActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_gift);
    }

    public void getBack(View view) {
        finish();
    }
}
