package app.online.ui

import android.view.View

/** Takes a view's clicks so that they reach nothing underneath it. */
class NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
