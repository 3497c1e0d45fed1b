package com.callavia.android.utilities

import androidx.fragment.app.FragmentActivity
import com.callavia.android.dialogs.DialogSimpleMessage

/**
 * In-app prompts: the configuration ties a prompt to an action id (5 login, 6 purchase), and the
 * action shows it.
 */
object PromptSetup {
    /** Set once the reader has closed an article. */
    @JvmField
    var articleRead = false

    fun actionTriggered(actionId: Int, activity: FragmentActivity?) {
        val prompt = Configuration.getPrompts().firstOrNull { it.action_id == actionId } ?: return
        activity ?: return
        DialogSimpleMessage.create(prompt.title, prompt.message, null, activity.supportFragmentManager)
    }
}
