/*
 * Holds the reader's display options and lazily loads the PDF they point to. getDoc reads the file
 * at path into memory, opens it with the optional password, and fills in the title and the two-up
 * flag; getTitle and isTwoUp throw until those are known. The options travel between components as
 * a Parcelable: writeToParcel and the Parcel constructor must keep the same field order, and the
 * loaded document itself is never written, so each side reloads it through getDoc.
 */
package com.allalin.pdflibrary.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.core.content.ContextCompat
import com.zaltero.sdk.PDFException
import com.zaltero.sdk.common.Progressive
import com.zaltero.sdk.pdf.PDFDoc
import com.allalin.pdflibrary.R
import com.allalin.pdflibrary.handler.TWXPdfIHandler
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class TWXPdfReaderOptions : Parcelable {
    /** Path of the document, if null do not show */
    val path: String?

    /** Current document, loaded lazily by getDoc */
    private var doc: TWXPdfContainer? = null

    /** Title of the document, if null try to resolve */
    private var title: String? = null

    /** Password of the document */
    var password: String? = null
        private set

    /** Show toolbar */
    var isToolbarVisible: Boolean = true

    /** Show search button in toolbar */
    var isToolbarSearchButtonVisible: Boolean = true

    /** Show share button in toolbar */
    var isToolbarShareButtonVisible: Boolean = true

    /** Show overview button in toolbar */
    var isToolbarOverviewButtonVisible: Boolean = true

    /** Show table of content button in toolbar */
    var isToolbarTableOfContentVisibe: Boolean = true

    /**
     * Starts true and is overwritten by each load attempt in getDoc; it becomes false when the
     * file is missing, the password load fails or an exception is caught.
     */
    var isDocInited: Boolean = true
        private set

    /** Sets toolbar background color */
    var toolbarColor : Int = 0

    /** Sets background color */
    var backgroundColor : Int = 0

    var focusBackground : Int = 0

    /** Sets toolbar text color, if not set will be filled automatically */
    var toolbarTextColor : Int = 0

    /** Sets toolbar icon tint color */
    var toolbarIconTintColor : Int = 0

    /** Can two up the pdf */
    private var isTwoUp : Boolean? = null

    /** Start page of the document */
    var page: Int = 0

    /** Title size */
    var titleSize = 0F

    /** Title typeface*/
    var titleTypefacePath:String? = null

    /** Global option showing the backbutton in the toolbar */
    @get:JvmName("showBackButton")
    var showBackButton: Boolean = true

    /** Handler for all interactions with the Library */
    var handler: TWXPdfIHandler? = null

    /**
     * Context must be non-null because of the !! below; all five colors default to app resources,
     * and the toolbar text and icon tint share one color.
     */
    constructor(context: Context?, pathname: String?, title: String?, password: String?) {
        this.path = pathname
        this.title = title
        this.password = password

        //Default options
        toolbarColor = ContextCompat.getColor(context!!, R.color.toolbarColor)
        backgroundColor = ContextCompat.getColor(context, R.color.background)
        focusBackground = ContextCompat.getColor(context, R.color.focusColor)
        toolbarTextColor = ContextCompat.getColor(context, R.color.textToolbar)
        toolbarIconTintColor = ContextCompat.getColor(context, R.color.textToolbar)
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; doc is not restored and is
     * loaded again on the first getDoc.
     */
    private constructor(inParcel: Parcel) {
        path = inParcel.readString()
        title = inParcel.readString()

        isToolbarVisible = inParcel.readByte().toInt() != 0
        toolbarColor = inParcel.readInt()
        toolbarTextColor = inParcel.readInt()
        toolbarIconTintColor = inParcel.readInt()

        isToolbarSearchButtonVisible = inParcel.readByte().toInt() != 0
        isToolbarShareButtonVisible = inParcel.readByte().toInt() != 0
        isToolbarOverviewButtonVisible = inParcel.readByte().toInt() != 0
        isToolbarTableOfContentVisibe = inParcel.readByte().toInt() != 0

        backgroundColor = inParcel.readInt()
        val vu = inParcel.readByte().toInt()
        // Byte 0 means unknown (null), 1 means true, and any other value means false;
        // writeToParcel uses 2 for false.
        isTwoUp = if (vu == 0) null else vu == 1
        password = inParcel.readString()

        focusBackground = inParcel.readInt()

        page = inParcel.readInt()
        titleSize = inParcel.readFloat()
        titleTypefacePath = inParcel.readString()
        handler = inParcel.readParcelable(TWXPdfIHandler::class.java.classLoader)

        showBackButton = inParcel.readByte().toInt() == 1
    }

    override fun describeContents(): Int {
        return 0
    }

    @Throws(PDFException::class, IOException::class)        
    private fun initDoc(): Boolean {            
        // Returns false without throwing when there is no path or no file at that path.
        val path = path ?: return false            
        val file = File(path)            
        if (!file.exists()) {            
            return false            
        } else {            
            val size = file.length().toInt()            
            val data = ByteArray(size)            
            val buf = BufferedInputStream(FileInputStream(file))            
            buf.read(data, 0, data.size)            
            buf.close()            

            // The bytes read here go to the in-memory constructor of TWXPdfContainer.
            doc = TWXPdfContainer(data, path)            

            // Only a non-empty document is loaded; an ERROR state drops the container so the next
            // getDoc retries from disk.
            if (!doc!!.doc.isEmpty) {            
                // password, if any, is passed as UTF-8 bytes. Loading runs to completion on the
                // calling thread.
                val progressive = doc!!.doc.startLoad(password?.toByteArray(Charsets.UTF_8), false, null)            
                var state = Progressive.TO_BE_CONTINUED
                while (state == Progressive.TO_BE_CONTINUED) {
                    state = progressive.resume()
                }
                if (state == Progressive.ERROR) {            
                    doc = null
                    return false            
                }            
            }            

            // Computed after every successful load, replacing any value read from a parcel.
            isTwoUp = TWXPdfDocHelper.getOptimalViewMode(doc!!.doc) == TWXPdfDocHelper.VIEWMODE_TWO_UP            
            return true            
        }         
    }

    /** Get the doc to this options */
    fun getDoc(): PDFDoc? {
        // Work happens only while no container is cached, so a failed load is retried on every
        // call while a successful one is reused.
        if (doc == null) {
            try {
                isDocInited = initDoc()
            } catch (e: PDFException) {
                isDocInited = false
                doc = null
                // PDFExceptions go to the handler, if there is one, with a null second argument;
                // IOExceptions are only printed.
                handler?.onPDFException(e, null)
            } catch (e: IOException) {
                isDocInited = false
                doc = null
                e.printStackTrace()
            }

            try {
                if (title == null && isDocInited)
                    // A title given up front or by setTitle is kept; otherwise TWXPdfDocHelper
                    // takes it from the document info or the file name.
                    title = TWXPdfDocHelper.getTitle(doc!!.doc, path)

                if (isTwoUp == null && isDocInited) {
                    isTwoUp = TWXPdfDocHelper.getOptimalViewMode(doc!!.doc) == TWXPdfDocHelper.VIEWMODE_TWO_UP
                }
            } catch (e: PDFException) {
                handler?.onPDFException(e, null)
            }
        }

        return doc?.doc
    }

    /** Clean the pdfdoc to this options */
    fun cleanDoc() : PDFDoc? {
        // Dropping the cache forces getDoc to read and load the file again.
        doc = null

        return getDoc()
    }

    fun getTitle(): String {
        // Null until it is given by the constructor, setTitle, a parcel or a successful getDoc.
        return title ?: throw RuntimeException("First initialize the doc before getting the title")
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun isTwoUp(): Boolean {
        // Null until it is set by a parcel that carried a value or by a successful document load.
        return isTwoUp ?: throw RuntimeException("INITIALIZE DOC before getting the thow up")

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)

        if (isToolbarVisible) dest.writeByte(1)
        else dest.writeByte(0)
        dest.writeInt(toolbarColor)
        dest.writeInt(toolbarTextColor)
        dest.writeInt(toolbarIconTintColor)

        if (isToolbarSearchButtonVisible) dest.writeByte(1)
        else dest.writeByte(0)

        if (isToolbarShareButtonVisible) dest.writeByte(1)
        else dest.writeByte(0)

        if (isToolbarOverviewButtonVisible) dest.writeByte(1)
        else dest.writeByte(0)

        if (isToolbarTableOfContentVisibe) dest.writeByte(1)
        else dest.writeByte(0)

        dest.writeInt(backgroundColor)
        // Any change to this order or encoding must be mirrored in the Parcel constructor.
        if (isTwoUp == null) dest.writeByte(0.toByte())
        else if (isTwoUp == true) dest.writeByte(1.toByte())
        else dest.writeByte(2.toByte())
        dest.writeString(password)

        dest.writeInt(focusBackground)

        dest.writeInt(page)
        dest.writeFloat(titleSize)
        dest.writeString(titleTypefacePath)
        dest.writeParcelable(handler, flags)

        if(showBackButton) dest.writeByte(1)
        else dest.writeByte(0)

        // Reset the pdf container
        doc = null
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TWXPdfReaderOptions> = object : Parcelable.Creator<TWXPdfReaderOptions> {
            override fun createFromParcel(`in`: Parcel): TWXPdfReaderOptions {
                return TWXPdfReaderOptions(`in`)
            }

            override fun newArray(size: Int): Array<TWXPdfReaderOptions?> {
                return arrayOfNulls(size)
            }
        }
    }
}
