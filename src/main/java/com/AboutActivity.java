/*
 * Shows the version name from ParamGlobal.versionName and closes itself when its back button is
 * pressed.
 */
package com;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalsavan.imgtxt.R;

import global.ParamGlobal;

/**
 * "关于"界面的类
 */
public class AboutActivity extends Activity implements
		android.view.View.OnClickListener {
	ImageButton backButton;// 返回按钮
	TextView textView;// 版本号

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, because Android refuses
		// it once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		backButton = (ImageButton) findViewById(R.id.about_back_btn);
		backButton.setOnClickListener(this);
		textView = (TextView) findViewById(R.id.version_num);
		textView.setText(ParamGlobal.versionName);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.about_back_btn) {
			finish();
		}
	}
}
