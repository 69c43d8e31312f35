package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.R;
import quavero.keepscreenawake.ServiceKeepScreenAwake;
import quavero.keepscreenawake.ServiceQuickSettingsTile;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

// One receiver for the main fragment, the keep-awake service and the quick settings tile;
// the kind selects which target is updated
public final class StateBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final ComponentCallbacks target;

    public StateBroadcastReceiver(final ComponentCallbacks target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    /* Overrides */

    @Override
    public final void onReceive(final Context context, final Intent intent) {
		// A null intent gives a null action. Each check calls equals on the literal, so null
		// matches nothing and kinds 0 and 1 do nothing.
		final var action = intent == null ? null : intent.getAction();
		// Routes a broadcast to the stored target, cast according to kind. Kind 0 treats it as
		// MainFragment and sets start_switch checked on "started" and unchecked on "stopped",
		// ignoring other actions. Kind 1 stops ServiceKeepScreenAwake on screen-off. Any other
		// kind refreshes the ServiceQuickSettingsTile for every broadcast, whatever its action. A
		// target that does not match its kind fails the cast.
		switch (this.kind) {
			case 0: {
                final var fragment = (MainFragment) this.target;

				// Programmatically active switch
				if ("started".equals(action)) {
					// The fragment may have no view, for example after its view is destroyed. In
					// that case, or when the switch is not found, nothing is changed.
					final var view = fragment.getView();
					if (view != null) {
						final SwitchCompat startSwitch = view.findViewById(R.id.start_switch);
						if (startSwitch != null) {
							startSwitch.setChecked(true);
						}
					}
				}
				// Programmatically disable switch
				else if ("stopped".equals(action)) {
					final var view = fragment.getView();
					if (view != null) {
						final SwitchCompat startSwitch = view.findViewById(R.id.start_switch);
						if (startSwitch != null) {
							startSwitch.setChecked(false);
						}
					}
				}
                break;
			}
			case 1: {
				if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    final var service = (ServiceKeepScreenAwake) this.target;
					service.stopSelf();
				}
                break;
			}
			default: {
                final var tile = (ServiceQuickSettingsTile) this.target;
				tile.refreshTile();
                break;
			}
		}
    }
}
