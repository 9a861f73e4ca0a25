/*
 * Base for dialog fragments that gives each view lifetime its own Realm and a subscription
 * container: the Realm opens in onCreateView and closes, with the subscriptions cleared, in
 * onDestroyView.
 */
package org.caltevik.traillink.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

abstract class BaseDialogFragment : DialogFragment() {

    protected var observers = CompositeDisposable()
    protected lateinit var realm: Realm

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        realm = Realm.getDefaultInstance()
        // Subclasses must call super before using realm; if this call is skipped, realm.close() in
        // onDestroyView throws because the lateinit was never set.
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes current subscriptions but leaves the container usable, so a recreated
        // view can add to it again.
        observers.clear()
        realm.close()
    }

}
