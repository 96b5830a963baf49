/*
 * Runnable that binds a DownloadModule to one string and, depending on kind, either downloads the
 * file it names or shows it as a toast.
 */
package com.fenrofen.browser;

public final class DownloadTask implements Runnable {
    public final int kind;
    public final DownloadModule module;
    public final String argument;

    /**
     * Kind is the last constructor parameter: 0 downloads, and any other value shows a toast.
     */
    public DownloadTask(DownloadModule module, String argument, int kind) {
        this.kind = kind;
        this.module = module;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> DownloadModule.runDownloadFile(module, argument);
            default -> DownloadModule.runShowToast(module, argument);
        }
    }
}
