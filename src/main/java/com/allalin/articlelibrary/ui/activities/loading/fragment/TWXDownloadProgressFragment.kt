/*
 * Shows a collection's offline download while it runs. The hosting activity feeds it. show reads
 * an arguments bundle holding the title, the cover item, byte totals, per-file sizes and the image
 * list. onArticleDownloadedUpdateProgress reports each file's percentage or each finished image.
 * Both paths end in updateProgress, which recomputes the bar and the "done / total" size text. The
 * error methods switch the button label to retry, and the click handler reads that label to decide
 * between retrying and leaving with back.
 */
package com.allalin.articlelibrary.ui.activities.loading.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.base.TWXProgressView
import com.squareup.picasso.Picasso

/**
 * Covers a collection's screen while the collection downloads for offline use: its first item's
 * cover, the share of its bytes (files) and images that arrived, and a button that stops the
 * download (or retries it after an error).
 */
class TWXDownloadProgressFragment : Fragment() {

    /**
     * Percentage from 0 to 100 for each file id. It starts as a map and is never set to null in
     * this class.
     */
    var offlineProgressZipFiles: MutableMap<String, Int>? = HashMap()
        private set
    /**
     * Tags of finished images. Being a set, a repeated report for the same tag counts once.
     */
    private val imagesDone = HashSet<String>()
    /**
     * Byte size of each file id, used to weight that file's percentage.
     */
    private var zipSizes: Map<String, Long> = emptyMap()
    private var imageCount = 0
    private var totalSizeToDownload = 0L
    /**
     * Bytes already counted before the files in zipSizes; updateProgress adds them to what has
     * arrived.
     */
    private var sizeDownloaded = 0L
    private var errors = 0
    /**
     * The last bar value, from 0 to 100.
     */
    var valueProgressBar = 0
        private set

    private var progressBar: TWXProgressView? = null
    private var sizeText: TextView? = null
    private var button: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_download_progress, container, false)
        progressBar = view.findViewById(R.id.progressBar)
        sizeText = view.findViewById(R.id.txtSize)
        button = view.findViewById(R.id.cancelButton)
        button!!.setOnClickListener {
            val activity = activity as? TWXBaseCollectionActivity ?: return@setOnClickListener
            // Only the exact retry label means retry. Any other label, including a buttonText
            // passed in the bundle, leaves through onBackPressed.
            if (button!!.text == getString(R.string.retry_button)) {
                errors = 0
                button!!.setText(R.string.cancel)
                activity.retryToggleOfflineOptionCollectionOnline()
            } else {
                activity.onBackPressed()
            }
        }
        // With no arguments the view stays blank until setData supplies a bundle.
        arguments?.let { show(it, view) }
        return view
    }

    private fun show(bundle: Bundle, view: View) {
        view.findViewById<TextView>(R.id.txtTitle).text = bundle.getString("title")
        val item = bundle.getParcelable<TWXContentItem>("fisrtContentItem")
        val cover = item?.getCoverImageUrl(false, 0, 0)
        // The cover loads only when the bundle has an item with a non-empty cover URL; otherwise
        // the image keeps the layout's default.
        if (!cover.isNullOrEmpty()) Picasso.get().load(cover).into(view.findViewById<ImageView>(R.id.imageView))
        bundle.getString("buttonText")?.let { button?.text = it }
        // A missing key reads as 0. With a total of 0, the files part counts as complete and the
        // images alone decide the bar.
        totalSizeToDownload = bundle.getLong("totalSizeToDownload")
        sizeDownloaded = bundle.getLong("sizedownloaded")
        @Suppress("UNCHECKED_CAST")
        (bundle.getSerializable("offlineZipFilesSize") as Map<String, Long>?)?.let { setDefaultOfflineFileSizeProgress(it) }
        @Suppress("UNCHECKED_CAST")
        (bundle.getSerializable("offlineImagesSize") as Map<String, Int>?)?.let { imageCount = it.size }
        updateProgress()
    }

    /**
     * Fills the fragment again, from the download job's state after the screen came back.
     */
    fun setData(bundle: Bundle) {
        // Storing the bundle as arguments lets a later onCreateView show the same state. If a view
        // already exists, it is refreshed now.
        arguments = bundle
        view?.let { show(bundle, it) }
    }

    fun setDefaultOfflineFileSizeProgress(offlineZipFiles: Map<String, Long>) {
        zipSizes = HashMap(offlineZipFiles)
        // New file ids start at 0 and known ids keep their percentage, because putIfAbsent never
        // overwrites.
        offlineZipFiles.keys.forEach { offlineProgressZipFiles!!.putIfAbsent(it, 0) }
    }

    fun onArticleDownloadedUpdateProgress(stage: Int, itemId: String, tag: String, progress: Int,
                                          offlineZipFiles: Map<String, Long>, offlineImages: Map<String, Int>) {
        // Each update replaces the sizes and the image count with the latest maps, so the weights
        // follow what the download job reports now.
        zipSizes = HashMap(offlineZipFiles)
        imageCount = offlineImages.size
        when (stage) {
            // Files are keyed by itemId, while finished images are keyed by tag.
            TWXArticleUpdate.STAGE_ARTICLE_PROGRESS -> offlineProgressZipFiles!![itemId] = progress
            TWXArticleUpdate.STAGE_ARTICLE_COMPLETED -> offlineProgressZipFiles!![itemId] = 100
            TWXArticleUpdate.STAGE_IMAGE_COMPLETED -> imagesDone.add(tag)
        }
        updateProgress()
    }

    fun increseDownloadError() {
        // Both the fragment's button and the activity's button are switched to retry, so the next
        // tap here retries.
        errors++
        button?.setText(R.string.retry_button)
        (activity as? TWXBaseCollectionActivity)?.setButtonText(getString(R.string.retry_button))
    }

    fun setNoSpaceLeftError(totalSizeToDownload: Long) {
        // The size is shown in readable form next to the message. The next updateProgress
        // overwrites this text.
        sizeText?.text = getString(R.string.offline_no_space) + " (" + TWXDiskUsageKit.readableFileSize(totalSizeToDownload) + ")"
        button?.setText(R.string.retry_button)
    }

    fun setCompleteProgressBar() {
        // Sets the bar to 100 without touching the counters, so a later updateProgress can set it
        // lower again.
        valueProgressBar = 100
        progressBar?.progress = 100
    }

    /**
     * Bytes of the files weigh as they are, the images as one share together.
     */
    private fun updateProgress() {
        // Each file adds size × percent / 100 in whole bytes. Example: sizeDownloaded 0, sizes
        // a=1000 and b=3000, a at 100 and b at 50, gives 1000 + 1500 = 2500 arrived.
        val arrived = sizeDownloaded + zipSizes.entries.sumOf { (id, size) -> size * (offlineProgressZipFiles!![id] ?: 0) / 100 }
        // With a total of 5000, that example gives 0.5. With no total, the files part counts as
        // done.
        val files = if (totalSizeToDownload > 0) arrived.toDouble() / totalSizeToDownload else 1.0
        val images = if (imageCount > 0) imagesDone.size.toDouble() / imageCount else 1.0
        // The smaller share wins. In the example, 3 of 4 images gives 0.75, so the bar shows 50.
        // The coercion keeps values from over-counted bytes inside 0 to 100.
        valueProgressBar = (minOf(files, images) * 100).toInt().coerceIn(0, 100)
        progressBar?.progress = valueProgressBar
        // Arrived bytes are capped at the total, so the text never shows more done than the total.
        sizeText?.text = TWXDiskUsageKit.readableFileSize(minOf(arrived, totalSizeToDownload)) + " / " + TWXDiskUsageKit.readableFileSize(totalSizeToDownload)
    }
}
