package com.allalin.articlelibrary.data.room.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.allalin.allalin.Allalin;
import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.kits.TWXFileKit;
import com.allalin.articlelibrary.util.categories.TWXString;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * An item of a collection. Packaged items are downloaded into their own folder of the content
 * repository: articles and web viewers as a zip unpacked into that folder, PDFs, images and
 * movies as one file in it.
 */
@Entity(tableName = "items")
public class TWXContentItem implements Parcelable {

    @PrimaryKey
    @NonNull
    public String id = "";
    public String projectId;
    public String collectionId;
    public String targetId;
    public String targetCollectionId;
    public String name;
    public String title;
    public String contentType;
    public String contentData;
    public String contentTemplate;
    public String articleUrl;
    public String productIdentifier;
    public String purchaseTitle;
    public String purchaseInfo;
    public boolean isPackaged;
    public boolean hasContent;
    public boolean isFree;
    public int sortOrder;
    public long contentSize;
    public HashMap<String, String> imageLibrary;
    public HashMap<String, String> textLibrary;
    public Date onPublished;
    public Date lastVisit;
    public long diskUsage;
    public String contentUrlString;

    public TWXContentItem() {
    }

    public String getTitle() {
        return title;
    }

    public boolean isPackaged() {
        return isPackaged;
    }

    public String getContentUrlString() {
        return contentUrlString;
    }

    /**
     * Articles come as a zip that is unpacked into the item's folder (TWXDownloadArticleJob).
     */
    private boolean isArchive() {
        return "article".equals(contentType) || "indesign-article".equals(contentType)
                || "embedded-webviewer".equals(contentType);
    }

    public String localFolder(Context context) {
        return TWXFileKit.localPath(context) + File.separator + id;
    }

    public String localFolderPath(String name, Context context) {
        return localFolder(context) + File.separator + name;
    }

    public String localTempPath(Context context) {
        return localFolderPath(id + ".download", context);
    }

    /**
     * Where a PDF, image or movie is kept, named with the extension of its source.
     */
    public String filePath(Context context) {
        String extension = Allalin.fileExt(contentData);
        if (TextUtils.isEmpty(extension)) {
            extension = "pdf".equals(contentType) ? "pdf" : "movie".equals(contentType) ? "mp4" : "bin";
        }
        return localFolderPath("content." + extension, context);
    }

    public String localPath(Context context) {
        return isArchive() ? localFolder(context) : filePath(context);
    }

    /**
     * The local file to show: an HTML article's index.html, else the item's file (no scheme).
     */
    public String localURL(Context context) {
        if ("article".equals(contentType) || "embedded-webviewer".equals(contentType)) {
            return localFolderPath("index.html", context);
        }
        return localPath(context);
    }

    /**
     * Packaged items and movies: their files are on the device (a movie that is not packaged only
     * when kept offline, else it plays from its address); other items: their address is known.
     */
    public boolean isDownloaded(Context context) {
        if (!isPackaged && !"movie".equals(contentType)) {
            return !TextUtils.isEmpty(contentUrlString);
        }
        if (!isArchive()) {
            return TWXFileKit.fileExists(filePath(context));
        }
        String temp = id + ".download";
        for (String name : TWXFileKit.listContentsOfPath(localFolder(context), null)) {
            if (!name.equals(temp)) {
                return true;
            }
        }
        return false;
    }

    public void updateDiskUsage(Context context) {
        diskUsage = TWXFileKit.fileSize(localFolder(context));
    }

    public void clearDiskCache(Context context) {
        TWXFileKit.deleteRecursive(localFolder(context));
        if (isPackaged) {
            contentUrlString = null;
        }
    }

    /**
     * Why the item can't be shown, or null when it can.
     */
    public String validationErrors(Context context) {
        boolean missing = isPackaged ? !isDownloaded(context) : TextUtils.isEmpty(contentUrlString) && TextUtils.isEmpty(contentData);
        if (missing && context != null) {
            return context.getString(R.string.error_no_content_available);
        }
        return missing ? "No content available" : null;
    }

    /**
     * The files may go when the item's collection is not kept offline.
     */
    public boolean mayBeDeleted(TWXDatabase database) {
        TWXCollection collection = collectionId == null ? null : database.collectionsDao().getById(collectionId);
        return collection == null || !collection.isOffline();
    }

    /**
     * The cover from the image library. Online it asks the server for the size shown; offline
     * it is the plain address, which the offline download stored.
     */
    public String getCoverImageUrl(boolean online, int width, int height) {
        String url = imageLibrary == null ? null : imageLibrary.get("cover");
        if (TextUtils.isEmpty(url) || !online || width <= 0 || height <= 0) {
            return url;
        }
        url = TWXString.addQueryParameter(url, "width", String.valueOf(width));
        return TWXString.addQueryParameter(url, "height", String.valueOf(height));
    }

    @Ignore
    protected TWXContentItem(Parcel in) {
        id = in.readString();
        projectId = in.readString();
        collectionId = in.readString();
        targetId = in.readString();
        targetCollectionId = in.readString();
        name = in.readString();
        title = in.readString();
        contentType = in.readString();
        contentData = in.readString();
        contentTemplate = in.readString();
        articleUrl = in.readString();
        productIdentifier = in.readString();
        purchaseTitle = in.readString();
        purchaseInfo = in.readString();
        isPackaged = in.readInt() != 0;
        hasContent = in.readInt() != 0;
        isFree = in.readInt() != 0;
        sortOrder = in.readInt();
        contentSize = in.readLong();
        imageLibrary = (HashMap<String, String>) in.readSerializable();
        textLibrary = (HashMap<String, String>) in.readSerializable();
        onPublished = (Date) in.readSerializable();
        lastVisit = (Date) in.readSerializable();
        diskUsage = in.readLong();
        contentUrlString = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(projectId);
        dest.writeString(collectionId);
        dest.writeString(targetId);
        dest.writeString(targetCollectionId);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(contentType);
        dest.writeString(contentData);
        dest.writeString(contentTemplate);
        dest.writeString(articleUrl);
        dest.writeString(productIdentifier);
        dest.writeString(purchaseTitle);
        dest.writeString(purchaseInfo);
        dest.writeInt(isPackaged ? 1 : 0);
        dest.writeInt(hasContent ? 1 : 0);
        dest.writeInt(isFree ? 1 : 0);
        dest.writeInt(sortOrder);
        dest.writeLong(contentSize);
        dest.writeSerializable(imageLibrary);
        dest.writeSerializable(textLibrary);
        dest.writeSerializable(onPublished);
        dest.writeSerializable(lastVisit);
        dest.writeLong(diskUsage);
        dest.writeString(contentUrlString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TWXContentItem> CREATOR = new Creator<TWXContentItem>() {
        @Override
        public TWXContentItem createFromParcel(Parcel in) {
            return new TWXContentItem(in);
        }

        @Override
        public TWXContentItem[] newArray(int size) {
            return new TWXContentItem[size];
        }
    };
}
