/*
 * Holds an anchor view, start and end margins and an enabled flag. The margins are boxed Integers,
 * so null is accepted.
 */
package quavero.keepscreenawake.listeners;

import android.view.View;

public final class ViewPosition {
	public final Integer startMargin;
	public final Integer endMargin;
	public final boolean enabled;
	public final View anchorView;

	public ViewPosition(View anchorView, Integer startMargin, Integer endMargin, boolean enabled) {
		this.anchorView = anchorView;
		this.startMargin = startMargin;
		this.endMargin = endMargin;
		this.enabled = enabled;
	}
}
