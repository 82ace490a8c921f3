/*
 * Detects the soft keyboard through measurement: each onMeasure compares the height it is offered
 * with the window's visible display frame and treats a gap over 10 pixels as a shown keyboard.
 * preStatus keeps the last state so the listener hears only changes, show with the gap as height
 * and hide once it drops back. The context must be an Activity because it is cast to reach the
 * window.
 */
package jp.co.obraria.appli.android.als;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutEx extends LinearLayout {
	private boolean			  	 preStatus = false;
	private SoftwareKeyboardListener listener;

	public interface SoftwareKeyboardListener {
		void onShowSoftwareKeyboard(int height);
		void onHideSoftwareKeyboard();
	}

	public LinearLayoutEx(Context context) {
		super(context);
	}
	
	public void setListener(SoftwareKeyboardListener listener) {
		this.listener = listener;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Activity activity = (Activity)getContext();
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int keyboardHeight = View.MeasureSpec.getSize(heightMeasureSpec) - (rect.bottom-rect.top);
        if(listener != null) {
        	if (keyboardHeight <= 10 && preStatus) {
        		listener.onHideSoftwareKeyboard();
        	} else if(keyboardHeight > 10 && !preStatus) {
        		listener.onShowSoftwareKeyboard(keyboardHeight);
        	}
        }
        // Updated even with no listener, so a listener set later hears only the next change.
        preStatus = (keyboardHeight <= 10) ? false : true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
