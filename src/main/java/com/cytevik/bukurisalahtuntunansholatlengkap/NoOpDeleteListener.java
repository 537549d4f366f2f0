package com.cytevik.bukurisalahtuntunansholatlengkap;

/**
 * Ignores the result; deleting a merged cache file needs no follow-up.
 */
final class NoOpDeleteListener implements DeleteFileTask.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    NoOpDeleteListener(AudioCacheService svc, String p) {
        service = svc;
        path = p;
    }

    @Override
    public final void onDeleteResult(boolean success) {
    }
}
