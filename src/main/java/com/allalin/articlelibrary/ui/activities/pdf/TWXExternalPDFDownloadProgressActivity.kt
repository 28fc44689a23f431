package com.allalin.articlelibrary.ui.activities.pdf

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout

import androidx.core.content.res.ResourcesCompat

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener
import com.allalin.allalin.Allalin

import needle.Needle

import okio.Okio

import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException

class TWXExternalPDFDownloadProgressActivity : TWXBaseActivity(), TWXMenuItemsClickListener {

    private var coverThumbnail: String? = null
    /**
     * Set only by the cancel button; read before a download starts and again on the main thread
     * before navigating to the viewer.
     */
    private var isCancelled = false

    /**
     * Holds this activity from onCreate on; the background download and the database callback
     * dereference it with !!.
     */
    private var context: Activity? = null
    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this

        // project and collection are properties of the base activity, assigned here and used later
        // by configureWithProject and the navigator.
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")

        val urlString = intent.getStringExtra("url")
        val pageNumber = intent.getIntExtra("page_number", 0)
        val subtitle = Allalin.fileBaseName(urlString)
        coverThumbnail = intent.getStringExtra("cover.thumbnail")

        // Tints the progress bar so it matches the reader's navigation bar.
        var navBarForegroundColor = TWXReaderSettings.navBarForegroundColor()

        configureWithProject(project, true, subtitle)

        // Full-screen white container; it becomes the content view only in onResult, after the
        // style query has finished.
        val relativeLayout = RelativeLayout(this)
        val relativeLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        relativeLayout.setBackgroundColor(Color.WHITE)

        layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater, null, false)
        layoutLoadingCollectionBinding.txtTitle.setText(R.string.loading)
        layoutLoadingCollectionBinding.progressBar.setBarTintColor(navBarForegroundColor)

        layoutLoadingCollectionBinding.cancelButton.setOnClickListener {
            isCancelled = true
            finish()
        }

        // executeQuery stores the style in a field that onResult reads afterwards, so the layout
        // and the download both wait for the query.
        TWXDatabaseHelper.executeTask(this@TWXExternalPDFDownloadProgressActivity, object : RoomCallback<Any> {

            private var style: TWXCollectionStyle? = null

            override fun executeQuery(database: TWXDatabase): Any? {
                // Without a project or collection the style stays null and onResult falls back to
                // a white button background.
                if (project != null && collection != null) {
                    style = database
                        .collectionStyleDao()!!
                        .getFromCollectionStyleId(project?.id, getCollection()?.collectionStyleId)
                }
                return null
            }

            override fun onResult(result: Any?) {
                val color = if (style != null) {
                    TWXColorKit.parseColor(style!!.backgroundColor)
                } else {
                    Color.WHITE
                }

                // Keeps the label readable: a light background such as the white fallback gets
                // dark grey text, and a dark one gets white text.
                val textColor = if (TWXColorKit.colorIsLight(color)) {
                    ResourcesCompat.getColor(resources, R.color.dark_grey, null)
                } else {
                    Color.WHITE
                }

                layoutLoadingCollectionBinding.cancelButton.text = context!!.resources.getString(R.string.cancel)
                layoutLoadingCollectionBinding.cancelButton.setTextColor(textColor)
                layoutLoadingCollectionBinding.cancelButton.strokeColor = ColorStateList.valueOf(textColor)
                layoutLoadingCollectionBinding.cancelButton.setBackgroundColor(color)

                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                // Centers the loading layout inside the white container.
                params.addRule(RelativeLayout.CENTER_IN_PARENT)

                relativeLayout.addView(layoutLoadingCollectionBinding.root, params)

                setContentView(relativeLayout, relativeLayoutParams)

                // The download starts only once the layout is on screen, so progress updates
                // always have a visible bar.
                downloadExternalPdf(urlString, pageNumber)
            }
        })
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun downloadExternalPdf(urlString: String?, pageNumber: Int) {
        if (urlString != null && !urlString.startsWith("file://") && !isCancelled) {
            Needle.onBackgroundThread()
                .execute {

                    try {
                        val client = TWXHttpKit.getOkHttpClient(context!!, true, true).build()
                        val request = TWXRetrofitBase.getRequest(urlString, TWXRetrofitBase.getBaseValues(context)).build()

                        TWXFileKit.createDirectory(TWXFileKit.cachePath(context!!))

                        // Every download uses the same cache file name, so an earlier download is
                        // deleted and replaced.
                        val path = TWXFileKit.cachePath(context!!) + "/test.pdf"

                        val file = File(path)

                        if (file.exists()) {
                            file.delete()
                        }

                        // If the file cannot be created, the screen closes without any request
                        // being sent.
                        val createFileSuccess = file.createNewFile()
                        if (createFileSuccess) {
                            val response = client.newCall(request).execute()
                            // An error page (not found, server error) is no PDF: it fails as a
                            // broken connection does.
                            if (!response.isSuccessful) {
                                response.close()
                                throw IOException("HTTP " + response.code())
                            }
                            val body = response.body()!!

                            val contentLength = body.contentLength()
                            val source = body.source()
                            var totalRead: Long = 0

                            // sink writes to the file; bufferedSink is its buffer, which
                            // source.read fills and emit pushes to disk.
                            val sink = Okio.buffer(Okio.sink(file))

                            // Each read asks for at most 8192 bytes.
                            val bufferSize:Long = (1024 * 8).toLong()
                            val bufferedSink = sink.buffer()
                            var read: Long
                            // Starts at -10 so that the first multiple of ten reached, including
                            // 0, differs from it and is shown.
                            var displayProgress = -10
                            while (source.read(bufferedSink, bufferSize).also { read = it } != -1L) {
                                sink.emit()
                                totalRead += read
                                // Integer math on Longs before the conversion, for example 100 *
                                // 40960 / 200000 = 20, which is a multiple of ten and updates the
                                // bar; 100 * 49152 / 200000 = 24 does not.
                                val progress = (100 * totalRead / contentLength).toDouble()
                                if (progress % 10 == 0.toDouble()) {
                                    // Several reads can land on the same percentage; only the
                                    // first one posts an update.
                                    if (displayProgress != progress.toInt()) {
                                        displayProgress = progress.toInt()

                                        Needle.onMainThread()
                                            .execute {
                                                // The animated setProgress overload exists only from
                                                // API 24 (N); older devices set the value without
                                                // animation.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    layoutLoadingCollectionBinding.progressBar.setProgress(progress.toInt(), true)
                                                } else {
                                                    layoutLoadingCollectionBinding.progressBar.progress = progress.toInt()
                                                }
                                            }
                                    }
                                }
                            }

                            // Flushing and closing before navigation makes sure the whole file is
                            // on disk when the viewer opens the path.
                            sink.flush()
                            sink.close()
                            source.close()

                            body.close()

                            // Navigation needs the main thread; when the user has cancelled
                            // meanwhile, the downloaded file stays in the cache and nothing opens.
                            Needle.onMainThread()
                                .execute {
                                    if (!isCancelled) {
                                        TWXNavigator.navigateToPDFController(file.path, project!!, collection, context!!, null, project?.title, pageNumber)
                                        finish()
                                    }
                                }

                        } else {
                            finish()
                        }
                    } catch (ex: UnsupportedEncodingException) {
                        ex.printStackTrace()
                        finish()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        finish()
                    }
                }
        } else if (urlString != null && !isCancelled) { // the url is a local location
            // A local url is handed to the viewer unchanged, and this screen then closes.
            TWXNavigator.navigateToPDFController(urlString, project!!, collection, context!!, null, project?.title, pageNumber)
            finish()
        } else {
            finish()
        }
    }

    override fun onDetailPageToggleTOC() {

    }

    override fun onDetailPageHideTOC() {

    }

    /**
     * Shows the exception's message as an error alert over this activity.
     */
    override fun onDatabaseError(exception: Exception?) {
        TWXAlerter.showError(exception!!.message, context)
    }

    override fun forceFullReloadWithHUD() {

    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Whatever activity returns a result here, this loading screen closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu handling is delegated to the shared activity kit, with this activity acting as both
        // the host and the listener.
        return TWXActivityKit.onOptionsItemSelected(this, this, item, null, null, null)
    }
}
