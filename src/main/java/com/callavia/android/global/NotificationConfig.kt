package com.callavia.android.global

import com.callavia.android.models.Topic
import com.callavia.android.utilities.Configuration

/**
 * The push topics the app offers, from the configuration, and those the device is subscribed to.
 */
object NotificationConfig {
    private val subscribedTopics = mutableListOf<Topic>()

    fun getNotificationTopics(): List<Topic> = Configuration.getNotificationTopics()

    fun isSubscribed(topicId: String): Boolean = subscribedTopics.any { it.id.equals(topicId, ignoreCase = true) }

    fun addSubscribedTopic(topic: Topic) {
        if (subscribedTopics.none { it.id.equals(topic.id, ignoreCase = true) })
            subscribedTopics.add(topic)
    }
}
