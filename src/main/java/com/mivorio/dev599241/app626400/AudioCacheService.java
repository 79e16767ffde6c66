/*
 * Keeps an in-memory store of audio cache entries, keyed by source address. It answers store calls
 * by passing them to that store, and drives downloads, deletes and cache-file saves and loads
 * through other services and broadcasts. download, cancelDownload and deleteFile send work to
 * FileDownloader or a FileDeleteTask. Inner receivers turn the downloader, saver and loader
 * broadcasts into store status changes and re-broadcast them under AudioCache actions. switchCache
 * and the saver receiver chain a save of the loaded file to a load of the next one through
 * pendingFileName. onCreate installs the status listener and registers the receivers, and
 * onDestroy unregisters them, saves, and drops the store.
 */
package com.mivorio.dev599241.app626400;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev599241.app626400.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the store interface itself, so clients bound through LocalBinder can query entries
 * directly. Once onDestroy has nulled the inner store, every delegate falls back to an empty or
 * neutral value instead of failing.
 */
public class AudioCacheService extends Service
    implements AudioCacheStore {

    /**
     * Replaced wholesale by the map parcelled in a LOADED broadcast, and set to null in onDestroy;
     * that is why each delegate checks for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    /**
     * Client listener held on the service rather than on the store, so it survives the store being
     * swapped by a load; the wrapper listeners installed in onCreate and on LOADED forward to it.
     */
    private StatusListener listener;

    private AudioCacheSaverReceiver saverReceiver;

    private boolean saving;

    /**
     * Name of the cache file being saved; saveCache skips a second request for the same name, and
     * saver broadcasts for any other name are ignored.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean loading;

    /**
     * Name of the cache file being loaded; loader broadcasts are matched against it the same way
     * saver broadcasts are matched against savingFileName.
     */
    private String loadingFileName;

    /**
     * Cache file whose contents are in the store; empty means nothing has been loaded yet, so
     * switchCache loads directly and onDestroy's save is skipped by saveCache's empty-name check.
     */
    private String loadedFileName = "";

    /**
     * File to load once the save of the current one reports back; set by switchCache and consumed
     * by the saver receiver.
     */
    private String pendingFileName = "";

    private FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();


    /**
     * Returns CacheItem.empty() rather than null when there is no store.
     */
    @Override
    public final CacheItem getItem(final String fromPath) {
        return cache != null ?
               cache.getItem(fromPath) :
               CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ?
               cache.getCacheFolder() :
               "";
    }

    /**
     * Only this field changes; the store keeps the wrapper listener, which reads this field on
     * each status change.
     */
    @Override
    public final void setListener(final StatusListener listener) {

        this.listener = listener;
    }

    @Override
    public final void setProgress(final String fromPath,
                                  final int progress) {

        if (cache != null) {
            cache.setProgress(fromPath,
                              progress);
        }
    }

    @Override
    public final void setProgressStatus(final String fromPath,
                                        final int progress,
                                        final CacheState status) {

        if (cache != null) {
            cache.setProgressStatus(fromPath,
                                    progress,
                                    status);
        }
    }

    @Override
    public final void setStatus(final String fromPath,
                                final CacheState status) {
        if (cache != null) {
            cache.setStatus(fromPath,
                            status);
        }
    }

    @Override
    public final void setFilePath(final String fromPath,
                                  final String filePath) {
        if (cache != null) {
            cache.setFilePath(fromPath,
                              filePath);
        }
    }

    @Override
    public final void setComplete(final String fromPath,
                                  final boolean complete) {

        if (cache != null) {
            cache.setComplete(fromPath,
                              complete);
        }
    }

    @Override
    public final boolean contains(final String fromPath) {
        return cache != null ?
               cache.contains(fromPath) :
               false;
    }

    @Override
    public final boolean isCached(final String fromPath) {
        return cache != null ?
               cache.isCached(fromPath) :
               false;
    }

    /**
     * -1 is returned when no store exists.
     */
    @Override
    public final int getProgress(final String fromPath) {
        return cache != null ?
               cache.getProgress(fromPath) :
               -1;
    }

    /**
     * CacheState.NONE is returned when no store exists.
     */
    @Override
    public final CacheState getStatus(final String fromPath) {
        return cache != null ?
               cache.getStatus(fromPath) :
               CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String fromPath) {
        return cache != null ?
               cache.getFilePath(fromPath) :
               "";
    }

    @Override
    public final String getFileName(final String fromPath) {
        return cache != null ?
               cache.getFileName(fromPath) :
               "";
    }

    @Override
    public final String createFilePath(final String fullFileName) {
        return cache != null ?
               cache.createFilePath(fullFileName) :
               "";
    }

    /**
     * Returns true when the file is already cached on disk or a download was queued, and false for
     * a null or empty address, a missing store, or no network. Example: overwrite false, entry
     * cached and its file present gives true and an ALREADY_IN_CACHE broadcast with no download;
     * the same entry whose file was removed falls through and downloads again.
     */
    public final boolean download(final String fromPath,
                                  final boolean overwrite,
                                  final boolean autoplay) {
        boolean result = false;

        if (cache != null &&
            fromPath != null &&
            fromPath.length() > 0) {

            // With overwrite set, the cached-file check is skipped entirely and a fresh download
            // is queued.
            if (!overwrite &&
                cache.isCached(fromPath)) {
                final String filePath = cache.getFilePath(fromPath);
                File file = new File(filePath);

                if (file.exists()) {
                    result = true;

                    // Already downloaded
                    cache.setStatus(fromPath,
                                    CacheState.READY);

                    // Carries the same address, path and autoplay extras as a completed download,
                    // so a listener can treat both the same way.
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI",
                                     fromPath);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.TO_PATH",
                                     filePath);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY",
                                     autoplay);
                    sendBroadcast(bIntent);
                }
            }

            // Reached when overwrite was requested, the entry is not cached, or its recorded file
            // no longer exists.
            if (!result) {
                result = NetworkChecker.isConnected();

                if (result) {
                    // Queue up our download
                    cache.setStatus(fromPath,
                                    CacheState.QUEUED);

                    // The folder must exist before the downloader writes into it; the mkdirs
                    // result is ignored because it is also false when the folder already exists.
                    File dir = new File(cache.getCacheFolder());
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();

                    // The target path is derived from the address and stored before the intent is
                    // built, so TO_PATH carries the value read back from the store.
                    String filePath = cache.createFilePath(fromPath);
                    cache.setFilePath(fromPath,
                                      filePath);

                    Intent dlIntent = new Intent(this,
                                                 FileDownloader.class);
                    dlIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI",
                                      fromPath);
                    dlIntent.putExtra("com.mivorio.dev599241.app626400.extra.TO_PATH",
                                      cache.getFilePath(fromPath));
                    dlIntent.putExtra("com.mivorio.dev599241.app626400.extra.ACCEPT_HEADER",
                                      "audio/*");
                    dlIntent.putExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY",
                                      autoplay);
                    // The caller's overwrite flag only controls the cached-file check above; the
                    // downloader is always handed false here.
                    dlIntent.putExtra("com.mivorio.dev599241.app626400.extra.OVERWRITE",
                                      false);

                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");
                    dlIntent.putStringArrayListExtra("com.mivorio.dev599241.app626400.extra.UNACCEPTABLE_MIME_TYPES",
                                                     list);
                    startService(dlIntent);
                }
            }
        }

        return result;
    }

    /**
     * Skips null or empty names, a missing store, and a name already being saved. The store is
     * cast to AudioCacheMap to be parcelled, so another AudioCacheStore implementation here would
     * throw ClassCastException.
     */
    final void saveCache(final String filename) {
        if (filename != null &&
            filename.length() > 0 &&
            cache != null &&
            !filename.equals(savingFileName)) {

            final Intent intent = new Intent(this,
                                             AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev599241.app626400.extra.AUDIO_CACHE",
                            (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev599241.app626400.extra.FILENAME",
                            filename);
            // The file name is recorded before the saver starts so that its SAVED, CANCELLED or
            // ERROR broadcast can be matched in the saver receiver.
            saving = true;
            savingFileName = filename;

            startService(intent);
        }
    }

    /**
     * Only starts the loader; the store is replaced later, when the matching LOADED broadcast
     * arrives, and until then the old store keeps serving calls.
     */
    final void loadCache(final String filename) {

        if (filename != null &&
            filename.length() > 0 &&
            cache != null &&
            !filename.equals(loadingFileName)) {

            final Intent intent = new Intent(this,
                                             AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev599241.app626400.extra.FILENAME",
                            filename);
            loading = true;
            loadingFileName = filename;

            startService(intent);

            // A load started here satisfies a pending switch to the same file, so that request is
            // dropped.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * The filename must not be null. With nothing loaded the file is loaded at once; with a
     * different file loaded, that file is saved first and the load waits in pendingFileName.
     * Example: with "a.dat" loaded, switchCache("b.dat") saves "a.dat", and the saver's reply for
     * "a.dat" then loads "b.dat". Switching to the file already loaded clears any pending switch.
     */
    public final void switchCache(final String filename) {

        if (filename.length() > 0) {
            if (loadedFileName == null ||
                loadedFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)) {
                // The save service broadcast will launch the load service
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else {
                // Caches are the same, reset
                pendingFileName = "";
            }
        }
    }

    /**
     * Only an entry in DOWNLOADING state gets a cancel request, so QUEUED or finished entries are
     * left alone; the downloader's CANCELLED broadcast later sets the stored status.
     */
    public final void cancelDownload(final String fromPath) {
        if (cache != null &&
            fromPath != null &&
            fromPath.length() > 0) {

            final CacheState status = cache.getStatus(fromPath);

            if (status == CacheState.DOWNLOADING) {
                // Cancel the download
                final Intent canIntent = new Intent("com.mivorio.dev599241.app626400.FileDownloader.action.CANCEL",
                                                    null,
                                                    getApplicationContext(),
                                                    FileDownloader.class);
                canIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI",
                                   fromPath);

                startService(canIntent);
            }
        }
    }

    /**
     * Returns true when a delete was started or a missing file was reset. The outcome of the
     * delete arrives later as a DELETED or ERROR broadcast. The file is local, so no network is
     * needed.
     */
    public final boolean deleteFile(final String fileName) {
        // A null store or a null or empty name already decides false here.
        boolean result = cache != null &&
                         fileName != null &&
                         fileName.length() > 0;

        // Entries that are not cached return false without touching the disk.
        if (result && cache.isCached(fileName)) {
            // Lets delete it!
            final String filePath = cache.getFilePath(fileName);

            // If the stored path is null or empty, nothing is changed but true is still returned.
            if (filePath != null &&
                filePath.length() > 0) {
                File file = new File(filePath);

                if (file.exists()) {
                    // The callback runs after the delete task finishes and writes through the
                    // cache field as it is at that moment, which may be a store loaded after the
                    // delete began.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean deleted) {
                            // After a successful delete the entry is marked incomplete with status
                            // READY, and DELETED carries both the address and the removed path.
                            if (deleted) {
                                cache.setComplete(fileName,
                                                  false);
                                cache.setStatus(fileName,
                                                CacheState.READY);

                                Intent bIntent = new Intent();
                                bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.DELETED");
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI",
                                                 fileName);
                                bIntent.putExtra("com.mivorio.dev599241.app626400.extra.TO_PATH",
                                                 filePath);
                                AudioCacheService.this.sendBroadcast(bIntent);
                            } else {
                                // The error text is the unable_to_delete_file string resource with
                                // the path filled in.
                                String message = getString(R.string.unable_to_delete_file,
                                                           filePath);

                                Intent bIntent = new Intent();
                                bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.ERROR");
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                bIntent.putExtra("com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE",
                                                 message);
                                bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI",
                                                 fileName);
                                AudioCacheService.this.sendBroadcast(bIntent);
                            }
                        }
                    });

                    deleteTask.execute(filePath);
                } else {
                    // The file is already gone, so the entry is reset at once with no delete task
                    // and no DELETED broadcast.
                    cache.setComplete(fileName,
                                      false);
                    cache.setStatus(fileName,
                                    CacheState.READY);
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The status goes out as the enum's name string under STATUS, with the address under FILE.
     */
    final void broadcastStatusChange(final String fromPath,
                                     final CacheState status) {

        final Intent bIntent = new Intent();
        bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.STATUS_CHANGE");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.mivorio.dev599241.app626400.extra.STATUS",
                         status.name());
        bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FILE",
                         fromPath);
        sendBroadcast(bIntent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Hands clients a LocalBinder that wraps this service, through which they call the store
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing store, or the shared AudioCacheMap.EMPTY instance, is replaced with a fresh
        // map so status changes are never written into the shared empty one.
        if (cache == null ||
            cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();

        }

        // Each status change in the store is broadcast as STATUS_CHANGE and then passed to the
        // client listener, if one is set.
        cache.setListener(new AudioCacheStore.StatusListener() {
            @Override
            public final void onStatusChanged(final String fromPath,
                                              final CacheState status) {

                broadcastStatusChange(fromPath,
                                      status);

                if (listener != null) {
                    listener.onStatusChanged(fromPath,
                                             status);
                }
            }
        });

        // Receivers are created and registered only while their field is null, so a receiver that
        // is already set is not registered a second time.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev599241.app626400.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev599241.app626400.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev599241.app626400.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev599241.app626400.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver,
                                    intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev599241.app626400.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev599241.app626400.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev599241.app626400.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver,
                                    intentFilter);
                // A newly registered saver receiver cannot match any earlier save, so the saving
                // state starts clear.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver,
                                    intentFilter);

                // Likewise, loading state starts clear once the loader receiver is registered.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver,
                                     final IntentFilter intentFilter) {
        // From API 33 a receiver must state whether it is exported; RECEIVER_NOT_EXPORTED keeps
        // other apps' broadcasts out, and earlier versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver,
                             intentFilter,
                             Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver,
                             intentFilter);
        }
    }

    /**
     * Order matters: receivers go first, and savingFileName is reset to empty before saveCache, so
     * a save still in flight for the same name does not block this final one. The save must run
     * before the store is nulled, because saveCache does nothing without a store, and its outcome
     * is no longer received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);
        if (cache != null) {
            // The listener is detached so the old store holds no reference back into this service.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Each supported action is routed to the matching method, and SAVE_CACHE and LOAD_CACHE fall
     * back to the default cache file name when FILENAME is missing or empty. START_NOT_STICKY
     * means the system does not recreate the service after killing it unless start requests are
     * still pending.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {

        final String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running and do nothing more.
        if (action.equals("com.mivorio.dev599241.app626400.AudioCache.action.START")) {
            // No work for this action
        } else if (action.equals("com.mivorio.dev599241.app626400.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");
            saveCache(filename != null && filename.length() > 0 ?
                      filename :
                      "com.mivorio.dev599241.app626400_cache.dat");
        } else if (action.equals("com.mivorio.dev599241.app626400.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");
            loadCache(filename != null && filename.length() > 0 ?
                      filename :
                      "com.mivorio.dev599241.app626400_cache.dat");
        } else if (action.equals("com.mivorio.dev599241.app626400.AudioCache.action.SET_ITEM")) {
            // No work for this action
        } else if (action.equals("com.mivorio.dev599241.app626400.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras both default to false.
            download(intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mivorio.dev599241.app626400.extra.OVERWRITE",
                                            false),
                     intent.getBooleanExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY",
                                            false));
        } else if (action.equals("com.mivorio.dev599241.app626400.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that have no text of their
     * own.
     */
    final void broadcastError() {

        Intent bIntent = new Intent();
        bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FILE",
                         "");
        sendBroadcast(bIntent);
    }

    /**
     * The name goes out under FILENAME; this is used for both save and load cancellations of cache
     * files.
     */
    final void broadcastCancelled(final String fromPath) {

        Intent bIntent = new Intent();
        bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.CANCELLED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FILENAME",
                         fromPath);
        sendBroadcast(bIntent);
    }

    /**
     * Turns FileDownloader broadcasts into store status changes and AudioCache broadcasts.
     * Addresses that are null, empty or not present in the current store are ignored, for example
     * a download that finishes after a load swapped in a map without that entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev599241.app626400.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if (fromPath != null &&
                    fromPath.length() > 0 &&
                    cache.contains(fromPath)) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.TO_PATH");
                    cache.setStatus(fromPath,
                                    CacheState.DOWNLOADING);

                    Intent bIntent = new Intent();
                    bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.DOWNLOADING");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI",
                                     fromPath);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.TO_PATH",
                                     filePath);
                    sendBroadcast(bIntent);
                }
            }

            if ("com.mivorio.dev599241.app626400.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if (fromPath != null &&
                    fromPath.length() > 0 &&
                    cache.contains(fromPath)) {

                    final String filePath = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.TO_PATH");

                    // The entry is marked complete before its status changes, so anything reacting
                    // to the DOWNLOADED status already sees a complete item.
                    cache.setComplete(fromPath,
                                      true);
                    cache.setStatus(fromPath,
                                    CacheState.DOWNLOADED);

                    // The autoplay flag that download() put on the downloader intent comes back
                    // here and is passed on, so a listener can start playback.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY",
                                                                    false);

                    Intent bIntent = new Intent();
                    bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.DOWNLOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI",
                                     fromPath);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.TO_PATH",
                                     filePath);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY",
                                     autoplay);

                    sendBroadcast(bIntent);
                }
            } else if ("com.mivorio.dev599241.app626400.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if (fromPath != null &&
                    fromPath.length() > 0 &&
                    cache.contains(fromPath)) {

                    // Only the stored status changes; no dedicated AudioCache CANCELLED broadcast
                    // is sent for downloads.
                    cache.setStatus(fromPath,
                                    CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev599241.app626400.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if (fromPath != null &&
                    fromPath.length() > 0 &&
                    cache.contains(fromPath)) {

                    cache.setStatus(fromPath,
                                    CacheState.ERROR);

                    // The downloader's message goes out under ERROR_MESSAGE with the address
                    // under FROM_URI, the keys the screens read.
                    final String message = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE");

                    // Without a message from the downloader, the generic broadcastError is used
                    // instead, and it carries no address.
                    if (message != null &&
                        message.length() > 0) {
                        Intent bIntent = new Intent();
                        bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.ERROR");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI",
                                         fromPath);
                        bIntent.putExtra("com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE",
                                         message);
                        sendBroadcast(bIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's outcome for the file being saved. SAVED, CANCELLED and ERROR each send
     * their own notice, clear the saving state and then start any pending load, so a switchCache
     * request goes ahead even when the save fails. Broadcasts for other file names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev599241.app626400.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");

                if (cachefile != null &&
                    cachefile.equals(savingFileName)) {

                    // We've saved the current cache
                    // Send notification
                    final Intent bIntent = new Intent();
                    bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.SAVED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FILENAME",
                                     cachefile);
                    sendBroadcast(bIntent);

                    // Clear the saved state
                    saving = false;
                    savingFileName = "";

                    // Load the pending file as necessary
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        // loadCache also clears pendingFileName when the names match; clearing it
                        // here covers the case where loadCache returned early, such as when that
                        // file is already being loaded.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev599241.app626400.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");

                if (cachefile != null &&
                    cachefile.equals(savingFileName)) {

                    // We've cancelled saving the current cache
                    // Send notification
                    broadcastCancelled(cachefile);

                    // Clear the saved state
                    saving = false;
                    savingFileName = "";

                    // Load the pending file as necessary
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev599241.app626400.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");

                if (cachefile != null &&
                    cachefile.equals(savingFileName)) {

                    // We've error'd saving the current cache
                    // Send notification
                    broadcastError();

                    // Clear the saved state
                    saving = false;
                    savingFileName = "";

                    // Load the pending file as necessary
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcome for the file being loaded. Only LOADED changes the store and
     * loadedFileName; on CANCELLED or ERROR the previous store stays in place and only the loading
     * state is cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");

                if (cachefile != null &&
                    cachefile.equals(loadingFileName)) {
                    // Recording the loaded name here makes later switchCache calls and onDestroy
                    // save back into this file.
                    loadedFileName = cachefile;
                    // The previous store is replaced without being saved; switchCache saves it
                    // before asking for this load.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev599241.app626400.extra.AUDIO_CACHE");

                    // We've loaded the current cache
                    if (cachefile.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The map read from the intent is a different instance, so the wrapper
                    // listener must be set on it again, or status changes would stop reaching
                    // broadcasts and the client listener.
                    cache.setListener(new AudioCacheStore.StatusListener() {
                        @Override
                        public final void onStatusChanged(final String fromPath,
                                                          final CacheState status) {
                            broadcastStatusChange(fromPath,
                                                  status);
                            if (listener != null) {
                                listener.onStatusChanged(fromPath,
                                                         status);
                            }
                        }
                    });

                    // Send notification
                    final Intent bIntent = new Intent();
                    bIntent.setAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FILENAME",
                                     cachefile);
                    sendBroadcast(bIntent);

                    // Clear the loaded state
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");

                if (cachefile != null &&
                    cachefile.equals(loadingFileName)) {

                    // We've cancelled loading the current cache
                    // Send notification
                    broadcastCancelled(cachefile);

                    // Clear the loaded state
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");

                if (cachefile != null &&
                    cachefile.equals(loadingFileName)) {

                    // We've error'd loading the current cache
                    // Send notification
                    broadcastError();

                    // Clear the loaded state
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
