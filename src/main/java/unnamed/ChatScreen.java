package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChatScreen extends BaseScreen implements CommandListener, PointerListener, MessageListener, KeyHandler {
    private ChatListView chatModel;
    private String[] contactIds;
    private CheckList picker;
    private String currentId;
    /**
     * State 1 is the conversation list, 2 the contact picker and 3 the role picker. Every change
     * is paired with showEmptyHint = true and reset().
     */
    private int state = 1;
    private int commandId;

    public void onSelect(int i) {
        context.redraw();
    }

    public void onLayout(int i) {
        context.redraw();
    }

    public void onKeyPressed(int i) {
        context.goBack();
    }

    public void onEnter() {
        switch(state) {
            case 1:
                Object selected = this.chatModel.getSelected();
                // The short menu is used when the selection is not an AccountList and is either
                // not an Account or an Account with role 5 that is not pending. That covers
                // ChatContact, non-pending role-5 Accounts and anything else, such as a null
                // selection. Pending Accounts, other roles and AccountList get the long menus.
                if (!(selected instanceof AccountList) && (!(selected instanceof Account) || ((Account)selected).getRole() == 5 && !((Account)selected).isPending())) {
                    if (selected instanceof ChatContact) {
                        MessageItem[] items = new MessageItem[8];
                        items[0] = new MessageItem(8, NimbuzzController.getString(Strings.ACTION_OPEN), (VisualComponent)null, true, true);
                        items[1] = new MessageItem(1, NimbuzzController.getString(Strings.ACTION_INFO));
                        items[2] = new MessageItem(5, NimbuzzController.getString(Strings.ACTION_DETAILS));
                        items[3] = new MessageItem(false, false);
                        String roleTitle = NimbuzzController.getString(Strings.ACTION_ROLE);
                        boolean roleFlag;
                        // roleFlag and roleEnabled are computed the same way, so the Role entry
                        // shows and is enabled only for a moderator, admin or owner. isModerator
                        // and isAdminOrOwner cast the selection to ChatContact, which holds inside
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

                        MessageItem roleItem = new MessageItem(19, roleTitle, (VisualComponent)null, roleFlag, roleEnabled);
                        items[4] = roleItem;
                        items[5] = new MessageItem(false, false);
                        items[6] = new MessageItem(2, NimbuzzController.getString(Strings.ACTION_CLOSE));
                        items[7] = new MessageItem(3, NimbuzzController.getString(Strings.ACTION_CANCEL));
                        this.setMainMenu(items);
                        this.setRightLabel(NimbuzzController.getString(Strings.TITLE_OPTIONS));
                    } else {
                        this.setMainMenu(new MessageItem[]{new MessageItem(2, NimbuzzController.getString(Strings.ACTION_BACK)), new MessageItem(3, NimbuzzController.getString(Strings.ACTION_CANCEL))});
                        this.setRightLabel((String)null);
                    }
                } else {
                    boolean layoutFlag = false;
                    boolean contactFlag = true;
                    boolean showContactLabel = false;
                    if(selected instanceof Account) {
                        byte count = 2;
                        byte separator = 0;
                        if(Nimbuzz.isFeatureOn() && ((Account)selected).isGroupTarget()) {
                            showContactLabel = true;
                            count = 3;
                        }

                        if(contactFlag) {
                            count = (byte)(count + 2);
                        }

                        boolean online = ((Account)selected).isOnline();
                        if(this.context.showDetails && online) {
                            ++count;
                        }

                        if(online) {
                            layoutFlag = true;
                            ++count;
                        }

                        // Every entry beyond Back and Cancel earns a separator; since contactFlag
                        // always adds 2 here, count is at least 4 and the separator is always
                        // present.
                        if(count > 2) {
                            separator = 1;
                            ++count;
                        }

                        // The array length must be built from the same conditions, in the same
                        // order, as the writes below it; a condition added to only one side leaves
                        // a null slot or overflows the array. With contactFlag true, count starts
                        // at 2 (Back, Cancel) and gains 2 (Open, Info), 1 for the contact label, 1
                        // for Remove contact, 1 for Show status and 1 for the separator. For
                        // example, an online Account with showDetails on and no group target gives
                        // 2+2+1+1 = 6, then 7 with the separator.
                        MessageItem[] items1 = new MessageItem[count];
                        byte index = 0;
                        if(contactFlag) {
                            items1[index++] = new MessageItem(8, NimbuzzController.getString(Strings.ACTION_OPEN), (VisualComponent)null, true, true);
                            items1[index++] = new MessageItem(1, NimbuzzController.getString(Strings.ACTION_INFO), (VisualComponent)null, true, false);
                        }

                        if(showContactLabel) {
                            String contactName = ((Account)selected).displayName;
                            if(contactName != null) {
                                // Names of 23 characters or more are cut to 20 and given "..." (23
                                // characters in all), so a 25-character name shows its first 20.
                                // Names of 22 characters or fewer are kept whole, and a null name
                                // leaves the label ending in a space.
                                if(contactName.length() >= 23) {
                                    contactName = contactName.substring(0, 20) + "...";
                                }
                            } else {
                                contactName = "";
                            }

                            items1[index++] = new MessageItem(6, NimbuzzController.getString(Strings.LABEL_CONTACT) + " " + contactName);
                        }

                        if(layoutFlag) {
                            items1[index++] = new MessageItem(9, NimbuzzController.getString(Strings.ACTION_SHOW_STATUS), (VisualComponent)null, online, false);
                        }

                        if(this.context.showDetails && online) {
                            items1[index++] = new MessageItem(10, NimbuzzController.getString(Strings.ACTION_REMOVE_CONTACT), (VisualComponent)null, true, false);
                        }

                        if(separator != 0) {
                            items1[index++] = new MessageItem(false, false);
                        }

                        items1[index++] = new MessageItem(2, NimbuzzController.getString(Strings.ACTION_BACK));
                        items1[index++] = new MessageItem(3, NimbuzzController.getString(Strings.ACTION_CANCEL));
                        this.setMainMenu(items1);
                    } else {
                        MessageItem[] items2 = new MessageItem[8];
                        items2[0] = new MessageItem(8, NimbuzzController.getString(Strings.ACTION_OPEN), (VisualComponent)null, true, true);
                        items2[1] = new MessageItem(1, NimbuzzController.getString(Strings.ACTION_INFO));
                        items2[2] = new MessageItem(7, NimbuzzController.getString(Strings.ACTION_INVITE));
                        items2[3] = new MessageItem(4, NimbuzzController.getString(Strings.ACTION_REMOVE));
                        items2[4] = new MessageItem(5, NimbuzzController.getString(Strings.ACTION_BAN));
                        items2[5] = new MessageItem(false, false);
                        items2[6] = new MessageItem(2, NimbuzzController.getString(Strings.ACTION_LEAVE));
                        items2[7] = new MessageItem(3, NimbuzzController.getString(Strings.ACTION_CANCEL));
                        this.setMainMenu(items2);
                    }

                    if(contactFlag) {
                        this.setRightLabel(NimbuzzController.getString(Strings.TITLE_OPTIONS));
                    } else {
                        this.setRightLabel((String)null);
                    }
                }
                break;
            // In the picker states, the left label follows the last role command (15 to 18) and is
            // cleared for any other.
            case 2:
            case 3:
                switch(this.commandId) {
                    case 15:
                        this.setLeftLabel(NimbuzzController.getString(Strings.ERROR_MODERATOR));
                        break;
                    case 16:
                        this.setLeftLabel(NimbuzzController.getString(Strings.ERROR_ADMIN));
                        break;
                    case 17:
                        this.setLeftLabel(NimbuzzController.getString(Strings.ERROR_MEMBER));
                        break;
                    case 18:
                        this.setLeftLabel(NimbuzzController.getString(Strings.ERROR_OWNER));
                        break;
                    default:
                        this.setLeftLabel((String)null);
                }

                this.setRightLabel(NimbuzzController.getString(Strings.BACK_LABEL));
        }

    }

    public void onItemChosen(MessageItem item) {
        int type = item.type;
        // commandId is overwritten for every chosen type, including submenu and group picks.
        // States 2 and 3 read it in onEnter and onSelectionChanged, so only the last choice before
        // entering them counts.
        this.commandId = type;
        switch(type) {
            case 1:
            case 8:
                if(type == 1) {
                    boolean groups = this.context.online;
                }

                if(this.chatModel.getSelected() instanceof Account) {
                    this.context.getChatService().applyChange((Account)this.chatModel.getSelected(), (String)null, 12, false);
                }

                // Type 8 lists the group items as type-50 entries; type 1 only registers this
                // screen under id 2. Slots whose getItemPair is null stay null in the array passed
                // to showMenu.
                if(type != 1) {
                    Vector groupItems = Item.getGroupItems(false);
                    int size = groupItems.size();
                    MessageItem[] items = new MessageItem[size];

                    for(int i1 = 0; i1 < size; ++i1) {
                        String[] itemPair = Item.getItemPair(i1);
                        if(itemPair != null) {
                            items[i1] = new MessageItem(50, itemPair[0], this.context.getIconCache().loadIcon(itemPair[1]), true, false);
                        }
                    }

                    this.showMenu(items, item, NimbuzzController.getString(Strings.TITLE_SELECT_ACCOUNT));
                } else {
                    this.context.registerListener(2, this);
                }
                break;
            case 2:
                this.leaveChat(false);
                break;
            case 3:
                // Before going home, each Account conversation gets change 14; rooms and contacts
                // are skipped.
                Vector conversations = this.chatModel.getConversations();
                int conversationCount = conversations.size();

                for(int index = 0; index < conversationCount; ++index) {
                    if(conversations.elementAt(index) instanceof Account) {
                        this.context.getChatService().applyChange((Account)conversations.elementAt(index), (String)null, 14, false);
                    }
                }

                this.context.showHome();
                break;
            case 4:
                Object selectedRoom = this.chatModel.getSelected();
                if(selectedRoom instanceof AccountList) {
                    AccountList room = (AccountList)selectedRoom;
                    Vector members = room.getMembers();
                    Vector candidates = MessageItem.filterItems(this.context.getSortedContacts(false), true, (String[])null, true);
                    int candidateCount = candidates.size();
                    if(candidateCount > 0) {
                        // The loop runs from the end so that removing an entry does not shift the
                        // entries still to be visited. Candidates are kept only if their network
                        // is "nimbuzz", they are not already members (skipped when members is
                        // null) and they are not the room owner.
                        for(int index = candidateCount - 1; index >= 0; --index) {
                            Account candidate = (Account)candidates.elementAt(index);
                            if(!candidate.network.equals("nimbuzz") || members != null && members.indexOf(candidate) != -1 || candidate.jid.equals(room.ownerJid)) {
                                candidates.removeElement(candidate);
                            }
                        }

                        candidateCount = candidates.size();
                        // Task 11 starts only when at least one candidate survives; an empty
                        // result does nothing and shows no message.
                        if(candidateCount > 0) {
                            Account[] invitees = new Account[candidateCount];
                            candidates.copyInto(invitees);
                            this.context.startTask(11, (Object)null, invitees);
                        }
                    }
                }
                break;
            case 5:
                Object selectedEntry = this.chatModel.getSelected();
                if(selectedEntry instanceof AccountList) {
                    Account[] roomMembers = null;
                    Vector memberList = ((AccountList)selectedEntry).getMemberList();
                    // A null or empty member list leaves roomMembers null, and task 10 is still
                    // started with it.
                    if(memberList != null && memberList.size() > 0) {
                        roomMembers = new Account[memberList.size()];
                        memberList.copyInto(roomMembers);
                    }

                    this.context.startTask(10, (Object)null, roomMembers);
                } else if(selectedEntry instanceof ChatContact) {
                    // currentId is kept so the picker header in state 2 can show it. The listener
                    // is added before openChat so the reply is not missed.
                    this.currentId = ((ChatContact)selectedEntry).jid;
                    this.context.showAlert(1, null, null, NimbuzzController.getString(Strings.MSG_LOADING), this, null);
                    this.context.getChatService().addListener(this);
                    this.context.getChatService().openChat(this.currentId);
                }
                break;
            case 6:
                Object currentForRemoval = this.getCurrentItem();
                if(currentForRemoval instanceof Account) {
                    Account accountToRemove = (Account)currentForRemoval;
                    if(accountToRemove == null) {
                        break;
                    }

                    if(!this.context.getSettings().allowEdit) {
                        this.context.showAlert(46, null, null, NimbuzzController.getString(Strings.MSG_LOGIN_REQUIRED), this.context, null);
                        return;
                    }

                    this.context.getChatService2().removeAccount(accountToRemove, true);
                }
                break;
            case 7:
                Object currentForInvite = this.getCurrentItem();
                if(currentForInvite instanceof AccountList) {
                    AccountList inviteRoom = (AccountList)currentForInvite;
                    // Up to maxMembers - 1 filtered members are accepted. With maxMembers 10, nine
                    // proceed, while ten or more show the limit confirmation with "9". Zero shows
                    // the no-members error instead.
                    int limit = this.context.getSettings().maxMembers - 1;
                    Vector filtered = MessageItem.filterItems(inviteRoom.getMembers(), true, new String[]{Item.PRIMARY_FILTER, Item.SECONDARY_FILTER}, true);
                    if(filtered.size() <= limit) {
                        if(filtered.size() > 0) {
                            this.context.getChatService2().inviteGroup(inviteRoom, null, true);
                        } else {
                            this.context.showError(NimbuzzController.getString(Strings.MSG_NO_MEMBERS), false, false);
                        }
                    } else {
                        String limitText = String.valueOf(limit);
                        this.context.showConfirm(3, (Object)null, NimbuzzController.getString(Strings.FMT_LIMIT_REACHED, limitText), this);
                    }
                }
                break;
            case 9:
                Object currentForStatus = this.getCurrentItem();
                if(currentForStatus instanceof Account) {
                    Account statusAccount = (Account)currentForStatus;
                    if(statusAccount == null) {
                        break;
                    }

                    this.context.selectContacts(new Account[]{statusAccount});
                    this.context.addListener(this);
                    this.context.showSelectedContacts();
                }
                break;
            case 10:
                Object currentForTask = this.getCurrentItem();
                if(currentForTask instanceof Account) {
                    Account taskAccount = (Account)currentForTask;
                    if(taskAccount == null) {
                        break;
                    }

                    this.context.addListener(this);
                    this.context.startTask(32, (Object)null, false, new Account[]{taskAccount}, (Account[])null, 0L);
                }
                break;
            case 11:
            case 12:
            case 14:
                Account found = null;
                boolean exists = false;
                // Types 11, 12 and 14 come from the state-2 popup in onExitKey, so picker and
                // contactIds are set. The picked id is lower-cased and joined to the domain, and
                // the first contact whose matchesJid accepts it wins.
                String pickedName = this.contactIds[this.picker.selectedIndex()].toLowerCase();
                String pickedJid = pickedName + "@" + NimbuzzController.getDomain();
                Account[] contacts = this.context.getAllContacts();

                for(int index = 0; index < contacts.length; ++index) {
                    if(contacts[index].matchesJid(pickedJid)) {
                        found = contacts[index];
                        exists = true;
                        break;
                    }
                }

                switch(type) {
                    case 11:
                        // Only an unknown id is added directly and closes the picker. A known one
                        // leaves state 2 in place and asks for confirmation using its display
                        // name.
                        if(!exists) {
                            this.context.getChatService().applyChange(5, pickedJid, (Object)null, 0, this.context.getAccountInfo().getDefaultFont(), (String)null);
                            this.state = 1;
                            this.showEmptyHint = true;
                            this.reset();
                            return;
                        }

                        String foundName = found.displayName;
                        this.context.showConfirm(3, (Object)null, NimbuzzController.getString(Strings.FMT_CONFIRM_ADD, foundName), this);
                        return;
                    case 12:
                        if(!exists) {
                            // An id with no matching contact gets a placeholder Account built from
                            // the id alone, so addToChat and openChatWith always receive a
                            // non-null entry.
                            found = new Account(pickedJid, (String)null, (String)null, (String)null, 0, (String)null);
                        }

                        this.addToChat(found);
                        this.state = 1;
                        this.chatModel.updateLayout();
                        this.showEmptyHint = true;
                        this.reset();
                        return;
                    case 14:
                        if(!exists) {
                            found = new Account(pickedJid, (String)null, (String)null, (String)null, 0, (String)null);
                        }

                        this.context.addListener(this);
                        this.context.openChatWith(found.jid, 4);
                        return;
                    default:
                        return;
                }
            case 15:
            case 16:
            case 17:
            case 18:
                // Types 15 to 18 only come from the type-19 submenu, which is built while a
                // ChatContact is selected, so the cast relies on the selection not changing in
                // between. The listener is added before the request so the reply reaches
                // onNodeAction, which moves to state 3 through loadOrShowError.
                this.currentId = ((ChatContact)this.chatModel.getSelected()).jid;
                this.context.showAlert(1, null, null, NimbuzzController.getString(Strings.MSG_FETCHING), this, null);
                this.context.getChatService().addListener(this);
                switch(type) {
                    case 15:
                        this.context.getChatService().grantRole(this.currentId);
                        break;
                    case 16:
                        this.context.getChatService().revokeRole(this.currentId);
                        break;
                    case 17:
                        this.context.getChatService().kickMember(this.currentId);
                        break;
                    case 18:
                        this.context.getChatService().banMember(this.currentId);
                }
                break;
            case 19:
                // Role submenu: moderators only for moderators, the rest for admins and owners
                MessageItem[] roleItems = new MessageItem[4];
                roleItems[0] = new MessageItem(15, NimbuzzController.getString(Strings.MENU_MODERATORS), (VisualComponent)null, this.isModerator(), false);
                roleItems[1] = new MessageItem(16, NimbuzzController.getString(Strings.MENU_ADMINS), (VisualComponent)null, this.isAdminOrOwner(), false);
                roleItems[2] = new MessageItem(17, NimbuzzController.getString(Strings.MENU_MEMBERS), (VisualComponent)null, this.isAdminOrOwner(), false);
                roleItems[3] = new MessageItem(18, NimbuzzController.getString(Strings.MENU_OWNERS), (VisualComponent)null, this.isAdminOrOwner(), false);
                this.showSubMenu(roleItems, item);
                break;
            case 50:
                // item.index indexes the same getGroupItems(false) list used to build the type-8
                // menu, so that list must keep its order between the two calls. A null name adds
                // no note, but applyStatusText still runs with null.
                String groupName = (String)Item.getGroupItems(false).elementAt(item.index);
                NimbuzzController.setVisibleInput(false);
                boolean online = this.context.online;
                this.context.setSelectedAccount(this.chatModel.getSelected());
                String statusText = null;
                if(groupName != null) {
                    this.setNoteText(groupName);
                    statusText = groupName;
                }

                this.applyStatusText(statusText);
                break;
            default:
                break;
        }

    }

    /**
     * Only state 3 acts here. Types 15 and 18 pass the bare lower-cased name, while 16 and 17 pass
     * the full name@domain id. The screen then returns to state 1 whatever was picked.
     */
    public void onSelectionChanged() {
        switch(this.state) {
            case 3:
                String name = this.contactIds[this.picker.selectedIndex()].toLowerCase();
                String jid = name + "@" + NimbuzzController.getDomain();
                switch(this.commandId) {
                    case 15:
                        this.context.getChatService().setModerator(this.currentId, name);
                        break;
                    case 16:
                        this.context.getChatService().setAdmin(this.currentId, jid);
                        break;
                    case 17:
                        this.context.getChatService().setOwner(this.currentId, jid);
                        break;
                    case 18:
                        this.context.getChatService().setMember(this.currentId, name);
                }

                this.state = 1;
                this.showEmptyHint = true;
                this.reset();
                break;
            default:
                break;
        }

    }

    private void finishPending() {
        boolean flag = true;
        String name = null;
        if(this.chatModel.getSelected() instanceof Account) {
            Account account = (Account)this.chatModel.getSelected();
            // Accounts that are not role 5, or are still pending, get change 12 and then the input
            // box. Non-pending role-5 Accounts open no input at all.
            if(account != null && (account.getRole() != 5 || account.isPending())) {
                this.context.getChatService().applyChange(account, (String)null, 12, false);
            } else {
                flag = false;
            }

            name = account.displayName;
        } else if(!(this.chatModel.getSelected() instanceof AccountList)) {
            if(this.chatModel.getSelected() instanceof ChatContact) {
                name = ((ChatContact)this.chatModel.getSelected()).jid;
            }
        } else {
            // The prompt names a room by jid, while sendMessage and leaveChat address it by
            // roomJid.
            name = ((AccountList)this.chatModel.getSelected()).jid;
        }

        if(flag) {
            boolean groups = this.context.online;
            this.context.showInput((String)null, this, NimbuzzController.getString(Strings.FMT_SEND_TO, name), (String)null, 250, 0, true, (TaskItem)null, (CommandListener)null, Item.getSettings());
        }

    }

    public void sendMessage(String text) {
        NimbuzzController.setVisibleInput(false);
        boolean groups = this.context.online;
        // Null or empty text sends nothing, but the screen is still registered and popped. Text is
        // echoed locally before it is sent.
        if(text != null && text.length() > 0) {
            this.setNoteText(text);
            if(!(this.chatModel.getSelected() instanceof Account)) {
                String jid = null;
                if(!(this.chatModel.getSelected() instanceof AccountList)) {
                    if(this.chatModel.getSelected() instanceof ChatContact) {
                        jid = ((ChatContact)this.chatModel.getSelected()).jid;
                    }
                } else {
                    jid = ((AccountList)this.chatModel.getSelected()).roomJid;
                }

                if(jid != null) {
                    this.context.getChatService().sendText(jid, text);
                }
            } else {
                this.context.getChatService().applyChange((Account)this.chatModel.getSelected(), text, 11, false);
            }
        }

        this.context.registerScreen(this);
        this.context.popScreen();
    }

    public void leaveChat(boolean excludeDefaultGroup) {
        if(!(this.chatModel.getSelected() instanceof Account)) {
            if(this.chatModel.getSelected() instanceof ChatContact || this.chatModel.getSelected() instanceof AccountList) {
                String jid = null;
                if(!(this.chatModel.getSelected() instanceof AccountList)) {
                    if(this.chatModel.getSelected() instanceof ChatContact) {
                        jid = ((ChatContact)this.chatModel.getSelected()).jid;
                    }
                } else {
                    jid = ((AccountList)this.chatModel.getSelected()).roomJid;
                }

                // With excludeDefaultGroup true, no leave request is sent, but the conversation is
                // still removed locally below.
                if(jid != null && !excludeDefaultGroup) {
                    this.context.getChatService().leaveRoom(jid);
                }
            }
        } else {
            this.context.getChatService().applyChange((Account)this.chatModel.getSelected(), (String)null, 15, false);
        }

        this.chatModel.removeSelectedConversation();
        // The menu is rebuilt for the next conversation while any remain; otherwise the home
        // screen is shown.
        if(this.chatModel.getConversations().size() > 0) {
            this.onEnter();
        } else {
            this.context.showHome();
        }

    }

    private void applyStatusText(String text) {
        Object selected = this.chatModel.getSelected();
        if(!(selected instanceof Account)) {
            if(!(selected instanceof AccountList)) {
                if(selected instanceof ChatContact) {
                    this.context.getChatService().sendText(((ChatContact)selected).jid, text);
                }
            } else {
                this.context.getChatService().sendText(((AccountList)selected).roomJid, text);
            }
        } else {
            this.context.getChatService().applyChange((Account)selected, text, 11, false);
        }

    }

    public void onMessage(Item item) {
        NimbuzzController.setVisibleInput(false);
        boolean groups = this.context.online;
        String name = null;
        this.context.setSelectedAccount(this.chatModel.getSelected());
        if(item != null) {
            name = item.name;
            this.setNoteText(item.name);
        }

        this.applyStatusText(name);
    }

    public void onNodeAction(XmlNode node, int service) {
        if(node instanceof IqStanza) {
            IqStanza iq = (IqStanza)node;
            // Service 4 is reported as an error, using the reply text when present and the generic
            // message otherwise.
            if(service == 4) {
                String error = Item.getQueryText(iq);
                if(error == null) {
                    this.context.showError(NimbuzzController.getString(Strings.MSG_ERROR), true, false);
                } else {
                    this.context.showError(error, true, false);
                }
            } else if(!Item.isPending(iq)) {
                if(Item.isOwnerQuery(iq)) {
                    this.contactIds = Item.getOwners(iq);
                    this.loadOrShowError(NimbuzzController.getString(Strings.LOAD_OWNERS));
                } else if(Item.isAdminQuery(iq)) {
                    this.contactIds = Item.getAdmins(iq);
                    this.loadOrShowError(NimbuzzController.getString(Strings.LOAD_ADMINS));
                } else if(Item.isModeratorQuery(iq)) {
                    this.contactIds = Item.getModerators(iq);
                    this.loadOrShowError(NimbuzzController.getString(Strings.LOAD_MODERATORS));
                } else if(Item.isMemberQuery(iq)) {
                    this.contactIds = Item.getMembers(iq);
                    this.loadOrShowError(NimbuzzController.getString(Strings.LOAD_MEMBERS));
                }
            } else {
                this.contactIds = Item.getChosenIds(iq);
                if(this.contactIds != null) {
                    this.state = 2;
                    this.showEmptyHint = true;
                    this.reset();
                }

                this.context.redraw();
            }
        }

    }

    /**
     * A null list shows the error under the given title and keeps the current state. A non-null
     * but empty array still opens state 3.
     */
    private void loadOrShowError(String title) {
        if(this.contactIds != null) {
            this.state = 3;
            this.showEmptyHint = true;
            this.reset();
            this.context.redraw();
        } else {
            this.context.showError(title, false, false);
        }

    }

    public void onCancel() {
        // Cancel in a picker returns to the list; in the list it opens the send prompt for the
        // selection.
        switch(this.state) {
            case 1:
                this.finishPending();
                break;
            case 2:
            case 3:
                this.state = 1;
                this.showEmptyHint = true;
                this.reset();
        }

    }

    public void initContent() {
        switch(this.state) {
            case 1:
                this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, NimbuzzController.getString(Strings.TITLE_CHAT)));
                // The conversation view is created once and reused across state changes, so
                // history survives visits to the pickers. The picker is rebuilt each time.
                if(this.chatModel == null) {
                    this.chatModel = new ChatListView(this.width, this.listHeight, this);
                }

                this.addItem(this.chatModel);
                this.onEnter();
                break;
            case 2:
                this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, NimbuzzController.getString(Strings.TITLE_PICK_CONTACT)));
                this.picker = new CheckList(this.width, this.listHeight, 4, this, 3, this.smallFont);
                this.addItem(this.picker);
                this.picker.setHeader(NimbuzzController.getString(Strings.FMT_PICK_TITLE, this.currentId), this.smallFont);
                this.picker.setItems(this.contactIds);
                this.onEnter();
                break;
            case 3:
                this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, NimbuzzController.getString(Strings.TITLE_PICK_ROLE)));
                this.picker = new CheckList(this.width, this.listHeight, 4, this, 3, this.smallFont);
                this.addItem(this.picker);
                this.picker.setItems(this.contactIds);
                this.onEnter();
        }

    }

    public void onExit() {
        this.chatModel.setListener(this);
        this.chatModel.setWidth(this.listHeight);
        this.chatModel.updateLayout();
        // A reference to the view is kept across clearItems so the same instance, with its
        // messages, is added back.
        ChatListView myChatModel = this.chatModel;
        this.clearItems();
        this.setMainMenu((MessageItem[])null);
        this.setLeftLabel((String)null);
        this.setRightLabel((String)null);
        this.resetScroll();
        this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, NimbuzzController.getString(Strings.TITLE_CHAT)));
        this.addItem(myChatModel);
        this.resetSelection();
        this.onEnter();
    }

    public void addToChat(Object entry) {
        this.chatModel.addEntry(entry);
        this.onEnter();
    }

    public void removeFromChat(Object entry) {
        this.chatModel.ensureConversation(entry);
    }

    public void setNoteText(String text) {
        if(text != null && text.length() > 0) {
            this.chatModel.addSystemMessage(text);
        }

    }

    public void addNotice(Object entry, String who, String text) {
        if(text != null && text.length() > 0) {
            this.chatModel.addMessage(entry, who, text);
        }

    }

    public void addNoticeFor(Object entry, String who, String text, String stamped) {
        if(text.length() > 0) {
            this.chatModel.addMessage(entry, who, text, (String)null);
        }

    }

    public boolean containsEntry(Object entry) {
        return this.chatModel.getConversations().indexOf(entry) != -1;
    }

    /**
     * The selection must be a ChatContact with a non-null status, or the cast or equals call
     * throws. isAdminOrOwner likewise needs a non-null statusMessage.
     */
    private boolean isModerator() {
        ChatContact chatSelected = (ChatContact)this.chatModel.getSelected();
        if(chatSelected.status.equals("moderator")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAdminOrOwner() {
        ChatContact chatSelected = (ChatContact)this.chatModel.getSelected();
        String statusMsg = chatSelected.statusMessage;
        if(!statusMsg.equals("admin") && !statusMsg.equals("owner")) {
            return false;
        } else {
            return true;
        }
    }

    private int getPageItemCount() {
        int offset = 0;
        if(this.chatModel != null && this.chatModel.getMessageRenderer() != null) {
            offset = this.chatModel.getMessageRenderer().getBaseOffset();
        }

        return this.listHeight - offset - 2;
    }

    public int getThumbY() {
        switch(this.state) {
            case 1:
                int pageItems = this.getPageItemCount();
                // Division by getContentHeight() requires it to be nonzero whenever state 1 draws.
                int y = this.listTop - pageItems * this.getScrollOffset() / this.getContentHeight();
                if(this.chatModel != null && this.chatModel.getMessageRenderer() != null) {
                    y += 2 + this.chatModel.getMessageRenderer().getBaseOffset();
                }

                // The thumb is pulled up one pixel when its bottom would reach the footer line.
                if(y + this.scrollBarHeight > this.height - this.footerHeight - 1) {
                    --y;
                }

                return y;
            default:
                return super.getThumbY();
        }
    }

    public int getThumbHeight() {
        switch(this.state) {
            case 1:
                int pageItems = this.getPageItemCount();
                if(this.getContentHeight() != 0 && this.getContentHeight() > pageItems) {
                    // A worked example: with 100 visible rows and content 400, the thumb is
                    // 100*100/400 = 25. With 10 rows and content 200 the result 0 is raised to 1.
                    // Content that fits, or is zero, yields 0.
                    int thumbSize = pageItems * pageItems / this.getContentHeight();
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

    public int getScrollOffset() {
        switch(this.state) {
            case 1:
                return this.chatModel != null?this.chatModel.getViewOffset():0;
            case 2:
                return this.picker != null?this.picker.getViewOffset():0;
            default:
                return super.getScrollOffset();
        }
    }

    public int getContentHeight() {
        switch(this.state) {
            case 1:
                return this.chatModel != null?this.chatModel.getViewHeight():0;
            case 2:
                return this.picker != null?this.picker.getViewHeight():0;
            default:
                return super.getContentHeight();
        }
    }

    public void onExitKey() {
        switch(this.state) {
            case 1:
                this.finishPending();
                break;
            case 2:
                byte count = 0;
                // count is 0, so the popup always holds exactly the three entries typed 11, 12 and
                // 14 that onItemChosen handles.
                MessageItem[] items = new MessageItem[count + 1 + 1 + 1];
                int index = 0;
                items[index++] = new MessageItem(11, NimbuzzController.getString(Strings.MENU_ADD_NEW), (VisualComponent)null, true, false);
                items[index++] = new MessageItem(12, NimbuzzController.getString(Strings.MENU_ADD_EXISTING), (VisualComponent)null, true, false);
                items[index++] = new MessageItem(14, NimbuzzController.getString(Strings.MENU_EDIT), (VisualComponent)null, true, false);
                this.setPopupMenu(CommandMenu.create(items, this, this, this.contactIds[this.picker.selectedIndex()]));
                break;
            default:
        }

    }

    public void clearItemsAndReset() {
        switch(this.state) {
            case 1:
                if(this.chatModel != null) {
                    this.chatModel.rebuild();
                    this.chatModel.repaint();
                    if(this.chatModel.getMessageRenderer() != null) {
                        this.chatModel.getMessageRenderer().refreshLayout();
                        this.chatModel.repaint();
                    }
                }
                break;
            default:
                super.clearItemsAndReset();
        }

    }

    public void drawScrollBar(Graphics g, int x) {
        switch(this.state) {
            case 1:
                // Unlike the other metrics, this needs the message renderer to be non-null.
                g.drawLine(x, this.listTop + 2 + this.chatModel.getMessageRenderer().getBaseOffset(), x, this.height - this.footerHeight);
                break;
            default:
                super.drawScrollBar(g, x);
        }

    }

    public Object findContact(String jid) {
        Vector entries = this.chatModel.getConversations();
        if(entries != null) {
            int size = entries.size();
            if(size > 0) {
                for(int i = 0; i < size; ++i) {
                    Object entry = entries.elementAt(i);
                    if(!(entry instanceof AccountList)) {
                        if(entry instanceof ChatContact) {
                            ChatContact contact = (ChatContact)entry;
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
     * Rooms match on jid with case kept here, but on roomJid ignoring case in findContact;
     * contacts ignore case in both. The first match wins, and jid must not be null.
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
                    } else if(entry instanceof ChatContact) {
                        ChatContact contact = (ChatContact)entry;
                        if(contact.jid.toLowerCase().equals(jid.toLowerCase())) {
                            return contact;
                        }
                    }
                }
            }
        }

        return null;
    }

    public boolean handleCustomKey(int keyCode, int gameAction) {
        // Returns true and rebuilds the menu only for game action 2 with key code other than 52,
        // or game action 5 with key code other than 54. Every other key is left to the caller.
        if((gameAction != 2 || keyCode == 52) && (gameAction != 5 || keyCode == 54)) {
            return false;
        } else {
            this.onEnter();
            return true;
        }
    }

    public void updateChatState(Account account, int chatState) {
        // Earlier CHATSTATE notices are always removed, so at most one is shown per account, and
        // only state 12 adds a new one.
        this.chatModel.removeMessagesByType(account, "CHATSTATE");
        if(chatState == 12) {
            String text = account.displayName;
            this.chatModel.addMessage(account, "CHATSTATE", NimbuzzController.getString(Strings.FMT_CHAT_STATE, text));
        }

    }

    public void addMember(Object entry, Account acc) {
        this.chatModel.addEntryTo(entry, acc);
        String text = acc.displayName;
        this.chatModel.addMessage(entry, "GROUP", NimbuzzController.getString(Strings.FMT_GROUP_ADDED, text));
    }

    public void addGroupMember(AccountList entry, Account acc) {
        this.chatModel.addGroupEntry(entry, acc);
        String text = acc.displayName;
        this.chatModel.addMessage(entry, "GROUP", NimbuzzController.getString(Strings.FMT_GROUP_ADD_TO, text));
    }

    public void notifyJoin(ChatContact entry, String who) {
        this.chatModel.addMessage(entry, "GROUP", NimbuzzController.getString(Strings.FMT_JOINED, who));
    }

    public void notifyLeave(ChatContact entry, String who) {
        this.chatModel.addMessage(entry, "GROUP", NimbuzzController.getString(Strings.FMT_LEFT, who));
    }

    public void notifyBanned(ChatContact entry, String who) {
        this.chatModel.addMessage(entry, "GROUP", NimbuzzController.getString(Strings.FMT_BANNED, who));
    }

    public void notifyPromoted(ChatContact entry, String who) {
        this.chatModel.addMessage(entry, "GROUP", NimbuzzController.getString(Strings.FMT_PROMOTED, who));
    }

    public void notifyDemoted(ChatContact entry, String who) {
        this.chatModel.addMessage(entry, "GROUP", NimbuzzController.getString(Strings.FMT_DEMOTED, who));
    }

    public void updateStatus(Account entry) {
        this.chatModel.addMessage(entry, "STATUS", NimbuzzController.getString(Strings.FMT_STATUS_CHANGED, entry.displayName));
        this.onEnter();
    }

    public void clearStatus(Account entry) {
        // Removes every STATUS notice for the entry, then rebuilds the menu for the selection.
        this.chatModel.removeMessagesByType(entry, "STATUS");
        this.onEnter();
    }

    public ChatScreen() {
        this.showEmptyHint = true;
    }

    public void paintContent(Graphics g) {
    }

    public Vector getItems() {
        return this.chatModel.getConversations();
    }

    public Object getCurrentItem() {
        return this.chatModel.getSelected();
    }
}
