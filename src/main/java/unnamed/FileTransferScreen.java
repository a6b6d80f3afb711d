/*
 * Drives one screen through every step of file and voice-message handling: browsing local files to
 * send, showing a received file or voice message, capturing and previewing a camera snapshot,
 * sending or test-playing a recording, and forwarding an item to chosen contacts. Key handlers
 * change the state field, call applyState and then reset, and initContent rebuilds the labels and
 * items for the new state. Server replies arrive in onNodeAction: outgoing sessions are matched by
 * transferId, and incoming voice downloads collect ordered chunks in receivedData until
 * resetTransfer turns them into fileData for playback. Dialog callbacks receive the same ids
 * passed to showInfo and finish or undo each step, while returnState, savedState, previousState
 * and fromChat record where to go back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Screen for file and voice-message transfers, driven by the state field. Each STATE_* value picks
 * the soft-key labels and items built in initContent and how key, network and player callbacks are
 * handled. fromChat decides whether leaving returns to the chat screen or the main screen.
 */
public class FileTransferScreen extends ListScreen2 implements ScreenListener, ScreenCallback,
		ActionListener, NodeListener, ListListener, PlayerListener {
	/**
	 * True while the list shows file system roots. In that case there is no ".." row, the left
	 * soft key has no label, and onFire uses selectedIndex directly as the index into fileItems.
	 */
	private boolean showingRoots = false;
	private boolean fromChat = false;

	// current screen state
	private int state;

	/**
	 * The item being shown, sent, forwarded or downloaded. Its fields are read by role here:
	 * sender is the identifier passed to acceptFile, deleteFile and forwardFile, timestamp is read
	 * as a size in bytes, leftX as the voice duration, detail as the date, and timeText as the
	 * type keyword.
	 */
	private MessageItem currentFile;
	/**
	 * Recipients of an outgoing transfer. In STATE_SHARE these are the candidates listed in
	 * recipientList, in the same order as its selection flags, so sendToRecipients can map a flag
	 * index straight back to an Account.
	 */
	private Account[] contacts;
	/**
	 * Entries for the list currently shown. When an entry is opened, savedItems keeps the list it
	 * came from, so goBack can put it back even after fileItems has been replaced.
	 */
	private Vector fileItems = null;
	private Vector savedItems = null;
	private TextField noteField;
	private TextField nameField;
	private FileBrowser fileBrowser;
	private CheckList recipientList;
	private CheckList typeList;
	/**
	 * Set to the current millisecond clock as text when a request is sent. A session start or
	 * cancel acknowledgement carrying any other id is ignored. Setting it to "0" when a send is
	 * dropped keeps a late session start from matching.
	 */
	private String transferId;
	private long recordingTime = 0;
	private byte[] fileData;
	/**
	 * Position in savedItems of the entry that was opened from a list. onDialogConfirmed removes
	 * that position once a delete of the opened item is confirmed.
	 */
	private int openedIndex;
	/**
	 * The state that was active before STATE_SHARE was entered. Cancelling or forwarding returns
	 * to it, and its value decides whether the forwarded item is currentFile or the item focused
	 * in the media list.
	 */
	private int previousState;
	/**
	 * Sequence number of the last accepted chunk. It starts at 0xFFFF so the first chunk must
	 * carry 0, because (char) (0xFFFF + 1) wraps around to 0.
	 */
	private char chunkSeq = 0xFFFF;
	/**
	 * Decoded chunk payloads joined together, one char per byte. It is null until the first
	 * in-order chunk arrives.
	 */
	private StringBuffer receivedData = null;
	/**
	 * File size announced by the transfer offer. It is used only by the free-memory check applied
	 * to each chunk.
	 */
	private long announcedSize = 0;
	private int chunksReceived = 0;
	/**
	 * Created when a voice download starts but only started once the offer arrives. It is notified
	 * after each accepted chunk, and it is also the lock for that notify.
	 */
	private ReceiveThread receiveThread = null;
	private boolean mediaPlaying = false;
	/**
	 * Static, so its value is shared by every screen and can be read through isTransferActive. It
	 * is true from the start of a voice download until resetTransfer runs.
	 */
	private static boolean transferActive;
	/**
	 * Once set, incoming stanzas of action 2 only update streamId and are otherwise ignored. It is
	 * cleared only when a new download starts in onFire.
	 */
	private boolean transferAborted = false;
	/**
	 * Replaced by the id of every incoming stanza handled in onNodeAction. onDialogCancelled sends its
	 * abort acknowledgement to this id.
	 */
	private String streamId = "Client_FT_GetIBBFile";
	/**
	 * Copied from currentFile.leftX when playback starts. Outside code reads it through
	 * getVoiceDuration.
	 */
	private int voiceDuration = 0;
	private ProgressThread progressThread = null;
	private Image[] fileIcons;
	private CheckList mediaList;

	private CheckItem saveButton;
	private CheckItem forwardButton;
	private CheckItem confirmButton;
	private CheckItem deleteVoiceButton;
	private CheckItem deleteButton;
	private CheckItem playButton;
	private CheckItem declineButton;
	/**
	 * Inbox position passed to showInbox by goBack. The value -1 means none was given, and goBack
	 * then passes a fixed default.
	 */
	private int selectedPosition = -1;

	private VideoControl videoControl;
	private Player mediaPlayer;
	private Image previewImage;
	/**
	 * The voice state to return to after playback. It is set whenever initContent builds a voice
	 * layout and restored by restoreSavedState.
	 */
	private int savedState;
	/**
	 * The list state an entry was opened from. goBack and onDialogCancelled return to it.
	 */
	private int returnState;

	private static final int STATE_REQUEST = 0;
	private static final int STATE_REQUEST_FROM_CHAT = 1;
	private static final int STATE_INFO = 2;
	private static final int STATE_INCOMING = 10;
	private static final int STATE_INCOMING_TO_GROUP = 11;
	private static final int STATE_INCOMING_TO_GROUP_FROM = 12;
	private static final int STATE_AUDIO = 13;
	private static final int STATE_AUDIO_TO_GROUP = 14;
	private static final int STATE_AUDIO_TO_GROUP_FROM = 15;
	private static final int STATE_MEDIA_LIST = 20;
	private static final int STATE_VOICE_LIST = 21;
	private static final int STATE_IMAGE = 30;
	private static final int STATE_PREVIEW = 31;
	private static final int STATE_IMAGE_FROM_CHAT = 32;
	private static final int STATE_SEND_VOICE = 40;
	private static final int STATE_MIC_TEST = 41;
	/**
	 * Entered only from playVoiceMessage. initContent has no case for it, so the screen keeps the
	 * items of the voice state it came from while playback runs.
	 */
	private static final int STATE_PROGRESS = 42;
	private static final int STATE_SHARE = 50;
	private static final int STATE_FILE_TYPE = 51;

	/**
	 * Static so callers can check for a running voice download without holding a screen instance.
	 */
	public static boolean isTransferActive() {
		return FileTransferScreen.transferActive;
	}

	/**
	 * The preview screen's list does not wrap around; in every other state it does.
	 */
	@Override
	public boolean isWrapAround() {
		if (state == STATE_PREVIEW) {
			return false;
		}

		return true;
	}

	/**
	 * True for the three STATE_AUDIO* states. These build the voice-message layout with
	 * confirmButton and deleteVoiceButton.
	 */
	private boolean isVoiceState() {
		return state == STATE_AUDIO || state == STATE_AUDIO_TO_GROUP
				|| state == STATE_AUDIO_TO_GROUP_FROM;
	}

	/**
	 * True for the three STATE_INCOMING* states. These build the file-offer layout with save,
	 * forward and delete buttons.
	 */
	private boolean isIncomingState() {
		return state == STATE_INCOMING || state == STATE_INCOMING_TO_GROUP
				|| state == STATE_INCOMING_TO_GROUP_FROM;
	}

	/**
	 * The first switch sets only the soft-key labels. The second builds the title and items, so
	 * both switches must handle any new state.
	 */
	public void initContent() {
		switch (state) {
			case STATE_REQUEST:
				// The Up label appears only below the root list, because the roots have no parent
				// directory to go to.
				if (!showingRoots) {
					setLeftLabel(MainApp.getText(Strings.UP_LABEL));
				} else {
					setLeftLabel(null);
				}

				setRightLabel(MainApp.getText(Strings.BACK));

				break;

			case STATE_INFO:
				setLeftLabel(MainApp.getText(Strings.SEND_LABEL));
				setRightLabel(MainApp.getText(Strings.BACK));

				break;

			case STATE_INCOMING:
			case STATE_INCOMING_TO_GROUP:
			case STATE_INCOMING_TO_GROUP_FROM:
			case STATE_AUDIO:
			case STATE_AUDIO_TO_GROUP:
			case STATE_AUDIO_TO_GROUP_FROM:
				setLeftLabel(null);
				setRightLabel(MainApp.getText(Strings.BACK_LABEL));

				break;

			case STATE_MEDIA_LIST:
			case STATE_VOICE_LIST:
				// Delete is offered only when the list has entries. This switch sets no left label
				// for an empty list.
				if (fileItems != null && fileItems.size() > 0) {
					setLeftLabel(MainApp.getText(Strings.MENU_DELETE));
				}

				setRightLabel(MainApp.getText(Strings.BACK_LABEL));

				break;

			case STATE_IMAGE:
				setLeftLabel(MainApp.getText(Strings.CAPTURE));
				setRightLabel(MainApp.getText(Strings.BACK_LABEL));

				break;

			case STATE_PREVIEW:
				setLeftLabel(MainApp.getText(Strings.SEND_LABEL));
				setRightLabel(MainApp.getText(Strings.BACK_LABEL));

				break;

			case STATE_SEND_VOICE:
				setLeftLabel(MainApp.getText(Strings.SEND_LABEL));
				setRightLabel(MainApp.getText(Strings.BACK));
				break;

			case STATE_MIC_TEST:
				setLeftLabel(MainApp.getText(Strings.PLAY_VOICE));
				setRightLabel(MainApp.getText(Strings.BACK));

				break;

			case STATE_SHARE:
				setLeftLabel(MainApp.getText(Strings.SEND_LABEL));
				setRightLabel(MainApp.getText(Strings.BACK_LABEL));

				break;

			case STATE_FILE_TYPE:
				setLeftLabel(null);
				setRightLabel(MainApp.getText(Strings.BACK_LABEL));

				break;
		}

		// Cases that return have built their whole content. Cases that break fall through with no
		// items, for example a list state whose fileItems is null.
		switch (state) {
			case STATE_REQUEST:
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_FILES)));

				// Outside the root list, row 0 is a ".." entry. onFire therefore shifts the selected
				// index down by one to reach fileItems.
				if (!showingRoots) {
					addItem(new CheckItem(0, 20, 1, 0, 2, 2,
							this, smallFont, null, null, null, ".."));
				}

				if (fileItems != null) {
					for (int i = 0; i < fileItems.size(); i++) {
						MessageItem item = (MessageItem) fileItems.elementAt(i);
						addItem(new CheckItem(0, 20, 1, 0,
								2, 2, this, smallFont, null, null,
								null, item.sender));
					}
				}

				break;

			case STATE_INFO: {
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_FILE_INFO)));

				AlertDialog info = new AlertDialog(0, 20, 6, 0,
						2, 2, this, MainApp.getText(Strings.FILE_FROM,
								currentFile.sender), smallFont);

				addItem(info);

				// Kilobytes by integer division, so 1536 bytes shows as "1" and anything under
				// 1024 bytes shows as "0".
				String sizeStr = Long.toString(currentFile.timestamp / 1024);
				info = new AlertDialog(0, 20, 4, 0, 2, 2,
						this, MainApp.getText(Strings.FILE_SIZE,
								sizeStr), smallFont);
				addItem(info);

				info = new AlertDialog(0, 20, 8, 0, 2, 2, this,
						MainApp.getText(Strings.LABEL_NOTE), smallFont);
				addItem(info);

				noteField = new TextField(0, 20, 4, 0, 2, 2, this,
						smallFont, 0, 200, MainApp
								.getText(Strings.NOTE), largeFont);
				addItem(noteField);

				info = new AlertDialog(0, 20, 8, 2, 2, 2, this,
						MainApp.getText(Strings.STATUS), smallFont);
				addItem(info);
				return;
			}

			case STATE_INCOMING:
			case STATE_INCOMING_TO_GROUP:
			case STATE_INCOMING_TO_GROUP_FROM: {
				String name = "";
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_FILE)));

				// A blank address leaves the name empty, and a null or empty result from
				// resolveName is normalised to "" so the equals checks below cannot fail.
				if (!MessageItem.isBlank(currentFile.address)) {
					name = currentFile.resolveName();
				}

				if (name == null || name.equals("")) {
					name = "";
				}

				// When no sender line is added, the file line takes style 6, which the sender line
				// would otherwise have used.
				int style = 0;

				// Group states always add the received-from line, even when the name is empty.
				if (state == STATE_INCOMING_TO_GROUP
						|| state == STATE_INCOMING_TO_GROUP_FROM) {
					String nameQuoted = MainApp.getText(
							Strings.RECEIVED_FROM, name);
					AlertDialog receivedFrom = new AlertDialog(0, 20,
							6, 0, 2, 2, this, nameQuoted, smallFont);
					addItem(receivedFrom);
				} else {
					if (!name.equals("")) {
						AlertDialog receivedFrom = new AlertDialog(0, 20,
								6, 0, 2, 2, this, MainApp
										.getText(Strings.FROM_PREFIX)
										+ " " + name, smallFont);
						addItem(receivedFrom);
					} else
						style = 6;
				}

				AlertDialog info = new AlertDialog(0, 20, style, 0,
						2, 2, this, MainApp.getText(Strings.FILE_FROM,
								currentFile.sender), smallFont);
				addItem(info);

				String sizeStr = Long.toString(currentFile.timestamp / 1024);
				info = new AlertDialog(0, 20, 0, 0, 2, 2, this,
						MainApp.getText(Strings.FILE_SIZE, sizeStr),
						smallFont);
				addItem(info);

				if (currentFile.text != null && !currentFile.text.equals("")) {
					info = new AlertDialog(0, 20, 0, 0, 2, 2, this,
							MainApp.getText(Strings.NOTE) + ": "
									+ currentFile.text, smallFont);
					addItem(info);
				}

				// The three link buttons are kept in fields because onFire tells which action was
				// chosen by checking which of them has focus.
				saveButton = new CheckItem(0, 20, 4, 0, 4, 2,
						this, Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED,
								smallFont.getSize()), null, null, null,
						MainApp.getText(Strings.SAVE_LABEL));
				saveButton.setLink(true);
				addItem(saveButton);

				forwardButton = new CheckItem(0, 20, 0, 0, 4, 2,
						this, Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED,
								smallFont.getSize()), null, null, null,
						MainApp.getText(Strings.MENU_FORWARD));
				forwardButton.setLink(true);
				addItem(forwardButton);

				deleteButton = new CheckItem(0, 20, 0, 0, 4, 2,
						this, Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED,
								smallFont.getSize()), null, null, null,
						MainApp.getText(Strings.MENU_DELETE));
				deleteButton.setLink(true);
				addItem(deleteButton);
				addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this,
						MainApp.getText(Strings.FOOTER_HINT), smallFont));
				return;
			}

			case STATE_AUDIO:
			case STATE_AUDIO_TO_GROUP:
			case STATE_AUDIO_TO_GROUP_FROM: {
				// remembered so the screen can come back after playback
				savedState = state;
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_VOICE_MESSAGE)));

				String name = "";

				if (!MessageItem.isBlank(currentFile.address)) {
					name = currentFile.resolveName();
				}

				if (name == null || name.equals("")) {
					name = "";
				}

				int style = 0;

				if (!name.equals("")) {
					AlertDialog receivedFrom = new AlertDialog(0, 20,
							6, 0, 2, 2, this, MainApp
									.getText(Strings.FROM_PREFIX)
									+ " " + name, smallFont);
					addItem(receivedFrom);
				} else
					style = 6;

				// The duration shown is leftX as a plain number, with no formatting applied.
				String duration = String.valueOf(currentFile.leftX);
				addItem(new AlertDialog(0, 20, style, 0, 2, 2, this,
						MainApp.getText(Strings.VOICE_DURATION, duration), smallFont));
				addItem(new AlertDialog(0, 20, 0, 0, 2, 2, this,
						MainApp.getText(Strings.VOICE_DATE, currentFile.detail), smallFont));

				if (currentFile.text != null && !currentFile.text.equals("")) {
					addItem(new AlertDialog(0, 20, 0, 0, 2, 2, this,
							MainApp.getText(Strings.NOTE) + ": "
									+ currentFile.text, smallFont));
				}

				// onFire uses the same test: with no fileData the button downloads the message,
				// and once fileData is set it plays it.
				String playLabel = MainApp.getText(Strings.GET_VOICE);

				if (fileData != null) {
					playLabel = MainApp.getText(Strings.PLAY_VOICE);
				}

				confirmButton = new CheckItem(0, 20, 4, 0, 4, 2,
						this, Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED,
								smallFont.getSize()), null, null, null, playLabel);
				confirmButton.setLink(true);
				addItem(confirmButton);

				deleteVoiceButton = new CheckItem(0, 20, 0, 0, 4, 2,
						this, Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED,
								smallFont.getSize()), null, null, null,
						MainApp.getText(Strings.MENU_DELETE));
				deleteVoiceButton.setLink(true);
				addItem(deleteVoiceButton);
				addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this,
						MainApp.getText(Strings.FOOTER_HINT), smallFont));
				return;
			}

			case STATE_MEDIA_LIST:
			case STATE_VOICE_LIST:
				// Clearing fileData on each rebuild of the list means the next voice message that
				// is opened is downloaded fresh instead of reusing the previous audio.
				fileData = null;

				if (fileItems != null) {
					setTitle(MessageItem.ellipsize(largeFont, width, MainApp
							.getText(Strings.TITLE_LIST)));

					if (fileIcons == null)
						loadIcons();

					String[] labels = new String[fileItems.size()];
					String[] subtitles = new String[fileItems.size()];
					int[] icons = new int[fileItems.size()];

					for (int i = 0; i < fileItems.size(); i++) {
						MessageItem current = (MessageItem) fileItems.elementAt(i);

						if (current != null) {
							labels[i] = current.getDescription();
							subtitles[i] = MainApp.getText(Strings.FILE_FROM, current.sender);

							if (current.text != null) {
								subtitles[i] += ", " + MainApp.getText(Strings.NOTE) + ": "
										+ current.text;
							}

							// Type keywords map to fileIcons indices: image 0, audio 1, video 2,
							// voicemessage 3. Any other keyword gives -1, the same value the "all"
							// filter uses in STATE_FILE_TYPE.
							String mime = current.timeText;
							int iconMode;

							if (mime.equals("audio")) {
								iconMode = 1;
							} else if (mime.equals("image")) {
								iconMode = 0;
							} else if (mime.equals("video")) {
								iconMode = 2;
							} else if (mime.equals("voicemessage")) {
								iconMode = 3;
							} else {
								iconMode = -1;
							}

							icons[i] = iconMode;
						}
					}

					// The icons array is filled in step with fileItems. A null entry in fileItems leaves
					// its label and subtitle null and its icon 0.
					mediaList = new CheckList(width, listHeight, 2, this, context
							.getResources().loadIcon("file"), fileIcons, icons, smallFont);
					mediaList.setSubtitles(subtitles);
					mediaList.setItems(labels);
					addItem(mediaList);
					return;
				}

				break;

			case STATE_IMAGE:
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_CAPTURE)));

				try {
					// Tries the image capture locator first and falls back to the video locator
					// only if creating that player throws.
					try {
						mediaPlayer = Manager.createPlayer("capture://image");
					} catch (Exception e) {
						mediaPlayer = Manager.createPlayer("capture://video");
					}

					mediaPlayer.realize();
					videoControl = (VideoControl) mediaPlayer.getControl("VideoControl");

					if (videoControl != null) {
						context.closeUnlessLoggedIn();

						videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, context.getCanvas());

						int actualImageWidth = videoControl.getSourceWidth();
						int actualImageHeight = videoControl.getSourceHeight();

						try {
							// scale factors in thousandths, keeping an 8 pixel margin on each side
							int ratioWidth = ((width - 16) * 1000) / actualImageWidth;
							int ratioHeight = ((listHeight - 16) * 1000) / actualImageHeight;

							// Scaling only ever shrinks the picture. For example, with width 240,
							// listHeight 260 and a 640x480 source, ratioWidth is 224000/640 = 350
							// and ratioHeight is 244000/480 = 508. The smaller ratio wins, giving
							// 224x168. If both ratios are at least 1000, the native size is kept.
							if ((ratioWidth < 1000) || (ratioHeight < 1000)) {
								if (ratioWidth < ratioHeight) {
									int scaledWidth = (actualImageWidth * ratioWidth) / 1000;

									videoControl.setDisplaySize(scaledWidth,
											(actualImageHeight * ratioWidth) / 1000);
								} else {
									int scaledWidth = (actualImageWidth * ratioHeight) / 1000;

									videoControl.setDisplaySize(scaledWidth,
											(actualImageHeight * ratioHeight) / 1000);
								}
							}
						} catch (MediaException me) {
						}

						// Centres the video in the list area. With the 224x168 example above, x =
						// (240 - 224) / 2 = 8 and y = listTop + (260 - 168) / 2 = listTop + 46.
						int videoWidth = videoControl.getDisplayWidth();
						int videoHeight = videoControl.getDisplayHeight();
						int x = (width - videoWidth) / 2;
						int y = listTop + (listHeight - videoHeight) / 2;

						videoControl.setDisplayLocation(x, y);

						if (mediaPlayer != null)
							mediaPlayer.start();

						videoControl.setVisible(true);
						return;
					}

					// With no VideoControl the capture cannot be shown. Dialog 40 is confirmed in
					// onDialogConfirmed, which leaves this screen.
					context.showInfo(40, null, MainApp
							.getText(Strings.CAPTURE_ERROR), this);
					return;
				} catch (OutOfMemoryError out) {
					MainApp.showConfirmExit();
					return;
				} catch (Exception e) {
					AlertDialog message = new AlertDialog(1,
							20, 4, 0, 2, 2, this, MainApp
									.getText(Strings.CAPTURE_ERROR), smallFont);
					addItem(message);
					setLeftLabel(null);
					return;
				}

			case STATE_PREVIEW:
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_PREVIEW)));

				// previewImage is set by onCaptured. Without it nothing is built, and the case
				// falls through with an empty list.
				if (previewImage != null) {
					int imgWidth = width / 2;
					ImageLabel image = new ImageLabel(imgWidth, 17,
							6, 4, 2, 0, this, previewImage);
					addItem(image);

					AlertDialog info = new AlertDialog(0,
							20, 6, 0, 2, 2, this, MainApp
									.getText(Strings.FILE_SIZE, Long
											.toString(fileData.length / 1024)), smallFont);
					addItem(info);

					// The default name is a fixed prefix plus the millisecond clock. onLeftSoftKey
					// later appends the extension.
					String defaultName = "NIM" + System.currentTimeMillis();
					nameField = new TextField(0, 20, 6, 0, 2, 2,
							this, smallFont, 0, 200, MainApp
									.getText(Strings.NAME_LABEL), largeFont);
					nameField.setText(defaultName);
					addItem(nameField);

					AlertDialog noteLabel = new AlertDialog(0,
							20, 8, 0, 2, 2, this, MainApp
									.getText(Strings.LABEL_NOTE), smallFont);
					addItem(noteLabel);

					noteField = new TextField(0, 20, 4, 0, 2, 2,
							this, smallFont, 0, 200,
							MainApp.getText(Strings.NOTE), largeFont);
					addItem(noteField);

					AlertDialog statusLabel = new AlertDialog(0,
							20, 8, 2, 2, 2, this, MainApp
									.getText(Strings.STATUS), smallFont);
					addItem(statusLabel);
					return;
				}

				break;

			case STATE_SEND_VOICE: {
				String header = MainApp.getText(Strings.SEVERAL_CONTACTS);

				// With exactly one recipient the title shows that contact's name. With any other
				// count it shows the label for several contacts.
				if (contacts.length == 1)
					header = contacts[0].name;

				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.FORMAT_TO, header)));

				// The size text is built from the raw byte count of the recording.
				String sizeText = MessageItem.stripAfterDot(MessageItem
						.formatThousandths(fileData.length));
				String seconds = MessageItem.formatSeconds(recordingTime);

				AlertDialog transferInfo = new AlertDialog(0,
						20, 10, 0, 2, 2, this,
						MainApp.getText(Strings.FORMAT_DETAILS, new String[] {
								header, seconds, sizeText }), smallFont);
				addItem(transferInfo);

				playButton = new CheckItem(0, 20, 0, 0, 4, 2, this,
						Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED, smallFont
								.getSize()), null, null, null, MainApp
								.getText(Strings.PLAY_VOICE));
				playButton.setLink(true);
				addItem(playButton);

				declineButton = new CheckItem(0, 20, 0, 0, 4, 2,
						this, Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED,
								smallFont.getSize()), null, null, null,
						MainApp.getText(Strings.DECLINE));
				declineButton.setLink(true);
				addItem(declineButton);
				break;
			}

			case STATE_MIC_TEST: {
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_MICROPHONE_TEST)));

				String header = MainApp.getText(Strings.PLAY_LABEL);
				AlertDialog titleInfo = new AlertDialog(0,
						20, 10, 0, 2, 2, this, MainApp
								.getText(Strings.FORMAT_PLAY_TEST, header), smallFont);
				addItem(titleInfo);

				playButton = new CheckItem(0, 20, 6, 0, 4, 2, this,
						Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED, smallFont
								.getSize()), null, null, null, header);
				playButton.setLink(true);
				addItem(playButton);
				return;
			}

			case STATE_SHARE:
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_RECIPIENTS)));

				// Without contacts nothing is added. Otherwise labels are filled in contacts
				// order, which sendToRecipients relies on.
				if (contacts != null) {
					recipientList = new CheckList(width, listHeight, 4, this, 1, smallFont);
					addItem(recipientList);
					recipientList.setHeader(MainApp
							.getText(Strings.RECIPIENTS_HINT), smallFont);
					int count = contacts.length;
					String[] labels = new String[count];

					for (int i = 0; i < count; i++) {
						Account account = contacts[i];
						labels[i] = account.name;

						// Accounts whose network differs from the literal compared here also show
						// their account name in parentheses.
						if (!account.network.equals("nimbuzz")) {
							labels[i] = labels[i] + " (" + account.accountName + ")";
						}
					}

					recipientList.setItems(labels);
					return;
				}

				break;

			case STATE_FILE_TYPE: {
				setTitle(MessageItem.ellipsize(largeFont, width, MainApp
						.getText(Strings.TITLE_LIST)));
				loadIcons();

				// Icon indices line up with the labels below: all has none, then voice 3, audio 1,
				// video 2 and image 0. onFire maps selections 0 to 4 to filters in the same order.
				int[] types = { -1, 3, 1, 2, 0 };
				typeList = new CheckList(width, listHeight, 2, this, context
						.getResources().loadIcon("file"), fileIcons, types, smallFont);
				addItem(typeList);

				String[] labels = { MainApp.getText(Strings.FILTER_ALL),
						MainApp.getText(Strings.FILTER_VOICE),
						MainApp.getText(Strings.FILTER_AUDIO),
						MainApp.getText(Strings.FILTER_VIDEO),
						MainApp.getText(Strings.FILTER_IMAGE) };
				typeList.setItems(labels);

				return;
			}
		}
	}

	/**
	 * The array positions match the iconMode values used in initContent. The icons are loaded once
	 * and then reused.
	 */
	private void loadIcons() {
		if (fileIcons == null) {
			fileIcons = new Image[4];
			fileIcons[0] = context.getResources().loadIcon("filesimage");
			fileIcons[1] = context.getResources().loadIcon("filessound");
			fileIcons[2] = context.getResources().loadIcon("filesvideo");
			fileIcons[3] = context.getResources().loadIcon("filesvoice");
		}
	}

	public void onLeftSoftKey() {
		switch (state) {
			case STATE_REQUEST:
				if (!showingRoots) {
					navigateBack();

					return;
				}
				break;

			case STATE_INFO:
				sendFileRequest();

				return;

			case STATE_MEDIA_LIST:
			case STATE_VOICE_LIST:
				if (mediaList != null) {
					// The delete is only confirmed here. Dialog id 7 comes back to
					// onDialogConfirmed, which removes the entry that has focus at that time.
					int index = mediaList.getFocusedIndex();

					if (fileItems != null && fileItems.size() > 0) {
						MessageItem item = (MessageItem) fileItems.elementAt(index);

						if (item.timeText.equals("voicemessage")) {
							context.showInfo(7, null, MainApp
									.getText(Strings.CONFIRM_DELETE_VOICE, new String[] {
											item.address, item.detail }), this);

							return;
						}

						context.showInfo(7, null, MainApp
								.getText(Strings.CONFIRM_DELETE, item.sender), this);
					}
				}

				break;

			case STATE_IMAGE:
				if (leftLabel != null) {
					takeSnapshot();

					return;
				}
				break;

			case STATE_PREVIEW:
				// The name must be non-blank and must pass hasNoSpecialChars before the extension
				// is added. Each failure shows its own alert.
				if (!MessageItem.isBlank(nameField.getText())) {
					if (MessageItem.hasNoSpecialChars(nameField.getText())) {
						String fileName = nameField.getText();
						// The extension starts from the snapshotEncoding setting and falls back to
						// the default when that value is null or empty. It is then mapped through
						// getImageExtension.
						String extension = context.getSettings().snapshotEncoding;

						if (extension == null || extension.equals(""))
							extension = MessageItem.getSnapshotEncoding();

						extension = MessageItem.getImageExtension(extension);
						fileName = fileName + "." + extension;

						// The size argument is the snapshot's byte count as text.
						currentFile = new MessageItem(fileName, false, null, ""
								+ fileData.length, noteField.getText());

						sendFileRequest();

						return;
					}

					context.showAlert(MainApp.getText(Strings.INVALID_NAME),
							true, false);

					return;
				}

				context.showAlert(
						MainApp.getText(Strings.NAME_REQUIRED), true, false);

				return;

			case STATE_SEND_VOICE: {
				// Voice files get a clock-based name with the .amr extension, matching the
				// "audio/amr" type used for playback.
				String fileName = "VM" + System.currentTimeMillis() + "J.amr";
				currentFile = new MessageItem(fileName, false, null, ""
						+ fileData.length, null);

				sendFileRequest();

				return;
			}

			case STATE_MIC_TEST:
				playTestRecording();

				return;

			case STATE_SHARE:
				if (recipientList != null) {
					// At least one recipient must be ticked. Otherwise the user is asked to choose
					// one.
					int recipientCount = recipientList.getSelectedCount();

					if (recipientCount != 0) {
						// Forwarding from a file offer sends currentFile. Otherwise the item
						// focused in the media list is forwarded. If neither applies, the key does
						// nothing.
						if (previousState == STATE_INCOMING
								|| previousState == STATE_INCOMING_TO_GROUP
								|| previousState == STATE_INCOMING_TO_GROUP_FROM) {
							sendToRecipients(recipientCount, currentFile);

							return;
						}

						if (mediaList != null) {
							int index = mediaList.getFocusedIndex();

							if (fileItems != null && fileItems.size() > 0) {
								sendToRecipients(recipientCount,
										(MessageItem) fileItems.elementAt(index));

								return;
							}
						}

						break;
					}

					context.showAlert(MainApp.getText(Strings.SELECT_RECIPIENT),
							true, false);
					return;
				}

				break;
		}
	}

	public void onFire() {
		switch (state) {
			case STATE_REQUEST: {
				// The loading dialog stays up until onItems or onItemSelected calls restoreScreen.
				context.showInfo(38, null, MainApp
						.getText(Strings.LOADING), context);
				int selected = selectedIndex;
				String requestId;

				// Outside the root list, row 0 is the ".." entry, so it navigates up instead of
				// opening an item.
				if (!showingRoots && selected == 0) {
					navigateBack();

					return;
				}

				// Other rows are offset by one because of the ".." row. In the root list the
				// request target is displayText alone, without the sender.
				if (!showingRoots) {
					MessageItem item = (MessageItem) fileItems.elementAt(selected - 1);
					requestId = item.displayText + item.sender;
				} else {
					MessageItem item = (MessageItem) fileItems.elementAt(selected);
					requestId = item.displayText;
				}

				// The browser is created lazily and then reused, so navigation keeps its current
				// directory.
				if (fileBrowser == null) {
					fileBrowser = new FileBrowser(this);
				}

				fileBrowser.setTarget(requestId);
				fileBrowser.openTarget();

				return;
			}

			case STATE_IMAGE:
				takeSnapshot();

				return;

			case STATE_FILE_TYPE:
				if (typeList != null) {
					switch (typeList.getFocusedIndex()) {
						case 0:
							context.fileFilter = "all";
							context.browseFiles(this);

							return;

						case 1:
							context.fileFilter = "voicemessage";
							context.browseFiles(this);

							return;

						case 2:
							context.fileFilter = "audio";
							context.browseFiles(this);

							return;

						case 3:
							context.fileFilter = "video";
							context.browseFiles(this);

							return;

						case 4:
							context.fileFilter = "image";
							context.browseFiles(this);

							return;
					}
				}

				return;

			case STATE_INCOMING:
			case STATE_INCOMING_TO_GROUP:
			case STATE_INCOMING_TO_GROUP_FROM:
			case STATE_AUDIO:
			case STATE_AUDIO_TO_GROUP:
			case STATE_AUDIO_TO_GROUP_FROM:
				if (isIncomingState()) {
					// goBack runs before the request, so the screen is already back on its list or
					// inbox when the save result arrives.
					if (saveButton != null && saveButton.isFocused()) {
						goBack();
						context.showInfo(1, null, MainApp
								.getText(Strings.MSG_SAVING), this);
						context.getActiveCapability().setListener(this);
						context.getActiveCapability().acceptFile(currentFile.sender);

						return;
					}

					if (deleteButton != null && deleteButton.isFocused()) {
						context.showInfo(7, null, MainApp
								.getText(Strings.CONFIRM_DELETE, currentFile.sender), this);

						return;
					}

					if (forwardButton != null && forwardButton.isFocused()) {
						// Forwarding replaces contacts with the members of the named group and
						// records the offer state in previousState, so onCancel and
						// sendToRecipients can return to it.
						contacts = context.findGroup(
								MainApp.getText(Strings.GROUP_NAME)).getContactArray();

						previousState = state;
						state = STATE_SHARE;
						applyState();
						reset();

						return;
					}
				} else if (isVoiceState()) {
					if (confirmButton != null && confirmButton.isFocused()) {
						if (fileData == null) {
							// the voice message still has to be downloaded
							resetTransfer();
							context.showInfo(67, this);
							FileTransferScreen.transferActive = true;
							transferAborted = false;
							receiveThread = new ReceiveThread(this);
							context.getActiveCapability().setListener(this);
							context.getActiveCapability().requestFile(currentFile.sender);

							return;
						}

						playVoiceMessage();

						return;
					}

					if (deleteVoiceButton != null && deleteVoiceButton.isFocused()) {
						context.showInfo(7, null, MainApp
								.getText(Strings.CONFIRM_DELETE_VOICE, new String[] {
										currentFile.address, currentFile.detail }), this);

						return;
					}
				}

				return;

			case STATE_SEND_VOICE:
				if (playButton != null && playButton.isFocused()) {
					startPlayback();

					// Playback starts before the request is made, and recordingTime is passed as the
					// timeout for that request.
					Account account = Account.selectAccount(contacts);
					context.setDialogDelay(recordingTime);
					context.showInfo(60, account, null, this);

					return;
				}

				if (declineButton != null && declineButton.isFocused()) {
					context.cancelVoiceMessage();
				}

				return;

			case STATE_MIC_TEST:
				if (playButton != null && playButton.isFocused()) {
					playTestRecording();

					return;
				}

				return;

			case STATE_MEDIA_LIST:
			case STATE_VOICE_LIST:
				if (mediaList != null && fileItems != null && fileItems.size() > 0) {
					// Opening an entry marks it read and records the list state and the list
					// itself. goBack and onDialogCancelled need both to return to the list.
					openedIndex = mediaList.getFocusedIndex();

					currentFile = (MessageItem) fileItems.elementAt(openedIndex);
					MessageStore.setRead(6, currentFile.charIndex, true);
					returnState = state;
					savedItems = fileItems;

					if (currentFile.timeText != null && currentFile.timeText.equals("voicemessage")) {
						state = STATE_AUDIO;
					} else {
						state = STATE_INCOMING;
					}

					applyState();
					reset();
				}

				return;
		}
	}

	/**
	 * In a root directory, goUp lists the roots again. Otherwise ".." opens the parent directory.
	 */
	private void navigateBack() {
		if (fileBrowser.isAtRoot()) {
			fileBrowser.goUp();

			return;
		}

		fileBrowser.setTarget("..");
		fileBrowser.openTarget();
	}

	/**
	 * A new FileBrowser is created on every call, attached to the context, and takes the snapshot
	 * from the current videoControl.
	 */
	private void takeSnapshot() {
		context.showInfo(38, null, MainApp
				.getText(Strings.CHOOSE_FILE), this);
		fileBrowser = new FileBrowser(this);
		fileBrowser.attach(context);
		fileBrowser.takeSnapshot(videoControl);
	}

	/**
	 * The 5000 ms delay bounds the playback dialog. Id 64 is handled by onDialogCancelled and
	 * onDialogTimedOut.
	 */
	private void playTestRecording() {
		startPlayback();
		context.setDialogDelay(5000);
		context.showInfo(64, null, null, this);
	}

	private void restoreSavedState() {
		state = savedState;
		applyState();
		reset();
	}

	public void onTimeout() {
	}

	/**
	 * Branches on the action value: 4 carries errors, 3 carries results of requests this screen
	 * sent, and 2 carries stanzas of an incoming voice download.
	 */
	public void onNodeAction(XmlNode node, int action) {
		if (node instanceof IqStanza) {
			IqStanza iq = (IqStanza) node;

			if (action == 4) {
				// An error in the info or send-voice state leaves the screen first. The alert is
				// then shown, falling back to the default text when the stanza has none.
				if (IqParser.isErrorStanza(iq)) {
					String errorText = IqParser.getErrorText(iq);

					if (state == STATE_INFO) {
						if (fromChat) {
							context.showChatScreen();
						} else {
							context.showMainScreen();
						}
					}

					if (state == STATE_SEND_VOICE) {
						context.showMainScreen();
					}

					if (errorText == null) {
						errorText = MainApp.getText(Strings.ERROR_DEFAULT);
					}

					context.showAlert(errorText, true, false);
					context.restoreScreen();

					return;
				}

				// For these two error codes the download state is cleared and the screen steps
				// back before the alert is shown.
				if (IqParser.getErrorCode(iq) == 10 || IqParser.getErrorCode(iq) == 1) {
					resetTransfer();
					goBack();
					String errorText = IqParser.getErrorText(iq);

					if (errorText == null)
						errorText = MainApp.getText(Strings.ERROR_DEFAULT);

					context.showAlert(errorText, true, false);

					return;
				}
			} else if (action == 3) {
				if (IqParser.isCancelAck(iq)) {
					String senderId = IqParser.getTransferId(iq);

					if (transferId.equals(senderId)) {
						context.getActiveCapability().setListener(this);
						context.getActiveCapability().cancelTransfer(transferId);
					}

					return;
				} else if (IqParser.isSessionStart(iq)) {
					String senderId = IqParser.getTransferId(iq);

					// Only the session started for this screen's request sends data. The info
					// state sends the file chosen in the browser, while preview and send-voice
					// send fileData.
					if (transferId.equals(senderId)) {
						context.startTransfer(transferId, contacts);

						if (fileBrowser == null) {
							fileBrowser = new FileBrowser(this);
						}

						fileBrowser.attach(context);

						if (state == STATE_INFO) {
							fileBrowser.sendChosenFile();
						}

						if (state == STATE_PREVIEW) {
							fileBrowser.sendData(fileData);
						}

						if (state == STATE_SEND_VOICE) {
							fileBrowser.sendData(fileData);
						}
					}

					return;
				} else if (IqParser.isUploadDeclined(iq)) {
					context.showMainScreen();
					context.showAlert(MainApp.getText(Strings.ERROR_6_TYPE_1, IqParser.getTransferId(iq)), true, false);

					return;
				} else if (IqParser.isGroupCreated(iq)) {
					if (!fromChat) {
						context.showMainScreen();
					} else {
						context.showChatScreen();
					}

					context.repaint();

					String name = "group";
					String network;

					// With one recipient, the log entry uses that contact's userId and name. With
					// more, it uses "group" and the several-contacts label.
					if (contacts.length > 1) {
						network = MainApp.getText(Strings.SEVERAL_CONTACTS);
					} else {
						name = contacts[0].userId;
						network = contacts[0].name;
					}

					MessageItem item = new MessageItem(0, name,
							network, null, true);

					// STATE_SEND_VOICE sends an invite with the length text built from recordingTime.
					// Every other state sends the file invite with the optional trimmed note.
					if (state != STATE_SEND_VOICE) {
						String inviteText = MainApp.getText(Strings.INVITE_TEXT,
								currentFile.sender);

						if (noteField != null && noteField.getText() != null
								&& noteField.getText().trim().length() > 0) {
							String note = noteField.getText().trim();
							inviteText = inviteText + "\n\n"
									+ MainApp.getText(Strings.INVITE_MESSAGE, note);
						}

						MessageStore.addLogEntry(2, item, inviteText);

						context.showAlert(MainApp.getText(Strings.SENT),
								false, false);
					} else {
						String seconds = MessageItem.formatSeconds(recordingTime);
						MessageStore.addLogEntry(2, item, MainApp.getText(
								Strings.INVITE_SIZE_TEXT, seconds));

						context.showAlert(MainApp.getText(Strings.VOICE_SENT), false,
								false);
					}

					return;
				} else if (IqParser.isFileRenamed(iq)) {
					context.platformCall = IqParser.getNickname(iq);
					context.showInfo(53, context);

					return;
				} else if (IqParser.isForbidden(iq)) {
					context.showAlert(MainApp.getText(Strings.NOT_ALLOWED),
							false, false);

					return;
				} else if (IqParser.isLeftGroup(iq)) {
					if (isIncomingState()) {
						goBack();
					}

					context.showAlert(MainApp.getText(Strings.LEFT_GROUP), false,
							false);

					return;
				} else if (IqParser.isFileKeptOrDeleted(iq)) {
					context.restoreScreen();

					return;
				}
			} else if (action == 2) {
				// streamId is updated even after an abort, so a cancel from the dialog
				// acknowledges the most recent stanza.
				streamId = iq.getAttribute("id");

				if (!transferAborted) {
					if (IqParser.isTransferOffer(iq)) {
						// The offer records the size for the memory check, starts the receive
						// thread and accepts with the stanza's id.
						announcedSize = IqParser.getFileSize(iq);
						receiveThread.start();
						context.getActiveCapability().setListener(this);
						context.getActiveCapability().acceptTransfer(iq.getAttribute("id"));

						return;
					} else if (IqParser.isTransferAccept(iq)) {
						context.getActiveCapability().setListener(this);
						context.getActiveCapability().sendAck(iq.getAttribute("id"), false);

						return;
					} else if (IqParser.isChunkData(iq)) {
						char index = IqParser.getChunkSeq(iq);
						Runtime runtime = Runtime.getRuntime();
						runtime.gc();

						// at least twice the expected file size must still be free
						boolean enoughMemory = (runtime.freeMemory() * 100) > (2 * 100 * announcedSize);

						if (!enoughMemory) {
							transferAborted = true;
							resetTransfer();
							context.showInfo(69, this);
							context.getActiveCapability().sendAck(iq.getAttribute("id"), true);

							return;
						}

						context.getActiveCapability().setListener(this);

						// After chunk 0, chunkSeq is 0, so only 1 is accepted next. A repeated 0
						// or a skipped 2 goes to the abort branch. The comparison wraps at 65536
						// like the counter does.
						if (index == (char) (chunkSeq + 1)) {
							chunkSeq = index;

							// Each decoded payload is kept as a String and turned back into bytes
							// in resetTransfer, one char per byte (ISO-8859-1), so any byte
							// value survives whatever the platform's default encoding is.
							try {
								if (receivedData == null) {
									receivedData = new StringBuffer(new String(IqParser
											.decodePayload(IqParser.getPayload(iq)), "ISO-8859-1"));
								} else {
									receivedData.append(new String(IqParser
											.decodePayload(IqParser.getPayload(iq)), "ISO-8859-1"));
								}
							} catch (IOException e) {
							}
						} else {
							// chunk arrived out of order
							transferAborted = true;
							resetTransfer();
							context.showInfo(68, this);
							context.getActiveCapability().sendAck(iq.getAttribute("id"), true);
						}

						// After an abort, resetTransfer has already cleared transferActive, so the
						// thread is not notified and the negative acknowledgement sent above is
						// the only reply.
						if (FileTransferScreen.transferActive) {
							synchronized (receiveThread) {
								receiveThread.notify();
								context.getActiveCapability().sendAck(iq.getAttribute("id"), false);

								return;
							}
						}
					} else if (IqParser.isTransferEnd(iq)) {
						// resetTransfer must run first so the buffered chunks become fileData
						// before playVoiceMessage plays them.
						resetTransfer();
						playVoiceMessage();
						context.getActiveCapability().setListener(this);
						context.getActiveCapability().sendAck(iq.getAttribute("id"), false);

						return;
					}
				}
			}
		}
	}

	public void paintContent(Graphics g) {
	}

	public void onItemChosen(MessageItem item) {
	}

	public void onMediaError(Exception e, boolean requiresBusy) {
	}

	/**
	 * A SecurityException while capturing releases the camera and leaves the screen. Other
	 * exceptions are handled per state. A SecurityException in any other state shows the
	 * access-denied alert.
	 */
	public void onSecurityError(Exception e) {
		if (e instanceof SecurityException && state == STATE_IMAGE) {
			releasePlayer();

			if (fromChat) {
				context.showChatScreen();
			} else {
				context.showMainScreen();
			}

			context.showInfo(40, null, MainApp.getText(
					Strings.CAPTURE_DENIED), this);

			return;
		}

		if (!(e instanceof SecurityException)) {
			if (state == STATE_INFO) {
				context.restoreScreen();
				if (fileBrowser != null)
					fileBrowser.close();
				context.repaint();

				return;
			}

			if (state == STATE_IMAGE) {
				releasePlayer();
				context.showInfo(40, null, MainApp.getText(
						Strings.CAPTURE_FAILED), this);

				return;
			}

			context.showAlert(e.getMessage(), true, false);

			return;
		}

		context.showAlert(MainApp.getText(Strings.ACCESS_DENIED), false,
				false);
	}

	public void onRecorded(byte[] chunk, long total) {
	}

	public void onEntries(ChatSession[] sessions) {
	}

	/**
	 * Handles the answer to a confirmation dialog. Action 1 is ignored, and the other handled
	 * codes match the ids this screen passes to showInfo.
	 */
	public void onDialogConfirmed(int action) {
		if (action != 1) {
			if (isIncomingState() || isVoiceState()) {
				// Only STATE_INCOMING and STATE_AUDIO were opened from a list, so only they remove
				// the opened entry before goBack shows the list again.
				if ((state == STATE_INCOMING || state == STATE_AUDIO) && savedItems != null) {
					savedItems.removeElementAt(openedIndex);
				}

				// currentFile is copied first because goBack can set it to null when the list
				// becomes empty.
				MessageItem file = currentFile;
				goBack();

				context.showInfo(1, null, MainApp
						.getText(Strings.REMOVED), this);
				context.getActiveCapability().setListener(this);
				context.getActiveCapability().deleteFile(file.sender);

				return;
			}

			if ((state == STATE_MEDIA_LIST || state == STATE_VOICE_LIST) && action == 7) {
				if (mediaList != null) {
					int index = mediaList.getFocusedIndex();

					if (fileItems != null) {
						MessageItem item = (MessageItem) fileItems.elementAt(index);
						// The entry is removed locally before the server request, and reset
						// rebuilds the list without it.
						fileItems.removeElementAt(index);
						// The dialog shows before the request goes, so the store's answer closes it.
						context.showInfo(1, null, MainApp
								.getText(Strings.REMOVED), this);
						context.getActiveCapability().setListener(this);
						context.getActiveCapability().deleteFile(item.sender);
						reset();

						return;
					}
				}
			} else if (state == STATE_IMAGE && action == 40) {
				if (!fromChat) {
					context.showMainScreen();

					return;
				}

				context.showChatScreen();

				return;
			} else if (state == STATE_MIC_TEST && action == 7) {
				// Answering yes to the heard-recording question reports audio permission through
				// the context.
				context.onAudioPermission(true, true);
			}
		}
	}

	/**
	 * Action 67 is the same id passed to showInfo when a voice download starts. It aborts
	 * the download and acknowledges streamId with true.
	 */
	public void onDialogCancelled(int action) {
		if (action == 67) {
			transferAborted = true;
			context.getActiveCapability().sendAck(streamId, true);
			resetTransfer();
		} else if (state == STATE_INFO) {
			context.restoreScreen();
			transferId = "0";

			if (fileBrowser != null)
				fileBrowser.setActive(false);
		} else if (state == STATE_INCOMING || state == STATE_AUDIO) {
			// Returns to the list the item was opened from, using returnState.
			state = returnState;
			applyState();
			reset();
		} else if (state == STATE_INCOMING_TO_GROUP || state == STATE_INCOMING_TO_GROUP_FROM
				|| state == STATE_AUDIO_TO_GROUP || state == STATE_AUDIO_TO_GROUP_FROM) {
			goBack();
		} else if (state == STATE_PREVIEW) {
			stopAndRestore();
		} else if ((state == STATE_PROGRESS && action == 66)
				|| (state == STATE_SEND_VOICE && action == 60)
				|| (state == STATE_MIC_TEST && action == 64)) {
			// The player is stopped only if it is still running, because playerUpdate may already
			// have closed it at end of media.
			if (mediaPlayer != null && mediaPlayer.getState() == Player.STARTED) {
				stopPlayback();
			}

			if (state == STATE_PROGRESS && action == 66) {
				restoreSavedState();
			} else if (state == STATE_MIC_TEST && action == 64) {
				// The mic test returns early so the confirmation dialog stays up instead of being
				// closed by restoreScreen.
				context.showInfo(7, null, MainApp
						.getText(Strings.CONFIRM_HEARD_RECORDING), this);

				return;
			}
		} else if (state == STATE_MIC_TEST && action == 7) {
			// Declining the heard-recording question shows the recording progress again.
			context.showRecordingProgress();

			return;
		}

		context.restoreScreen();
	}

	public void onCancel() {
		switch (state) {
			case STATE_REQUEST:
			case STATE_INFO:
				if (fileBrowser != null)
					fileBrowser.close();
				if (!fromChat) {
					context.showMainScreen();

					return;
				}

				context.showChatScreen();
				break;

			case STATE_INCOMING:
			case STATE_INCOMING_TO_GROUP:
			case STATE_INCOMING_TO_GROUP_FROM:
			case STATE_AUDIO:
			case STATE_AUDIO_TO_GROUP:
			case STATE_AUDIO_TO_GROUP_FROM:
				goBack();

				return;

			case STATE_MEDIA_LIST:
			case STATE_VOICE_LIST:
				if (fromChat) {
					context.showChatScreen();

					return;
				}

				// Outside chat, the media list goes back to the type filter chooser instead of
				// closing.
				state = STATE_FILE_TYPE;
				applyState();
				reset();

				return;

			case STATE_IMAGE:
				releasePlayer();

				if (fromChat) {
					context.showChatScreen();

					return;
				}

				context.showMainScreen();

				return;

			case STATE_PREVIEW:
				if (fromChat) {
					context.showChatScreen();

					return;
				}

				context.showMainScreen();

				return;

			case STATE_SEND_VOICE:
			case STATE_MIC_TEST:
				context.showMainScreen();

				return;

			case STATE_SHARE:
				state = previousState;
				applyState();
				reset();

				return;

			case STATE_FILE_TYPE:
				context.showMainScreen();

				return;
		}
	}

	/**
	 * Entries opened from a list return to it while it still has items. Otherwise both references
	 * are cleared and the main screen is shown. Group states go to the inbox, and the _FROM
	 * variants go to the main screen.
	 */
	private void goBack() {
		if (state == STATE_INCOMING || state == STATE_AUDIO) {
			fileItems = savedItems;

			if (fileItems != null && fileItems.size() > 0) {
				state = returnState;
				applyState();
				reset();

				return;
			}

			currentFile = null;
			fileItems = null;
			context.showMainScreen();
		} else if (state == STATE_INCOMING_TO_GROUP || state == STATE_AUDIO_TO_GROUP) {
			if (selectedPosition == -1) {
				context.showInbox(8);
			} else {
				context.showInbox(selectedPosition);
			}
		} else if (state == STATE_INCOMING_TO_GROUP_FROM
				|| state == STATE_AUDIO_TO_GROUP_FROM) {
			context.showMainScreen();
		}
	}

	/**
	 * Both the info and preview states drop the pending transfer. STATE_MIC_TEST stops a playing
	 * test recording and asks for confirmation.
	 */
	public void onDialogTimedOut(int action) {
		if (state == STATE_INFO) {
			stopAndRestore();
		}

		if (state == STATE_PREVIEW) {
			stopAndRestore();
		}

		// The send-voice state also drops its pending transfer when its dialog times out. The mic
		// test asks only if the test recording is still playing.
		if (state != STATE_SEND_VOICE) {
			if (state == STATE_MIC_TEST && action == 64 && mediaPlaying && mediaPlayer != null) {
				stopPlayback();
				context.showInfo(7, null, MainApp
						.getText(Strings.CONFIRM_HEARD_RECORDING), this);

				return;
			}
		} else {
			stopAndRestore();
		}

		context.repaint();
	}

	/**
	 * At the end of playback the player is closed and released, and the next step depends on the
	 * state: the mic test asks for confirmation, progress returns to the voice screen, and
	 * send-voice closes its dialog.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			if (mediaPlayer != null) {
				mediaPlayer.close();
				mediaPlayer = null;
			}

			mediaPlaying = false;

			if (state == STATE_MIC_TEST) {
				context.showInfo(7, null, MainApp
						.getText(Strings.CONFIRM_HEARD_RECORDING), this);
			} else if (state == STATE_PROGRESS) {
				restoreSavedState();
				context.restoreScreen();
			} else if (state == STATE_SEND_VOICE) {
				context.restoreScreen();
			}
		}
	}

	public boolean handleCustomKey(int keyCode, int gameAction) {
		return false;
	}

	/**
	 * List states report the scroll offset of their own CheckList, and other states use the
	 * superclass. A list state whose list is missing reports 0.
	 */
	public int getScrollOffset() {
		if (state == STATE_MEDIA_LIST || state == STATE_VOICE_LIST) {
			if (mediaList != null) {
				return mediaList.getScrollOffset();
			}
		} else if (state == STATE_SHARE) {
			if (recipientList != null) {
				return recipientList.getScrollOffset();
			}
		} else if (state == STATE_FILE_TYPE) {
			if (typeList != null) {
				return typeList.getScrollOffset();
			}
		} else {
			return super.getScrollOffset();
		}

		return 0;
	}

	/**
	 * Follows the same delegation as getScrollOffset, but for content height.
	 */
	public int getContentHeight() {
		if (state == STATE_MEDIA_LIST || state == STATE_VOICE_LIST) {
			if (mediaList != null) {
				return mediaList.getContentHeight();
			}
		} else if (state == STATE_SHARE) {
			if (recipientList != null) {
				return recipientList.getContentHeight();
			}
		} else if (state == STATE_FILE_TYPE) {
			if (typeList != null) {
				return typeList.getContentHeight();
			}
		} else {
			return super.getContentHeight();
		}

		return 0;
	}

	public static int getVoiceDuration(FileTransferScreen screen) {
		return screen.voiceDuration;
	}

	public static int getChunksReceived(FileTransferScreen screen) {
		return screen.chunksReceived;
	}

	public static boolean isMediaPlaying(FileTransferScreen screen) {
		return screen.mediaPlaying;
	}

	public static ReceiveThread getReceiveThread(FileTransferScreen screen) {
		return screen.receiveThread;
	}

	public static Image getPreviewImage(FileTransferScreen screen) {
		return screen.previewImage;
	}

	public static MainApp getApp(FileTransferScreen screen) {
		return screen.context;
	}

	/**
	 * Marks all chunks as queued in the context and closes any open file browser.
	 */
	public void releaseSession() {
		context.setAllChunksQueued(true);

		if (fileBrowser != null)
			fileBrowser.close();

	}

	public static int getScreenWidth(FileTransferScreen screen) {
		return screen.width;
	}

	public static long getAnnouncedSize(FileTransferScreen screen) {
		return screen.announcedSize;
	}

	/**
	 * Gathers the ticked contacts into a compact array. For example, flags false, true, false,
	 * true with a count of 2 give contacts[1] and contacts[3]. The count must equal the number of
	 * true flags.
	 */
	private void sendToRecipients(int selectedCount, MessageItem file) {
		boolean[] flags = recipientList.getSelectedFlags();
		Account[] selectedContacts = new Account[selectedCount];
		int nextPosition = 0;

		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				selectedContacts[nextPosition] = contacts[i];
				nextPosition++;
			}
		}

		// The previous state is restored before the sending dialog opens, so that dialog sits over
		// the offer or list screen.
		if (file != null) {
			state = previousState;
			applyState();
			reset();

			context.showInfo(1, null, MainApp
					.getText(Strings.SENDING), this);

			context.getActiveCapability().setListener(this);
			context.getActiveCapability().forwardFile(selectedContacts, file.sender);
		}
	}

	/**
	 * Type 3 is the list of file system roots, which has no ".." row.
	 */
	public void onItems(int type, Vector entries) {
		boolean roots = type == 3;
		state = STATE_REQUEST;
		applyState();
		// fileItems is set before reset, so the rebuild uses the new entries.
		fileItems = entries;
		showingRoots = roots;
		reset();

		context.restoreScreen();
	}

	/**
	 * Choosing a file moves to the info screen, which shows its name and size and a note field
	 * before sending.
	 */
	public void onItemSelected(int index, MessageItem item) {
		currentFile = item;
		state = STATE_INFO;
		applyState();
		reset();

		context.restoreScreen();
	}

	/**
	 * Returns the value it assigned, so a caller can set the image and use it in one expression.
	 */
	public static Image setPreviewImage(FileTransferScreen screen, Image previewImage) {
		return screen.previewImage = previewImage;
	}

	public void setFileData(byte[] data) {
		this.fileData = data;
	}

	/**
	 * The recording's length in milliseconds. It is the resume offset in sendFileRequest, the time
	 * passed to setDialogDelay and the value shown through formatSeconds.
	 */
	public void setRecordingTime(long time) {
		this.recordingTime = time;
	}

	public static int setChunksReceived(FileTransferScreen screen, int count) {
		return screen.chunksReceived = count;
	}

	/**
	 * Post-increment, so the value returned is the count before the step. For example, 3 is
	 * returned and the field becomes 4.
	 */
	public static int incrementChunksReceived(FileTransferScreen screen) {
		return screen.chunksReceived++;
	}

	/**
	 * Closes the dialog and invalidates transferId, so a late session start no longer matches, and
	 * deactivates the browser.
	 */
	private void stopAndRestore() {
		context.restoreScreen();
		transferId = "0";

		if (fileBrowser != null)
			fileBrowser.setActive(false);
	}

	/**
	 * onInputHidden grows listHeight by the input field's remaining height and onInputShown shrinks it by
	 * the same amount. The two calls must be paired or listHeight drifts.
	 */
	public synchronized void onInputHidden() {
		listHeight += inputField.getPanelHeight();

		if (recipientList != null) {
			recipientList.setHeight(listHeight);
			recipientList.setScrollOffset(0);
			recipientList.ensureVisible();
		}
	}

	/**
	 * Must be paired with onInputHidden. It reads the same panel height, so listHeight returns to
	 * its earlier value.
	 */
	public synchronized void onInputShown() {
		listHeight -= inputField.getPanelHeight();

		if (recipientList != null)
			recipientList.setHeight(listHeight);
	}

	/**
	 * The text input is editable only in STATE_SHARE. It is created on first use and turned off in
	 * every other state.
	 */
	private void applyState() {
		switch (state) {
			case STATE_SHARE:
				if (inputField == null) {
					inputField = new MessageItem(1, smallFont, footerHeight, this);
				}

				inputField.setEditing(true);

				break;

			default:
				if (inputField != null)
					inputField.setEditing(false);

				break;
		}
	}

	/**
	 * Focuses the recipient whose label MessageItem.indexOf finds for userName. An index of -1
	 * leaves the focus unchanged.
	 */
	public synchronized void select(String userName) {
		if (recipientList != null) {
			String[] labels = recipientList.getItems();

			if (labels != null) {
				int index = MessageItem.indexOf(labels, userName);

				if (index != -1) {
					recipientList.setFocus(index);
					recipientList.ensureVisible();
					context.refreshContacts();
				}
			}
		}
	}

	/**
	 * The two *_FROM_CHAT states are stored as their base state with fromChat set, so no other
	 * code sees those values.
	 */
	public FileTransferScreen(int state, MessageItem item) {
		this.state = state;
		this.currentFile = item;

		if (this.state == STATE_IMAGE_FROM_CHAT) {
			this.state = STATE_IMAGE;
			fromChat = true;
		}

		if (this.state == STATE_REQUEST_FROM_CHAT) {
			this.state = STATE_REQUEST;
			fromChat = true;
		}

		applyState();

		// Shows the empty-list hint when a list state has no entries.
		showEmptyHint = true;
	}

	public FileTransferScreen(int state, MessageItem item, int selectedPos) {
		this(state, item);
		// The position is passed to showInbox when a group state goes back.
		selectedPosition = selectedPos;
	}

	/**
	 * Used when the caller already has the entries and recipients. It unwraps the chat variants in
	 * the same way as the other constructor.
	 */
	public FileTransferScreen(int state, Vector items, boolean showingRoots, Account[] contacts) {
		this.state = state;
		this.fileItems = items;
		this.showingRoots = showingRoots;
		this.contacts = contacts;

		if (this.state == STATE_IMAGE_FROM_CHAT) {
			this.state = STATE_IMAGE;
			fromChat = true;
		}

		if (this.state == STATE_REQUEST_FROM_CHAT) {
			this.state = STATE_REQUEST;
			fromChat = true;
		}

		applyState();

		showEmptyHint = true;
	}

	/**
	 * Keeps the buffered chunks as fileData unless the download was aborted, then clears all
	 * per-transfer counters. Running out of memory while converting frees what it can and asks
	 * whether to exit (MainApp.showConfirmExit).
	 */
	private void resetTransfer() {
		try {
			if (!transferAborted) {
				if (receiveThread != null && receivedData != null) {
					// Data is kept only when a download thread existed and at least one chunk
					// arrived. Otherwise fileData is left as it was.
					fileData = receivedData.toString().getBytes("ISO-8859-1");
				}
			} else {
				fileData = null;
			}

			// Sets chunkSeq back to 0xFFFF so the next download again expects chunk 0.
			chunkSeq = 0xFFFF;
			FileTransferScreen.transferActive = false;
			receivedData = null;
			announcedSize = 0;
			chunksReceived = 0;
			receiveThread = null;
			mediaPlaying = false;
		} catch (OutOfMemoryError e) {
			MainApp.showConfirmExit();
		} catch (IOException e) {
		}
	}

	/**
	 * Plays fileData as AMR audio with this screen as listener, so playerUpdate sees the end of
	 * media. On failure showMediaError reports it and mediaPlaying stays false.
	 */
	private void startPlayback() {
		ByteArrayInputStream is = new ByteArrayInputStream(fileData);

		try {
			mediaPlayer = Manager.createPlayer(is, "audio/amr");
			mediaPlayer.realize();
			mediaPlayer.addPlayerListener(this);
			mediaPlayer.start();
			mediaPlaying = true;
		} catch (IOException e) {
			showMediaError(e);

			return;
		} catch (MediaException e) {
			showMediaError(e);

			return;
		}
	}

	/**
	 * Clears mediaPlaying along with the player. If stop throws, the player is neither closed nor
	 * cleared.
	 */
	private void stopPlayback() {
		try {
			mediaPlayer.stop();
			mediaPlayer.close();
			mediaPlayer = null;
			mediaPlaying = false;
		} catch (MediaException e) {
		}
	}

	/**
	 * STATE_SEND_VOICE resumes from recordingTime as the offset. Every other state starts a new
	 * transfer from 0.
	 */
	private void sendFileRequest() {
		boolean resume = false;
		long offset = 0;

		// The context is given the expected size before the dialog opens.
		context.totalSize = currentFile.timestamp;

		if (state != STATE_SEND_VOICE) {
			context.showInfo(51, this);
		} else {
			resume = true;
			offset = recordingTime;
			context.showInfo(52, this);
		}

		transferId = "" + System.currentTimeMillis();

		context.getActiveCapability().setListener(this);
		String comment = null;

		// The note is sent only when a note field was built, that is in the info and preview
		// states.
		if (noteField != null) {
			comment = noteField.getText();
		}

		context.getActiveCapability().startFileTransfer(contacts, currentFile.sender,
				"" + currentFile.timestamp, comment, transferId, resume, (int) offset);
	}

	/**
	 * Stops the player only when it is started, then closes it. videoControl is cleared in every
	 * case, because it belongs to the closed player.
	 */
	private synchronized void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.getState() == Player.STARTED) {
				try {
					mediaPlayer.stop();
				} catch (MediaException e1) {
				}
			}

			mediaPlayer.close();

			mediaPlayer = null;
		}

		videoControl = null;
	}

	/**
	 * The video is hidden and the camera stopped before the state changes. With data, the bytes
	 * are decoded into previewImage and layout is handed to a PageLayoutThread. With none, the
	 * empty preview is rebuilt at once. The camera is released last in both cases.
	 */
	public void onCaptured(byte[] data) {
		videoControl.setVisible(false);

		if (mediaPlayer.getState() == Player.STARTED) {
			try {
				mediaPlayer.stop();
			} catch (MediaException e) {
			}
		}

		state = STATE_PREVIEW;
		applyState();
		this.fileData = data;

		if (fileData != null) {
			previewImage = Image.createImage(fileData, 0, fileData.length);
			(new PageLayoutThread(this)).start();
		} else {
			reset();
			context.repaint();
		}

		releasePlayer();
	}

	/**
	 * Only the send-voice, progress and mic-test states report media errors. The mic test skips
	 * the alert and goes straight to the heard-recording question.
	 */
	private void showMediaError(Exception e) {
		switch (state) {
			case STATE_SEND_VOICE:
			case STATE_PROGRESS:
				if (e instanceof IOException) {
					context.showAlert(MainApp.getText(Strings.IO_ERROR),
							true, false);

					return;
				}

				if (e instanceof MediaException) {
					context.showAlert(MainApp.getText(Strings.PLAYBACK_ERROR),
							true, false);
				}

				break;

			case STATE_MIC_TEST:
				if (state == STATE_MIC_TEST) {
					context.showInfo(7, null, MainApp
							.getText(Strings.CONFIRM_HEARD_RECORDING), this);
				}

				break;
		}
	}

	/**
	 * Does nothing while audio is already playing. Otherwise it moves to STATE_PROGRESS, returns
	 * to the voice screen if there is no data, or starts playback, shows dialog 66 with the
	 * sender's name, and runs a ProgressThread.
	 */
	private void playVoiceMessage() {
		if (!mediaPlaying) {
			state = STATE_PROGRESS;

			if (fileData == null) {
				restoreSavedState();
				context.repaint();

				return;
			}

			startPlayback();

			Account source = new Account(null, currentFile.resolveName(), null,
					null, 0, null);
			context.showInfo(66, source, null, this);
			voiceDuration = currentFile.leftX;
			progressThread = new ProgressThread(this);
			progressThread.start();
		}
	}
}
