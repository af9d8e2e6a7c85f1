// Stand-in for the Weibo SDK's LoginButton: a plain Button that keeps the activity it serves.
package com.weibo.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
	private Activity currentActivity;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
}
