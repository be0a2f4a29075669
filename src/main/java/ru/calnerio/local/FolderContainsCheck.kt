package ru.calnerio.local

import android.app.Application
import android.net.Uri
import ru.calnerio.local.storage.DeviceCatalogueCache
import ru.calnerio.local.storage.FolderArchiveStore

/** Whether the folder holds a catalogue (decided by whether the cache can read its header). */
internal suspend fun folderContainsCheck(model: MemoViewModel, uri: Uri): Boolean =
    DeviceCatalogueCache(model.getApplication<Application>())
        .header(FolderArchiveStore(model.getApplication<Application>(), uri)) != null
