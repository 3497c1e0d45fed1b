package com.callavia.android.global

import com.callavia.android.models.Topic
import com.callavia.android.utilities.AccessControl
import com.callavia.android.utilities.Configuration

/**
 * The push topics the app offers, from the configuration, and those the device is subscribed to.
 */
object NotificationConfig {
    private val subscribedTopics = mutableListOf<Topic>()

    fun getNotificationTopics(): List<Topic> = Configuration.getNotificationTopics()

    fun isSubscribed(topicId: String): Boolean = subscribedTopics.any { it.id.equals(topicId, ignoreCase = true) }

    fun addSubscribedTopic(topic: Topic) {
        if (!isSubscribed(topic.id))
            subscribedTopics.add(topic)
    }

    fun removeSubscribedTopic(topicId: String) {
        subscribedTopics.removeAll { it.id.equals(topicId, ignoreCase = true) }
    }

    /** True when topics are configured and every one needs a subscription the reader lacks. */
    fun hasOnlyHigherSegmentTopics(): Boolean {
        val topics = getNotificationTopics()
        return topics.isNotEmpty() && !AccessControl.isSubscriber() && topics.all { it.isForSubscribers }
    }
}
