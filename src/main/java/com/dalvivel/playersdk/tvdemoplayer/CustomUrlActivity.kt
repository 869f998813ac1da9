/*
 * Lets the user type a custom asset URL, prefilled on each resume from this activity's private
 * preferences. Pressing Enter or the IME Done action saves the text under the same key, returns it
 * to the caller as the "url" extra with RESULT_OK, and finishes the activity.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

class CustomUrlActivity : Activity() {
    lateinit var editText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.custom_url_layout, null)
        setContentView(view)

        editText = view.findViewById(R.id.customUrlEditText)
        
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitResult()
            }
            // Returns false, so the editor still handles the action after the submit.
            false
        }
        editText.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only key-down submits; the matching key-up is not consumed and does not submit
                // again.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitResult()
                    return true
                }
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This is the same preference key that submitResult writes.
        val url = getPreferences(Context.MODE_PRIVATE).getString("custom_asset_url", "")
        editText.setText(url ?: "", TextView.BufferType.NORMAL)
        editText.requestFocus()
    }

    private fun submitResult() {
        val url = editText.text.toString()

        val preferences = getPreferences(Context.MODE_PRIVATE) ?: return
        val editor = preferences.edit()
        editor.putString("custom_asset_url", url)
        // commit writes synchronously, so the value is stored before finish runs.
        editor.commit()

        val intent = Intent()
        intent.putExtra("url", url)
        setResult(RESULT_OK, intent);
        finish()
    }
}
