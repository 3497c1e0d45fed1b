/*
 * Lists the configured push topics with one switch per row, each switch starting from
 * NotificationConfig's in-memory subscribed list. A toggle sends subscribe or unsubscribe for the
 * stored Firebase token and the topic id. Only a success updates the local list and sends an
 * analytics event, tagged profile or onboarding by the constructor flag. A failure shows a toast
 * and rebinds the row, which returns the switch to the stored state.
 */
package com.callavia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.callavia.android.databinding.ItemNotificationBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.global.NotificationConfig;
import com.callavia.android.models.Topic;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AnalyticsCollector;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * One row per configured push topic with its subscribed state; a toggle subscribes or
 * unsubscribes the device's token on the server.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Holder> {
    private final Context context;
    private final boolean isFromProfile;
    /**
     * The topics are read once, when the adapter is built, so later configuration changes show
     * only in a new adapter.
     */
    private final List<Topic> topics = NotificationConfig.INSTANCE.getNotificationTopics();

    public NotificationAdapter(Context context, boolean isFromProfile) {
        this.context = context;
        this.isFromProfile = isFromProfile;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(ItemNotificationBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Topic topic = topics.get(position);
        holder.binding.tvTopicName.setText(topic.getName());
        // The listener is cleared before setChecked, so setting a recycled row's state doesn't
        // send a request for whichever topic the row showed before.
        holder.binding.swTopic.setOnCheckedChangeListener(null);
        holder.binding.swTopic.setChecked(NotificationConfig.INSTANCE.isSubscribed(topic.getId()));
        holder.binding.swTopic.setOnCheckedChangeListener((button, checked) -> {
            // checked is the switch's new state, so turning a switch on sends subscribe.
            String action = checked ? "subscribe" : "unsubscribe";
            APIService.subscribeUnSubscribeTopics(action, Prefs.getFirebaseToken(), topic.getId(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (checked)
                        NotificationConfig.INSTANCE.addSubscribedTopic(topic);
                    else
                        NotificationConfig.INSTANCE.removeSubscribedTopic(topic.getId());
                    AnalyticsCollector.sendGoogleEvent(isFromProfile ? "profile" : "onboarding", action, topic.getId());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(context, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    // NotificationConfig was left unchanged, so rebinding resets the switch to its
                    // state before the toggle.
                    notifyItemChanged(holder.getBindingAdapterPosition());
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ItemNotificationBinding binding;

        Holder(ItemNotificationBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
