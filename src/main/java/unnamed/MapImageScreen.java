/*
 * Shows a downloaded map image for a shared location, with zoom levels 1 to 17. The constructor
 * builds a URL without a zoom value and starts a loader thread. run appends the current zoom,
 * decodes the downloaded image and calls reset. Zoom menu items and keys go through changeZoom,
 * which starts a new loader thread for each step. markUnread closes the stream and sets cancelled.
 * The next run then undoes the last zoom step, or leaves for the main screen if no zoom has
 * happened yet.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapImageScreen extends ListScreen2 implements Runnable {
   private ImageLabel mapView;
   private AlertDialog locationLabel;
   private String screenTitle;
   private Image mapImage;
   private String baseUrl;
   private InputStream inputStream;
   /**
    * The label's height is multiplied by this when the image height for the URL is worked out.
    */
   private double labelScale = 1.3D;
   private Thread loaderThread;
   private boolean cancelled = false;
   /**
    * Starts at 10, and changeZoom keeps it between 1 and 17.
    */
   private int zoomLevel = 10;
   private String sender;
   /**
    * The zoomingIn and zoomingOut flags record the last zoom step, so that a cancelled load can
    * undo it.
    */
   private boolean zoomingIn = false;
   private boolean zoomingOut = false;
   /**
    * The image from before the current load. It only matters when no image was ever decoded, in
    * which case both stay null.
    */
   private Image previousImage;
   /**
    * True until the first zoom step. A cancel or failure then leaves for the main screen instead
    * of undoing a zoom.
    */
   private boolean firstLoad = false;

   public void onLeftSoftKey() {
   }

   public void onFire() {
   }

   public void paintContent(Graphics graphics) {
   }

   /**
    * Menu item ids 1 and 2 are the zoom in and zoom out entries set in initContent.
    */
   public void onItemChosen(MessageItem item) {
      switch(item.lastKey) {
      case 1:
         this.changeZoom(true);
         break;
      case 2:
         this.changeZoom(false);
      }

   }

   public void initContent() {
      this.setTitle(this.screenTitle);
      if (this.mapImage != null) {
         this.addItem(this.locationLabel);
         this.mapView = new ImageLabel(this.width / 2, 17, 6, 4, 2, 0, this, this.mapImage);
         this.addItem(this.mapView);
         if (this.mapImage != null) {
            MessageItem[] mainMenuItems = new MessageItem[]{new MessageItem(1, MainApp.getText(Strings.ZOOM_IN), null, true, false), new MessageItem(2, MainApp.getText(Strings.ZOOM_OUT), null, true, false)};
            this.setMainMenu(mainMenuItems);
         }

         this.setRightLabel(MainApp.getText(Strings.BACK));
      } else {
         // Only a failed first load reaches this point, since a later failed decode keeps the old
         // image. Dialog 70 is answered in onDialogConfirmed.
         if (this.previousImage == null) {
            context.showInfo(70, null, MainApp.getText(Strings.MAP_LOAD_FAILED, this.sender), this);
            return;
         }

         this.mapImage = this.previousImage;
      }

   }

   public MapImageScreen(String sender, String latitude, String longitude, String accuracy) {
      this.firstLoad = true;
      this.sender = sender;
      int radius = 0;
      // Accuracy is rounded up to a multiple of 10, so "23.4" gives 30. An empty accuracy gives 0,
      // and no accuracy is shown. Non-numeric text throws NumberFormatException.
      if (!accuracy.equals("")) {
         radius = (int)Math.ceil(Double.parseDouble(accuracy) / 10.0D) * 10;
      }

      this.screenTitle = MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.MAP_TITLE));
      String locationText = MainApp.getText(Strings.MAP_LOCATION, this.sender);
      if (radius > 0) {
         String[] locationArgs = new String[]{this.sender, String.valueOf(radius)};
         locationText = MainApp.getText(Strings.MAP_LOCATION_ACCURACY, locationArgs);
      }

      this.locationLabel = new AlertDialog(0, 20, 6, 0, 2, 2, this, locationText, this.smallFont);
      // Height is the screen height minus the list top, 1.3 times the label height and the footer.
      // For example 320 - 30 - 20*1.3 - 24 = 240. Latitude, longitude and accuracy are appended as
      // given, and the URL ends in "&z=" so run can append the zoom.
      this.baseUrl = (new StringBuffer()).append("http://maps.example/map/?lt=").append(latitude).append("&lg=").append(longitude).append("&a=").append(accuracy).append("&w=").append(this.width).append("&h=").append((int)((double)this.height - (double)this.listTop - (double)this.locationLabel.getHeight() * this.labelScale - (double)this.footerHeight)).append("&z=").toString();
      this.zoomLevel = 10;
      this.loaderThread = new Thread(this);
      this.loaderThread.start();
   }

   /**
    * At either limit no flag is set and no thread starts, so a press at level 17 or 1 does
    * nothing.
    */
   private void changeZoom(boolean increase) {
      this.firstLoad = false;
      this.zoomingIn = false;
      this.zoomingOut = false;
      if (increase) {
         if (this.zoomLevel < 17) {
            ++this.zoomLevel;
            this.zoomingIn = true;
         }
      } else if (this.zoomLevel > 1) {
         --this.zoomLevel;
         this.zoomingOut = true;
      }

      if (this.zoomingIn || this.zoomingOut) {
         this.loaderThread = new Thread(this);
         this.loaderThread.start();
      }

   }

   public void run() {
      // The indicator blinks on a 500 ms timer while loading, and both are cleared at the end of
      // run whichever branch ran.
      MainApp.indicatorBlinking = true;
      context.startAutoTimer(500L);
      if (!this.cancelled) {
         this.previousImage = this.mapImage;

         try {
            // For zoom 11 the request is the base URL followed by "11".
            this.inputStream = Connector.openInputStream((new StringBuffer()).append(this.baseUrl).append(this.zoomLevel).toString());
            if (this.inputStream != null) {
               this.mapImage = Image.createImage(this.inputStream);
               this.inputStream.close();
            }
         } catch (IOException e) {
            // a failed read or decode skipped the close above
            try {
               if (this.inputStream != null) {
                  this.inputStream.close();
               }
            } catch (IOException e1) {
            }
         }

         // Runs after success and after failure alike, so the screen rebuilds with whichever image
         // mapImage holds.
         this.reset();
      } else {
         // A cancelled zoom request restores the previous zoom level.
         this.cancelled = false;
         if (!this.firstLoad) {
            if (this.zoomingIn) {
               --this.zoomLevel;
            }

            if (this.zoomingOut) {
               ++this.zoomLevel;
            }
         } else {
            context.showMainScreen();
         }
      }

      MainApp.indicatorBlinking = false;
      context.stopAutoTimerIfIdle();
   }

   /**
    * Closing the stream aborts a read in progress. If close throws, cancelled is not set.
    */
   public void markUnread() {
      try {
         if (this.inputStream != null) {
            this.inputStream.close();
         }

         this.cancelled = true;
      } catch (IOException e) {
      }

   }

   /**
    * Action 70 is the failed-load dialog. After a zoom the screen is rebuilt, while on the first
    * load it leaves for the main screen.
    */
   public void onDialogConfirmed(int action) {
      switch(action) {
      case 70:
         context.restoreScreen();
         if (!this.firstLoad) {
            this.reset();
         } else {
            context.showMainScreen();
         }
      default:
      }
   }

   public boolean handleCustomKey(int keyCode, int action) {
      // Action 1 zooms in unless the key code is 50, and action 6 zooms out unless it is 56. All other
      // keys are left unhandled.
      if (action == 1 && keyCode != 50) {
         this.changeZoom(true);
         return true;
      } else if (action == 6 && keyCode != 56) {
         this.changeZoom(false);
         return true;
      } else {
         return false;
      }
   }

   public void onCancel() {
      context.showMainScreen();
   }
}
