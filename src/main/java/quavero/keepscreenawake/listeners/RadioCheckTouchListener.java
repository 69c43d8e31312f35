package quavero.keepscreenawake.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

/** Checks a RadioButton when it is touched by the user */
public final class RadioCheckTouchListener implements View.OnTouchListener {
	public final RadioButton radioButton;

	public RadioCheckTouchListener(final RadioButton radioButton) {
		this.radioButton = radioButton;
	}

	/* Overrides */

	@Override
	public final boolean onTouch(final View view, final MotionEvent motionEvent) {
		// Runs for every touch event, down and up alike; returning false lets the button's own
		// click handling still run.
		final var button = this.radioButton;
		
		// If not checked already, check it
		if (!button.isChecked()) {
			button.setChecked(true);
		}
		return false; // Don't consume the touch event here
	}
}
