/*
 * Scales a FileTransferScreen's preview image to fit its width on a worker thread, then resets the
 * view and pops the top screen.
 */
package unnamed;

public class PageLayoutThread extends Thread {
    private final FileTransferScreen view;

    public void run() {
        // For example, a width of 240 leaves 218, and a 400 by 300 image becomes 218 by 163.
        int contentWidth = FileTransferScreen.getScreenWidth(this.view) - 5 - 1 - 16;
        // Scale the preview to the available width, keeping its aspect ratio
        int contentHeight = contentWidth * FileTransferScreen.getPreviewImage(this.view).getHeight() / FileTransferScreen.getPreviewImage(this.view).getWidth();
        FileTransferScreen.setPreviewImage(this.view, MessageItem.scaleToWidth(FileTransferScreen.getPreviewImage(this.view), contentWidth, contentHeight, false));
        this.view.reset();
        FileTransferScreen.getApp(this.view).popScreen();
    }

    public PageLayoutThread(FileTransferScreen view) {
        this.view = view;
    }
}
