/*
 * Builds a long-duration toast from the custom_toast layout, sizes its text from ParamGlobal
 * screen values, and shows it. The last toast is kept in a static field so destroyToast can cancel
 * it later.
 */
package global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsavan.imgtxt.R;

public class CustomToast {
	
	private static Toast toastStart;
	
	public static void initToast(Context context,String content,int position){
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_toast,
				null);
		TextView text = (TextView) layout
				.findViewById(R.id.custom_toast_text);
		text.setText(content);
		// PHONEWIDTH stays 0 until some code assigns it, so the text width is 0 before that.
		text.setWidth(ParamGlobal.PHONEWIDTH);
		// The integer division runs first, so a TAB_HEIGHT of 100 gives a text height of 80.
		text.setHeight(Math.round(4*ParamGlobal.TAB_HEIGHT/5));
		toastStart = new Toast(context);
		toastStart.setGravity(position, 0, 0);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(layout);
		toastStart.show();
	}

	public static void destroyToast(){
		// The null check means repeat calls do nothing, and clearing the field drops the reference
		// to the cancelled toast.
		if(toastStart != null){
			toastStart.cancel();
			toastStart = null;
		}
	}
	
}
