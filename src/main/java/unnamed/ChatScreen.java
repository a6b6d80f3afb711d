/*
 * Runs a chat screen with three states held in `state`: 1 shows the open conversations through a
 * ConversationView, 2 a picker of a room's occupants, and 3 a picker of the holders of one room
 * role. The picker lists arrive as IQ replies in onNodeAction, which stores the ids in contactIds,
 * sets the state and calls reset. initContent then builds the view for the current state, and
 * onEnter rebuilds the menu and soft-key labels. Menu picks arrive in onItemChosen keyed by item
 * type, and the type is kept in commandId for the later picker actions. Text goes out through
 * showSendPrompt and onTextEntered, while templates and addresses go through sendToSelected.
 * Scroll-bar geometry follows chatModel in state 1 and the picker or superclass otherwise.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Listens for menu and dialog choices, IQ replies and custom keys, and steers chat, room
 * moderation and picker flows from them.
 */
public class ChatScreen extends ListScreen2 implements NodeListener, MessageListener, KeyHandler {
    /**
     * Created once in initContent while in state 1 and kept across picker states. Most methods use
     * it without a null check, so initContent must have run in state 1 first.
     */
    private ConversationView chatModel;
    /**
     * Bare ids from the last occupant or role reply. The handlers lower-case an id and join it to
     * the domain when they need a jid.
     */
    private String[] contactIds;
    /**
     * Rebuilt by initContent in states 2 and 3 with setItems(contactIds), so its focused index
     * always points into contactIds.
     */
    private CheckList picker;
    /**
     * Room jid whose occupants or role list was requested last. Kick, ban and every role change
     * are aimed at it.
     */
    private String roomId;
    /**
     * 1 is chat, 2 is the occupant picker and 3 is the role picker. It starts at 1, so the first
     * initContent builds the chat view.
     */
    private int state = 1;
    /**
     * Type of the last chosen menu item. onEnter and onLeftSoftKey read it in state 3 to pick the
     * left label and the role change.
     */
    private int commandId;

    /**
     * A dialog's timeout, cancel and confirm all do the same thing: the previous screen comes
     * back.
     */
    public void onDialogTimedOut(int i) {
        context.restoreScreen();
    }

    public void onDialogCancelled(int i) {
        context.restoreScreen();
    }

    public void onDialogConfirmed(int i) {
        context.restoreScreen();
    }

    /**
     * Rebuilds the menu and soft-key labels for the current state and selection. It is called
     * again whenever the selection, a contact's status or the state changes.
     */
    public void onEnter() {
        switch(state) {
            case 1:
                // The selection may be null when no conversation is chosen, and the short
                // two-entry branch below handles that case.
                Object selected = this.chatModel.getSelected();
                // The short menu is used when the selection is not an AccountList and is either
                // not an Account or an Account with role 5 that is not pending. That covers
                // RosterEntry, non-pending role-5 Accounts and anything else, such as a null
                // selection. Pending Accounts, other roles and AccountList get the long menus.
                if (!(selected instanceof AccountList) && (!(selected instanceof Account) || ((Account)selected).getStatus() == 5 && !((Account)selected).isPending())) {
                    if (selected instanceof RosterEntry) {
                        // Eight slots, two of which are separators built with MessageItem(false,
                        // false).
                        MessageItem[] items = new MessageItem[8];
                        items[0] = new MessageItem(8, MainApp.getText(Strings.ACTION_SEND_ADDRESS), null, true, true);
                        items[1] = new MessageItem(1, MainApp.getText(Strings.ACTION_INSERT_TEMPLATE));
                        items[2] = new MessageItem(5, MainApp.getText(Strings.ACTION_ROOM_PEOPLE));
                        items[3] = new MessageItem(false, false);
                        String roleTitle = MainApp.getText(Strings.ACTION_ROLE);
                        boolean roleFlag;
                        // roleFlag and roleEnabled are computed the same way, so the Role entry
                        // shows and is enabled only for a moderator, admin or owner. isModerator
                        // and isAdminOrOwner cast the selection to RosterEntry, which holds inside
                        // this branch.
                        if(!this.isModerator() && !this.isAdminOrOwner()) {
                            roleFlag = false;
                        } else {
                            roleFlag = true;
                        }
                        boolean roleEnabled;
                        if(!this.isModerator() && !this.isAdminOrOwner()) {
                            roleEnabled = false;
                        } else {
                            roleEnabled = true;
                        }

                        MessageItem roleItem = new MessageItem(19, roleTitle, null, roleFlag, roleEnabled);
                        items[4] = roleItem;
                        items[5] = new MessageItem(false, false);
                        items[6] = new MessageItem(2, MainApp.getText(Strings.ACTION_LEAVE_ROOM));
                        items[7] = new MessageItem(3, MainApp.getText(Strings.ACTION_CONTACT_LIST));
                        this.setMainMenu(items);
                        this.setRightLabel(MainApp.getText(Strings.WRITE_MESSAGE_LABEL));
                    } else {
                        // Only closing the chat and going back to the contact list are offered
                        // here, and no right label is shown.
                        this.setMainMenu(new MessageItem[]{new MessageItem(2, MainApp.getText(Strings.ACTION_CLOSE_CHAT)), new MessageItem(3, MainApp.getText(Strings.ACTION_CONTACT_LIST))});
                        this.setRightLabel(null);
                    }
                } else {
                    boolean showVoiceMessage = false;
                    boolean contactFlag = true;
                    boolean showCall = false;
                    if(selected instanceof Account) {
                        // A byte is enough: count can reach at most 2+2+1+1+1+1 = 8.
                        byte count = 2;
                        byte separator = 0;
                        if(Nimbuzz.isFeatureOn() && ((Account)selected).isGroupTarget()) {
                            showCall = true;
                            count = 3;
                        }

                        if(contactFlag) {
                            count = (byte)(count + 2);
                        }

                        boolean online = ((Account)selected).isOnline();
                        if(this.context.snapshotSupported && online) {
                            ++count;
                        }

                        if(online) {
                            showVoiceMessage = true;
                            ++count;
                        }

                        // Every entry beyond Close chat and Contact list earns a separator; since contactFlag
                        // always adds 2 here, count is at least 4 and the separator is always
                        // present.
                        if(count > 2) {
                            separator = 1;
                            ++count;
                        }

                        // The array length must be built from the same conditions, in the same
                        // order, as the writes below it; a condition added to only one side leaves
                        // a null slot or overflows the array. With contactFlag true, count starts
                        // at 2 (Close chat, Contact list) and gains 2 (Send my address, Insert template),
                        // 1 for Call, 1 for Send picture, 1 for Send voice message and 1 for the
                        // separator. For example, an online Account with snapshotSupported and no group target gives
                        // 2+2+1+1 = 6, then 7 with the separator.
                        MessageItem[] contactItems = new MessageItem[count];
                        byte index = 0;
                        if(contactFlag) {
                            contactItems[index++] = new MessageItem(8, MainApp.getText(Strings.ACTION_SEND_ADDRESS), null, true, true);
                            contactItems[index++] = new MessageItem(1, MainApp.getText(Strings.ACTION_INSERT_TEMPLATE), null, true, false);
                        }

                        if(showCall) {
                            String contactName = ((Account)selected).displayName;
                            // A name of 23 or more characters is cut to its first 20 plus "...". A
                            // 30-character name becomes 23 characters, while one of 22 is kept
                            // whole.
                            if(contactName != null) {
                                if(contactName.length() >= 23) {
                                    contactName = contactName.substring(0, 20) + "...";
                                }
                            } else {
                                contactName = "";
                            }

                            contactItems[index++] = new MessageItem(6, MainApp.getText(Strings.OPTION_CALL) + " " + contactName);
                        }

                        if(showVoiceMessage) {
                            // showVoiceMessage is only set when online is true, so this entry is
                            // always built with online true.
                            contactItems[index++] = new MessageItem(9, MainApp.getText(Strings.ACTION_SEND_VOICE), null, online, false);
                        }

                        if(this.context.snapshotSupported && online) {
                            contactItems[index++] = new MessageItem(10, MainApp.getText(Strings.ACTION_SEND_PICTURE), null, true, false);
                        }

                        if(separator != 0) {
                            contactItems[index++] = new MessageItem(false, false);
                        }

                        contactItems[index++] = new MessageItem(2, MainApp.getText(Strings.ACTION_CLOSE_CHAT));
                        contactItems[index++] = new MessageItem(3, MainApp.getText(Strings.ACTION_CONTACT_LIST));
                        this.setMainMenu(contactItems);
                    } else {
                        // Rooms (AccountList) get a fixed eight-slot menu with group call, invite
                        // and members, plus one separator.
                        MessageItem[] groupChatItems = new MessageItem[8];
                        groupChatItems[0] = new MessageItem(8, MainApp.getText(Strings.ACTION_SEND_ADDRESS), null, true, true);
                        groupChatItems[1] = new MessageItem(1, MainApp.getText(Strings.ACTION_INSERT_TEMPLATE));
                        groupChatItems[2] = new MessageItem(7, MainApp.getText(Strings.ACTION_GROUP_CALL));
                        groupChatItems[3] = new MessageItem(4, MainApp.getText(Strings.ACTION_INVITE_CONTACTS));
                        groupChatItems[4] = new MessageItem(5, MainApp.getText(Strings.ACTION_MEMBERS));
                        groupChatItems[5] = new MessageItem(false, false);
                        groupChatItems[6] = new MessageItem(2, MainApp.getText(Strings.ACTION_LEAVE));
                        groupChatItems[7] = new MessageItem(3, MainApp.getText(Strings.ACTION_CONTACT_LIST));
                        this.setMainMenu(groupChatItems);
                    }

                    if(contactFlag) {
                        this.setRightLabel(MainApp.getText(Strings.WRITE_MESSAGE_LABEL));
                    } else {
                        this.setRightLabel(null);
                    }
                }
                break;
            // In the picker states, the left label follows the last role command (15 to 18) and is
            // cleared for any other. It names what the key does to the picked one.
            case 2:
            case 3:
                switch(this.commandId) {
                    case 15:
                        this.setLeftLabel(MainApp.getText(Strings.CMD_MAKE_PARTICIPANT));
                        break;
                    case 16:
                        this.setLeftLabel(MainApp.getText(Strings.CMD_MAKE_MEMBER));
                        break;
                    case 17:
                        this.setLeftLabel(MainApp.getText(Strings.CMD_MAKE_OWNER));
                        break;
                    case 18:
                        this.setLeftLabel(MainApp.getText(Strings.CMD_MAKE_MEMBER));
                        break;
                    default:
                        this.setLeftLabel(null);
                }

                // Back leaves the picker: onCancel returns states 2 and 3 to state 1.
                this.setRightLabel(MainApp.getText(Strings.BACK_LABEL));
        }

    }

    /**
     * Dispatches a chosen menu item by its type. Some types open a submenu or another screen, and
     * others act at once on the selected conversation or the picked occupant.
     */
    public void onItemChosen(MessageItem item) {
        int type = item.lastKey;
        // commandId is overwritten for every chosen type, including submenu and group picks.
        // States 2 and 3 read it in onEnter and onLeftSoftKey, so only the last choice before
        // entering them counts.
        this.commandId = type;
        switch(type) {
            case 1:
            case 8:
                // For an Account selection, both types first send change 12, as showSendPrompt
                // does before opening its input box.
                if(this.chatModel.getSelected() instanceof Account) {
                    this.context.getActiveCapability().sendMessage((Account)this.chatModel.getSelected(), null, 12, false);
                }

                // Type 8 lists the user's addresses as type-50 entries; type 1 opens the template
                // list (action screen 2) for this screen. Slots whose MessageStore.getEntry is null
                // stay null in the array passed to showMenu.
                if(type != 1) {
                    Vector addresses = MessageStore.getEntryIds(false);
                    int size = addresses.size();
                    // The array has one slot per stored id, so the index of a chosen entry
                    // (item.index, read in case 50) lines up with the id list.
                    MessageItem[] items = new MessageItem[size];

                    for(int i = 0; i < size; ++i) {
                        String[] entry = MessageStore.getEntry(i);
                        if(entry != null) {
                            // entry[0] is the label and entry[1] the icon name passed to loadIcon.
                            items[i] = new MessageItem(50, entry[0], this.context.getResources().loadIcon(entry[1]), true, false);
                        }
                    }

                    // The address list opens as a menu under the chosen item.
                    this.showMenu(items, item, MainApp.getText(Strings.TITLE_SELECT_ACCOUNT));
                } else {
                    this.context.showActionScreen(2, this);
                }
                break;
            case 2:
                // Passing false lets leaveChat send a leave to a room or RosterEntry before the
                // conversation is removed.
                this.leaveChat(false);
                break;
            case 3:
                // Sends change 14 to every open Account conversation and then shows the main
                // screen. Rooms and RosterEntries get nothing, and no conversation is closed here.
                Vector conversations = this.chatModel.getConversations();
                int conversationCount = conversations.size();

                for(int index = 0; index < conversationCount; ++index) {
                    if(conversations.elementAt(index) instanceof Account) {
                        this.context.getActiveCapability().sendMessage((Account)conversations.elementAt(index), null, 14, false);
                    }
                }

                this.context.showMainScreen();
                break;
            case 4:
                Object selectedRoom = this.chatModel.getSelected();
                if(selectedRoom instanceof AccountList) {
                    AccountList room = (AccountList)selectedRoom;
                    Vector members = room.getMembers();
                    Vector candidates = MessageItem.filterItems(this.context.getSortedContacts(false), true, null, true);
                    int candidateCount = candidates.size();
                    if(candidateCount > 0) {
                        // Walks backwards so that removeElement shifts only entries that have
                        // already been checked.
                        for(int index = candidateCount - 1; index >= 0; --index) {
                            Account candidate = (Account)candidates.elementAt(index);
                            // Drops contacts on any other network, contacts already in the room
                            // and the room's owner.
                            if(!candidate.network.equals("nimbuzz") || members != null && members.indexOf(candidate) != -1 || candidate.jid.equals(room.ownerJid)) {
                                candidates.removeElement(candidate);
                            }
                        }

                        candidateCount = candidates.size();
                        if(candidateCount > 0) {
                            Account[] invitees = new Account[candidateCount];
                            candidates.copyInto(invitees);
                            // If the filter leaves no one, nothing opens and the chat stays as it
                            // was.
                            this.context.showSignIn(11, null, invitees);
                        }
                    }
                }
                break;
            case 5:
                Object selectedEntry = this.chatModel.getSelected();
                if(selectedEntry instanceof AccountList) {
                    Account[] roomMembers = null;
                    Vector memberList = ((AccountList)selectedEntry).getMembers();
                    // A null or empty member list reaches showSignIn as a null array.
                    if(memberList != null && memberList.size() > 0) {
                        roomMembers = new Account[memberList.size()];
                        memberList.copyInto(roomMembers);
                    }

                    this.context.showSignIn(10, null, roomMembers);
                } else if(selectedEntry instanceof RosterEntry) {
                    // roomId is kept so the picker header in state 2 can show it. The listener
                    // is added before requestOccupants so the reply is not missed.
                    this.roomId = ((RosterEntry)selectedEntry).jid;
                    this.context.showInfo(1, null, null, MainApp.getText(Strings.MSG_LOADING), this, null);
                    this.context.getActiveCapability().setListener(this);
                    this.context.getActiveCapability().requestOccupants(this.roomId);
                }
                break;
            case 6:
                Object currentForCall = this.getCurrentItem();
                if(currentForCall instanceof Account) {
                    Account callee = (Account)currentForCall;
                    if(callee == null) {
                        break;
                    }

                    // With allowEdit off, no call starts and an info screen (id 46) is shown with
                    // the context as its listener.
                    if(!this.context.getSettings().allowEdit) {
                        this.context.showInfo(46, null, null, MainApp.getText(Strings.MSG_CALL_NEEDS_PHONE), this.context, null);
                        return;
                    }

                    // Starts a one-to-one call to the selected Account through the pending
                    // session.
                    this.context.getPendingSession().startCall(callee, true);
                }
                break;
            case 7:
                Object currentForGroupCall = this.getCurrentItem();
                if(currentForGroupCall instanceof AccountList) {
                    AccountList callGroup = (AccountList)currentForGroupCall;
                    // Up to maxMembers - 1 filtered members are accepted. With maxMembers 10, nine
                    // proceed, while ten or more show the limit confirmation with "9". Zero shows
                    // that no one in the chat can take a call.
                    int limit = this.context.getSettings().maxMembers - 1;
                    Vector filtered = MessageItem.filterItems(callGroup.getMembers(), true, new String[]{Capability.FEATURE_VOICE, Capability.FEATURE_VOIP}, true);
                    if(filtered.size() <= limit) {
                        if(filtered.size() > 0) {
                            // Starts a group call for the whole room.
                            this.context.getPendingSession().startGroupCall(callGroup, null, true);
                        } else {
                            this.context.showAlert(MainApp.getText(Strings.MSG_NO_MEMBERS), false, false);
                        }
                    } else {
                        String limitText = String.valueOf(limit);
                        this.context.showInfo(3, null, MainApp.getText(Strings.FMT_LIMIT_REACHED, limitText), this);
                    }
                }
                break;
            case 9:
                Object currentForVoice = this.getCurrentItem();
                if(currentForVoice instanceof Account) {
                    Account voiceRecipient = (Account)currentForVoice;
                    if(voiceRecipient == null) {
                        break;
                    }

                    // The recipient is stored and the listener is attached before the voice prompt
                    // opens, so results from the capability come back to this screen.
                    this.context.setSelectedContacts(new Account[]{voiceRecipient});
                    this.context.getActiveCapability().setListener(this);
                    this.context.showVoicePrompt(new Account[]{voiceRecipient});
                }
                break;
            case 10:
                Object currentForPicture = this.getCurrentItem();
                if(currentForPicture instanceof Account) {
                    Account pictureRecipient = (Account)currentForPicture;
                    if(pictureRecipient == null) {
                        break;
                    }

                    this.context.getActiveCapability().setListener(this);
                    // Opens a file transfer (kind 32) to the one selected Account for the picture,
                    // with this screen as the capability listener.
                    this.context.openFileTransfer(32, null, false, new Account[]{pictureRecipient}, null, 0L);
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 20:
            case 21:
            case 22:
                Account found = null;
                boolean exists = false;
                // Types 11 to 14 and 20 to 22 come from the state-2 popup in onFire, so picker and
                // contactIds are set. The picked id is lower-cased and joined to the domain, and
                // the first contact whose matchesJid accepts it wins.
                String pickedName = this.contactIds[this.picker.getFocusedIndex()].toLowerCase();
                String pickedJid = pickedName + "@" + MainApp.getDomain();
                // The first contact whose matchesJid accepts pickedJid is used. If none does,
                // exists stays false and found stays null.
                Account[] contacts = this.context.getAccounts();

                for(int index = 0; index < contacts.length; ++index) {
                    if(contacts[index].matchesJid(pickedJid)) {
                        found = contacts[index];
                        exists = true;
                        break;
                    }
                }

                switch(type) {
                    case 11:
                        if(!exists) {
                            // An unknown id gets a presence of type 5 carrying the user's login
                            // name, and the screen returns to chat. A known contact instead gets a
                            // confirmation naming it, and the state stays 2.
                            this.context.getActiveCapability().sendPresence(5, pickedJid, null, 0, this.context.getLoginInfo().getName(), null);
                            this.state = 1;
                            this.showEmptyHint = true;
                            this.reset();
                            return;
                        }

                        this.context.showInfo(3, null, MainApp.getText(Strings.FMT_CONFIRM_ADD, found.displayName), this);
                        return;
                    case 12:
                        if(!exists) {
                            // An id with no matching contact gets a placeholder Account built from
                            // the id alone, so selectConversation always receives a non-null
                            // entry.
                            found = new Account(pickedJid, null, null, null, 0, null);
                        }

                        this.selectConversation(found);
                        this.state = 1;
                        this.chatModel.updateLayout();
                        this.showEmptyHint = true;
                        this.reset();
                        return;
                    case 14:
                        if(!exists) {
                            found = new Account(pickedJid, null, null, null, 0, null);
                        }

                        this.context.getActiveCapability().setListener(this);
                        // A profile request for the found or placeholder jid. The state stays 2,
                        // so the picker is still there afterwards.
                        this.context.requestProfile(found.jid, 4);
                        return;
                    case 13:
                        // Kick and make moderator take the bare name, while ban and make admin
                        // take the full jid.
                        this.context.getActiveCapability().kick(this.roomId, pickedName);
                        break;
                    case 20:
                        this.context.getActiveCapability().ban(this.roomId, pickedJid);
                        break;
                    case 21:
                        this.context.getActiveCapability().setModerator(this.roomId, pickedName);
                        break;
                    case 22:
                        this.context.getActiveCapability().setAdmin(this.roomId, pickedJid);
                        break;
                    default:
                        return;
                }
                // The moderation of the picked occupant is sent; the room's chat shows again.
                this.state = 1;
                this.showEmptyHint = true;
                this.reset();
                return;
            case 15:
            case 16:
            case 17:
            case 18:
                // Types 15 to 18 only come from the type-19 submenu, which is built while a
                // RosterEntry is selected, so the cast relies on the selection not changing in
                // between. The listener is added before the request so the reply reaches
                // onNodeAction, which moves to state 3 through loadOrShowError.
                this.roomId = ((RosterEntry)this.chatModel.getSelected()).jid;
                this.context.showInfo(1, null, null, MainApp.getText(Strings.MSG_FETCHING), this, null);
                this.context.getActiveCapability().setListener(this);
                switch(type) {
                    case 15:
                        this.context.getActiveCapability().requestModerators(this.roomId);
                        break;
                    case 16:
                        this.context.getActiveCapability().requestAdmins(this.roomId);
                        break;
                    case 17:
                        this.context.getActiveCapability().requestMembers(this.roomId);
                        break;
                    case 18:
                        this.context.getActiveCapability().requestOwners(this.roomId);
                }
                break;
            case 19:
                // Role submenu: moderators only for moderators, the rest for admins and owners
                MessageItem[] roleItems = new MessageItem[4];
                // The flags come from the selected RosterEntry's role and affiliation, so this
                // submenu needs that selection too.
                roleItems[0] = new MessageItem(15, MainApp.getText(Strings.MENU_MODERATORS), null, this.isModerator(), false);
                roleItems[1] = new MessageItem(16, MainApp.getText(Strings.MENU_ADMINS), null, this.isAdminOrOwner(), false);
                roleItems[2] = new MessageItem(17, MainApp.getText(Strings.MENU_MEMBERS), null, this.isAdminOrOwner(), false);
                roleItems[3] = new MessageItem(18, MainApp.getText(Strings.MENU_OWNERS), null, this.isAdminOrOwner(), false);
                // The role list opens as a submenu under the Role item, and its four types return
                // here as 15 to 18.
                this.pushMenu(roleItems, item);
                break;
            case 50:
                // item.index indexes the same MessageStore.getEntryIds(false) list used to build
                // the type-8 menu, so that list must keep its order between the two calls. A null
                // name adds no note, but sendToSelected still runs with null.
                String address = (String)MessageStore.getEntryIds(false).elementAt(item.index);
                // The custom screen is released and the selection is handed to the pending session
                // before the address is sent.
                this.context.releaseCustomScreen();
                this.context.getPendingSession().setSelection(this.chatModel.getSelected());
                String sentText = null;
                if(address != null) {
                    this.showOwnMessage(address);
                    sentText = address;
                }

                this.sendToSelected(sentText);
                break;
            default:
                break;
        }

    }

    /**
     * Only state 3 acts here: the key takes the picked one out of the list shown, a moderator
     * back to participant, an admin or an owner to member, a member to owner. The screen then
     * returns to state 1 whatever was picked.
     */
    public void onLeftSoftKey() {
        switch(this.state) {
            case 3:
                // The focused id is lower-cased. The bare name is used for participant and member
                // changes, and the jid at the domain for owner changes.
                String name = this.contactIds[this.picker.getFocusedIndex()].toLowerCase();
                String jid = name + "@" + MainApp.getDomain();
                switch(this.commandId) {
                    case 15:
                        this.context.getActiveCapability().setParticipant(this.roomId, name);
                        break;
                    case 16:
                        this.context.getActiveCapability().setMember(this.roomId, name);
                        break;
                    case 17:
                        this.context.getActiveCapability().setOwner(this.roomId, jid);
                        break;
                    case 18:
                        this.context.getActiveCapability().setMember(this.roomId, name);
                }

                // The screen returns to chat even if commandId matched none of 15 to 18 and
                // nothing was sent.
                this.state = 1;
                this.showEmptyHint = true;
                this.reset();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the message input for the selected conversation. For an Account, change 12 is sent
     * first, and the input is skipped when the Account can't be reached.
     */
    private void showSendPrompt() {
        boolean canSend = true;
        String name = null;
        if(this.chatModel.getSelected() instanceof Account) {
            Account account = (Account)this.chatModel.getSelected();
            // Reachable or pending Accounts get change 12 and then the input box. Offline Accounts
            // that no offline storage reaches open no input at all.
            if(account != null && (account.isReachable() || account.isPending())) {
                this.context.getActiveCapability().sendMessage(account, null, 12, false);
            } else {
                canSend = false;
            }

            // The display name goes into the prompt title. For a null or unknown selection, name
            // stays null.
            name = account.displayName;
        } else if(!(this.chatModel.getSelected() instanceof AccountList)) {
            if(this.chatModel.getSelected() instanceof RosterEntry) {
                name = ((RosterEntry)this.chatModel.getSelected()).jid;
            }
        } else {
            name = ((AccountList)this.chatModel.getSelected()).name;
        }

        if(canSend) {
            this.context.showTextInput(null, this, MainApp.getText(Strings.FMT_SEND_TO, name), null, 250, 0, true, null, null, Capability.isPredictiveInput());
        }

    }

    /**
     * Non-empty text is first shown as the user's own message and then routed by selection type.
     * An Account gets sendMessage with change 11, a room gets its roomJid and a RosterEntry gets
     * its jid. Null or empty text sends nothing.
     */
    public void onTextEntered(String text) {
        this.context.releaseCustomScreen();
        if(text != null && text.length() > 0) {
            this.showOwnMessage(text);
            if(!(this.chatModel.getSelected() instanceof Account)) {
                String jid = null;
                if(!(this.chatModel.getSelected() instanceof AccountList)) {
                    if(this.chatModel.getSelected() instanceof RosterEntry) {
                        jid = ((RosterEntry)this.chatModel.getSelected()).jid;
                    }
                } else {
                    jid = ((AccountList)this.chatModel.getSelected()).roomJid;
                }

                if(jid != null) {
                    this.context.getActiveCapability().sendText(jid, text);
                }
            } else {
                this.context.getActiveCapability().sendMessage((Account)this.chatModel.getSelected(), text, 11, false);
            }
        }

        // This screen is made the top screen again before the screen is restored, so the input box
        // gives way to the chat.
        this.context.setTopScreen(this);
        this.context.restoreScreen();
    }

    /**
     * Leaves the selected conversation. An Account gets change 15, and a room or RosterEntry gets
     * a leave unless excludeDefaultGroup is true. The conversation is removed either way.
     */
    public void leaveChat(boolean excludeDefaultGroup) {
        if(!(this.chatModel.getSelected() instanceof Account)) {
            if(this.chatModel.getSelected() instanceof RosterEntry || this.chatModel.getSelected() instanceof AccountList) {
                String jid = null;
                if(!(this.chatModel.getSelected() instanceof AccountList)) {
                    if(this.chatModel.getSelected() instanceof RosterEntry) {
                        jid = ((RosterEntry)this.chatModel.getSelected()).jid;
                    }
                } else {
                    jid = ((AccountList)this.chatModel.getSelected()).roomJid;
                }

                if(jid != null && !excludeDefaultGroup) {
                    this.context.getActiveCapability().sendLeave(jid);
                }
            }
        } else {
            this.context.getActiveCapability().sendMessage((Account)this.chatModel.getSelected(), null, 15, false);
        }

        // After removal, the menu is rebuilt for the next selection, or the main screen is shown
        // when no conversation is left.
        this.chatModel.removeSelectedConversation();
        if(this.chatModel.getConversations().size() > 0) {
            this.onEnter();
        } else {
            this.context.showMainScreen();
        }

    }

    /**
     * Routes text the same way as onTextEntered but shows no local copy, and the text may be null.
     */
    private void sendToSelected(String text) {
        Object selected = this.chatModel.getSelected();
        if(!(selected instanceof Account)) {
            if(!(selected instanceof AccountList)) {
                if(selected instanceof RosterEntry) {
                    this.context.getActiveCapability().sendText(((RosterEntry)selected).jid, text);
                }
            } else {
                this.context.getActiveCapability().sendText(((AccountList)selected).roomJid, text);
            }
        } else {
            this.context.getActiveCapability().sendMessage((Account)selected, text, 11, false);
        }

    }

    /**
     * Shows the chosen template's name as the user's own message and sends it. A null preset still
     * reaches sendToSelected, with null text.
     */
    public void onPresetChosen(Preset preset) {
        this.context.releaseCustomScreen();
        String name = null;
        this.context.getPendingSession().setSelection(this.chatModel.getSelected());
        if(preset != null) {
            name = preset.name;
            this.showOwnMessage(preset.name);
        }

        this.sendToSelected(name);
        // The template list (chosen or left with Back) gives way to this chat again.
        this.context.showChatScreen();
    }

    /**
     * Handles IQ replies to this screen's requests. Replies for service 4 become an error alert.
     * Occupant lists move the screen to state 2, and role lists reach state 3 through
     * loadOrShowError. Nodes that are not IqStanza are ignored.
     */
    public void onNodeAction(XmlNode node, int service) {
        if(node instanceof IqStanza) {
            IqStanza iq = (IqStanza)node;
            if(service == 4) {
                String error = IqParser.getErrorText(iq);
                if(error == null) {
                    this.context.showAlert(MainApp.getText(Strings.MSG_ERROR), true, false);
                } else {
                    this.context.showAlert(error, true, false);
                }
            } else if(!IqParser.isOccupantsResponse(iq)) {
                if(IqParser.isOwnerQuery(iq)) {
                    this.contactIds = IqParser.getOwners(iq);
                    this.loadOrShowError(MainApp.getText(Strings.NO_OWNERS));
                } else if(IqParser.isAdminQuery(iq)) {
                    this.contactIds = IqParser.getAdmins(iq);
                    this.loadOrShowError(MainApp.getText(Strings.NO_ADMINS));
                } else if(IqParser.isModeratorQuery(iq)) {
                    this.contactIds = IqParser.getModerators(iq);
                    this.loadOrShowError(MainApp.getText(Strings.NO_MODERATORS));
                } else if(IqParser.isMemberQuery(iq)) {
                    this.contactIds = IqParser.getMembers(iq);
                    this.loadOrShowError(MainApp.getText(Strings.NO_MEMBERS));
                }
            } else {
                this.contactIds = IqParser.getOccupants(iq);
                // A null occupant list leaves the state unchanged, but restoreScreen still runs so
                // the loading screen goes away.
                if(this.contactIds != null) {
                    this.state = 2;
                    this.showEmptyHint = true;
                    this.reset();
                }

                this.context.restoreScreen();
            }
        }

    }

    /**
     * A null list shows the error under the given title and keeps the current state. IqParser
     * gives null for an empty list, so the title tells there is no one in it.
     */
    private void loadOrShowError(String title) {
        if(this.contactIds != null) {
            this.state = 3;
            this.showEmptyHint = true;
            this.reset();
            this.context.restoreScreen();
        } else {
            this.context.showAlert(title, false, false);
        }

    }

    /**
     * In state 1 the cancel key opens the send prompt, as fire does. In the picker states it goes
     * back to chat.
     */
    public void onCancel() {
        switch(this.state) {
            case 1:
                this.showSendPrompt();
                break;
            case 2:
            case 3:
                this.state = 1;
                this.showEmptyHint = true;
                this.reset();
        }

    }

    /**
     * Builds the view for the current state and ends with onEnter so that menus and labels match
     * it. chatModel is reused, while a new picker is made on each call in states 2 and 3.
     */
    public void initContent() {
        switch(this.state) {
            case 1:
                this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.TITLE_CHAT)));
                if(this.chatModel == null) {
                    this.chatModel = new ConversationView(this.width, this.listHeight, this);
                }

                this.addItem(this.chatModel);
                this.onEnter();
                break;
            case 2:
                this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.TITLE_PICK_CONTACT)));
                this.picker = new CheckList(this.width, this.listHeight, 4, this, 3, this.smallFont);
                this.addItem(this.picker);
                // Only the occupant picker gets a header, and it names roomId.
                this.picker.setHeader(MainApp.getText(Strings.FMT_PICK_TITLE, this.roomId), this.smallFont);
                this.picker.setItems(this.contactIds);
                this.onEnter();
                break;
            case 3:
                this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.TITLE_PICK_ROLE)));
                this.picker = new CheckList(this.width, this.listHeight, 4, this, 3, this.smallFont);
                this.addItem(this.picker);
                this.picker.setItems(this.contactIds);
                this.onEnter();
        }

    }

    /**
     * Re-initializes and re-lays out the existing chatModel, then clears the screen's items, menu,
     * labels and scroll before adding the view back. It needs chatModel to exist already.
     */
    public void showConversations() {
        this.chatModel.initialize(this);
        this.chatModel.setViewHeight(this.listHeight);
        this.chatModel.updateLayout();
        ConversationView view = this.chatModel;
        this.clearItems();
        this.setMainMenu(null);
        this.setLeftLabel(null);
        this.setRightLabel(null);
        this.resetScroll();
        this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.TITLE_CHAT)));
        this.addItem(view);
        this.resetSelection();
        this.onEnter();
    }

    /**
     * Moves the selection and rebuilds the menu for it.
     */
    public void selectConversation(Object entry) {
        this.chatModel.selectConversation(entry);
        this.onEnter();
    }

    /**
     * Makes sure a conversation exists for the entry, without changing the menu.
     */
    public void ensureConversation(Object entry) {
        this.chatModel.ensureConversation(entry);
    }

    /**
     * Empty or null text adds nothing to the view.
     */
    public void showOwnMessage(String text) {
        if(text != null && text.length() > 0) {
            this.chatModel.addOwnMessage(text);
        }

    }

    public void addNotice(Object entry, String type, String text) {
        if(text != null && text.length() > 0) {
            this.chatModel.addTypedMessage(entry, type, text);
        }

    }

    /**
     * text must not be null, since length() is called on it first. Empty text is dropped.
     */
    public void addMessage(Object entry, String sender, String text, String time) {
        if(text.length() > 0) {
            this.chatModel.addMessage(entry, sender, text, null);
        }

    }

    /**
     * Membership is checked with Vector.indexOf, so it relies on the entry's equals.
     */
    public boolean containsEntry(Object entry) {
        return this.chatModel.getConversations().indexOf(entry) != -1;
    }

    /**
     * The selection must be a RosterEntry with a non-null role, or the cast or equals call
     * throws. isAdminOrOwner likewise needs a non-null affiliation.
     */
    private boolean isModerator() {
        RosterEntry chatSelected = (RosterEntry)this.chatModel.getSelected();
        if(chatSelected.role.equals("moderator")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAdminOrOwner() {
        RosterEntry chatSelected = (RosterEntry)this.chatModel.getSelected();
        String affiliation = chatSelected.affiliation;
        if(!affiliation.equals("admin") && !affiliation.equals("owner")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The visible list height less the header bar and 2 pixels. With listHeight 200 and a 20-pixel
     * bar this gives 178, and it is 198 when there is no bar.
     */
    private int getPageHeight() {
        int offset = 0;
        if(this.chatModel != null && this.chatModel.getHeaderBar() != null) {
            offset = this.chatModel.getHeaderBar().getHeight();
        }

        return this.listHeight - offset - 2;
    }

    /**
     * In state 1, places the scroll thumb from the chat's scroll offset. For example, with listTop
     * 30, page 178, offset -100 and content 890: 178*(-100)/890 is -20 by integer division, y is
     * 50, and the 2+20 for the header bar makes it 72.
     */
    public int getThumbY() {
        switch(this.state) {
            case 1:
                int pageHeight = this.getPageHeight();
                int y = this.listTop - pageHeight * this.getScrollOffset() / this.getContentHeight();
                if(this.chatModel != null && this.chatModel.getHeaderBar() != null) {
                    y += 2 + this.chatModel.getHeaderBar().getHeight();
                }

                // A thumb that would cross the footer is moved up one pixel.
                if(y + this.scrollBarHeight > this.height - this.footerHeight - 1) {
                    --y;
                }

                return y;
            default:
                return super.getThumbY();
        }
    }

    /**
     * In state 1 the thumb is page squared over content height, at least 1. With page 178 and
     * content 890 that is 31684/890 = 35. It is 0 when the content fits on one page.
     */
    public int getThumbHeight() {
        switch(this.state) {
            case 1:
                int pageHeight = this.getPageHeight();
                if(this.getContentHeight() != 0 && this.getContentHeight() > pageHeight) {
                    int thumbSize = pageHeight * pageHeight / this.getContentHeight();
                    if(thumbSize < 1) {
                        thumbSize = 1;
                    }

                    return thumbSize;
                } else {
                    return 0;
                }
            default:
                return super.getThumbHeight();
        }
    }

    /**
     * State 2 reads the picker, while state 3 falls to the superclass even though it also shows a
     * picker.
     */
    public int getScrollOffset() {
        switch(this.state) {
            case 1:
                return this.chatModel != null?this.chatModel.scrollOffset:0;
            case 2:
                return this.picker != null?this.picker.getScrollOffset():0;
            default:
                return super.getScrollOffset();
        }
    }

    public int getContentHeight() {
        switch(this.state) {
            case 1:
                return this.chatModel != null?this.chatModel.getHeight():0;
            case 2:
                return this.picker != null?this.picker.getContentHeight():0;
            default:
                return super.getContentHeight();
        }
    }

    /**
     * Fire opens the send prompt in chat. In state 2 it opens a command popup for the focused
     * occupant, whose choices come back to onItemChosen as types 11 to 14 and 20 to 22.
     */
    public void onFire() {
        switch(this.state) {
            case 1:
                this.showSendPrompt();
                break;
            case 2:
                // A moderator also gets kick, ban, make moderator and make admin (types 13, 20, 21
                // and 22) for the picked occupant, after the entries typed 11, 12 and 14.
                byte count = (byte)(this.isModerator() ? 4 : 0);
                // The length is the three fixed entries plus four moderator entries when count is
                // 4, so 3 or 7 slots, each filled below.
                MessageItem[] items = new MessageItem[count + 1 + 1 + 1];
                int index = 0;
                items[index++] = new MessageItem(11, MainApp.getText(Strings.MENU_ADD_NEW), null, true, false);
                items[index++] = new MessageItem(12, MainApp.getText(Strings.MENU_OCCUPANT_CHAT), null, true, false);
                items[index++] = new MessageItem(14, MainApp.getText(Strings.MENU_PROFILE), null, true, false);
                if(count > 0) {
                    items[index++] = new MessageItem(13, MainApp.getText(Strings.CMD_KICK), null, true, false);
                    items[index++] = new MessageItem(20, MainApp.getText(Strings.CMD_BAN), null, true, false);
                    items[index++] = new MessageItem(21, MainApp.getText(Strings.CMD_MAKE_MODERATOR), null, true, false);
                    items[index++] = new MessageItem(22, MainApp.getText(Strings.CMD_MAKE_ADMIN), null, true, false);
                }
                // The popup is titled with the focused occupant's id.
                this.pushDialog(CommandMenu.create(items, this, this, this.contactIds[this.picker.getFocusedIndex()]));
                break;
            default:
        }

    }

    /**
     * In state 1 only the chat view is re-initialized and refreshed, with a second layout pass
     * when it has a header bar. Other states go through the superclass reset.
     */
    public void clearItemsAndReset() {
        switch(this.state) {
            case 1:
                if(this.chatModel != null) {
                    this.chatModel.initialize(this);
                    this.chatModel.refreshDisplay();
                    if(this.chatModel.getHeaderBar() != null) {
                        this.chatModel.updateLayout();
                        this.chatModel.refreshDisplay();
                    }
                }
                break;
            default:
                super.reset();
        }

    }

    public void drawScrollBar(Graphics g, int x) {
        switch(this.state) {
            case 1:
                // Draws the scroll-bar track from just below the header bar to the footer. This
                // needs chatModel and its header bar to be non-null.
                g.drawLine(x, this.listTop + 2 + this.chatModel.getHeaderBar().getHeight(), x, this.height - this.footerHeight);
                break;
            default:
                super.drawScrollBar(g, x);
        }

    }

    /**
     * Returns the first open room or RosterEntry whose jid matches, ignoring case. Rooms are
     * compared on roomJid. Entries of other types are skipped, and null comes back when nothing
     * matches.
     */
    public Object findContact(String jid) {
        Vector entries = this.chatModel.getConversations();
        if(entries != null) {
            int size = entries.size();
            if(size > 0) {
                for(int i = 0; i < size; ++i) {
                    Object entry = entries.elementAt(i);
                    if(!(entry instanceof AccountList)) {
                        if(entry instanceof RosterEntry) {
                            RosterEntry contact = (RosterEntry)entry;
                            if(contact.jid.toLowerCase().equals(jid.toLowerCase())) {
                                return contact;
                            }
                        }
                    } else {
                        AccountList room = (AccountList)entry;
                        if(room.roomJid.toLowerCase().equals(jid.toLowerCase())) {
                            return room;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Like findContact, except that rooms are compared on jid with exact case, while RosterEntries
     * still ignore case.
     */
    public Object findEntry(String jid) {
        Vector entries = this.chatModel.getConversations();
        if(entries != null) {
            int size = entries.size();
            if(size > 0) {
                for(int i = 0; i < size; ++i) {
                    Object entry = entries.elementAt(i);
                    if(entry instanceof AccountList) {
                        AccountList room = (AccountList)entry;
                        if(room.jid.equals(jid)) {
                            return room;
                        }
                    } else if(entry instanceof RosterEntry) {
                        RosterEntry contact = (RosterEntry)entry;
                        if(contact.jid.toLowerCase().equals(jid.toLowerCase())) {
                            return contact;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * In MIDP, game actions 2 and 5 are LEFT and RIGHT, and key codes 52 and 54 are KEY_NUM4 and
     * KEY_NUM6. Only a left or right that does not come from those number keys is taken, and it
     * rebuilds the menu. Every other key returns false.
     */
    public boolean handleCustomKey(int keyCode, int gameAction) {
        if((gameAction != 2 || keyCode == 52) && (gameAction != 5 || keyCode == 54)) {
            return false;
        } else {
            this.onEnter();
            return true;
        }
    }

    public void updateChatState(Account account, int chatState) {
        // Earlier chat-state notices for the contact are removed first, so this method never
        // stacks them. Only state 12 adds a new notice.
        this.chatModel.removeMessagesByType(account, "CHATSTATE");
        if(chatState == 12) {
            this.chatModel.addTypedMessage(account, "CHATSTATE", MainApp.getText(Strings.FMT_CHAT_STATE, account.displayName));
        }

    }

    public void addMember(Object entry, Account acc) {
        // The account is added to the room's view before the GROUP notice naming it is appended.
        this.chatModel.addEntryTo(entry, acc);
        this.chatModel.addTypedMessage(entry, "GROUP", MainApp.getText(Strings.FMT_GROUP_ADDED, acc.displayName));
    }

    public void removeMember(AccountList entry, Account acc) {
        // The account is removed from the room's view and a GROUP notice naming it is appended.
        this.chatModel.removeEntryFrom(entry, acc);
        this.chatModel.addTypedMessage(entry, "GROUP", MainApp.getText(Strings.FMT_GROUP_ADD_TO, acc.displayName));
    }

    /**
     * Each of these room notices appends a GROUP line built from the given name to the
     * RosterEntry's conversation.
     */
    public void notifyJoin(RosterEntry entry, String who) {
        this.chatModel.addTypedMessage(entry, "GROUP", MainApp.getText(Strings.FMT_JOINED, who));
    }

    public void notifyLeave(RosterEntry entry, String who) {
        this.chatModel.addTypedMessage(entry, "GROUP", MainApp.getText(Strings.FMT_LEFT, who));
    }

    public void notifyBanned(RosterEntry entry, String who) {
        this.chatModel.addTypedMessage(entry, "GROUP", MainApp.getText(Strings.FMT_BANNED, who));
    }

    public void notifyPromoted(RosterEntry entry, String who) {
        this.chatModel.addTypedMessage(entry, "GROUP", MainApp.getText(Strings.FMT_PROMOTED, who));
    }

    public void notifyKicked(RosterEntry entry, String who) {
        this.chatModel.addTypedMessage(entry, "GROUP", MainApp.getText(Strings.FMT_KICKED, who));
    }

    public void updateStatus(Account entry) {
        // After the STATUS notice, onEnter runs again because the menu depends on whether the
        // Account is online.
        this.chatModel.addTypedMessage(entry, "STATUS", MainApp.getText(Strings.FMT_STATUS_CHANGED, entry.displayName));
        this.onEnter();
    }

    public void clearStatus(Account entry) {
        // Clears the STATUS notices and rebuilds the menu for the Account's new state.
        this.chatModel.removeMessagesByType(entry, "STATUS");
        this.onEnter();
    }

    public ChatScreen() {
        this.showEmptyHint = true;
    }

    public void paintContent(Graphics g) {
    }

    public Vector getItems() {
        // Returns chatModel's conversation Vector itself, so changes made to it affect the view.
        return this.chatModel.getConversations();
    }

    public Object getCurrentItem() {
        return this.chatModel.getSelected();
    }
}
