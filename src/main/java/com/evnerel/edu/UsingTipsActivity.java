/*
 * Shows the usage tips layout and closes the screen when its back control calls getBack.
 */
package com.evnerel.edu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UsingTipsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.using_tips);
	}
	
	public void getBack(View view) {
		finish();
	}
}
