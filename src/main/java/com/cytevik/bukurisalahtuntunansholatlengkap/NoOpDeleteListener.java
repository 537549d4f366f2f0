/*
 * Delete-result callback that ignores the outcome; it is used when a merged cache file is removed
 * and nothing waits on the result.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

final class NoOpDeleteListener implements DeleteFileTask.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    NoOpDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean success) {
    }
}
