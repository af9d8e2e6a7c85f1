/*
 * Shows the setup screen, whose only wired control is a login button: a tap opens UserInfoActivity
 * when the static LoginModel.loginBoolean flag is set, and LoginActivity otherwise.
 */
package setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalsavan.imgtxt.R;

import login.LoginActivity;
import login.UserInfoActivity;
import login.model.LoginModel;

public class SetUpActivity extends Activity {

	/**
	 * 登录按钮
	 */
	private Button setuploing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_layout);

		setuploing = (Button) this.findViewById(R.id.setuploing);

		onbuttonclick onbclick = new onbuttonclick();

		setuploing.setOnClickListener(onbclick);

	}

	class onbuttonclick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.setuploing) {
				// The flag is read on each tap rather than in onCreate, so a login that completes
				// while this screen stays open changes where the next tap leads.
				if (LoginModel.loginBoolean) {
					Intent intent = new Intent();
					intent.setClass(SetUpActivity.this, UserInfoActivity.class);
					SetUpActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(SetUpActivity.this, LoginActivity.class);
					SetUpActivity.this.startActivity(intent);
				}
			}
		}
	}
}
