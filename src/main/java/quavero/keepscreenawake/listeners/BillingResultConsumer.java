package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.R;

import android.widget.Toast;

import java.util.function.Consumer;

public final class BillingResultConsumer implements Consumer {
    public final MainFragment fragment;

    public BillingResultConsumer(final MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(final Object codeObj) {
        final var fragment = this.fragment;
        // Raw Consumer: a non-Integer argument throws ClassCastException here, while null goes to
        // the manual add dialog.
        final Integer code = (Integer) codeObj;
        /*
        * Result codes of a tile add request:
        * 2 - tile added
        * 1 - tile already added
        * 1001 - request in progress
        * Others - request failed
        */
        if (code != null && 2 == code) {
            // requireActivity throws IllegalStateException if the fragment is no longer attached
            // when the result arrives.
            Toast.makeText(fragment.requireActivity(), R.string.tile_added, Toast.LENGTH_LONG).show();
        } else if (code != null && 1 == code) {
            Toast.makeText(fragment.requireActivity(), R.string.tile_already_added, Toast.LENGTH_LONG).show();
        } else if (code != null && 1001 == code) {
            Toast.makeText(fragment.requireActivity(), R.string.request_in_progress, Toast.LENGTH_LONG).show();
        } else {
            // Fallback to manual tile addition
            fragment.showManualAddDialog();
        }
    }
}
