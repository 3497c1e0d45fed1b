/*
 * Turns each ArticleContent item into a row, with view types 0, 1 and 2 for headline, video and
 * body. Each holder is created with a bind lambda that captures the views made with it, so
 * onBindViewHolder only casts the holder and passes in the item. The body reads the text size from
 * the view model each time it binds.
 */
package com.callavia.android.articledetail.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleContent
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.viewholders.loadArticleHtml
import com.callavia.android.databinding.ItemArticleBodyBinding
import com.callavia.android.databinding.ItemArticleHeadlineBinding
import com.callavia.android.mediaplayer.VideoPlayer

/**
 * Lays out the article: headline, the video if there is one, and the body at the view model's
 * text size.
 */
class ArticleDetailAdapter(
    private val content: List<ArticleContent>,
    private val viewModel: ArticleDetailViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every holder this adapter creates is of this class, which the cast in onBindViewHolder
     * relies on.
     */
    private class Holder(view: android.view.View, val bind: (ArticleContent) -> Unit) : RecyclerView.ViewHolder(view)

    override fun getItemViewType(position: Int) = when (content[position]) {
        is ArticleContent.Headline -> 0
        is ArticleContent.Video -> 1
        is ArticleContent.Body -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> ItemArticleHeadlineBinding.inflate(inflater, parent, false).let { binding ->
                Holder(binding.root) { item ->
                    val article = (item as ArticleContent.Headline).article
                    binding.tvHeadline.text = article.title
                    binding.tvByline.text = article.byline
                }
            }
            // The video row is a VideoView made in code, as wide as the list and as tall as its
            // content.
            1 -> VideoView(parent.context).let { video ->
                video.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                Holder(video) { item -> VideoPlayer.play(video, (item as ArticleContent.Video).url) }
            }
            else -> ItemArticleBodyBinding.inflate(inflater, parent, false).let { binding ->
                Holder(binding.root) { item ->
                    binding.wvBody.settings.textZoom = viewModel.textSize.value ?: 100
                    loadArticleHtml(binding.wvBody, (item as ArticleContent.Body).article)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Holder).bind(content[position])
    }

    override fun getItemCount() = content.size
}
