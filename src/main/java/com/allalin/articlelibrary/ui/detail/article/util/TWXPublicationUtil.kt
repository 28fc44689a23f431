/*
 * Maps publication XML variants to device sizes and names files to match. getXmlFileForDevice
 * walks a fixed preference order of XmlTypes for a device type and looks for each candidate
 * filename among the .xml files listed under the article path, falling back to publication.xml.
 * getQualifiedFilename uses a type's multiplier to add an @nx suffix to asset names. XmlTypes
 * supplies the filename, multiplier and scaled size that both methods rely on.
 */
package com.allalin.articlelibrary.ui.detail.article.util

import com.allalin.articlelibrary.kits.TWXFileKit
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

object TWXPublicationUtil {
	@JvmStatic
	fun getPublicationXmlType(publicationXml: XmlTypes): XmlTypes {
		return publicationXml
	}

	@JvmStatic
	fun getQualifiedFilename(filename: String, publicationXml: XmlTypes?): String {
		var qualifiedFilename = filename
		val extension = TWXFileKit.getExtension(filename)
		// PDF names are returned as they are, whatever the multiplier, and the check ignores case.
		if (extension.equals("pdf", ignoreCase = true)) {
			return qualifiedFilename // don't rename for PDF
		}
		if (publicationXml != null) {
			if (publicationXml.multiplier > 1) {
				if (filename.contains("@" + publicationXml.multiplier + "x.")) {
					// there is already a correct @nx in the filename
					return qualifiedFilename
				}
				val i = qualifiedFilename.lastIndexOf('.')
				if (i != -1) {
					qualifiedFilename = qualifiedFilename.substring(0, i) + "@" + publicationXml.multiplier + "x" + qualifiedFilename.substring(i)
				}
			}
		}
		return qualifiedFilename
	}

	@JvmStatic
	fun getXmlFileForDevice(articlePath: String?, deviceType: String): String {
		// Each branch tries the closest variant first and then the others of the same family; a
		// candidate is chosen only if its filename appears in this listing.
		val contents: List<String> = TWXFileKit.listContentsOfPath(articlePath, ".xml")
		if (deviceType.equals("android10", ignoreCase = true)) {
			if (contents.contains(XmlTypes.TABLET_ANDROID10.filename())) return XmlTypes.TABLET_ANDROID10.filename()
			if (contents.contains(XmlTypes.TABLET_ANDROID7.filename())) return XmlTypes.TABLET_ANDROID7.filename()
			if (contents.contains(XmlTypes.TABLET_IPAD.filename())) return XmlTypes.TABLET_IPAD.filename()
		} else if (deviceType.equals("android7", ignoreCase = true)) {
			if (contents.contains(XmlTypes.TABLET_ANDROID7.filename())) return XmlTypes.TABLET_ANDROID7.filename()
			if (contents.contains(XmlTypes.TABLET_ANDROID10.filename())) return XmlTypes.TABLET_ANDROID10.filename()
			if (contents.contains(XmlTypes.TABLET_IPAD.filename())) return XmlTypes.TABLET_IPAD.filename()
		} else if (deviceType.equals("phone_l", ignoreCase = true)) {
			if (contents.contains(XmlTypes.PHONE_L.filename())) return XmlTypes.PHONE_L.filename()
			if (contents.contains(XmlTypes.PHONE_M.filename())) return XmlTypes.PHONE_M.filename()
			if (contents.contains(XmlTypes.PHONE_S.filename())) return XmlTypes.PHONE_S.filename()
		} else if (deviceType.equals("phone_m", ignoreCase = true)) {
			if (contents.contains(XmlTypes.PHONE_M.filename())) return XmlTypes.PHONE_M.filename()
			if (contents.contains(XmlTypes.PHONE_S.filename())) return XmlTypes.PHONE_S.filename()
			if (contents.contains(XmlTypes.PHONE_L.filename())) return XmlTypes.PHONE_L.filename()
		} else if (deviceType.equals("phone_s", ignoreCase = true)) {
			if (contents.contains(XmlTypes.PHONE_S.filename())) return XmlTypes.PHONE_S.filename()
			if (contents.contains(XmlTypes.PHONE_M.filename())) return XmlTypes.PHONE_M.filename()
			if (contents.contains(XmlTypes.PHONE_L.filename())) return XmlTypes.PHONE_L.filename()
		}
		// An unrecognised device type also ends here without the listing being consulted;
		// TABLET_IPAD's filename is this same name.
		return "publication.xml" // default publication file
	}

	@JvmStatic
	fun getEffectiveDimension(distance: Double): Int {
		// roundToInt rounds ties upward, so 2.5 gives 3, and it throws for NaN.
		return distance.roundToInt()
	}

	// publication XML variants per device size
	enum class XmlTypes(private val rawWidth: Int, private val rawHeight: Int, val multiplier: Int, val isPhone: Boolean) {
		PHONE_S(568, 320, 2, true), PHONE_M(667, 375, 2, true), PHONE_L(736, 414, 3, true), TABLET_ANDROID7(1024, 600, 1, false), TABLET_ANDROID10(1280, 800, 1, false), TABLET_IPAD(1024, 768, 1, false);

		/**
		 * TABLET_IPAD, the only 1024x768 entry, maps to the plain publication.xml; the others
		 * embed their raw size, e.g. PHONE_M gives "publication_667x375.xml".
		 */
		fun filename(): String {
			return if (rawWidth == 1024 && rawHeight == 768) {
				"publication.xml"
			} else {
				"publication_" + getName() + ".xml"
			}
		}

		fun getName() = rawWidth.toString() + "x" + rawHeight

		/**
		 * Size scaled by the multiplier: PHONE_L is 736*3 = 2208 wide and 414*3 = 1242 high, while
		 * getName and filename use the unscaled size.
		 */
		val width: Int
			get() = rawWidth * multiplier
		val height: Int
			get() = rawHeight * multiplier
	}
}
