/*
 * Runnable that binds an ImageProcessingModule to one string and, by kind, sends it to QR
 * recognition, a toast, the recognized-QR handler or image saving.
 */
package com.fenrofen.browser;

public final class ImageTask implements Runnable {
    public final int kind;
    public final ImageProcessingModule module;
    public final String argument;

    /**
     * Kinds 0 to 2 select the first three branches; 3 and every other value, including negatives,
     * fall through to onSaveImageRequested.
     */
    public ImageTask(ImageProcessingModule module, String argument, int kind) {
        this.kind = kind;
        this.module = module;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> ImageProcessingModule.onRecognizeQRCodeRequested(module, argument);
            case 1 -> ImageProcessingModule.onToastRequested(module, argument);
            case 2 -> ImageProcessingModule.onQrCodeRecognized(module, argument);
            default -> ImageProcessingModule.onSaveImageRequested(module, argument);
        }
    }
}
