/*
 * Base activity whose exitActivity goes back like the back key, then plays a slide-in-left,
 * slide-out-right transition.
 */
package com.sellavel.cpamibe.ui.common;

import android.os.Bundle;

import ezek.ui.BasicActivity;

public class CustomActivity extends BasicActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void exitActivity(){
		onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
