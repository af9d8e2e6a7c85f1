// Stand-in for the Weibo SDK's logout button: a plain Button.
package com.weibo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LogoutButton extends Button {
	public LogoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
