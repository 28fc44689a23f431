package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.models.TWXCollection

/**
 * A collection that stops being kept offline, on its screen.
 */
internal class OfflineCompleteStep(val activity: TWXBaseCollectionActivity, val collection: TWXCollection)
