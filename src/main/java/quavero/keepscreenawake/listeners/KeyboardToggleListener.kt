/*
 * When the infinite option is checked, unchecks the timed radio button, takes focus from the time
 * field and hides the soft keyboard using the clicked button's window token.
 */
package quavero.keepscreenawake.listeners

import android.content.Context
import android.content.ContextWrapper
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton

class KeyboardToggleListener(
    private val radioButton: RadioButton,
    private val editText: EditText,
    private val context: ContextWrapper
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(v: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // The timed button's own listener then sees false and does nothing, so the two
            // listeners do not loop.
            radioButton.isChecked = false
            editText.clearFocus()
            val service = context.getSystemService(Context.INPUT_METHOD_SERVICE)
            // as? yields null when the service is not an InputMethodManager, and hiding is then
            // skipped.
            val imm = service as? InputMethodManager
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }
}
