/*
 * Activity result callback that casts the untyped result to the type each handler expects: an
 * ActivityResult from the file chooser, a Map for upload permissions, or a Boolean for storage
 * permission.
 */
package com.fenrofen.browser;

import java.util.Map;

public final class ResultDispatcher implements androidx.activity.result.ActivityResultCallback {
    public final int kind;
    public final Object target;

    public ResultDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Object o) {
        switch (kind) {
            case 0 -> FileUploadModule.onFileChooserActivityResult((FileUploadModule) target, (androidx.activity.result.ActivityResult) o);
            // The Map is passed on as a raw type, with no check of its key or value types here.
            case 1 -> FileUploadModule.dispatchPermissionResult((FileUploadModule) target, (Map) o);
            default -> DownloadModule.onStoragePermissionResult((DownloadModule) target, (Boolean) o);
        }
    }
}
