/*
 * Dialog with a title, a length-limited text field, and close and enter buttons. Clicks on either
 * button or on the field all go to a single DialogListener. onCreate reads titleStr, lengths and
 * the listener once, when it builds the views, so callers set them before the dialog is first
 * shown. While the user types, a key listener shows a toast once the text reaches the limit and
 * consumes the release of the enter key.
 */
package global;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsavan.imgtxt.R;

public class mySelectDialog extends Dialog implements android.view.View.OnClickListener,View.OnKeyListener {

	public Button closeBtn;
	public Button enterBtn;
	private String titleStr;
	private String contentStr;
	private TextView txt;
	public EditText text_label;
	private DialogListener mDialogListener;
	/**
	 * Maximum character count, 50 by default; onCreate reads it into the input filter.
	 */
	public int lengths = 50;
	
	public mySelectDialog(Context context) {
		super(context);
	}
	public mySelectDialog(Context context, int theme) {
		super(context, theme);
	}

	public interface DialogListener {
		public void onDialogClick(View view);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.my_dialogs);
		txt = (TextView)findViewById(R.id.tiele_name);
		closeBtn = (Button)findViewById(R.id.clos_button);
		enterBtn = (Button)findViewById(R.id.enter_button);
		text_label = (EditText)findViewById(R.id.text_label);
		txt.setText(titleStr);
		// The filter is built once here, so a setMaxLengths call made after creation does not
		// change the field's limit.
		InputFilter[] filters = { new InputFilter.LengthFilter(lengths) };
		text_label.setFilters(filters);
		closeBtn.setOnClickListener(this);
		enterBtn.setOnClickListener(this);
		text_label.setOnClickListener(this);
		setOnDialogClick(mDialogListener);
		text_label.setFocusable(true);
		text_label.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the release of the enter key is consumed by returning true; every other key
				// event returns false and continues normally.
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
					
					return true;
				}else{
					// The toast appears on each key event once the text length has reached the
					// limit.
					if(text_label.length() >= lengths){
						Toast.makeText(getContext(), "超过最大限制字符"+lengths, Toast.LENGTH_SHORT).show();;
					}
				}
				
				return false;
			}
		});
	}
	
	public void setTitles(String str){
		this.titleStr = str;	
	}
	
	public void setMaxLengths(int num){
		// Zero is ignored and keeps the current limit; any other value, even a negative one, is
		// stored.
		if(num != 0)
			this.lengths = num;
	}

	public void setOnDialogClick(DialogListener listener) {
		// A null listener leaves the previously stored listener in place.
		if (listener != null) {
			this.mDialogListener = listener;
		}
	}
	@Override
	public void onClick(View v) {
		// Passes the clicked view along, so the listener can tell the close button, the enter
		// button and the text field apart by id.
		this.mDialogListener.onDialogClick(v);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		return false;
	}

}
