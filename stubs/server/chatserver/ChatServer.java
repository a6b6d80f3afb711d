/*
 * A stand-in for the chat server the client was made for (that server can't be had). It holds
 * everything in memory and answers from what the clients send. Wire format (the client's
 * Capability writes the requests, IqParser reads the replies; section 10 is what the stand-in
 * settles on its side):
 *
 * Wire format of the client (builders: Capability.java, readers: IqParser.java, PresenceStanza, MessageStanza)
 * ==========================================================================================================
 *
 * 0. General
 * ----------
 * - Host and XMPP domain: MIDlet properties "Server-Host" and "Server-Domain" (each "localhost" when absent;
 *   the domain defaults to the host). Own jid: <user>@<domain>/j2me (resource "j2me").
 * - XML as the client writes it: no XML declaration, attribute order arbitrary, single tags never self-closed
 *   (<a></a>), text and attribute values escaped with &lt; &gt; &amp; &apos; &quot;.
 * - The client's XML reader (ChatSession.parse) needs: tag names and attributes separated by ONE space (no tabs
 *   or newlines inside a tag), attribute values in double quotes, no CDATA, no comments. Tag names are lower-cased
 *   on reading, so every element name below is lower-case. <?...?> is skipped. Text is unescaped.
 * - The compact level-1 presence (<p t= f=>) is never used: XmlNode.level stays 0.
 * - Custom exchanges use iq with a <query xmlns="chatapp:iq:NAME"/> child and a FIXED iq id per request
 *   (listed below); the client tells replies apart by that id. The server must echo the request's id.
 *   In the ids below, "*_" stands for the prefix that Capability.java writes (the first commit's, kept as it is).
 * - Errors (any iq type="error"):
 *     <iq type="error" id="ID"><error code="N" type="cancel|continue|modify|auth|wait">
 *       <CONDITION xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"></CONDITION>
 *       <text xmlns="urn:ietf:params:xml:ns:xmpp-stanzas">message shown to the user</text></error></iq>
 *   code (optional) is the server's own small number: 7 = client upgrade required (on Client_Session),
 *   8 = account error (on Client_Register), 10 = not found (profiles, file store), 11/12 = call errors, 406 =
 *   gateway account error, 1 = file store failure. Without <text> the client shows its own text.
 *   Condition numbers used by IqParser.getErrorCondition: 1 bad-request, 2 recipient-unavailable,
 *   3 resource-constraint, 4 service-unavailable, 5 not-allowed, 6 forbidden, 7 item-not-found, 8 conflict,
 *   9 not-authorized, 10 feature-not-implemented (type numbers: 1 cancel, 2 continue, 3 modify, 4 auth, 5 wait).
 * - Incoming iq get/set: roster push -> roster update; chatapp:iq:location set -> location share; IBB
 *   open/data/close -> file download; urn:xmpp:ping get -> empty result; every other get/set goes to the screen
 *   that made the last request (call notices, file-store notices).
 *
 * 1. Transports (settings.connectionMode: 1 socket, 2 HTTP-bind; 3 Auto = a test picks 1 or 2)
 * -------------------------------------------------------------------------------------------------
 * Socket: TCP to <host>:5222, no TLS. Client writes
 *     <stream:stream to="HOST" xmlns="jabber:client" xmlns:stream="http://etherx.jabber.org/streams" version="1.0">
 *   and waits for the server's <stream:stream ...> start tag (any attributes). That start opens the session: the
 *   client then sends auth (or register). stream:features may be sent; they are ignored. Keep-alive: one " " every
 *   30 s. End: </stream:stream> (after an unavailable presence on sign-off). <stream:error> ends the session.
 * HTTP-bind (XEP-0124, no xmpp:version): POST to http://<host>:8080/http-bind/ , one request at a time,
 *   Content-Type "text/xml; charset=utf-8". First body:
 *     <body content="text/xml; charset=utf-8" to="HOST" xml:lang="en" wait="0" hold="0" xmlns="http://jabber.org/protocol/httpbind" rid="1"/>
 *   Reply MUST carry sid="..." and polling="<seconds>" (integer; missing polling kills the client's worker) and
 *   authid="..." (without authid the client keeps sending empty polls until one reply has it; the reply WITH
 *   authid opens the session exactly like the socket stream start). Later bodies: <body rid="N" sid="S"
 *   xmlns="http://jabber.org/protocol/httpbind">STANZAS</body> (rid +1 each), empty polls <body sid= xmlns= rid=/>
 *   at the polling interval (within a 10 s window). Reply bodies must have xmlns="http://jabber.org/protocol/httpbind";
 *   their children are handled as top-level stanzas (only iq, message, presence, stream:*, success/failure/
 *   challenge/proceed are allowed; anything else kills the session). Sign-off: body type="terminate" containing
 *   <presence type="unavailable" xmlns="jabber:client" />. HTTP 400/403/404 end the session.
 * Password by SMS (AccountForm): HTTP GET http://www.chatservice.example/services/dbrequests/retrievePasswordSMS.php?phonenumber=<digits>
 *   answered by <result>text</result> or <error>text</error>.
 * Map (MapImageScreen): HTTP GET http://maps.example/map/?lt=..&lg=..&a=..&w=..&h=..&z=<1..17> answered by a
 *   PNG of w x h: the Web Mercator page at zoom z that holds the location, its marker at its place there. Both .example hosts reach the HTTP port when it is the JVM's HTTP proxy (http.proxyHost/Port).
 *
 * 2. Login and account
 * --------------------
 * Auth (XEP-0078 iq:auth, plain password), sent when the stream opens:
 *   C: <iq type="set" id="Client_Auth"><query xmlns="jabber:iq:auth"><username>U</username><password>P</password><resource>j2me</resource></query></iq>
 *   S: <iq type="result" id="Client_Auth"><query xmlns="jabber:iq:auth"><chatrooms>1</chatrooms></query></iq>
 *      (chatrooms 0/false hides chat rooms; absent = shown). Error type auth/not-authorized -> login failed.
 * Session (MainApp asks for it when the stored login differs):
 *   C: <iq type="set" id="Client_Session"><session xmlns="urn:ietf:params:xml:ns:xmpp-session"></session></iq>  S: result (error code 7 = upgrade).
 * Register (new account from the register form; sent INSTEAD of auth when the stream opens; on the result the
 *   client sends Client_Auth with the same credentials):
 *   C: <iq type="set" id="Client_Register"><query xmlns="jabber:iq:register"><username>U</username><password>P</password></query></iq>
 *   S: result, or error (code 8 = account error, conflict = name taken).
 * After auth the client sends: Client_Services, profile *_ProfileLogin_Get, then Client_Roster (or
 *   Client_RosterVersion), then after the roster Client_Settings get and Client_Offline. THE SETTINGS RESULT
 *   FINISHES THE LOGIN (the client then sends its presence).
 * Services (disco#items of the domain; gateways are items whose jid is <name>.<domain>):
 *   C: <iq type="get" id="Client_Services" to="DOMAIN"><query xmlns="http://jabber.org/protocol/disco#items"></query></iq>
 *   S: result with <item jid="msn.DOMAIN" name="..."/> ...
 * Settings:
 *   C: <iq type="get|set" id="Client_Settings"><query xmlns="chatapp:iq:settings">[<item key="K" value="V"/>][<value>V</value>][<extra>X</extra>]</query></iq>
 *   S: <iq type="result" id="Client_Settings"><query xmlns="chatapp:iq:settings"><notice>text or empty</notice>
 *         <item key="allowbuzz" value="True"/> ... [<value>V</value>]</query></iq>
 *   One setting: C: <iq type="set" id="Client_Property"><query xmlns="chatapp:iq:settings"><item key="allowbuzz" value="True|False"/></query></iq>
 *                S: result, <query xmlns="chatapp:iq:settings"><value>stored value</value></query> (value may be absent).
 *   Value store: C: <iq type="set" id="Client_Value"><query xmlns="chatapp:iq:value" key="K"><value>V</value></query></iq>
 *                S: result with <query ...><value>V</value></query>
 *   Recipients:  C: <iq type="get" id="Client_Recipients"><query xmlns="chatapp:iq:recipients" filter="ALL"></query></iq>
 *                S: result with <item label="..." value="..."/> ...
 * Notice: C: <iq type="get" id="Client_Notice"><query xmlns="chatapp:iq:notice"></query></iq>  S: result (any content).
 * Upgrade: C: <iq type="get" id="Client_Upgrade"><query xmlns="chatapp:iq:upgrade" version="CLIENT-VERSION"></query></iq>
 *          S: result <query><version>1.2.3</version><url>http://...</url></query> (no version = up to date).
 * Account info (the e-mail address, which the client edits) / credit (a text to read):
 *   C: <iq type="get" id="Client_AccountInfo"><query xmlns="chatapp:iq:account"></query></iq>
 *   C: <iq type="get" id="Client_Credit"><query xmlns="chatapp:iq:credit"></query></iq>
 *   E-mail: C: <iq type="set" id="Client_AccountInfo"><query xmlns="chatapp:iq:account"><email>E</email></query></iq>
 *   S: result <query ...><text>the stored e-mail address / what to show</text></query>
 * Contact details: C: <iq type="get" id="JID"><query xmlns="chatapp:iq:contact" jid="JID"></query></iq> (id = the jid)
 *   S: result <query xmlns="chatapp:iq:contact" jid="JID">...</query>
 * Sync (phone book sync trigger): C: <iq type="set" id="Client_Sync"><query xmlns="chatapp:iq:sync"></query></iq>  S: result.
 * Invitations by SMS: C: <iq type="set" id="Client_Invite"><query xmlns="chatapp:iq:invite" name="U" lang="en"><number>+49...</number>...</query></iq>  S: result.
 *   Languages: C: <iq type="get" id="*_Invite_Lang|*_Invite_Lang_PL"><query xmlns="chatapp:iq:invite" list="lang"></query></iq>
 *              S: result <query><item code="en" name="English"/>...</query>
 * User search: C: <iq type="get" id="Client_Search"><query xmlns="chatapp:iq:search" term="T" [after="NICK"]></query></iq>
 *   S: result <query xmlns="chatapp:iq:search" start="1" total="N" status="0|1"><item jid="..." name="..." nick="..."/>...</query>
 *      (status 0 = more pages follow, 1 = last page; start is 1-based; error code 10 = nothing found)
 * Contact request (ContactMenu): C: <iq type="set" id="Client_Request"><query xmlns="chatapp:iq:request" jid="J" action="call|chat|message"><text>label</text></query></iq>
 *   S: result (= pending) or error with a condition/type pair.
 * Link accounts: C: <iq type="set" id="Client_Link"><query xmlns="chatapp:iq:link" jid="MAIN"><item jid="J"/>...</query></iq>  S: result.
 * Phone book (PhonebookSync): C: <iq type="set" id="Client_PhoneAdd|Client_PhoneRemove"><query xmlns="chatapp:iq:phonebook" action="add|remove">
 *     <contact first="F" last="L"><number type="N">+49...</number>...</contact>...</query></iq>
 *   S: result; the remove result lists the removed entries the same way (<contact first= last=><number type=>..</number></contact>).
 *
 * 3. Profiles
 * -----------
 * C: <iq type="get" id="ID"><query xmlns="chatapp:iq:profile" jid="BAREJID"></query></iq>
 *    own: ID = *_ProfileLogin_Get (at login) | *_ProfileWizard_Get | *_ProfileSettings_Get;
 *    other user: *_OtherProfileFromSearch | *_OtherProfileFromRequest | *_OtherProfileFromChatRoom | *_OtherProfile
 * S: result <query xmlns="chatapp:iq:profile"><nickname>..</nickname><status>..</status><birth_dayofmonth>..</birth_dayofmonth>
 *    <birth_month>..</birth_month><birth_year>..</birth_year><gender>0|1</gender><country>..</country><region>..</region>
 *    <locality>..</locality><avatar>hash</avatar></query>   (error code 10 = no profile)
 * Save: C: <iq type="set" id="Client_ProfileSave"><query xmlns="chatapp:iq:profile" step="N"> same children </query></iq>  S: result.
 *
 * 4. Roster, presence, subscriptions
 * ----------------------------------
 * Roster: C: <iq type="get" id="Client_Roster"><query xmlns="jabber:iq:roster"></query></iq>
 *         S: result <query xmlns="jabber:iq:roster"><item jid="J" name="N" subscription="none|to|from|both" [ask="subscribe"]><group>G</group></item>...</query>
 * Roster version: C: <iq type="get" id="Client_RosterVersion"><query xmlns="chatapp:iq:rosterversion"></query></iq>
 *         S: result <query xmlns="chatapp:iq:rosterversion"><version>V</version></query> (error -> full roster)
 * Roster set: C: <iq type="set" id="Client_RosterSet_N"><query xmlns="jabber:iq:roster"><item jid="J" name="N"><group>G</group></item>...</query></iq>
 *         remove: <item jid="J" subscription="remove"></item>. Server answers result and pushes the change (iq set
 *         jabber:iq:roster, answered by the client with an empty result) to every resource.
 * Presence (client): <presence [to="J"] [type="unavailable|subscribe|unsubscribe|subscribed|unsubscribed"]>
 *         <show>chat|away|xa|dnd</show><status>text</status><priority>10</priority>
 *         <c xmlns="http://jabber.org/protocol/caps" node="chatapp:caps" ver="VERSION" ext="mobile j2me filetransfer ..."></c>
 *         [<x xmlns="vcard-temp:x:update"><photo>avatar hash</photo></x>]</presence>
 *    (online priority 10, away 7, dnd 1; ext tokens are the resource's features: voice, voip, mobile, j2me, pc,
 *    desktop, web, browser, filetransfer, notice, buzz). Subscription presences carry only to/type (+ status).
 * Presence (server -> client): standard; the client reads from, to, type, show, status, priority,
 *    <nick xmlns="http://jabber.org/protocol/nick">, caps ext, vcard-temp:x:update photo, error.
 *    A presence from our own bare jid updates our nickname/avatar.
 *
 * 5. Messages
 * -----------
 * Chat: <message to="J/RES" type="chat"><body>text</body><active xmlns="http://jabber.org/protocol/chatstates"></active></message>
 *    Chat states alone (no body): composing, paused, inactive, gone (codes 12..15; 11 = active).
 * Text message / notice / group message: <message to="J" type="normal"><body>text</body></message>;
 *    notice: type="headline"; message to the members of a contact group: type="normal" with <x xmlns="chatapp:x:group"></x>.
 *    sendText to a joined room jid: type="groupchat".
 * Incoming: chat/normal -> message (time from <delay xmlns="urn:xmpp:delay" stamp="2026-12-16T16:43:21Z"/> or now);
 *    groupchat -> room message (from room/nick; <subject> = room info); type error ignored.
 *    Server notices inside messages (child x, checked in this order):
 *      <x xmlns="chatapp:x:call" from="CALLERJID" source="widget|..."/>             incoming call notice
 *      <x xmlns="chatapp:x:voicemail" id="FILEID" stamp="XEP-0082" from="J" duration="SECONDS" note=".."/> + <body>  voicemail
 *      <x xmlns="chatapp:x:file" id="FILEID" stamp="XEP-0082" from="J" note=".."/> + <body>  file notice
 *      <x xmlns="http://jabber.org/protocol/muc#user"><invite from="J"><reason>..</reason></invite></x>  group chat invite (from = room)
 * Offline messages: C: <iq type="get" id="Client_Offline"><query xmlns="chatapp:iq:offline"></query></iq>
 *    S: pushes the stored messages (with <delay>), then result. Ack: C: <iq type="set" id="Client_OfflineAck"><query xmlns="chatapp:iq:offline"><item id="SERVERID"/></query></iq>
 * Location share (server/contact -> client): <iq type="set" id=".." from="J"><query xmlns="chatapp:iq:location"><nick>N</nick><lat>..</lat><lng>..</lng><accuracy>..</accuracy></query></iq>
 *    answered with an empty result.
 *
 * 6. Chat rooms (XEP-0045 on conference.<domain>)
 * ----------------------------------------------
 * Inside the client a room is its bare name (RosterEntry(name).jid = "name", a group chat's AccountList.roomJid = its id, the
 * name of the contact group it was made for).
 * On the wire it is ALWAYS name@conference.<domain>: Capability adds the suffix to every room address it sends
 * (ROOM below), IqParser.getRoomJid/getRoomName strip it from what arrives. Jids that already have '@' go as they are.
 * Pre-join info: C: <iq type="get" id="Client_RoomInfo" to="ROOM"><query xmlns="http://jabber.org/protocol/disco#info"></query></iq>
 *    S: result with <feature var="muc_..."/> (vars starting with muc_ are shown as codes). The server should answer
 *    result (no features) also for a room that does not exist yet, so joining creates it. The client then joins:
 * Join: <presence to="ROOM/NICK"><x xmlns="http://jabber.org/protocol/muc"><password>pw</password><history maxstanzas="0"></history></x></presence>
 *    Room presences carry <x xmlns="http://jabber.org/protocol/muc#user"><item affiliation= role= [jid=]/><status code="201|301|307"/></x>.
 *    201 (new room): the client either configures (below) or unlocks it. Status 110 (and 100/170/210) is skipped
 *    by the client, so the own join presence may carry it or not. Join errors (presence type="error" from ROOM/NICK):
 *    item-not-found = the room wants a password that was not given (the client asks for one) -- or, with
 *    registration-required, members only; not-authorized = wrong password; forbidden = banned;
 *    remote-server-not-found; not-allowed (creation refused); conflict (nick in use); service-unavailable (full).
 * Leave: <presence to="ROOM/NICK" type="unavailable"></presence>
 * Configure: C: <iq type="get" id="Client_RoomConfig" to="ROOM"><query xmlns="http://jabber.org/protocol/muc#owner"></query></iq>  S: result (form)
 *    Submit: C: <iq type="set" id="Client_RoomSubmit" to="ROOM"><query xmlns="http://jabber.org/protocol/muc#owner"><x xmlns="jabber:x:data" type="submit">
 *       <field var="FORM_TYPE"><value>http://jabber.org/protocol/muc#roomconfig</value></field>
 *       <field var="muc#roomconfig_persistentroom"><value>1</value></field>
 *       <field var="muc#roomconfig_publicroom"><value>1|0</value></field>
 *       <field var="muc#roomconfig_passwordprotectedroom"><value>0|1</value></field>
 *       [<field var="muc#roomconfig_roomsecret"><value>pw</value></field>]</x></query></iq>   S: result
 *    Instant room: C: <iq type="set" id="Client_RoomUnlock" to="ROOM"><query xmlns="...muc#owner"><x xmlns="jabber:x:data" type="submit"></x></query></iq>
 *    Destroy:      C: <iq type="set" id="Client_RoomDestroy" to="ROOM"><query xmlns="...muc#owner"><destroy></destroy></query></iq>
 * Occupants: C: <iq type="get" id="Client_RoomOccupants" to="ROOM"><query xmlns="http://jabber.org/protocol/disco#items"></query></iq>
 *    S: result <item jid="ROOM/NICK" name="NICK"/>...
 * Lists: C: <iq type="get" id="Client_MucModerators|Client_MucAdmins|Client_MucMembers|Client_MucOwners" to="ROOM">
 *       <query xmlns="http://jabber.org/protocol/muc#admin"><item role="moderator"|affiliation="admin|member|owner"></item></query></iq>
 *    S: result with <item nick="N" role=".."/> (moderators) or <item jid="user@domain" affiliation=".."/> (others).
 * Changes: C: <iq type="set" id="Client_MucSet" to="ROOM"><query xmlns="...muc#admin"><item role="moderator|none" nick="N"></item></query></iq>
 *    or <item affiliation="admin|owner|member|outcast" jid="user@domain"></item>. S: result (+ the usual room presences).
 * Room directory: C: <iq type="get" id="Client_RoomSearch"><query xmlns="chatapp:iq:rooms" search="T" max="10" offset="0" mine="0|1"></query></iq>
 *    S: result <query xmlns="chatapp:iq:rooms" total="N"><room name="r" users="3" max="20" locked="true|false"/>...</query>
 *       (locked = the room wants a password)
 * Group chat of a contact group (custom, creates room <id>@conference.<domain>):
 *    C: <iq type="set" id="Client_GroupCreate"><query xmlns="chatapp:iq:group" id="ID" nick="U" temporary="1" [password=".."]></query></iq>
 *    S: result <query xmlns="chatapp:iq:group" status="created" id="ID"/>
 *    C: <iq type="set" id="Client_GroupInvite"><query xmlns="chatapp:iq:group" id="ID"><item jid="J"/>...</query></iq>
 *    S: result, and a muc#user invite message to each jid; the invitees online are in the room at once (their
 *       client opens the chat on the invite, without a join), as the creator is.
 *
 * 7. Calls (custom)
 * -----------------
 * C: <iq type="set" id="Client_Call"><query xmlns="chatapp:iq:call" action="request" jid="FULLJID" protocol="NET"></query></iq>
 * C: <iq type="set" id="Client_Call"><query xmlns="chatapp:iq:call" action="conference"><item jid="ACCOUNTNAME" protocol="NET"/>...</query></iq>
 * S: result (or a later iq set to the client) <query xmlns="chatapp:iq:call" action="accept|reject|cancel" number="+49..." url="..."
 *      resource="..." callerid="..." type="..." conference="0|1" unsupported="0|1" notice="0|1"/>
 *    (a number means: dial it; without number, action reject/cancel = declined, accept + notice = accepted)
 * Missed (an incoming call notice left unanswered): C: <iq type="set" id="Client_Call"><query xmlns="chatapp:iq:call" action="missed" jid="CALLER" source="widget|.."></query></iq>  S: result
 * Place it: C: <iq type="set" id="<id of that reply>"><query xmlns="chatapp:iq:call" action="place" url= resource= callerid= type= [conference="1"]>[<item jid= protocol=/>...]</query></iq>
 * Call log: C: <iq type="get" id="Client_CallLog"><query xmlns="chatapp:iq:calllog"></query></iq>
 *    S: result <query xmlns="chatapp:iq:calllog"><item id="ENTRYID" jid="J" type="call|chat|message" stamp="yyyy-MM-ddTHH:mm:ss.SSSZ"/>...</query>
 *    Ack: C: <iq type="set" id="Client_CallLogAck"><query xmlns="chatapp:iq:calllog"><item id="ENTRYID"/></query></iq>
 *
 * 8. Files (server file store, in-band; IBB = http://jabber.org/protocol/ibb, XEP-0047 shapes)
 * ------------------------------------------------------------------------------------------
 * Upload: C: <iq type="set" id="Client_FT_Send"><query xmlns="chatapp:iq:files" action="send" sid="TRANSFERID" name="NAME" size="BYTES" [offset="N"]>
 *            [<note>text</note>]<item jid="J"/>...</query></iq>
 *    S: result <query xmlns="chatapp:iq:files" status="open" sid="TRANSFERID"/>   (then the client streams)
 *    C: <iq type="set" id="Client_FT_Chunk_N"><data xmlns="http://jabber.org/protocol/ibb" sid="TRANSFERID" seq="0..65535">BASE64</data></iq>  S: result each
 *    C: <iq type="set" id="Client_FT_Close"><close xmlns="http://jabber.org/protocol/ibb" sid="TRANSFERID"></close></iq>
 *    S: result <query xmlns="chatapp:iq:files" status="created" id="FILEID"/> and a chatapp:x:file notice message to each recipient.
 *    Other store replies/pushes (iq result or set with <query xmlns="chatapp:iq:files" status="..." sid=".."/>):
 *    declined (recipients refused), cancelled (ack of a cancel), renamed (+ <nickname>new name</nickname>), forbidden, left.
 * Cancel: C: <iq type="set" id="Client_FT_Cancel"><query xmlns="chatapp:iq:files" action="cancel" sid="TRANSFERID"></query></iq>
 * Download: C: <iq type="set" id="Client_FT_GetIBBFile"><query xmlns="chatapp:iq:files" action="get" id="FILEID"></query></iq>
 *    S -> C: <iq type="set" id="X"><open xmlns="http://jabber.org/protocol/ibb" sid="S" block-size="4096" size="BYTES"></open></iq>   C: result id=X
 *    S -> C: <iq type="set" id="Y"><data xmlns="...ibb" sid="S" seq="0">BASE64</data></iq> (seq +1 each, from 0)  C: result id=Y
 *            (C answers type="error" <error type="cancel"><not-acceptable xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"/></error> to abort)
 *    S -> C: <iq type="set" id="Z"><close xmlns="...ibb" sid="S"></close></iq>   C: result id=Z
 * Accept an offer (keep for later): C: <iq type="set" id="Client_FT_Accept"><query xmlns="chatapp:iq:files" action="accept" id="FILEID"></query></iq>
 * Delete:  C: <iq type="set" id="Client_FT_Delete"><query xmlns="chatapp:iq:files" action="delete" id="FILEID"></query></iq>
 * Forward: C: <iq type="set" id="Client_FT_Forward"><query xmlns="chatapp:iq:files" action="forward" id="FILEID"><item jid="J"/>...</query></iq>
 * List:    C: <iq type="get" id="Client_FT_List"><query xmlns="chatapp:iq:files" action="list" filter="all|voicemessage|audio|video|image"></query></iq>
 *    S: result <query xmlns="chatapp:iq:files"><file id="FILEID" name="n" from="J" type="audio/amr" stamp="yyyy-MM-ddTHH:mm:ss.SSSZ"/>...</query>
 *    (error code 10 or 1: file missing / store failure)
 *
 * 9. Gateways (XEP-0100 over XEP-0077, service jid <net>.<domain>)
 * --------------------------------------------------------------
 * Info:       C: <iq type="get" id="Client_GatewayInfo" to="msn.DOMAIN"><query xmlns="jabber:iq:register"></query></iq>
 *             S: result <query xmlns="jabber:iq:register">[<registered/>]<username>..</username> (msn: <user>..</user>)</query>
 * Register:   C: <iq type="set" id="Client_GatewayRegister" to="SVC"><query xmlns="jabber:iq:register"><username>U</username><password>P</password></query></iq>
 * Unregister: C: <iq type="set" id="Client_GatewayRemove" to="SVC"><query xmlns="jabber:iq:register"><remove></remove></query></iq>
 *    (error code 406 = account rejected). Gateway contacts: local%host@<net>.<domain>; their subscriptions are auto-approved.
 *
 * 10. What the stand-in settles (both sides agree; details the client leaves to the server)
 * ------------------------------------------------------------------------------------------
 * Start: java chatserver.ChatServer [host [port [httpPort [domain]]]], or -Dchatserver.host (127.0.0.1),
 *   .port (5222), .httpPort (8080), .domain (chat.localhost), .users ("ann:pw,bob:pw" made at start). In tests:
 *   new ChatServer(host, 0, 0, domain).start() picks free ports (getPort(), getHttpPort()); stop().
 *   Settings (system properties chatserver.X or setConfig(X, value)): latestVersion (1.0.0), upgradeUrl,
 *   minVersion (0), dialIn (+15550100), credit (500 cents), callCost (10 cents), notice (""), chatrooms (1),
 *   languages / languagesPl ("code=name,..."), operators ("label=value,...").
 * HTTP port: POST /http-bind/ (sid, authid, polling="2", inactivity="60", wait="0" hold="0"; every request is
 *   answered at once with what is queued; a session idle 60 s is closed), GET .../retrievePasswordSMS.php,
 *   GET /map/ (absolute proxy request URIs are accepted).
 * Accounts: user names are lower-cased, letters, digits, '.', '_', '-'. Auth errors: code 401, type auth,
 *   not-authorized, text "Unknown user" / "Wrong password". Register errors: code 8 (conflict = taken,
 *   not-acceptable = missing or bad name/password). A second login on the same resource ends the first
 *   (stream:error conflict). Client_Session: error code 7 when the client's version (caps ver or the
 *   Client_Upgrade query) is below minVersion.
 * Registration by phone: Client_Invite (chatapp:iq:invite set) BEFORE login creates account "name" with the
 *   first number; the password goes to the stand-in's SMS outbox (its console); code 8 if the name is taken.
 *   After login it records invitations (result sent="N"). The SMS password GET "sends" the password the same way.
 * Presence: the server adds <nick> (profile nickname) to a presence without one; after a profile save the
 *   user's own resources get a presence from the own bare jid with <nick> and the avatar photo. Subscription
 *   requests to an offline user are kept and delivered at its first available presence; "subscribed" sends the
 *   current presence; roster items follow RFC 6121 (none/to/from/both, ask="subscribe"); pushes go to every
 *   resource that asked for the roster or its version. Removing a contact cancels both subscriptions
 *   (the contact gets unsubscribe/unsubscribed), then pushes subscription="remove".
 * Messages: to a full jid when that resource is available, else to every available resource, else stored
 *   (not for chat states alone) with <delay xmlns="urn:xmpp:delay" from="DOMAIN" stamp=".."/> and
 *   <x xmlns="chatapp:x:offline" id="SERVERID"/>; Client_Offline hands them over and removes them (result
 *   <query xmlns="chatapp:iq:offline" count="N"/>). A buzz (<attention xmlns="urn:xmpp:attention:0"/> or
 *   chatapp:x:buzz) to a user with allowbuzz False bounces as error 405 not-allowed.
 * Settings reply: <notice> always, every stored <item key value>, and <value> = the value of the item just set
 *   (Client_Property) or the settings' own value ("True" until a set with <value> changes it). Keys "number" and "email" are the account's number / e-mail.
 * Credit: <query amount="5.00" currency="EUR"><text>..</text>.
 * Search: also name="T" mode="0" (user names) / nick="T" mode="1" (nicknames); term matches both; sorted by
 *   nickname; 10 a page (max="N"); after="NICK" continues after that nick; error code 10 when nothing is found.
 * Contact request: the target gets a call-log entry (type = the action, text = the request text) and a
 *   headline message with <x xmlns="chatapp:x:request" action=".." id="ENTRYID"/>. Errors (ContactMenu reads
 *   condition + type): unknown user = recipient-unavailable/cancel; the same request still unacknowledged in the
 *   target's call log = resource-constraint/wait.
 * Calls: request/conference -> result action="accept" number=dialIn url="tel:<dialIn>" callerid="NEW-ID"
 *   resource="callee's resource" type="voice" [conference="1"] <item jid=../>; unknown callee = error code 11
 *   (cancel); credit below callCost = error code 12 (modify, payment-required). place (callerid of that reply)
 *   -> result action="accept" notice="1" (no number, so the client shows the call accepted instead of offering
 *   the number again) with callerid type resource [conference] <item jid=../>, the credit goes down by callCost,
 *   each callee gets a call-log entry (type call) and
 *   a message with <x xmlns="chatapp:x:call" from="CALLER" source="call" number=".."/>. missed -> an entry in
 *   the user's own call log. Call-log items: <item id jid type stamp>text</item> (stamp with milliseconds).
 * Rooms: a join of a missing room creates it (status 201, the joiner owns it; the stand-in sends no 110); it
 *   stays locked (others get item-not-found) until Client_RoomSubmit or Client_RoomUnlock; rooms are temporary
 *   (gone when empty) unless persistentroom=1; the last 20 messages are replayed unless maxstanzas="0".
 *   Occupant items carry jid (full) and nick. Moderators see the role lists; owners change owners/admins;
 *   admins change members and outcasts; kick = 307, ban = 301. Join errors: banned = forbidden; members only =
 *   registration-required; a password room joined without <password> = item-not-found (the client then asks
 *   for the password), with a wrong one = not-authorized; nick taken = conflict; full = service-unavailable; a
 *   locked room = item-not-found; new rooms while chatrooms=0 = not-allowed.
 *   Directory (chatapp:iq:rooms): public unlocked rooms (mine="1": rooms I own) whose name or category contains
 *   search, optional category="C"; <room jid name category users max locked>; locked = password protected.
 *   disco#info of a missing room: result with only <feature var="http://jabber.org/protocol/muc"/>.
 * Group chat: Client_GroupCreate makes room <lower-cased id>@conference.<domain> (members only, hidden,
 *   password optional), puts the creator in it at once (no join needed), replies status="created" id jid;
 *   an id owned by someone else = error code 8 conflict. Client_GroupInvite makes each jid a member and sends
 *   the muc#user invite (from the room, with <body>); a member's first groupchat message joins it to the room.
 * Files: send -> status="open" sid offset; size over 4 MiB -> status="forbidden"; unknown recipient -> error
 *   code 10; chunks must come in seq order (else error code 1, the upload is dropped); close -> status="created"
 *   id size, the file is in the sender's list and each recipient's list, and each recipient gets the notice
 *   (type normal, <body> = note or file name; names VM*.amr are voice messages: chatapp:x:voicemail, else
 *   chatapp:x:file, with id name size type(MIME) from stamp, the sender's note if any, and a voice message's duration in seconds).
 *   FILEID is the file's name, made unique with a "2-" prefix and so on: the client shows the id as the
 *   name. cancel -> status="cancelled". accept -> status="accepted". delete -> status="deleted" (from the
 *   user's list). forward -> status="created" count.
 *   list: <file id name size type="MIME" kind="voicemessage|audio|video|image|file" from stamp accepted note duration>
 *   filtered by kind. get -> result (id, size), then the IBB open/data/close, each sent when the client
 *   answers the one before; an error answer ends the download. Missing file = error code 10.
 * Gateways: replies come from SVC; registering adds the roster item SVC (both, pushed); remove deletes it.
 *   A subscribe to SVC or to a gateway contact (local%host@<net>.<domain>) is approved at once (item both,
 *   a "subscribed" presence from it); messages to them are dropped (no network behind the gateways).
 * Phone book: kept per user (add replaces an entry of the same first+last); Client_Sync result lists the
 *   accounts whose number matches a phone-book number: <item jid="J" number=".."/>.
 * Location shares and other iq to a user's jid are routed to that user (503 service-unavailable if offline).
 */
package chatserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The server: two listeners (XMPP stream socket, HTTP binding), the accounts with their
 * rosters, settings, profiles and stored messages, and the handling of every stanza. All state
 * changes run under the server's lock (handle, gone).
 */
public class ChatServer {
    static final String NS_AUTH = "jabber:iq:auth";
    static final String NS_REGISTER = "jabber:iq:register";
    static final String NS_ROSTER = "jabber:iq:roster";
    static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_DELAY = "urn:xmpp:delay";
    static final String NS_CHATSTATES = "http://jabber.org/protocol/chatstates";

    /** The gateways (transports) offered as <name>.<domain>. */
    static final String[] GATEWAYS = { "msn", "yahoo", "gtalk", "aim", "icq", "skype", "facebook", "myspace", "hyves",
            "studivz", "schuelervz", "gadugadu", "xmpp" };

    final String bindHost;
    final String domain;
    final String conference;
    private int port;
    private int httpPort;
    /** Settings of the stand-in (see main for their property names). */
    final Map<String, String> config = new LinkedHashMap<String, String>();

    private ServerSocket streamListener;
    private ServerSocket httpListener;

    final Map<String, User> users = new TreeMap<String, User>();
    final List<Session> sessions = new ArrayList<Session>();
    final Muc muc;
    final Files files;
    private long counter;
    /** Call requests answered but not placed yet: caller id -> the jids to call. */
    private final Map<String, List<String>> pendingCalls = new LinkedHashMap<String, List<String>>();

    /** A registered account and everything kept for it. */
    static final class User {
        final String name;
        String password;
        String phone = "";
        String email = "";
        long created = System.currentTimeMillis();
        /** Contacts by bare jid, in the order they were added. */
        final Map<String, Item> roster = new LinkedHashMap<String, Item>();
        int rosterVersion;
        /** Stored stanzas (messages, notices, subscription requests) waiting for the user. */
        final List<Xml> offline = new ArrayList<Xml>();
        final Map<String, String> settings = new LinkedHashMap<String, String>();
        final Map<String, String> profile = new LinkedHashMap<String, String>();
        /** Gateway accounts: service jid -> { user name, password }. */
        final Map<String, String[]> gateways = new LinkedHashMap<String, String[]>();
        /** Call log and contact requests: items with id, jid, type, stamp. */
        final List<Xml> callLog = new ArrayList<Xml>();
        /** Linked accounts: jid of the person -> the jids linked to it. */
        final Map<String, List<String>> links = new LinkedHashMap<String, List<String>>();
        /** Phone numbers invited by this user, with the language of the invitation. */
        final Map<String, String> invites = new LinkedHashMap<String, String>();
        /** The phone book uploaded by the user: contact elements (first, last, numbers). */
        final List<Xml> phonebook = new ArrayList<Xml>();
        int credit;

        User(String name, String password) {
            this.name = name;
            this.password = password;
            settings.put("allowbuzz", "True");
            settings.put("number", "");
            settings.put("email", "");
            settings.put("value", "True");
        }

        String nick() {
            String nick = profile.get("nickname");
            return nick == null || nick.length() == 0 ? name : nick;
        }
    }

    /** One roster item of a user. */
    static final class Item {
        final String jid;
        String name;
        final List<String> groups = new ArrayList<String>();
        /** none, to, from or both. */
        String subscription = "none";
        /** "subscribe" while our request to the contact is pending. */
        String ask;

        Item(String jid) {
            this.jid = jid;
        }

        boolean to() {
            return subscription.equals("to") || subscription.equals("both");
        }

        boolean from() {
            return subscription.equals("from") || subscription.equals("both");
        }

        void set(boolean to, boolean from) {
            subscription = to && from ? "both" : to ? "to" : from ? "from" : "none";
        }

        Xml toXml() {
            Xml x = new Xml("item").attr("jid", jid).attr("name", name).attr("subscription", subscription).attr("ask", ask);
            for (String g : groups) {
                x.addText("group", g);
            }
            return x;
        }
    }

    /**
     * A server on host with the stream port and the HTTP port (0 picks a free port; see
     * getPort/getHttpPort), serving the XMPP domain.
     */
    public ChatServer(String host, int port, int httpPort, String domain) {
        this.bindHost = host;
        this.port = port;
        this.httpPort = httpPort;
        this.domain = domain.toLowerCase(Locale.ROOT);
        this.conference = "conference." + this.domain;
        config.put("latestVersion", System.getProperty("chatserver.latestVersion", "1.0.0"));
        config.put("minVersion", System.getProperty("chatserver.minVersion", "0"));
        config.put("upgradeUrl", System.getProperty("chatserver.upgradeUrl", "http://" + this.domain + "/download/client.jad"));
        config.put("dialIn", System.getProperty("chatserver.dialIn", "+15550100"));
        config.put("credit", System.getProperty("chatserver.credit", "500"));
        config.put("callCost", System.getProperty("chatserver.callCost", "10"));
        config.put("notice", System.getProperty("chatserver.notice", ""));
        config.put("chatrooms", System.getProperty("chatserver.chatrooms", "1"));
        config.put("languages", System.getProperty("chatserver.languages", "en=English,de=Deutsch,es=Espanol,fr=Francais,nl=Nederlands,pl=Polski"));
        config.put("languagesPl", System.getProperty("chatserver.languagesPl", "pl=Polski,en=Angielski"));
        config.put("operators", System.getProperty("chatserver.operators", "All operators=ALL"));
        muc = new Muc(this);
        files = new Files(this);
    }

    /** Sets a setting of the stand-in (latestVersion, dialIn, credit, callCost, notice, chatrooms, ...). */
    public synchronized void setConfig(String key, String value) {
        config.put(key, value);
    }

    public synchronized void start() throws IOException {
        InetAddress address = InetAddress.getByName(bindHost);
        streamListener = new ServerSocket();
        streamListener.setReuseAddress(true);
        streamListener.bind(new InetSocketAddress(address, port));
        port = streamListener.getLocalPort();
        httpListener = new ServerSocket();
        httpListener.setReuseAddress(true);
        httpListener.bind(new InetSocketAddress(address, httpPort));
        httpPort = httpListener.getLocalPort();
        Thread accept = new Thread(new Runnable() {
            public void run() {
                acceptStreams();
            }
        }, "chatserver-accept");
        accept.setDaemon(true);
        accept.start();
        Thread http = new Thread(new HttpBind(this, httpListener), "chatserver-http-accept");
        http.setDaemon(true);
        http.start();
    }

    public void stop() {
        try {
            if (streamListener != null) {
                streamListener.close();
            }
            if (httpListener != null) {
                httpListener.close();
            }
        } catch (IOException e) {
            // ignore
        }
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<Session>(sessions);
        }
        for (Session s : open) {
            s.close();
        }
    }

    public int getPort() {
        return port;
    }

    public int getHttpPort() {
        return httpPort;
    }

    /** Creates an account (for tests and for main's -Dchatserver.users); false if it exists. */
    public synchronized boolean addUser(String name, String password) {
        String key = name.toLowerCase(Locale.ROOT);
        if (users.containsKey(key)) {
            return false;
        }
        User u = new User(key, password);
        u.credit = Integer.parseInt(config.get("credit"));
        users.put(key, u);
        return true;
    }

    /** A user's roster as "jid subscription" lines (ask appended when pending), for tests. */
    public synchronized List<String> getRoster(String name) {
        List<String> list = new ArrayList<String>();
        User u = users.get(name.toLowerCase(Locale.ROOT));
        if (u != null) {
            for (Item item : u.roster.values()) {
                list.add(item.jid + " " + item.subscription + (item.ask == null ? "" : " " + item.ask));
            }
        }
        return list;
    }

    /** The number of messages kept for a user until its offline-messages request. */
    public synchronized int getOfflineCount(String name) {
        User u = users.get(name.toLowerCase(Locale.ROOT));
        int n = 0;
        for (int i = 0; u != null && i < u.offline.size(); i++) {
            n += u.offline.get(i).name.equals("message") ? 1 : 0;
        }
        return n;
    }

    /** The users (lower case names) currently online with an available presence. */
    public synchronized List<String> getOnlineUsers() {
        List<String> list = new ArrayList<String>();
        for (Session s : sessions) {
            if (s.isAvailable() && !list.contains(s.user)) {
                list.add(s.user);
            }
        }
        return list;
    }

    /**
     * Starts a server. Arguments: [host [port [httpPort [domain]]]], or the system properties
     * chatserver.host (127.0.0.1), chatserver.port (5222), chatserver.httpPort (8080),
     * chatserver.domain (chat.localhost), chatserver.users ("ann:secret,bob:secret" created at start).
     */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : System.getProperty("chatserver.host", "127.0.0.1");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("chatserver.port", 5222).intValue();
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : Integer.getInteger("chatserver.httpPort", 8080).intValue();
        String domain = args.length > 3 ? args[3] : System.getProperty("chatserver.domain", "chat.localhost");
        ChatServer server = new ChatServer(host, port, httpPort, domain);
        String preset = System.getProperty("chatserver.users", "");
        for (String pair : preset.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                server.addUser(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            }
        }
        server.start();
        System.out.println("chat server for " + domain + " on " + host + ": stream port " + server.getPort() + ", http-bind http://" + host + ":"
                + server.getHttpPort() + "/http-bind/");
        // the listener threads are daemons (so tests end); main keeps the server up
        try {
            new java.util.concurrent.CountDownLatch(1).await();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    private void acceptStreams() {
        while (!streamListener.isClosed()) {
            try {
                Socket socket = streamListener.accept();
                Session.Stream s = new Session.Stream(this, socket);
                opened(s);
                Thread t = new Thread(s, "chatserver-stream");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    synchronized String newId(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis() % 100000000L, 36) + (++counter);
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase(Locale.ROOT);
    }

    static String node(String jid) {
        String b = bare(jid);
        int at = b == null ? -1 : b.indexOf('@');
        return at == -1 ? null : b.substring(0, at);
    }

    static String domainOf(String jid) {
        String b = bare(jid);
        return b == null ? null : b.substring(b.indexOf('@') + 1);
    }

    static String resourceOf(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash == -1 ? null : jid.substring(slash + 1);
    }

    static String stamp(long time) {
        return format(time, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    /** The time with milliseconds (call log and file list). */
    static String stampMillis(long time) {
        return format(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    private static String format(long time, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    /** Whether the domain is one of the gateways, <net>.<domain>. */
    boolean isGateway(String d) {
        for (String g : GATEWAYS) {
            if ((g + "." + domain).equals(d)) {
                return true;
            }
        }
        return false;
    }

    /** The local user a jid names (user@domain), or null. */
    User userOf(String jid) {
        if (jid == null || !domain.equals(domainOf(jid))) {
            return null;
        }
        String n = node(jid);
        return n == null ? null : users.get(n);
    }

    List<Session> sessionsOf(String user) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions) {
            if (user.equals(s.user) && !s.closed) {
                list.add(s);
            }
        }
        return list;
    }

    List<Session> availableSessionsOf(String user) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessionsOf(user)) {
            if (s.isAvailable()) {
                list.add(s);
            }
        }
        return list;
    }

    Session sessionOf(String fullJid) {
        String b = bare(fullJid);
        String r = resourceOf(fullJid);
        for (Session s : sessions) {
            if (s.user != null && !s.closed && s.bareJid().equals(b) && s.resource.equals(r)) {
                return s;
            }
        }
        return null;
    }

    static Xml result(Xml iq) {
        return new Xml("iq").attr("type", "result").attr("id", iq.attr("id"));
    }

    /** The result with a query of the namespace; returns the query. */
    static Xml resultQuery(Session s, Xml iq, String ns) {
        Xml r = result(iq);
        Xml q = r.add("query", ns);
        s.reply(r);
        return q;
    }

    /**
     * An error reply. code is the number the client reads (IqParser.getErrorCode): 7 upgrade
     * needed, 8 account error, 10 not found, 1 failed, or an XMPP legacy code.
     */
    static Xml error(Xml stanza, int code, String type, String condition, String text) {
        Xml r = new Xml(stanza.name).attr("type", "error").attr("id", stanza.attr("id"));
        if (stanza.attr("to") != null) {
            r.attr("from", stanza.attr("to"));
        }
        Xml e = r.add("error").attr("code", String.valueOf(code)).attr("type", type);
        e.add(condition, NS_STANZAS);
        if (text != null) {
            e.add("text", NS_STANZAS).text(text);
        }
        return r;
    }

    // ------------------------------------------------------------------ dispatch

    /** One stanza from a client. */
    synchronized void handle(Session s, Xml stanza) {
        try {
            if ("jabber:client".equals(stanza.ns())) {
                stanza.attrs.remove("xmlns"); // (HTTP-bind stanzas carry it; routed copies need not)
            }
            String to = stanza.attr("to");
            String b = to == null ? null : (to.indexOf('/') == -1 ? to : to.substring(0, to.indexOf('/')));
            if (b != null && b.indexOf('@') == -1 && b.indexOf('.') == -1 && !b.equalsIgnoreCase(domain) && b.length() > 0) {
                // a bare room name: the room of that name on the conference service
                stanza.attrs.put("to", b.toLowerCase(Locale.ROOT) + "@" + conference + to.substring(b.length()));
            }
            if (stanza.name.equals("iq")) {
                handleIq(s, stanza);
            } else if (s.user == null) {
                s.deliver(error(stanza, 401, "auth", "not-authorized", "Log in first"));
            } else if (stanza.name.equals("presence")) {
                handlePresence(s, stanza);
            } else if (stanza.name.equals("message")) {
                handleMessage(s, stanza);
            }
        } catch (RuntimeException e) {
            // a malformed request: answer it instead of dropping the connection
            if (stanza.name.equals("iq") && !"result".equals(stanza.attr("type")) && !"error".equals(stanza.attr("type"))) {
                s.deliver(error(stanza, 400, "modify", "bad-request", String.valueOf(e)));
            }
        } finally {
            s.flush();
        }
    }

    /** A new connection. */
    synchronized void opened(Session s) {
        sessions.add(s);
    }

    /** The connection of s ended (socket closed, HTTP-bind terminate or timeout). */
    synchronized void gone(Session s) {
        if (!sessions.remove(s)) {
            return;
        }
        if (s.user != null) {
            muc.leaveAll(s);
            files.drop(s);
            if (s.presence != null) {
                s.presence = null;
                broadcast(s, new Xml("presence").attr("type", "unavailable"));
            }
        }
    }

    private void handleIq(Session s, Xml iq) {
        String type = iq.attr("type");
        String to = iq.attr("to");
        Xml query = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = query == null ? null : query.ns();
        if (s.user == null) {
            // before login only authentication and registration
            if (NS_AUTH.equals(ns)) {
                auth(s, iq, query);
            } else if (NS_REGISTER.equals(ns) && (to == null || to.equals(domain))) {
                register(s, iq, query);
            } else if ("chatapp:iq:invite".equals(ns) && "get".equals(type)) {
                languages(s, iq);
            } else if ("chatapp:iq:invite".equals(ns) && "set".equals(type)) {
                registerByPhone(s, iq, query);
            } else if (!"result".equals(type) && !"error".equals(type)) {
                s.deliver(error(iq, 401, "auth", "not-authorized", "Log in first"));
            }
            return;
        }
        if ("result".equals(type) || "error".equals(type)) {
            if (to == null || to.equals(domain)) {
                files.answer(s, iq);
            } else {
                route(s, iq, to);
            }
            return;
        }
        if (to != null && !to.equals(domain) && !bare(to).equals(s.bareJid())) {
            String d = domainOf(to);
            if (d.equals(conference) || d.endsWith("." + conference)) {
                muc.handleIq(s, iq, query);
            } else if (d.endsWith("." + domain) && to.indexOf('@') == -1) {
                gateway(s, iq, query, bare(to));
            } else {
                route(s, iq, to);
            }
            return;
        }
        if (query == null) {
            s.deliver(error(iq, 400, "modify", "bad-request", null));
            return;
        }
        String name = query.name;
        if (name.equals("session")) {
            String min = config.get("minVersion");
            if (min != null && s.clientVersion != null && compareVersions(s.clientVersion, min) < 0) {
                s.deliver(error(iq, 7, "cancel", "not-allowed", "Please upgrade the client to version " + min + " or later"));
                return;
            }
            s.deliver(result(iq));
        } else if (name.equals("ping")) {
            s.deliver(result(iq));
        } else if (name.equals("data") || name.equals("close") || name.equals("open")) {
            files.ibb(s, iq, query);
        } else if (NS_AUTH.equals(ns)) {
            auth(s, iq, query);
        } else if (NS_REGISTER.equals(ns)) {
            register(s, iq, query);
        } else if (NS_ROSTER.equals(ns)) {
            roster(s, iq, query);
        } else if (NS_DISCO_ITEMS.equals(ns)) {
            Xml q = resultQuery(s, iq, NS_DISCO_ITEMS);
            q.add("item").attr("jid", conference).attr("name", "Chat rooms");
            for (String g : GATEWAYS) {
                q.add("item").attr("jid", g + "." + domain).attr("name", g);
            }
        } else if (NS_DISCO_INFO.equals(ns)) {
            Xml q = resultQuery(s, iq, NS_DISCO_INFO);
            q.add("identity").attr("category", "server").attr("type", "im").attr("name", "chat server stand-in");
            for (String f : new String[] { NS_AUTH, NS_REGISTER, NS_ROSTER, NS_DISCO_ITEMS, "urn:xmpp:ping", "chatapp:iq:offline" }) {
                q.add("feature").attr("var", f);
            }
        } else if (ns == null) {
            s.deliver(error(iq, 501, "cancel", "feature-not-implemented", null));
        } else {
            custom(s, iq, query, ns.startsWith("chatapp:iq:") ? ns.substring(11) : ns);
        }
    }

    /** An iq between two clients (IBB between users, location shares, pings). */
    private void route(Session s, Xml iq, String to) {
        User target = userOf(to);
        List<Session> targets = new ArrayList<Session>();
        if (target != null) {
            Session exact = resourceOf(to) == null ? null : sessionOf(to);
            if (exact != null) {
                targets.add(exact);
            } else if (resourceOf(to) == null) {
                targets.addAll(availableSessionsOf(target.name));
            }
        }
        if (targets.isEmpty()) {
            if (!"result".equals(iq.attr("type")) && !"error".equals(iq.attr("type"))) {
                s.deliver(error(iq, 503, "cancel", "service-unavailable", "Not online"));
            }
            return;
        }
        Xml copy = iq.copy().attr("from", s.fullJid());
        targets.get(0).deliver(copy);
    }

    // ------------------------------------------------------------------ account

    private void auth(Session s, Xml iq, Xml query) {
        if ("get".equals(iq.attr("type"))) {
            Xml q = resultQuery(s, iq, NS_AUTH);
            q.addText("username", query.childText("username")).add("password");
            q.add("resource");
            return;
        }
        String name = query.childText("username");
        String password = query.childText("password");
        String resource = query.childText("resource");
        if (name == null || password == null) {
            s.deliver(error(iq, 406, "modify", "not-acceptable", "User name and password are needed"));
            return;
        }
        User u = users.get(name.toLowerCase(Locale.ROOT));
        if (u == null) {
            s.deliver(error(iq, 401, "auth", "not-authorized", "Unknown user"));
            return;
        }
        if (!u.password.equals(password)) {
            s.deliver(error(iq, 401, "auth", "not-authorized", "Wrong password"));
            return;
        }
        if (resource == null || resource.length() == 0) {
            resource = "default";
        }
        // a second login on the same resource replaces the first
        Session old = sessionOf(u.name + "@" + domain + "/" + resource);
        if (old != null && old != s) {
            old.deliver(new Xml("stream:error").add("conflict", "urn:ietf:params:xml:ns:xmpp-streams").text(""));
            gone(old);
            old.close();
        }
        s.user = u.name;
        s.resource = resource;
        Xml q = resultQuery(s, iq, NS_AUTH);
        q.addText("chatrooms", config.get("chatrooms"));
    }

    private void register(Session s, Xml iq, Xml query) {
        if ("get".equals(iq.attr("type"))) {
            Xml q = resultQuery(s, iq, NS_REGISTER);
            q.addText("instructions", "Choose a user name and a password");
            if (s.user != null) {
                q.add("registered");
                q.addText("username", s.user);
            } else {
                q.add("username");
            }
            q.add("password");
            q.add("phone");
            return;
        }
        if (query.child("remove") != null) {
            if (s.user == null) {
                s.deliver(error(iq, 401, "auth", "not-authorized", null));
                return;
            }
            User u = users.remove(s.user);
            s.deliver(result(iq));
            for (User other : users.values()) {
                Item gone = other.roster.remove(u.name + "@" + domain);
                if (gone != null) {
                    gone.subscription = "remove";
                    gone.ask = null;
                    pushRoster(other, gone);
                }
            }
            for (Session own : sessionsOf(u.name)) {
                gone(own);
                own.close();
            }
            return;
        }
        String name = query.childText("username");
        String password = query.childText("password");
        if (s.user != null && (name == null || name.equalsIgnoreCase(s.user))) {
            // a logged-in user changes the password or the phone number
            User u = users.get(s.user);
            if (password != null && password.length() > 0) {
                u.password = password;
            }
            if (query.childText("phone") != null) {
                u.phone = query.childText("phone");
            }
            s.deliver(result(iq));
            return;
        }
        if (name == null || password == null || name.length() == 0 || password.length() == 0) {
            s.deliver(error(iq, 8, "modify", "not-acceptable", "User name and password are needed"));
            return;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!key.matches("[a-z0-9._\\-]+")) {
            s.deliver(error(iq, 8, "modify", "not-acceptable", "The user name may hold letters, digits, '.', '_' and '-' only"));
            return;
        }
        if (users.containsKey(key)) {
            s.deliver(error(iq, 8, "cancel", "conflict", "The user name is taken"));
            return;
        }
        addUser(key, password);
        User u = users.get(key);
        if (query.childText("phone") != null) {
            u.phone = query.childText("phone");
            u.settings.put("number", u.phone);
        }
        if (query.childText("email") != null) {
            u.email = query.childText("email");
            u.settings.put("email", u.email);
        }
        s.deliver(result(iq));
    }

    /**
     * Sends the password of the account with that phone number by "SMS" (see sms);
     * returns the text for the client, null if no account has the number.
     */
    synchronized String passwordBySms(String number) {
        String wanted = digits(number);
        if (wanted.length() == 0) {
            return null;
        }
        for (User u : users.values()) {
            if (digits(u.phone).equals(wanted) || digits(u.settings.get("number")).equals(wanted)) {
                sms(wanted, "User " + u.name + ", password " + u.password);
                return "The password was sent to " + number;
            }
        }
        return null;
    }

    /**
     * Registration by phone number (before login): the account name with the first number; the
     * password goes out by SMS in the chosen language. Error code 8 when the name is taken.
     */
    private void registerByPhone(Session s, Xml iq, Xml query) {
        String name = query.attr("name");
        List<Xml> numbers = query.all("number");
        String number = numbers.isEmpty() ? "" : digits(numbers.get(0).text());
        if (name == null || !name.toLowerCase(Locale.ROOT).matches("[a-z0-9._\\-]+") || number.length() == 0) {
            s.deliver(error(iq, 8, "modify", "not-acceptable", "A user name and a phone number are needed"));
            return;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (users.containsKey(key)) {
            s.deliver(error(iq, 8, "cancel", "conflict", "The user name is taken"));
            return;
        }
        String password = String.valueOf(100000 + (int) ((System.nanoTime() / 1000) % 900000));
        addUser(key, password);
        User u = users.get(key);
        u.phone = numbers.get(0).text().trim();
        u.settings.put("number", u.phone);
        String lang = query.attr("lang") == null ? "en" : query.attr("lang");
        u.settings.put("language", lang);
        sms(number, "[" + lang + "] User " + key + ", password " + password);
        resultQuery(s, iq, "chatapp:iq:invite").attr("sent", "1").attr("name", key);
    }

    /** The stand-in's SMS outbox is its console: each text is printed with its number. */
    private static void sms(String number, String text) {
        System.out.println("SMS to " + number + ": " + text);
    }

    static String digits(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    private void languages(Session s, Xml iq) {
        String id = iq.attr("id");
        String list = id != null && id.endsWith("_PL") ? config.get("languagesPl") : config.get("languages");
        Xml q = resultQuery(s, iq, "chatapp:iq:invite");
        for (String pair : list.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.add("item").attr("code", pair.substring(0, eq).trim()).attr("name", pair.substring(eq + 1).trim());
            }
        }
    }

    // ------------------------------------------------------------------ roster and presence

    private void roster(Session s, Xml iq, Xml query) {
        User u = users.get(s.user);
        if ("get".equals(iq.attr("type"))) {
            s.rosterRequested = true;
            Xml q = resultQuery(s, iq, NS_ROSTER).attr("ver", String.valueOf(u.rosterVersion));
            for (Item item : u.roster.values()) {
                q.add(item.toXml());
            }
            return;
        }
        List<Xml> items = query.all("item");
        for (Xml x : items) {
            if (x.attr("jid") == null) {
                s.deliver(error(iq, 400, "modify", "bad-request", "An item needs a jid"));
                return;
            }
        }
        s.deliver(result(iq));
        for (Xml x : items) {
            String jid = bare(x.attr("jid"));
            if ("remove".equals(x.attr("subscription"))) {
                removeContact(u, jid);
                continue;
            }
            Item item = u.roster.get(jid);
            if (item == null) {
                item = new Item(jid);
                u.roster.put(jid, item);
            }
            item.name = x.attr("name");
            item.groups.clear();
            for (Xml g : x.all("group")) {
                String group = g.text().trim();
                if (group.length() > 0 && !item.groups.contains(group)) {
                    item.groups.add(group);
                }
            }
            pushRoster(u, item);
        }
    }

    /** Removes a contact and cancels the subscriptions both ways. */
    private void removeContact(User u, String jid) {
        Item item = u.roster.get(jid);
        if (item == null) {
            return;
        }
        if (item.to() || item.ask != null) {
            subscriptionRequest(u, jid, "unsubscribe", null, null);
        }
        if (item.from()) {
            subscriptionRequest(u, jid, "unsubscribed", null, null);
        }
        u.roster.remove(jid);
        item.subscription = "remove";
        item.ask = null;
        pushRoster(u, item);
    }

    void pushRoster(User u, Item item) {
        u.rosterVersion++;
        for (Session s : sessionsOf(u.name)) {
            if (s.rosterRequested) {
                Xml push = new Xml("iq").attr("type", "set").attr("id", newId("push")).attr("to", s.fullJid());
                push.add("query", NS_ROSTER).attr("ver", String.valueOf(u.rosterVersion)).add(item.toXml());
                s.deliver(push);
            }
        }
    }

    private void handlePresence(Session s, Xml p) {
        String to = p.attr("to");
        String type = p.attr("type");
        if (to != null && (domainOf(to).equals(conference) || domainOf(to).endsWith("." + conference))) {
            muc.handlePresence(s, p);
            return;
        }
        if (type != null && (type.equals("subscribe") || type.equals("subscribed") || type.equals("unsubscribe") || type.equals("unsubscribed"))) {
            if (to != null) {
                String status = p.childText("status");
                User self = users.get(s.user);
                Xml nick = p.child("nick");
                if (nick == null && type.equals("subscribe")) {
                    nick = new Xml("nick", "http://jabber.org/protocol/nick").text(self.nick());
                }
                subscriptionRequest(self, bare(to), type, status, nick);
            }
            return;
        }
        if ("probe".equals(type)) {
            if (to != null) {
                User u = users.get(s.user);
                Item item = u.roster.get(bare(to));
                User other = userOf(to);
                if (item != null && item.to() && other != null) {
                    for (Session o : availableSessionsOf(other.name)) {
                        s.deliver(presenceFrom(o, o.presence, s.fullJid()));
                    }
                }
            }
            return;
        }
        if (to != null) {
            // directed presence to a user
            User other = userOf(to);
            if (other != null) {
                for (Session o : availableSessionsOf(other.name)) {
                    o.deliver(presenceFrom(s, p, o.fullJid()));
                }
            }
            return;
        }
        if ("unavailable".equals(type)) {
            s.presence = null;
            muc.leaveAll(s);
            broadcast(s, p);
            return;
        }
        boolean initial = !s.sentInitialPresence;
        if (p.child("c") != null && p.child("c").attr("ver") != null) {
            s.clientVersion = p.child("c").attr("ver");
        }
        Xml copy = p.copy();
        copy.attrs.remove("type");
        User self = users.get(s.user);
        if (copy.child("nick") == null && self.profile.get("nickname") != null && self.profile.get("nickname").length() > 0) {
            // the contacts see the nickname of the profile
            copy.add("nick", "http://jabber.org/protocol/nick").text(self.profile.get("nickname"));
        }
        s.presence = copy;
        s.sentInitialPresence = true;
        String priority = p.childText("priority");
        try {
            s.priority = priority == null ? 0 : Integer.parseInt(priority);
        } catch (NumberFormatException e) {
            s.priority = 0;
        }
        broadcast(s, copy);
        if (initial) {
            User u = users.get(s.user);
            // the current presence of the contacts we are subscribed to
            for (Item item : u.roster.values()) {
                User other = userOf(item.jid);
                if (item.to() && other != null) {
                    for (Session o : availableSessionsOf(other.name)) {
                        s.deliver(presenceFrom(o, o.presence, s.fullJid()));
                    }
                }
            }
            // our other resources
            for (Session o : availableSessionsOf(u.name)) {
                if (o != s) {
                    s.deliver(presenceFrom(o, o.presence, s.fullJid()));
                }
            }
            // subscription requests that came while we were away
            for (Iterator<Xml> it = u.offline.iterator(); it.hasNext();) {
                Xml stored = it.next();
                if (stored.name.equals("presence")) {
                    it.remove();
                    s.deliver(stored.copy().attr("to", s.fullJid()));
                }
            }
        }
    }

    /** A copy of presence p of session from, addressed to. */
    private Xml presenceFrom(Session from, Xml p, String to) {
        Xml copy = p.copy();
        copy.attr("from", from.fullJid());
        copy.attrs.put("to", to);
        return copy;
    }

    /** Sends presence p of s to the user's contacts with a from/both subscription and to its other resources. */
    void broadcast(Session s, Xml p) {
        User u = users.get(s.user);
        if (u == null) {
            return;
        }
        for (Item item : u.roster.values()) {
            User other = userOf(item.jid);
            if (item.from() && other != null) {
                for (Session o : availableSessionsOf(other.name)) {
                    o.deliver(presenceFrom(s, p, o.fullJid()));
                }
            }
        }
        for (Session o : availableSessionsOf(u.name)) {
            if (o != s) {
                o.deliver(presenceFrom(s, p, o.fullJid()));
            }
        }
    }

    /** A subscription presence from user u to the bare jid. */
    private void subscriptionRequest(User u, String jid, String type, String status, Xml nick) {
        subscription(u, u.name + "@" + domain, jid, type);
        User other = userOf(jid);
        if (other == null) {
            if (isGateway(domainOf(jid)) && type.equals("subscribe")) {
                // gateways and their contacts (local%host@<net>.<domain>) approve at once
                Item item = u.roster.get(jid);
                item.set(true, true);
                item.ask = null;
                pushRoster(u, item);
                for (Session mine : availableSessionsOf(u.name)) {
                    mine.deliver(new Xml("presence").attr("from", jid).attr("to", mine.fullJid()).attr("type", "subscribed"));
                }
            }
            return;
        }
        Xml p = new Xml("presence").attr("from", u.name + "@" + domain).attr("type", type);
        p.addText("status", status);
        if (nick != null) {
            p.add(nick.copy());
        }
        List<Session> targets = availableSessionsOf(other.name);
        if (targets.isEmpty()) {
            if (type.equals("subscribe")) {
                // kept until the user comes online (one request per sender)
                for (Iterator<Xml> it = other.offline.iterator(); it.hasNext();) {
                    Xml stored = it.next();
                    if (stored.name.equals("presence") && p.attr("from").equals(stored.attr("from"))) {
                        it.remove();
                    }
                }
                other.offline.add(p);
            }
        } else {
            for (Session o : targets) {
                o.deliver(p.copy().attr("to", o.fullJid()));
            }
        }
        if (type.equals("subscribed")) {
            // the new subscriber gets our current presence
            for (Session mine : availableSessionsOf(u.name)) {
                for (Session o : targets) {
                    o.deliver(presenceFrom(mine, mine.presence, o.fullJid()));
                }
            }
        } else if (type.equals("unsubscribed") || type.equals("unsubscribe")) {
            // the side that lost the subscription sees the other offline
            if (type.equals("unsubscribed")) {
                for (Session mine : availableSessionsOf(u.name)) {
                    for (Session o : targets) {
                        o.deliver(new Xml("presence").attr("from", mine.fullJid()).attr("to", o.fullJid()).attr("type", "unavailable"));
                    }
                }
            } else {
                for (Session theirs : availableSessionsOf(other.name)) {
                    for (Session mine : availableSessionsOf(u.name)) {
                        mine.deliver(new Xml("presence").attr("from", theirs.fullJid()).attr("to", mine.fullJid()).attr("type", "unavailable"));
                    }
                }
            }
        }
    }

    /** The roster side of a subscription presence from self (user u) to jid (RFC 6121 states). */
    private void subscription(User u, String self, String jid, String type) {
        User other = userOf(jid);
        Item mine = u.roster.get(jid);
        Item theirs = other == null ? null : other.roster.get(self);
        if (type.equals("subscribe")) {
            if (mine == null) {
                mine = new Item(jid);
                u.roster.put(jid, mine);
            }
            if (!mine.to()) {
                mine.ask = "subscribe";
            }
            pushRoster(u, mine);
            if (theirs != null && theirs.from() && other != null) {
                // already approved: answer at once
                mine.set(true, mine.from());
                mine.ask = null;
                pushRoster(u, mine);
            }
        } else if (type.equals("subscribed")) {
            if (mine == null) {
                mine = new Item(jid);
                u.roster.put(jid, mine);
            }
            mine.set(mine.to(), true);
            pushRoster(u, mine);
            if (theirs != null) {
                theirs.set(true, theirs.from());
                theirs.ask = null;
                pushRoster(other, theirs);
            } else if (other != null) {
                theirs = new Item(self);
                theirs.set(true, false);
                other.roster.put(self, theirs);
                pushRoster(other, theirs);
            }
        } else if (type.equals("unsubscribe")) {
            if (mine != null) {
                mine.set(false, mine.from());
                mine.ask = null;
                pushRoster(u, mine);
            }
            if (theirs != null) {
                theirs.set(theirs.to(), false);
                pushRoster(other, theirs);
            }
        } else if (type.equals("unsubscribed")) {
            if (mine != null) {
                mine.set(mine.to(), false);
                pushRoster(u, mine);
            }
            if (other != null) {
                // a pending request of theirs is refused too
                for (Iterator<Xml> it = u.offline.iterator(); it.hasNext();) {
                    Xml stored = it.next();
                    if (stored.name.equals("presence") && jid.equals(bare(stored.attr("from")))) {
                        it.remove();
                    }
                }
            }
            if (theirs != null) {
                theirs.set(false, theirs.from());
                theirs.ask = null;
                pushRoster(other, theirs);
            }
        }
    }

    // ------------------------------------------------------------------ messages

    private void handleMessage(Session s, Xml m) {
        String to = m.attr("to");
        if (to == null) {
            return;
        }
        String d = domainOf(to);
        if (d.equals(conference) || d.endsWith("." + conference)) {
            muc.handleMessage(s, m);
            return;
        }
        if (isGateway(d)) {
            return; // to a gateway or its contacts: there is no network behind it
        }
        User target = userOf(to);
        if (target == null) {
            s.deliver(error(m, 404, "cancel", "item-not-found", "No such user").attr("from", to));
            return;
        }
        boolean buzz = m.child("attention") != null || m.childNs("chatapp:x:buzz") != null;
        if (buzz && !"True".equalsIgnoreCase(target.settings.get("allowbuzz"))) {
            s.deliver(error(m, 405, "cancel", "not-allowed", "Buzz is turned off").attr("from", to));
            return;
        }
        Xml copy = m.copy().attr("from", s.fullJid());
        copy.attrs.put("to", to);
        deliverMessage(target, to, copy);
    }

    /**
     * Delivers a message to a user: to the named resource when it is online, else to every
     * available resource; kept for the offline-messages request when none is (chat states alone
     * are dropped).
     */
    void deliverMessage(User target, String to, Xml message) {
        Session exact = resourceOf(to) == null ? null : sessionOf(to);
        if (exact != null && exact.isAvailable()) {
            exact.deliver(message);
            return;
        }
        List<Session> targets = availableSessionsOf(target.name);
        if (!targets.isEmpty()) {
            for (Session o : targets) {
                o.deliver(message.copy().attr("to", o.fullJid()));
            }
            return;
        }
        if (message.child("body") == null && message.childNs("chatapp:x:file") == null && message.childNs("chatapp:x:voicemail") == null
                && message.childNs("http://jabber.org/protocol/muc#user") == null) {
            return;
        }
        Xml stored = message.copy();
        stored.attrs.put("to", target.name + "@" + domain);
        stored.add("delay", NS_DELAY).attr("from", domain).attr("stamp", stamp(System.currentTimeMillis()));
        stored.add("x", "chatapp:x:offline").attr("id", newId("m"));
        target.offline.add(stored);
    }

    /** Sends a message from the server or on behalf of a user. */
    void notify(User target, Xml message) {
        deliverMessage(target, target.name + "@" + domain, message);
    }

    // ------------------------------------------------------------------ gateways

    private void gateway(Session s, Xml iq, Xml query, String service) {
        String name = service.substring(0, service.indexOf('.'));
        boolean known = false;
        for (String g : GATEWAYS) {
            known |= g.equals(name);
        }
        if (!known || !service.equals(name + "." + domain)) {
            s.deliver(error(iq, 404, "cancel", "remote-server-not-found", "No such service"));
            return;
        }
        if (query == null || !NS_REGISTER.equals(query.ns())) {
            s.deliver(error(iq, 501, "cancel", "feature-not-implemented", null));
            return;
        }
        User u = users.get(s.user);
        String userNode = name.equals("msn") ? "user" : "username";
        if ("get".equals(iq.attr("type"))) {
            Xml r = result(iq).attr("from", service);
            Xml q = r.add("query", NS_REGISTER);
            String[] account = u.gateways.get(service);
            q.addText("instructions", "Your " + name + " account");
            if (account != null) {
                q.add("registered");
                q.addText(userNode, account[0]);
            } else {
                q.add(userNode);
            }
            q.add("password");
            s.deliver(r);
            return;
        }
        if (query.child("remove") != null) {
            if (u.gateways.remove(service) == null) {
                s.deliver(error(iq, 404, "cancel", "item-not-found", "No account").attr("from", service));
                return;
            }
            s.deliver(result(iq).attr("from", service));
            Item item = u.roster.remove(service);
            if (item != null) {
                item.subscription = "remove";
                pushRoster(u, item);
            }
            return;
        }
        String account = query.childText("username");
        if (account == null) {
            account = query.childText("user");
        }
        String password = query.childText("password");
        if (account == null || account.length() == 0 || password == null || password.length() == 0) {
            s.deliver(error(iq, 406, "modify", "not-acceptable", "User name and password are needed").attr("from", service));
            return;
        }
        u.gateways.put(service, new String[] { account, password });
        s.deliver(result(iq).attr("from", service));
        Item item = u.roster.get(service);
        if (item == null) {
            item = new Item(service);
            item.name = name;
            u.roster.put(service, item);
        }
        item.set(true, true);
        pushRoster(u, item);
    }

    // ------------------------------------------------------------------ the server's own exchanges

    private void custom(Session s, Xml iq, Xml query, String what) {
        User u = users.get(s.user);
        boolean get = "get".equals(iq.attr("type"));
        if (what.equals("offline")) {
            if (get) {
                int count = 0;
                for (Iterator<Xml> it = u.offline.iterator(); it.hasNext();) {
                    Xml stored = it.next();
                    if (stored.name.equals("message")) {
                        it.remove();
                        s.deliver(stored.copy().attr("to", s.fullJid()));
                        count++;
                    }
                }
                resultQuery(s, iq, "chatapp:iq:offline").attr("count", String.valueOf(count));
            } else {
                for (Xml item : query.all("item")) {
                    for (Iterator<Xml> it = u.offline.iterator(); it.hasNext();) {
                        Xml x = it.next().childNs("chatapp:x:offline");
                        if (x != null && x.attr("id").equals(item.attr("id"))) {
                            it.remove();
                        }
                    }
                    files.acknowledge(u, item.attr("id"));
                }
                s.deliver(result(iq));
            }
        } else if (what.equals("rosterversion")) {
            s.rosterRequested = true;
            resultQuery(s, iq, "chatapp:iq:rosterversion").addText("version", String.valueOf(u.rosterVersion));
        } else if (what.equals("settings")) {
            if (!get) {
                for (Xml item : query.all("item")) {
                    if (item.attr("key") != null) {
                        u.settings.put(item.attr("key"), item.attr("value") == null ? "" : item.attr("value"));
                    }
                }
                if (query.childText("value") != null) {
                    u.settings.put("value", query.childText("value"));
                }
                if (query.childText("extra") != null) {
                    u.settings.put("extra", query.childText("extra"));
                }
                if (u.settings.containsKey("number")) {
                    u.phone = u.settings.get("number");
                }
                if (u.settings.containsKey("email")) {
                    u.email = u.settings.get("email");
                }
            }
            Xml q = resultQuery(s, iq, "chatapp:iq:settings");
            q.add("notice").text(config.get("notice"));
            for (Map.Entry<String, String> e : u.settings.entrySet()) {
                if (!e.getKey().equals("value") && !e.getKey().equals("extra")) {
                    q.add("item").attr("key", e.getKey()).attr("value", e.getValue());
                }
            }
            List<Xml> set = query.all("item");
            // a single setting is answered with the value now stored for it
            q.addText("value", !get && !set.isEmpty() && set.get(set.size() - 1).attr("key") != null ? u.settings.get(set.get(set.size() - 1).attr("key")) : u.settings.get("value"));
        } else if (what.equals("notice")) {
            resultQuery(s, iq, "chatapp:iq:notice").addText("notice", config.get("notice"));
        } else if (what.equals("value")) {
            String key = query.attr("key");
            if (key == null) {
                s.deliver(error(iq, 400, "modify", "bad-request", "A key is needed"));
                return;
            }
            if (!get && query.childText("value") != null) {
                u.settings.put(key, query.childText("value"));
            }
            resultQuery(s, iq, "chatapp:iq:value").attr("key", key).addText("value", u.settings.get(key) == null ? "" : u.settings.get(key));
        } else if (what.equals("recipients")) {
            String filter = query.attr("filter") == null ? "ALL" : query.attr("filter");
            Xml q = resultQuery(s, iq, "chatapp:iq:recipients").attr("filter", filter);
            for (String pair : config.get("operators").split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && (filter.equals("ALL") || pair.substring(eq + 1).trim().equalsIgnoreCase(filter))) {
                    q.add("item").attr("label", pair.substring(0, eq).trim()).attr("value", pair.substring(eq + 1).trim());
                }
            }
        } else if (what.equals("account")) {
            if (!get && query.childText("email") != null) {
                u.email = query.childText("email");
                u.settings.put("email", u.email);
            }
            Xml q = resultQuery(s, iq, "chatapp:iq:account").addText("text", u.email);
            q.addText("username", u.name).addText("number", u.phone).addText("email", u.email).addText("created", stamp(u.created));
        } else if (what.equals("credit")) {
            String amount = (u.credit / 100) + "." + (u.credit % 100 < 10 ? "0" : "") + (u.credit % 100);
            resultQuery(s, iq, "chatapp:iq:credit").attr("amount", amount).attr("currency", "EUR").addText("text", "Your credit: " + amount + " EUR");
        } else if (what.equals("contact")) {
            contactInfo(s, iq, query);
        } else if (what.equals("profile")) {
            profile(s, iq, query, u, get);
        } else if (what.equals("search")) {
            search(s, iq, query, u);
        } else if (what.equals("upgrade")) {
            String version = query.attr("version");
            s.clientVersion = version;
            Xml q = resultQuery(s, iq, "chatapp:iq:upgrade");
            String latest = config.get("latestVersion");
            if (compareVersions(latest, config.get("minVersion")) < 0) {
                latest = config.get("minVersion");
            }
            if (version != null && compareVersions(version, latest) < 0) {
                q.addText("version", latest).addText("url", config.get("upgradeUrl"));
            }
        } else if (what.equals("calllog")) {
            if (get) {
                Xml q = resultQuery(s, iq, "chatapp:iq:calllog");
                for (Xml entry : u.callLog) {
                    q.add(entry.copy());
                }
            } else {
                for (Xml item : query.all("item")) {
                    for (Iterator<Xml> it = u.callLog.iterator(); it.hasNext();) {
                        if (it.next().attr("id").equals(item.attr("id"))) {
                            it.remove();
                        }
                    }
                }
                s.deliver(result(iq));
            }
        } else if (what.equals("request")) {
            contactRequest(s, iq, query, u);
        } else if (what.equals("invite")) {
            if (get) {
                languages(s, iq);
                return;
            }
            List<Xml> numbers = query.all("number");
            if (numbers.isEmpty()) {
                s.deliver(error(iq, 400, "modify", "bad-request", "No phone number"));
                return;
            }
            String lang = query.attr("lang") == null ? "en" : query.attr("lang");
            int sent = 0;
            for (Xml n : numbers) {
                String number = digits(n.text());
                if (number.length() > 0) {
                    u.invites.put(number, lang);
                    sms(number, "[" + lang + "] " + u.nick() + " invites you to chat, user name " + u.name);
                    sent++;
                }
            }
            if (query.attr("name") != null && query.attr("name").length() > 0 && u.phone.length() == 0) {
                u.profile.put("nickname", query.attr("name"));
            }
            resultQuery(s, iq, "chatapp:iq:invite").attr("sent", String.valueOf(sent));
        } else if (what.equals("sync")) {
            // the numbers of the stored phone book (and any sent along) are matched against the accounts' numbers
            Xml q = resultQuery(s, iq, "chatapp:iq:sync");
            List<String> numbers = new ArrayList<String>();
            for (Xml n : query.all("number")) {
                numbers.add(n.text());
            }
            for (Xml c : u.phonebook) {
                for (Xml n : c.all("number")) {
                    numbers.add(n.text());
                }
            }
            for (String raw : numbers) {
                String number = digits(raw);
                for (User other : users.values()) {
                    if (other != u && number.length() > 0 && (digits(other.phone).equals(number) || digits(other.settings.get("number")).equals(number))) {
                        q.add("item").attr("jid", other.name + "@" + domain).attr("number", raw);
                    }
                }
            }
        } else if (what.equals("phonebook")) {
            String action = query.attr("action");
            List<Xml> removed = new ArrayList<Xml>();
            for (Xml c : query.all("contact")) {
                String name = c.attr("first") + "\n" + c.attr("last");
                for (Iterator<Xml> it = u.phonebook.iterator(); it.hasNext();) {
                    Xml old = it.next();
                    if ((old.attr("first") + "\n" + old.attr("last")).equals(name)) {
                        it.remove();
                        removed.add(old);
                    }
                }
                if ("add".equals(action)) {
                    u.phonebook.add(c.copy());
                }
            }
            Xml q = resultQuery(s, iq, "chatapp:iq:phonebook").attr("action", action).attr("count", String.valueOf(u.phonebook.size()));
            if ("remove".equals(action)) {
                for (Xml c : removed) {
                    q.add(c);
                }
            }
        } else if (what.equals("link")) {
            String jid = query.attr("jid");
            List<String> linked = new ArrayList<String>();
            for (Xml item : query.all("item")) {
                linked.add(bare(item.attr("jid")));
            }
            if (jid == null) {
                s.deliver(error(iq, 400, "modify", "bad-request", null));
                return;
            }
            u.links.put(bare(jid), linked);
            s.deliver(result(iq));
        } else if (what.equals("call")) {
            call(s, iq, query, u);
        } else if (what.equals("rooms")) {
            muc.directory(s, iq, query);
        } else if (what.equals("group")) {
            muc.group(s, iq, query);
        } else if (what.equals("files")) {
            files.handle(s, iq, query);
        } else if (what.equals("location")) {
            String jid = query.attr("jid");
            if (jid == null) {
                s.deliver(error(iq, 400, "modify", "bad-request", null));
            } else {
                route(s, iq, jid);
            }
        } else {
            s.deliver(error(iq, 501, "cancel", "feature-not-implemented", null));
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0;
            int q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static final String[] PROFILE_FIELDS = { "nickname", "status", "birth_dayofmonth", "birth_month", "birth_year", "gender", "country", "region",
            "locality", "avatar" };

    private void profile(Session s, Xml iq, Xml query, User u, boolean get) {
        if (get) {
            String jid = query.attr("jid") == null ? s.bareJid() : query.attr("jid");
            User other = userOf(jid);
            if (other == null) {
                s.deliver(error(iq, 10, "cancel", "item-not-found", "No such user"));
                return;
            }
            Xml q = resultQuery(s, iq, "chatapp:iq:profile").attr("jid", other.name + "@" + domain);
            for (String f : PROFILE_FIELDS) {
                q.addText(f, other.profile.get(f));
            }
            return;
        }
        for (String f : PROFILE_FIELDS) {
            String value = query.childText(f);
            if (value != null) {
                if (f.equals("nickname") && value.length() > 40) {
                    s.deliver(error(iq, 406, "modify", "not-acceptable", "The nickname is too long"));
                    return;
                }
                u.profile.put(f, value);
            }
        }
        resultQuery(s, iq, "chatapp:iq:profile").attr("jid", s.bareJid());
        // the user's resources learn the new nickname and avatar from a presence of the own bare jid
        for (Session own : availableSessionsOf(u.name)) {
            Xml p = new Xml("presence").attr("from", s.bareJid()).attr("to", own.fullJid());
            p.add("nick", "http://jabber.org/protocol/nick").text(u.nick());
            if (u.profile.get("avatar") != null) {
                p.add("x", "vcard-temp:x:update").addText("photo", u.profile.get("avatar"));
            }
            own.deliver(p);
        }
    }

    private void contactInfo(Session s, Xml iq, Xml query) {
        String jid = query.attr("jid");
        User other = userOf(jid);
        if (other == null) {
            s.deliver(error(iq, 10, "cancel", "item-not-found", "No such user"));
            return;
        }
        Xml q = resultQuery(s, iq, "chatapp:iq:contact").attr("jid", jid);
        q.addText("nickname", other.nick());
        for (String f : PROFILE_FIELDS) {
            if (!f.equals("nickname")) {
                q.addText(f, other.profile.get(f));
            }
        }
        Session at = resourceOf(jid) == null ? null : sessionOf(jid);
        List<Session> online = availableSessionsOf(other.name);
        if (at == null && !online.isEmpty()) {
            at = online.get(0);
        }
        if (at != null && at.isAvailable()) {
            q.addText("resource", at.resource);
            Xml c = at.presence.child("c");
            if (c != null) {
                q.addText("caps", c.attr("ext"));
            }
            q.addText("show", at.presence.childText("show") == null ? "online" : at.presence.childText("show"));
        } else {
            q.addText("show", "offline");
        }
    }

    private void search(Session s, Xml iq, Xml query, User u) {
        // term matches user names and nicknames; name= / nick= (mode 0 / 1) only the one
        int mode = query.attr("term") != null ? 2 : parseInt(query.attr("mode") == null ? "0" : query.attr("mode"));
        String term = mode == 2 ? query.attr("term") : mode == 1 ? query.attr("nick") : query.attr("name");
        term = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        int start = Math.max(1, parseInt(query.attr("start") == null ? "1" : query.attr("start")));
        int max = query.attr("max") == null ? 10 : Math.max(1, parseInt(query.attr("max")));
        String after = query.attr("after");
        List<User> found = new ArrayList<User>();
        for (User other : users.values()) {
            if (other == u) {
                continue;
            }
            String nick = other.nick().toLowerCase(Locale.ROOT);
            if ((mode != 1 && other.name.contains(term)) || (mode != 0 && nick.contains(term))) {
                found.add(other);
            }
        }
        Collections.sort(found, (a, b) -> a.nick().compareToIgnoreCase(b.nick()) != 0 ? a.nick().compareToIgnoreCase(b.nick()) : a.name.compareTo(b.name));
        if (after != null) {
            // the next page starts after the last nick of the page before
            for (int i = 0; i < found.size(); i++) {
                if (found.get(i).nick().equalsIgnoreCase(after) || found.get(i).name.equalsIgnoreCase(after)) {
                    start = i + 2;
                }
            }
        }
        if (found.isEmpty() || term.length() == 0) {
            s.deliver(error(iq, 10, "cancel", "item-not-found", "Nobody was found"));
            return;
        }
        int end = Math.min(found.size(), start - 1 + max);
        Xml q = resultQuery(s, iq, "chatapp:iq:search").attr("start", String.valueOf(start)).attr("total", String.valueOf(found.size()))
                .attr("status", end >= found.size() ? "1" : "0");
        for (int i = start - 1; i < end; i++) {
            User other = found.get(i);
            q.add("item").attr("jid", other.name + "@" + domain).attr("name", other.name).attr("nick", other.nick());
        }
    }

    /** Adds an entry to a user's call log (type call, chat or message) and returns it. */
    Xml logEntry(User target, String from, String type, String text) {
        Xml entry = new Xml("item").attr("id", newId("c")).attr("jid", from).attr("type", type).attr("stamp", stampMillis(System.currentTimeMillis()));
        if (text != null && text.length() > 0) {
            entry.text(text);
        }
        target.callLog.add(entry);
        return entry;
    }

    private void contactRequest(Session s, Xml iq, Xml query, User u) {
        String jid = query.attr("jid");
        String action = query.attr("action");
        User target = jid == null ? null : userOf(jid.indexOf('@') == -1 ? jid + "@" + domain : jid);
        if (target == null) {
            s.deliver(error(iq, 10, "cancel", "recipient-unavailable", "No such user"));
            return;
        }
        if (action == null || !(action.equals("call") || action.equals("chat") || action.equals("message"))) {
            s.deliver(error(iq, 400, "modify", "bad-request", "The action is call, chat or message"));
            return;
        }
        for (Xml entry : target.callLog) {
            if (s.bareJid().equals(entry.attr("jid")) && action.equals(entry.attr("type"))) {
                // the same request is still in the target's call log, not acknowledged
                s.deliver(error(iq, 409, "wait", "resource-constraint", "The request is still pending"));
                return;
            }
        }
        String text = query.childText("text");
        Xml entry = logEntry(target, s.bareJid(), action, text);
        s.deliver(result(iq));
        Xml m = new Xml("message").attr("from", s.fullJid()).attr("type", "headline");
        m.addText("body", text == null || text.length() == 0 ? u.nick() + " asks you to " + action : text);
        m.add("x", "chatapp:x:request").attr("action", action).attr("id", entry.attr("id"));
        notify(target, m);
    }

    private void call(Session s, Xml iq, Xml query, User u) {
        String action = query.attr("action") == null ? "request" : query.attr("action");
        String number = config.get("dialIn");
        int cost = parseInt(config.get("callCost"));
        if (action.equals("missed")) {
            // an incoming call notice left unanswered goes to the user's call log
            String caller = query.attr("jid");
            if (caller == null) {
                s.deliver(error(iq, 11, "cancel", "bad-request", "Whose call?"));
                return;
            }
            logEntry(u, bare(caller), "call", query.attr("source"));
            s.deliver(result(iq));
            return;
        }
        if (u.credit < cost) {
            s.deliver(error(iq, 12, "modify", "payment-required", "You do not have enough credit for this call."));
            return;
        }
        List<String> targets = new ArrayList<String>();
        if (query.attr("jid") != null) {
            targets.add(query.attr("jid"));
        }
        for (Xml item : query.all("item")) {
            if (item.attr("jid") != null) {
                targets.add(item.attr("jid"));
            }
        }
        if (action.equals("request") || action.equals("conference")) {
            for (String t : targets) {
                String protocol = query.attr("protocol");
                User target = userOf(t.indexOf('@') == -1 ? t + "@" + domain : t);
                if (target == null && (protocol == null || protocol.length() == 0 || protocol.equals("home"))) {
                    s.deliver(error(iq, 11, "cancel", "item-not-found", "The call could not be set up."));
                    return;
                }
            }
            if (targets.isEmpty()) {
                s.deliver(error(iq, 11, "cancel", "bad-request", "The call could not be set up."));
                return;
            }
            String callId = newId("call");
            pendingCalls.put(callId, targets);
            Xml q = resultQuery(s, iq, "chatapp:iq:call").attr("action", "accept").attr("number", number).attr("url", "tel:" + number)
                    .attr("callerid", callId).attr("type", "voice");
            if (action.equals("conference") || targets.size() > 1) {
                q.attr("conference", "1");
            }
            String first = targets.get(0);
            Session at = resourceOf(first) == null ? null : sessionOf(first);
            User firstUser = userOf(first);
            if (at == null && firstUser != null && !availableSessionsOf(firstUser.name).isEmpty()) {
                at = availableSessionsOf(firstUser.name).get(0);
            }
            q.attr("resource", at == null ? null : at.resource);
            for (String t : targets) {
                q.add("item").attr("jid", t);
            }
        } else if (action.equals("place")) {
            u.credit -= cost;
            Xml q = resultQuery(s, iq, "chatapp:iq:call").attr("action", "accept").attr("notice", "1")
                    .attr("callerid", query.attr("callerid")).attr("type", query.attr("type")).attr("resource", query.attr("resource"))
                    .attr("conference", query.attr("conference"));
            for (String t : targets) {
                q.add("item").attr("jid", t);
            }
            // the called users learn of the call and find it in their call log
            List<String> asked = query.attr("callerid") == null ? null : pendingCalls.remove(query.attr("callerid"));
            if (targets.isEmpty() && asked != null) {
                targets.addAll(asked);
            }
            if (targets.isEmpty() && query.attr("url") != null && query.attr("url").startsWith("xmpp:")) {
                targets.add(query.attr("url").substring(5));
            }
            for (String t : targets) {
                User target = userOf(t.indexOf('@') == -1 ? t + "@" + domain : t);
                if (target != null) {
                    logEntry(target, s.bareJid(), "call", null);
                    Xml m = new Xml("message").attr("from", s.fullJid()).attr("type", "headline");
                    m.add("x", "chatapp:x:call").attr("from", s.bareJid()).attr("source", "call").attr("number", number);
                    notify(target, m);
                }
            }
        } else {
            s.deliver(error(iq, 11, "cancel", "bad-request", "Unknown call action"));
        }
    }
}
