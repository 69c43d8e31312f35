/*
 * Turns the result code of a request to add the app's quick settings tile into feedback for the
 * user. A tile that was added, was already there or has a request still running gets a long toast,
 * and every other code opens the fragment's manual add dialog. The fragment is kept in a public
 * final field and used on each call.
 */
package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.R;

import android.app.StatusBarManager;
import android.widget.Toast;

import java.util.function.Consumer;

public final class TileAddResultConsumer implements Consumer<Integer> {
    public final MainFragment fragment;

    public TileAddResultConsumer(final MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each StatusBarManager constant == code test unboxes the Integer, so the code != null check
     * before it keeps a null result from throwing NullPointerException.
     */
    @Override
    public void accept(final Integer code) {
        final var fragment = this.fragment;
        // A null code, like any code not named below, goes to
        // the manual add dialog.
        /*
        * Result codes of a tile add request:
        * 2 - tile added
        * 1 - tile already added
        * 1001 - request in progress
        * Others - request failed
        */
        if (code != null && StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED == code) {
            // requireActivity throws IllegalStateException if the fragment is no longer attached
            // when the result arrives.
            Toast.makeText(fragment.requireActivity(), R.string.tile_added, Toast.LENGTH_LONG).show();
        } else if (code != null && StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED == code) {
            Toast.makeText(fragment.requireActivity(), R.string.tile_already_added, Toast.LENGTH_LONG).show();
        } else if (code != null && StatusBarManager.TILE_ADD_REQUEST_ERROR_REQUEST_IN_PROGRESS == code) {
            Toast.makeText(fragment.requireActivity(), R.string.request_in_progress, Toast.LENGTH_LONG).show();
        } else {
            // Fallback to manual tile addition
            fragment.showManualAddDialog();
        }
    }
}
