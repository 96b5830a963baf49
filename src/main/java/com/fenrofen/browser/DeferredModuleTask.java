/*
 * Runnable that stores a kind and an untyped target, then runs one module's static handler for
 * that target once something later calls run().
 */
package com.fenrofen.browser;

public final class DeferredModuleTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredModuleTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 goes to the storage permission request; every other kind is treated as an
            // upload timeout, so the target must then be a FileUploadModule or the cast throws.
            case 0 -> DownloadModule.runStoragePermissionRequest((DownloadModule) target);
            default -> FileUploadModule.runUploadTimeout((FileUploadModule) target);
        }
    }
}
