/*
 * Callbacks a screen sends for a chosen command and for tab selection or closing.
 */
package unnamed;

public interface ScreenListener {
   void onCommand(MessageItem item);

   void onTabSelected(int item);

   void onTabClosed(int item);
}
