/*
 * Shows one article and tracks how far it is read. onCreate picks a theme, counts the view toward
 * interstitial ads and asks ArticleDetailViewModel to load the article whose id comes from the
 * intent. The view model's LiveData then drives the screen: the article observer sends analytics,
 * saves history, sets the bookmark icon and checks access, and the contents observer builds the
 * list and a scroll listener. The two completion flags are shared by that scroll listener and
 * onBackPressed. The home button sends a "close_all_articles" Event, and onMessageEvent answers
 * that event by finishing.
 */
package com.callavia.android.activities

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import com.chartbeat.androidsdk.Tracker
import com.segment.analytics.kotlin.core.compat.Builders
import com.callavia.android.R
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.adapters.ArticleDetailAdapter
import com.callavia.android.databinding.ActionbarArticleBinding
import com.callavia.android.databinding.ActivityArticleDetailBinding
import com.callavia.android.db.Prefs
import com.callavia.android.global.AppConfiguration
import com.callavia.android.mediaplayer.AudioNotification
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.models.Article
import com.callavia.android.utilities.AccessControl
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.AppController
import com.callavia.android.utilities.Configuration
import com.callavia.android.utilities.DbUtil
import com.callavia.android.utilities.Event
import com.callavia.android.utilities.Paywall
import com.callavia.android.utilities.PromptSetup
import com.callavia.android.utilities.Utility
import com.callavia.android.utilities.showBannerAd
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * With a base class given here, Hilt generates Hilt_ArticleDetailActivity as a subclass of
 * BaseActivity, so this activity still inherits from BaseActivity.
 */
@AndroidEntryPoint(BaseActivity::class)
class ArticleDetailActivity : Hilt_ArticleDetailActivity() {
    lateinit var binding: ActivityArticleDetailBinding
    /**
     * Stays null until the first contents arrive, which is why onStart uses a safe call.
     */
    private var adapter: ArticleDetailAdapter? = null
    private val viewModel: ArticleDetailViewModel by viewModels()
    /**
     * These one-shot flags are plain fields, so they start false again whenever the activity is
     * recreated.
     */
    private var completed15Percent = false
    private var completed51Percent = false
    private lateinit var actionBarBinding: ActionbarArticleBinding
    
    companion object {
        /**
         * Intent extra keys. WHERE_FROM and POSITION are only passed on to analytics.
         */
        const val ARTICLE_ID = "articleId"
        const val WHERE_FROM = "whereFrom"
        const val POSITION = "position"
    }
    
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView, so the inflated views pick up the serif or
        // default article theme.
        setTheme(
            if (Configuration.isSerifFont()) R.style.Theme_ArticleThemeSerif
            else R.style.Theme_ArticleTheme
        )
        
        binding = ActivityArticleDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        showInterstitialIfNeeded()
        
        // Load article
        val id = intent.getStringExtra(ARTICLE_ID) ?: ""

        // A missing id extra is passed on as an empty string rather than stopping the load.
        viewModel.loadArticle(id)
        
        // This must run before setObservers, because updateBookmark reads the lateinit
        // actionBarBinding that this call sets.
        setupActionBar()
        setObservers()
        
        AudioNotification.dismissNotification(this)
        // Matched by unregister in onDestroy. Without registering, onMessageEvent would never be
        // called.
        EventBus.getDefault().register(this)
    }
    
    private fun setObservers() {

        viewModel.isLoading.observe(this) { isLoading ->
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
        
        // Null values are skipped. After the toast, consumeError is called so the view model can
        // drop the message.
        viewModel.errorMessage.observe(this) { error ->
            error?.let {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                viewModel.consumeError()
            }
        }
        
        // A new observer receives the current value, so a recreated activity sends the article
        // event and saves history again.
        viewModel.article.observe(this) { article ->
                AnalyticsCollector.sendArticleEvent(
                    this,
                    article,
                    intent.getStringExtra(WHERE_FROM),
                    intent.getIntExtra(POSITION, 0)
                )
                
                DbUtil.saveArticleHistory(article)
                
                if (article.isImageCollection) {
                    binding.root.setBackgroundColor(Configuration.getCollectionBgColor())
                }
                
                updateBookmark(article)
                verifyAccess(article)
            }

        viewModel.articleContents.observe(this) { content ->
            val layoutManager = LinearLayoutManager(this)
            binding.rvContent.layoutManager = layoutManager
            // Keeps up to 100 off-screen rows built, so scrolling back does not rebind them.
            binding.rvContent.setItemViewCacheSize(100)

            // Each contents emission replaces the adapter and adds another scroll listener. The
            // flags stop either event from firing twice.
            adapter = ArticleDetailAdapter(content, viewModel)
            binding.rvContent.adapter = adapter

            val vto = binding.rvContent.viewTreeObserver

            vto.addOnScrollChangedListener {
                val visibleLastPosition = layoutManager.findLastVisibleItemPosition()
                // Integer percentage of the list reached, from the zero-based last visible index:
                // with 20 items, index 3 gives 15 and index 4 gives 20. The last item gives 95,
                // never 100, and when nothing is visible the index is -1, so the value is
                // negative. An empty list counts as one item, so nothing is divided by zero.
                val percent = visibleLastPosition * 100 / content.size.coerceAtLeast(1)
                if (percent > 15 && !completed15Percent) {
                    trackViewing("Product Added")
                    completed15Percent = true
                }
                // Unlike the strict 15 check, this is inclusive. With 20 items, index 10 gives 50
                // and does not fire, while index 11 gives 55 and does.
                if (percent >= 51 && !completed51Percent) {
                    trackViewing("Order Completed")
                    completed51Percent = true
                }
            }
        }
    }
    
    /**
     * Called from the article observer and from onStart, so access is checked again each time the
     * activity returns to the foreground.
     */
    private fun verifyAccess(article: Article) {
        val result = AccessControl.verifyArticle(article)
        if (!result.access) {
            Paywall.showPaywall(binding.clRestricted.root, result, article.id)
        } else {
            binding.clRestricted.root.visibility = View.GONE
            
            // A meter message is shown only when its first part is non-empty, even though access
            // is granted.
            if (!result.message.first.isNullOrEmpty()) {
                Paywall.showMeterMessage(binding.clRestricted.root, result)
            }
            
            // The banner ad is only loaded on the granted path.
            binding.includeAd.showBannerAd(AppConfiguration.bannerAdUnit)
        }
    }
    
    /**
     * Does nothing when the site model turns these events off or no article is loaded yet. The
     * fields are the article's own values plus fixed constants, with the session id as cart_id.
     */
    private fun trackViewing(event: String) {
        if (Configuration.getSiteExpModel().nativeArticleShoppingCartEvent) {
            val article = viewModel.article.value ?: return
            AnalyticsCollector.sendSegmentEvent(event, Builders.buildJsonObject { o ->
                o.put("product_id", article.id)
                    .put("name", article.title)
                    .put("url", article.url)
                    .put("position", intent.getIntExtra(POSITION, 0))
                    .put("image_url", article.previewImage)
                    .put("quantity", 0)
                    .put("category", "editorial")
                    .put("price", 0.01)
                    .put("brand", article.source)
                    .put("currency", "")
                    .put("cart_id", AppController.getSessionId())
            })
        }
    }
    
    private fun setupActionBar() {
        supportActionBar?.apply {
            setBackgroundDrawable(ColorDrawable(Configuration.getNavBarColor()))
            setDisplayShowTitleEnabled(false)
            setCustomView(R.layout.actionbar_article)
            // OR adds the custom-view flag and keeps the options already set.
            displayOptions = displayOptions or ActionBar.DISPLAY_SHOW_CUSTOM

            // This binding exists only if the activity has a support action bar. updateBookmark
            // depends on it.
            actionBarBinding = ActionbarArticleBinding.bind(customView)
            actionBarBinding.apply {
                ivBack.setColorFilter(Configuration.getNavBarTextColor())
                ivBookmark.setColorFilter(Configuration.getNavBarTextColor())
                ivShare.setColorFilter(Configuration.getNavBarTextColor())
                tvTextSize.setTextColor(Configuration.getNavBarTextColor())
                
                ivBack.setOnClickListener { onBackPressed() }
                ivShare.setOnClickListener {
                    viewModel.article.value?.let { article ->
                        Utility.getInstance().shareArticle(article, this@ArticleDetailActivity)
                    }
                }
                
                tvTextSize.setOnClickListener { updateFont() }
                
                // The bookmark is toggled in the database first, then the icon is read back from
                // it.
                ivBookmark.setOnClickListener {
                    viewModel.article.value?.let { article ->
                        DbUtil.toggleBookmark(article)
                        updateBookmark(article)
                    }
                }
                
                // Show home button if model allows
                if (Configuration.getSiteExpModel().showArticleHomeButton()) {
                    ivLogo.visibility = View.INVISIBLE
                    ivHome.setColorFilter(Configuration.getNavBarTextColor())
                    ivHome.visibility = View.VISIBLE
                    ivHome.setOnClickListener { 
                        Event.sendSimpleEvent("close_all_articles") 
                    }
                }
                
                // Inside the action bar block, so the status bar is only tinted when an action bar
                // exists.
                window.statusBarColor = Configuration.getNavBarColor()
            }
        }
    }
    
    private fun updateBookmark(article: Article) {
        actionBarBinding.ivBookmark.setImageResource(
            if (DbUtil.isBookmarked(article.id)) R.drawable.bookmark_fill 
            else R.drawable.bookmark
        )
    }
    
    private fun showInterstitialIfNeeded() {
        // The stored count goes up on every onCreate, recreation included. With an interval of 5,
        // the 5th and 10th views show an ad. An interval of 0 or less disables ads and avoids a
        // modulo by zero.
        Prefs.setArticleViewCount(Prefs.getArticleViewCount() + 1)
        val articleCount = Prefs.getArticleViewCount()
        if (AppConfiguration.interstitialAdInterval > 0 && 
            articleCount % AppConfiguration.interstitialAdInterval == 0) {
            showInterstitalAd(AppConfiguration.interstitialAdUnit)
        }
    }
    
    private fun updateTextSize() {
        viewModel.updateTextSize(Prefs.getFontValue())
    }
    
    /**
     * Steps the stored font setting, then pushes the new value to the view model.
     */
    private fun updateFont() {
        Prefs.increaseFontSetting()
        updateTextSize()
    }
    
    /**
     * A reader who leaves before the 51 percent mark triggers "Product Removed". The method calls
     * finish directly instead of the default back handling.
     */
    override fun onBackPressed() {
        if (!completed51Percent) {
            trackViewing("Product Removed")
        }
        finish()
    }
    
    public override fun onStart() {
        super.onStart()
        // Rebinds every row on return, since bookmark or access state may have changed while the
        // activity was stopped.
        adapter?.notifyDataSetChanged()
        viewModel.article.value?.let { article ->
            updateBookmark(article)
            verifyAccess(article)
        }
    }
    
    public override fun onStop() {
        super.onStop()
        // Tells Chartbeat the article's URL is no longer in view. Any exception is printed and the
        // stop continues.
        if (Configuration.enableChartBeatAnalytics()) {
            viewModel.article.value?.let { article ->
                try {
                    Tracker.userLeftView(article.url)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
    
    public override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // The flag is set on every destroy, including configuration changes.
        PromptSetup.articleRead = true
        VideoPlayer.releasePlayer()
        super.onDestroy()
    }
    
    override fun onPause() {
        // The video pauses whenever the activity leaves the foreground. It is only released in
        // onDestroy.
        VideoPlayer.pauseVideo()
        super.onPause()
    }
    
    /**
     * MAIN delivery makes finish run on the main thread, whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Event) {
        if ("close_all_articles" == event.getType()) {
            finish()
        }
    }
}
