package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public class ChatSession implements ResultListener, ScreenCallback, Runnable, ScreenListener, KeyHandler, NodeListener
{
	/**
	 * tagFilter and textFilter are the delimiter tests readToken() uses in parse(); only the
	 * ResultListener constructor creates them, so only an instance built that way can parse.
	 */
	private TagFilter tagFilter;
	private WorkerLoop textFilter;
	/**
	 * Source of the listener that run() reports its HTTP result to; set only by the private
	 * constructor reached from the XmppConnection constructor.
	 */
	private XmppConnection xmppConnection;
	/**
	 * The static fields below are shared by every instance, so the controller steps keep the
	 * current account, group, resource choices, created room, call readiness, pending action and
	 * phone number here between calls.
	 */
	private static Account currentAccount;
	private static AccountList currentGroup;
	private static Vector resourceSessions;
	private static AccountList pendingGroup;
	private static boolean phoneCallReady;
	private static int pendingAction;
	private static String phoneNumber;
	/**
	 * Localized words for 0 and 1, read once when the class loads; flagLabel() and matchesFlag()
	 * map between them and the digits.
	 */
	public static String labelZero = MainApp.getText(Strings.LABEL_ZERO);
	public static String labelOne = MainApp.getText(Strings.LABEL_ONE);
	private StreamConnection socket;
	/**
	 * Receives finished stanzas, the stream-open attributes and errors in the binding role;
	 * created only by the binding constructor.
	 */
	private QueueWorker2 resultQueue;
	/**
	 * Kept parallel to protocols by addProtocol(): entry i of each array belongs to the same
	 * protocol.
	 */
	private int[] protocolTypes;
	private MainApp controller;
	private XmlNode currentNode;
	/**
	 * Receives the events parse() produces; the binding constructor sets it to the session itself,
	 * and post() passes it to the parser it creates.
	 */
	private ResultListener listener;
	private Reader reader;
	/**
	 * Queue of request bodies; its own monitor guards it and is the one enqueue() notifies.
	 */
	private Vector outgoing;
	private String[] protocols;
	/**
	 * Three uses: it keeps the parse() loop running, marks session creation as still unanswered in
	 * the binding role, and holds the conference flag of a call answer in onNodeAction().
	 */
	private boolean pending;
	private Capability trafficCounter;
	/**
	 * True after startGroupCall() and false after startCall(); onDialogConfirmed() uses it to pick
	 * placeGroupCall() or placeCall(), and onNodeAction() to leave the prompt's caller null.
	 */
	private boolean groupCall;
	/**
	 * In the binding role it is cleared by stop(), by HTTP or IO errors in post() and by
	 * unexpected top-level data; in the call flow startCall() and startGroupCall() set it and
	 * dialPhone() reads and clears it to choose the next screen.
	 */
	public boolean alive;
	public Account selectedAccount;
	/**
	 * Several uses: the rid counter of the binding role, incremented before each request; the
	 * input mode of the controller (1 text message, 2 group message, 3 chat, 5 set by startCall(),
	 * 6 tested in the call steps); and a resource's state, where resolveTarget() keeps only state
	 * 2.
	 */
	public int state;
	public String birthDay;
	public Image image;
	public Object selection;
	public String[] participants;
	public AccountList selectedGroup;
	public String resource;
	public int presenceMode;
	/**
	 * Set once the creation reply carries authid; post() uses it to choose between reportError and
	 * reportFailure. resolveTarget() reuses it for whether the chosen group is the last contact
	 * group.
	 */
	public boolean established;
	public String features;
	public int pollingInterval;
	/**
	 * Holds the binding sid once the creation reply arrives; profile data store the birth month
	 * here and onNodeAction() the iq id of a call.
	 */
	public String sessionId;
	public String address;
	public String nickname;
	/**
	 * In the binding role the URL post() connects to; in a call the URL from the call answer; in a
	 * profile the status text.
	 */
	public String status;
	public String country;
	public String gender;
	/** The avatar of a profile (IqParser.parseProfile, Capability.saveProfile). */
	public String avatar;
	/** The server notice of the settings reply (MainApp.accountState): whether there is one, and its text. */
	public boolean active;
	public String message;
	
	/**
	 * Stores the URL and runs run() on a new thread, so the result arrives through the
	 * XmppConnection listener and not as a return value.
	 */
	public void fetch(String address)
	{
		this.address = address;
		new Thread(this).start();
	}
	
	/**
	 * Callers must hold the monitor of outgoing, as the binding code does with synchronized
	 * (outgoing); notify() without it throws IllegalMonitorStateException.
	 */
	private void enqueue(String body)
	{
		outgoing.addElement(body);
		outgoing.notify();
	}
	
	public ChatSession(String host, int port, String parameters) throws IOException
	{
		this(host);
		StringBuffer buffer = new StringBuffer();
		buffer.append("socket://");
		buffer.append(host);
		buffer.append(":");
		buffer.append(port);
		buffer.append(parameters);
		socket = (StreamConnection)Connector.open(buffer.toString());
	}
	
	public ChatSession(XmppConnection connection, QueueWorker worker)
	{
		this(connection);
	}
	
	public static void enqueueFor(ChatSession session, String body)
	{
		session.enqueue(body);
	}
	
	public void setSelection(Object selection)
	{
		this.selection = selection;
	}
	
	/**
	 * Compares case-insensitively; neither name nor resource may be null, or toLowerCase() throws.
	 */
	public boolean matchesResource(String name)
	{
		return name.toLowerCase().equals(resource.toLowerCase());
	}
	
	public InputStream openInputStream() throws IOException
	{
		return socket.openInputStream();
	}
	
	public OutputStream openOutputStream() throws IOException
	{
		return socket.openOutputStream();
	}
	
	public static boolean isAlive(ChatSession session)
	{
		return session.alive;
	}
	
	public static int getPollingInterval(ChatSession session)
	{
		return session.pollingInterval;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public String getLocality()
	{
		return address;
	}
	
	public String getCountry()
	{
		return country;
	}
	
	public int[] getProtocolTypes()
	{
		return protocolTypes;
	}
	
	public String[] getProtocols()
	{
		return protocols;
	}
	
	public static QueueWorker2 getResultQueue(ChatSession session)
	{
		return session.resultQueue;
	}
	
	public static Vector getOutgoing(ChatSession session)
	{
		return session.outgoing;
	}
	
	public static String getSessionId(ChatSession session)
	{
		return session.sessionId;
	}
	
	public static String createPollBody(ChatSession session)
	{
		return session.buildPollBody();
	}
	
	public static void setPendingAction(int action)
	{
		pendingAction = action;
	}
	
	public void onTabSelected(int id)
	{
	}
	
	public void onTabClosed(int id)
	{
	}
	
	public void onDialogTimedOut(int id)
	{
		controller.restoreScreen();
	}
	
	/**
	 * Sets state 2 so that onTextEntered() sends the typed text to every member of the group kept
	 * in currentGroup.
	 */
	public void composeGroupMessage(AccountList group)
	{
		state = 2;
		currentGroup = group;
		controller.showTextInput(null, this, MainApp.getText(Strings.GROUP_MESSAGE_PROMPT, group.name), null, 250, 0, true, null, null, Capability.isPredictiveInput());
	}
	
	/**
	 * Asks the server to create a room with the group's id and the user's name; pendingGroup, a
	 * new list with the same name and id, is what onNodeAction() opens and invites members to when
	 * the creation answer arrives.
	 */
	public void startGroupChat(AccountList group)
	{
		currentGroup = group;
		controller.getActiveCapability().setListener(this);
		controller.showInfo(1, null, null, MainApp.getText(Strings.CREATING_GROUP), this, null);
		pendingGroup = new AccountList(group.name);
		pendingGroup.setId(group.id);
		controller.getActiveCapability().createRoom(pendingGroup.id, controller.getLoginInfo().userName, true, null);
	}
	
	public void onCommand(MessageItem item)
	{
		// The menu is closed only for items without a submenu.
		if (!item.hasSubmenu())
		{
			controller.closeCommandMenu();
			controller.repaint();
		}
		int action = item.lastKey;
		// Every id from 25 up is a resource, however many there are.
		switch (Math.min(action, 25))
		{
		case 25:
		{
			// Menu ids are 25 plus the index given by resolveTarget(), so id 27 picks the third
			// session in resourceSessions; its resource name is set on the account before the
			// action runs.
			ChatSession chosen = (ChatSession)resourceSessions.elementAt(action - 25);
			selectedAccount.setResource(chosen.resource);
			performAction();
			break;
		}
		default:
			break;
		}
	}
	
	public void onDialogCancelled(int id)
	{
		// States 1 and 2 are message inputs and only return. Otherwise cancelling a call prompt
		// still dials: prompt 7 when a number is ready in state 5 or 6, and prompts 36 and 37 in
		// any such state; other dialogs return to the previous screen.
		if (state != 1 && state != 2)
		{
			if (((state == 5) || (state == 6)) && (id == 7) && (phoneCallReady))
			{
				dialPhone();
			}
			else
			{
				if ((id == 36) || (id == 37))
				{
					dialPhone();
				}
				else
				{
					controller.restoreScreen();
				}
			}
		}
		else
		{
			controller.restoreScreen();
		}
	}
	
	public void onDialogConfirmed(int id)
	{
		// Accepting one of these prompts asks the server to place the call with the details stored
		// by onNodeAction(). A group call sends participants and protocols and then clears them.
		// The prompt closes first, so that it cannot hide the server's answer.
		controller.restoreScreen();
		if (((id == 7) && (phoneCallReady)) || (id == 36) || (id == 37))
		{
			if (groupCall)
			{
				controller.getActiveCapability().placeGroupCall(status, resource, sessionId, participants, protocols);
				participants = null;
				protocols = null;
			}
			else
			{
				controller.getActiveCapability().placeCall(status, resource, sessionId, address, birthDay);
			}
		}
	}
	
	/**
	 * A nested node is added to its parent only when it closes; a top-level node goes to the
	 * result queue if it is an iq, message or presence stanza or a stream or control node, and
	 * anything else stops the session with an error. The body wrapper creates no node, so its end
	 * tag finds currentNode null and does nothing.
	 */
	public void onElementEnd(String name)
	{
		if (currentNode != null)
		{
			XmlNode parent = currentNode.getParent();
			if (parent == null)
			{
				if (!(currentNode instanceof IqStanza) && !(currentNode instanceof MessageStanza) && 
					!(currentNode instanceof PresenceStanza) && !(IqParser.isStreamNode(currentNode)) && 
					!(IqParser.isControlNode(currentNode))) 
				{
					alive = false;
					resultQueue.reportError(new Exception("Unexpected data block received."));
				}
				else
				{
					resultQueue.enqueue(currentNode);
				}
			}
			else
			{
				parent.addChild(currentNode);
			}
			currentNode = parent;
		}
	}
	
	/**
	 * Text outside any open node, such as directly inside the body wrapper, is dropped.
	 */
	public void onText(String text)
	{
		if (currentNode != null)
		{
			currentNode.appendText(text);
		}
	}
	
	/**
	 * True only when matchesFlag() fails for both the 0 and the 1 form.
	 */
	public static boolean isUnknownAnswer(String value)
	{
		return ((!matchesFlag(value, true)) && (!matchesFlag(value, false)));
	}
	
	/**
	 * Substring search in the feature string, so any feature whose text contains the argument also
	 * matches; null features count as none.
	 */
	public boolean hasFeature(String feature)
	{
		return ((features != null) && (features.indexOf(feature) != -1));
	}
	
	public static boolean hasTerminate(ChatSession session, String body)
	{
		if (body.indexOf("type=\"terminate\"") == -1)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * zero wins when both are set; with neither the result is the empty string.
	 */
	public static String flagBoolean(boolean zero, boolean one)
	{
		String flag = "";
		if (zero)
		{
			flag = "0";
		}
		else
		{
			if (one)
			{
				flag = "1";
			}
		}
		return flag;
	}
	
	/**
	 * Maps the stored digits to their labels, "0" to labelZero and "1" to labelOne; any other
	 * value is shown unchanged.
	 */
	public static String flagLabel(String value)
	{
		if (!value.equals("0"))
		{
			if (value.equals("1")) 
			{
				return labelOne;
			}
			return value;
		}
		return labelZero;
	}
	
	/**
	 * Accepts the label or the digit after trimming, and the label comparison ignores case; with
	 * zero false, " 1 " matches.
	 */
	public static boolean matchesFlag(String value, boolean zero)
	{
		if (zero)
		{
			if (!value.trim().toLowerCase().equals(labelZero.toLowerCase()) && (!value.trim().equals("0")))
			{
				return false;
			}
		}
		else
		{
			if ((!value.trim().toLowerCase().equals(labelOne.toLowerCase())) && (!value.trim().equals("1")))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Unknown keys are ignored and value must not be null. Birth month goes into sessionId, birth
	 * year into features, region into resource and locality into address, where getLocation() and
	 * isEmpty() read them back.
	 */
	public void setProfileField(String key, String value)
	{
		if (key.equals("birth_dayofmonth"))
		{
			birthDay = value.trim();
		}
		else if (key.equals("birth_month"))
		{
			sessionId = value.trim();
		}
		else if (key.equals("birth_year"))
		{
			features = value.trim();
		}
		else if (key.equals("gender"))
		{
			gender = value.trim();
		}
		else if (key.equals("country"))
		{
			country = value.trim();
		}
		else if (key.equals("region"))
		{
			resource = value.trim();
		}
		else if (key.equals("locality"))
		{
			address = value.trim();
		}
		else if (key.equals("nickname"))
		{
			nickname = value.trim();
		}
		else if (key.equals("status"))
		{
			status = value.trim();
		}
	}
	
	public void clearSelection()
	{
		selectedGroup = null;
		selectedAccount = null;
	}
	
	public void stop()
	{
		alive = false;
	}
	
	public void stopParsing()
	{
		pending = false;
	}
	
	/**
	 * State 5 is the call-request state that onNodeAction() checks when choosing error messages.
	 */
	public ChatSession()
	{
		birthDay = "unknown";
		state = 5;
	}
	
	public ChatSession(MessageBox box, String text, String[] participants, Image image)
	{
		this.participants = participants;
		this.image = image;
	}
	
	public ChatSession(boolean withController)
	{
		controller = MainApp.getInstance();
	}
	
	/**
	 * Parser instance: parse() reports to the given listener; post() builds one per HTTP reply.
	 */
	public ChatSession(ResultListener listener)
	{
		textFilter = new WorkerLoop(this);
		tagFilter = new TagFilter(this);
		this.listener = listener;
	}
	
	private ChatSession(XmppConnection connection)
	{
		this.xmppConnection = connection;
	}
	
	public ChatSession(String address)
	{
		this.address = address;
	}
	
	public ChatSession(Capability capability, String country, String address)
	{
		this.country = country;
		this.address = address;
	}

	/**
	 * Resource entry in state 3 with an empty feature string, so hasFeature() finds nothing until
	 * features are set.
	 */
	public ChatSession(Account account, String resource)
	{
		this.resource = "";
		state = 3;
		features = "";
		this.resource = resource;
	}
	
	public ChatSession(boolean empty, boolean blank)
	{
		birthDay = "";
		sessionId = "";
		features = "";
		nickname = "";
		status = "";
		gender = "";
		country = "";
		resource = "";
		address = "";
	}
	
	/**
	 * Each argument is trimmed and must not be null; the mapping matches setProfileField(), so
	 * birthMonth lands in sessionId, birthYear in features, region in resource and locality in
	 * address.
	 */
	public ChatSession(String birthDay, String birthMonth, String birthYear, String gender, String country, String region, String locality, String nickname, String status)
	{
		this.birthDay = "";
		this.sessionId = "";
		this.features = "";
		this.nickname = "";
		this.status = "";
		this.gender = "";
		this.country = "";
		this.resource = "";
		this.address = "";
		this.birthDay = birthDay.trim();
		this.sessionId = birthMonth.trim();
		this.features = birthYear.trim();
		this.gender = gender.trim();
		this.country = country.trim();
		this.resource = region.trim();
		this.address = locality.trim();
		this.nickname = nickname.trim();
		this.status = status.trim();
	}
	
	/**
	 * True only when all nine profile fields are blank by MessageItem.isBlank().
	 */
	public boolean isEmpty()
	{
		if ((MessageItem.isBlank(birthDay)) && 
			(MessageItem.isBlank(sessionId)) && 
			(MessageItem.isBlank(features)) && 
			(MessageItem.isBlank(gender)) && 
			(MessageItem.isBlank(address)) && 
			(MessageItem.isBlank(resource)) && 
			(MessageItem.isBlank(country)) && 
			(MessageItem.isBlank(nickname)) && 
			(MessageItem.isBlank(status))) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * With both parts present the result is the country, a space, then the locality, so X and Y
	 * give "X Y"; a locality alone is returned as is; otherwise the country is returned, which may
	 * be null or empty.
	 */
	public String getLocation()
	{
		if ((address != null) && (address.length() != 0)) 
			if ((country != null) && (country.length() != 0))
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append(country).append(" ").append(address);
				return buffer.toString();
			}
			else
			{ 
				return address;
			}
		return country;
	}
	
	private void dialPhone()
	{
		controller.restoreScreen();
		controller.restoreScreen();
		try
		{
			// Dials phoneNumber through the platform's tel: request; a ConnectionNotFoundException
			// is ignored, and the number is cleared either way.
			Nimbuzz.getInstance().platformRequest(new StringBuffer().append("tel:").append(phoneNumber).toString());
		}
		catch (ConnectionNotFoundException e) {}
		phoneNumber = null;
		// alive was set by startCall() or startGroupCall(). False returns to the previous screen; true
		// is cleared here and leads home.
		if (!alive)
		{
			controller.restoreScreen();
			return;
		}
		alive = false;
		controller.showMainScreen();
	}
	
	// Reads up to the next delimiter; double quotes group characters unless raw is set.
	private String readToken(CharFilter filter, boolean raw)
		throws IOException, EndOfStreamException
	{
		int read = 0;
		StringBuffer buffer = new StringBuffer();
		boolean quoted = false;
	
		// Only this first read can end the token stream: -1 raises EndOfStreamException, which
		// ends parse() quietly.
		read = reader.read();
		if (read == -1)
		{
			throw new EndOfStreamException();
		}
		// Stops at a 0 character, at end of stream, or at a delimiter outside quotes. Character 34
		// is the double quote: without raw it only toggles quoting and is not kept, so a delimiter
		// between quotes stays in the text.
		while (((read != 0) && (read != -1)) && (((quoted) || (!filter.matches(read)))))
		{
			if ((raw) || (read != 34))
				buffer.append((char)read);
			else if (quoted) {
				quoted = false;
			}
			else {
				quoted = true;
			}
			read = reader.read();
		}
		// The stopping character is kept unless it is 0 or an angle bracket; a kept space is how
		// parse() learns that more tag tokens follow.
		if ((read != 0) && (read != 60) && (read != 62)) 
		{	
			buffer.append((char)read);
		}
		return buffer.toString();
	}
	
	/**
	 * Each call copies both arrays into new ones one longer: ["a"] with [1] plus ("b", 2) gives
	 * ["a","b"] and [1,2]. protocolTypes must be non-null whenever protocols is.
	 */
	public void addProtocol(String protocol, int type)
	{
		if (protocols != null)
		{
			String[] newProtocols = new String[protocols.length + 1];
			int[] newTypes = new int[protocols.length + 1];
			System.arraycopy(protocols, 0, newProtocols, 0, protocols.length);
			System.arraycopy(protocolTypes, 0, newTypes, 0, protocolTypes.length);
			newProtocols[protocols.length] = protocol;
			newTypes[protocolTypes.length] = type;
			protocols = newProtocols;
			protocolTypes = newTypes;
		}
		else
		{
			protocols = new String[] { protocol };
			protocolTypes = new int[] { type };
		}
	}
	
	// Reads text and tags from the stream and reports them to the listener until stopped or the stream ends.
	public void parse(Reader reader)
		throws IOException
	{
		// Each outer pass reads the text before a tag, then the tag's tokens; the inner loop runs
		// once per token until the tag ends.
		this.reader = reader;
		try
		{
			pending = true;
			while (pending)
			{
				boolean opening = true;
				// Raw mode keeps quotes in text content; the text is reported even when empty.
				String text = readToken(textFilter, true);
				listener.onText(MessageItem.unescapeXml(text));
				Hashtable attributes = null;
				String name = null;
				boolean selfClosing = false;
				while (true)
				{
					String token = readToken(tagFilter, false);
					// start and end trim the token's markers: a leading '/', a trailing '/', and
					// the trailing space readToken() kept.
					int end = token.length();
					int start = 0;
					// A '/' opens a closing tag only as the tag's first token; after the name, as in
					// <x />, it only marks the tag self-closing.
					if (token.startsWith("/") && (name == null))
					{
						opening = false;
						start = 1;
					}
					// Any token ending in '/' marks the tag self-closing, whether it is the name
					// or an attribute.
					if (token.endsWith("/"))
					{
						end--;
						selfClosing = true;
					}
					boolean hasMore = token.endsWith(" ");
					if (hasMore)
					{
						end--;
					}
					String part;
					// A token of only "/" gives start 1 and end 0, hence the empty part.
					if (start > end)
					{
						part = "";
					}
					else
					{
						part = token.substring(start, end);
					}
					// After the name each token is an attribute: type=result gives key type and
					// value result, one opening and closing quote is stripped, the value is
					// XML-unescaped, and key= stores an empty string. Tokens without '=' are
					// dropped.
					if (name != null)
					{
						if (attributes == null)
							attributes = new Hashtable();
						int valueEnd = part.length();
						int equals = part.indexOf('=');
						if (equals != -1)
						{
							String key = part.substring(0, equals);
							int valueStart = equals + 1;
							if (valueStart < part.length())
							{
								char first = part.charAt(valueStart);
								if ((first == '"') || (first == '\''))
								{
									valueStart++;
								}
								char last = part.charAt(valueEnd - 1);
								if (((valueEnd > valueStart) && (last == '"')) || (last == '\''))
								{
									valueEnd--;
								}
								attributes.put(key, MessageItem.unescapeXml(part.substring(valueStart, valueEnd)));
							}
							else
							{
								attributes.put(key, "");
							}
						}
					}
					else
					{
						name = part.toLowerCase();
					}
					if (hasMore)
					{
						continue;
					}
					// Names starting with '?', such as an XML declaration, are skipped without
					// events.
					if (!name.startsWith("?"))
					{
						String tag = name.toLowerCase();
						if (opening)
						{
							if ((sessionId == null) && (!tag.equals("body")))
							{
								sessionId = tag;
							}
							// Opening tags, self-closing ones included, start an element; a
							// self-closing or closing tag then ends it, so <x/> gives a start and
							// an end and </x> only an end.
							listener.onElementStart(tag, attributes);
						}
						if (!selfClosing && opening)
						{
							break;
						}
						listener.onElementEnd(tag);
					}
					break;
				}
			}
		}
		catch (EndOfStreamException e) {}
		catch (OutOfMemoryError e)
		{
			MainApp.showConfirmExit();
		}
	}
	
	/**
	 * Sends one request body to the URL in session.status and feeds the reply to the session's
	 * listener through a new parser. The body is written with the platform's default encoding from
	 * getBytes(), and that byte count goes to trafficCounter.
	 */
	public static void post(ChatSession session, String body)
	{
		InputStream stream = null;
		InputStreamReader reader = null;
		try
		{
			HttpConnection connection = (HttpConnection)Connector.open(session.status);
			try
			{
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				connection.setRequestProperty("Connection", "close");
				OutputStream output = connection.openOutputStream();
				output.write(body.getBytes());
				output.flush();
				output.close();
				if (session.trafficCounter != null)
					session.trafficCounter.addSentBytes(body.getBytes().length);
				switch (connection.getResponseCode())
				{
				// These three statuses stop the session and report an error without an exception;
				// other codes have the reply parsed.
				case 400: case 403: case 404:
					session.alive = false;
					session.resultQueue.reportError(null);
					break;
				default:
					stream = connection.openInputStream();
					reader = new InputStreamReader(stream);
					new ChatSession(session.listener).parse(reader);
					break;
				}
			}
			finally
			{
				// Reader, stream and connection are closed here after success or failure, before a
				// catch below runs.
				if (reader != null)
					reader.close();
				if (stream != null)
					stream.close();
				connection.close();
			}
		}
		catch (SecurityException e)
		{
			MainApp.getInstance().showInfo(33, null, MainApp.getText(Strings.ERROR_TITLE), MainApp.getText(Strings.CONNECTION_NOT_ALLOWED), MainApp.getInstance(), null);
		}
		catch (IOException e)
		{
			session.alive = false;
			// An IO error after the session is established is only reported; one during setup goes
			// through reportFailure.
			if (session.established)
			{
				session.established = false;
				session.resultQueue.reportError(e);
				return;
			}
			session.resultQueue.reportFailure(e);
		}
	}
	
	/**
	 * Runs on the thread from fetch(): a GET of address whose outcome goes to the XmppConnection
	 * listener, checked for null before each callback.
	 */
	public void run()
	{
		try
		{
			HttpConnection connection = (HttpConnection)Connector.open(address);
			InputStream stream = connection.openInputStream();
			try
			{
				// -1 means the status code is unknown and is treated like 200.
				switch (connection.getResponseCode())
				{
				case -1:
				case 200:
				{
					String response = "";
					byte[] buffer = new byte[255];
					int count;
					while ((count = stream.read(buffer)) != -1)
					{
						response = new StringBuffer().append(response).append(new String(buffer, 0, count)).toString();
					}
					response = response.trim();
					if (XmppConnection.getListener(xmppConnection) != null)
					{
						// The wrapper tags are cut by length: <result> is 8 characters and
						// </result> 9, so "<result>ok</result>" yields "ok"; <error> and </error>
						// are 7 and 8. A reply with neither prefix gives no callback.
						if (response.startsWith("<result>"))
						{
							XmppConnection.getListener(xmppConnection).onSuccess(response.substring(8, response.length() - 9));
						}
						else if (response.startsWith("<error>"))
						{
							XmppConnection.getListener(xmppConnection).onError(response.substring(7, response.length() - 8));
						}
					}
					break;
				}
				default:
					if (XmppConnection.getListener(xmppConnection) != null)
					{
						XmppConnection.getListener(xmppConnection).onFailure(connection.getResponseMessage());
					}
					break;
				}
			}
			finally
			{
				if (stream != null)
					stream.close();
				connection.close();
			}
		}
		catch (SecurityException e)
		{
			// Network access refused by the platform is reported as a failure with no message.
			if (XmppConnection.getListener(xmppConnection) != null)
			{
				XmppConnection.getListener(xmppConnection).onFailure(null);
			}
		}
		catch (IOException e)
		{
			if (XmppConnection.getListener(xmppConnection) != null)
			{
				XmppConnection.getListener(xmppConnection).onFailure(e.getMessage());
			}
		}
		catch (OutOfMemoryError e)
		{
			MainApp.showConfirmExit();
		}
	}
	
	/**
	 * Empty body asking the server for pending data; incrementing state first puts its rid one
	 * above the last request, so state 3 gives rid 4.
	 */
	private String buildPollBody()
	{
		return new StringBuffer().append("<body sid=\"").append(sessionId).append("\" ").append(
				"xmlns=\"").append(
				"http://jabber.org/protocol/httpbind").append("\" ").append(
				"rid=\"").append(String.valueOf(++state)).append("\" ").append(
				"/>").toString();
	}
	
	/**
	 * Ends the binding with a terminate body carrying unavailable presence and the next rid;
	 * hasTerminate() recognises such a body by its type attribute.
	 */
	public void terminate()
	{
		synchronized (outgoing)
		{
			enqueue(new StringBuffer().append("<body rid=\"").append(++state).append("\" ").append(
				"sid=\"").append(sessionId).append("\" ").append(
				"type=\"terminate\" ").append(
				"xmlns=\"").append(
				"http://jabber.org/protocol/httpbind").append(
				"\">").append(
				"<presence type=\"unavailable\" xmlns=\"jabber:client\" />").append(
				"</body>").toString());
		}
	}
	
	public void send(XmlNode node)
	{
		String text = node.toString();
		String encoded = null;
		
		// With the UTF-8 setting the text passes through a UTF-8 writer and
		// ByteArrayOutputStream.toString(); any exception leaves encoded null, so the original
		// text is sent.
		if (MainApp.isUtf8())
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			OutputStreamWriter writer = null;
			try
			{
				writer = new OutputStreamWriter(stream, "UTF-8");
				writer.write(text);
				writer.flush();
				encoded = stream.toString();
			}
			catch (Exception e)
			{}
			finally
			{
				try
				{
					if (writer != null)
						writer.close();
					stream.close();
				}
				catch (IOException e)
				{}
			}
		}
		if (encoded == null) encoded = text;
		
		synchronized (outgoing)
		{
			// Each stanza travels inside its own body element with the next rid and the sid.
			enqueue(new StringBuffer().append("<body rid=\"").append(++state).append("\" ").append(
					"sid=\"").append(sessionId).append("\" ").append(
					"xmlns=\"").append(
					"http://jabber.org/protocol/httpbind").append(
					"\">").append(
					encoded).append(
					"</body>").toString());
		}
	}
	
	/**
	 * Binding session: resource is the server name put in the to attribute, status the URL post()
	 * uses, and trafficCounter, when given, also becomes the result queue's callback.
	 */
	public ChatSession(String resource, String status, Capability trafficCounter)
	{
		this.resource = resource;
		this.status = status;
		outgoing = new Vector();
		resultQueue = new QueueWorker2();
		if (trafficCounter != null)
		{
			this.trafficCounter = trafficCounter;
			resultQueue.setCallback(trafficCounter);
		}
		listener = this;
		alive = true;
		// The session is handed to a new QueueWorker; sessionId stays null until the creation
		// reply sets it.
		new QueueWorker(this);
		sessionId = null;
		// While pending is true, the next body reply is handled in onElementStart() as the answer to
		// session creation.
		pending = true;
		synchronized (outgoing)
		{
			// Session creation request; state starts at 0, so this first body carries rid 1.
			enqueue(new StringBuffer().append("<body content=\"text/xml; charset=utf-8\" to=\"").append(this.resource).append("\" ").append(
					"xml:lang=\"en\" wait=\"0\" hold=\"0\" ").append(
					"xmlns=\"").append(
					"http://jabber.org/protocol/httpbind").append("\" ").append(
					"rid=\"").append(String.valueOf(++state)).append("\" ").append(
					"/>").toString());
		}
	}
	
	/**
	 * In the binding role listener is this session, so parse() events from post() arrive here.
	 */
	public void onElementStart(String name, Hashtable attributes)
	{
		if ((name.equals("body")) && (attributes != null))
		{
			if (pending)
			{
				sessionId = ((String)attributes.get("sid"));
				// polling is in seconds and stored in milliseconds, so polling="5" gives 5000;
				// Integer.valueOf throws NumberFormatException when the attribute is missing.
				pollingInterval = (Integer.valueOf((String)attributes.get("polling")).intValue() * 1000);
				// Without authid the session is not ready: a poll is sent and pending stays true,
				// so the next body reply is read the same way.
				if (attributes.get("authid") == null)
				{
					synchronized (outgoing)
					{
						enqueue(buildPollBody());
					}
					return;
				}
				// With authid the session counts as established and the body attributes go to the
				// result queue.
				pending = false;
				established = true;
				resultQueue.deliverStreamOpen(attributes);
				return;
			}
			// Later body wrappers in the binding namespace create no node, so their children
			// become top-level stanzas.
			String namespace = (String)attributes.get("xmlns");
			if ((namespace != null) && (namespace.equals("http://jabber.org/protocol/httpbind")))
			{
				return;
			}
		}
		// Every other element opens a node whose parent is the node still open; iq, message and
		// presence get the stanza classes that onElementEnd() accepts at top level.
		if (!name.equals("message"))
		{
			if (name.equals("iq")) 
			{
				currentNode = new IqStanza(currentNode, attributes);
			}
			else if (name.equals("presence"))
			{
				currentNode = new PresenceStanza(currentNode, attributes);
			}
			else 
			{
				currentNode = new XmlNode(name, currentNode, attributes);
			}
		}
		else
		{
			currentNode = new MessageStanza(currentNode, attributes);
		}
	}
	
	/**
	 * State 5 and the listener make the answer reach onNodeAction() with the call flags set. Only
	 * an account with presence 2, or one on the network named in the check, gets a request; others
	 * see a not-available notice.
	 */
	public void startCall(Account account, boolean alive)
	{
		this.alive = alive;
		groupCall = false;
		state = 5;
		currentAccount = account;
		controller.getActiveCapability().setListener(this);
		if ((currentAccount.presence != 2) && (!currentAccount.network.equals("skype")))
		{
			controller.showInfo(3, null, MainApp.getText(Strings.CALL_NOT_AVAILABLE, currentAccount.name), this);
			return;
		}
		controller.getActiveCapability().setListener(this);
		controller.showInfo(1, null, null, MainApp.getText(Strings.CALLING, account.name), this, null);
		controller.getActiveCapability().requestCall(account.getFullJid(), account.network);
	}

	/**
	 * Invites only members with the voice or VoIP feature; with none, nothing is sent after the
	 * calling dialog.
	 */
	public void startGroupCall(AccountList group, String[] extraNames, boolean alive)
	{
		this.alive = alive;
		groupCall = true;
		controller.showInfo(1, null, MainApp.getText(Strings.GROUP_CALL_TITLE), MainApp.getText(Strings.GROUP_CALLING, group.name), this, null);
		controller.getActiveCapability().setListener(this);
		Vector members = MessageItem.filterItems(group.getMembers(), true, new String[] { Capability.FEATURE_VOICE, Capability.FEATURE_VOIP }, true);
		int count = 0;
		if (members.size() > 0)
		{
			count = members.size();
		}
		int total = count;
		if (total > 0)
		{
			String[] names = new String[total];
			String[] memberProtocols = new String[total];
			for (int i = 0; i < count; i++)
			{
				Account member = (Account)members.elementAt(i);
				names[i] = member.accountName;
				memberProtocols[i] = member.network;
			}
			// Kept for onDialogConfirmed(), which sends them with the group call.
			participants = names;
			protocols = memberProtocols;
			controller.getActiveCapability().inviteToCall(names, memberProtocols);
		}
	}

	/**
	 * Acts on the target resolveTarget() chose, by pendingAction: 1 opens or starts a chat, 2 asks
	 * for a text message, 3 starts a call, 4 requests a profile. For groups, established here
	 * means the last contact group, which leads to showSignIn() instead.
	 */
	public void performAction()
	{
		switch (pendingAction)
		{
		case 1: 
		{
			boolean found = false;
			ChatScreen screen = controller.getChatScreen();
			if (selectedAccount == null)
			{
				if (selectedGroup != null)
				{
					AccountList openGroup = null;
					if (screen != null)
					{
						// An open chat for the group is looked up by name; when found it is shown,
						// otherwise a room is created.
						openGroup = (AccountList)screen.findEntry(selectedGroup.name);
						if (openGroup == null)
						{
							found = false;
						}
						else
						{
							found = true;
						}
					}
					if (!established)
					{
						if (!found)
						{
							startGroupChat(selectedGroup);
							return;
						}
						controller.openChatAndShow(openGroup);
						return;
					}
					controller.showSignIn(8, null);
					return;
				}
				break;
			}
			if (screen != null)
			{
				found = screen.containsEntry(selection);
			}
			// An account already in the chat screen is opened directly; otherwise state 3 makes
			// onTextEntered() open the chat with the first typed message.
			if (selectedAccount.isReachable(found))
			{
				if (!found)
				{
					Account account = selectedAccount;
					state = 3;
					currentAccount = account;
					controller.showTextInput(null, this, MainApp.getText(Strings.CHAT_MESSAGE_PROMPT, account.name), null, 250, 0, true, null, null, Capability.isPredictiveInput());
					return;
				}
				controller.openChatAndShow(selection);
			}
			break;
		}
		case 2: 
			if (selectedAccount != null)
			{
				Account account = selectedAccount;
				state = 1;
				currentAccount = account;
				controller.showTextInput(null, this, MainApp.getText(Strings.TEXT_MESSAGE_PROMPT, account.name), null, 250, 0, true, null, null, false);
				return;
			}
			if (selectedGroup != null)
			{
				if (!established)
				{
					composeGroupMessage(selectedGroup);
					return;
				}
				controller.showSignIn(7, null);
				return;
			}
			break;
		case 3: 
			if (selectedAccount == null)
			{
				if (selectedGroup != null)
				{
					if (!established)
					{
						// One place is kept for the user: with maxCallParticipants 5 the limit is
						// 4, and a group with 5 voice-capable members is refused with "4" in the
						// message.
						int limit = controller.getSettings().maxCallParticipants - 1;
						if (MessageItem.filterItems(selectedGroup.getMembers(), true, new String[] { Capability.FEATURE_VOICE, Capability.FEATURE_VOIP }, true).size() > limit)
						{
							String text = String.valueOf(limit);
							controller.showInfo(3, null, MainApp.getText(Strings.TOO_MANY_PARTICIPANTS, text), this);
							return;
						}
						startGroupCall(selectedGroup, null, false);
						return;
					}
					controller.showSignIn(9, null);
					return;
				}
				break;
			}
			if (controller.getSettings().callsEnabled)
			{
				startCall(selectedAccount, false);
				return;
			}
			controller.showInfo(43, null, null, MainApp.getText(Strings.CALLS_DISABLED), controller, null);
			return;
		case 4: 
			// selectedAccount must be set here, since profile requests skip resource selection.
			controller.requestProfile(selectedAccount.jid, 5);
			return;
		default:
			break;
		}
	}
	
	/**
	 * Resolves selection into selectedGroup or selectedAccount, then acts at once or lets the user
	 * pick one of the account's resources. Neither field is reset here, so a group left from an
	 * earlier selection sends an account straight to performAction().
	 */
	public void resolveTarget()
	{
		if (!(selection instanceof Account))
		{
			// Any selection that is not an Account must be an AccountList, or the cast throws.
			selectedGroup = (AccountList)selection;
			Vector groups = controller.getContactGroups();
			// established is true here when the selected group is the last entry of getContactGroups().
			// performAction() then opens a screen instead of acting on the group.
			if (groups.indexOf(selectedGroup) != groups.size() - 1)
			{
				established = false;
			}
			else
			{
				established = true;
			}
		}
		else
		{
			selectedAccount = (Account)selection;
			// Clears any resource chosen earlier; onCommand() sets a new one if the menu is shown.
			selectedAccount.setResource(null);
		}
		// A resource menu is offered only for actions other than 3 and 4 on an account with
		// presence 2, when the setting asks for it.
		if ((pendingAction == 4) || (selectedGroup != null) || 
				(!MainApp.getSettings().chooseResource))
		{
			performAction();
			return;
		}
		if (pendingAction == 3) 
		{
			performAction();
			return;
		}
		if (selectedAccount.presence != 2)
		{
			performAction();
			return;
		}
		resourceSessions = null;
		Vector resources = selectedAccount.getResources();
		int size = resources.size();
		if (size > 0)
		{
			resourceSessions = new Vector();
			for (int i = 0; i < size; i++)
			{
				ChatSession session = (ChatSession)resources.elementAt(i);
				// Candidates are resources in state 2 with presence mode 0 or 1.
				if ((session.state == 2) && 
					((session.presenceMode == 0) || (session.presenceMode == 1)) && 
					(
						(pendingAction != 3) || (session.hasFeature(Capability.FEATURE_VOICE)) || 
						(session.hasFeature(Capability.FEATURE_VOIP))
					)) 
				{
					resourceSessions.addElement(session);
				}
			}
			// With one candidate or none the action runs without a menu and with no resource set.
			if (resourceSessions.size() <= 1)
			{
				performAction();
				return;
			}
			int count = resourceSessions.size();
			Account account = selectedAccount;
			MessageItem[] items = new MessageItem[count];
			for (int i = 0; i < count; i++)
			{
				ChatSession session = (ChatSession)resourceSessions.elementAt(i);
				// Menu text and icon follow the resource's features: mobile first, then PC or
				// desktop, which show the resource name, then web or browser. Item ids 25 + i map
				// back in onCommand().
				if ((!session.hasFeature(Capability.FEATURE_MOBILE)) && 
					(!session.hasFeature(Capability.FEATURE_MOBILE_CLIENT)))
				{
					if ((!session.hasFeature(Capability.FEATURE_PC)) && 
						(!session.hasFeature(Capability.FEATURE_DESKTOP)))
					{
						if ((session.hasFeature(Capability.FEATURE_WEB)) || 
							(session.hasFeature(Capability.FEATURE_BROWSER)))
						{
							items[i] = new MessageItem(25 + i, 
								new StringBuffer().append(MainApp.getText(Strings.RESOURCE_LABEL)).append(": ").append(
									MainApp.getText(Strings.RESOURCE_WEB)).toString(), 
									Nimbuzz.loadImage("/resourceweb.png"), true, false);
						}
					}
					else
					{
						items[i] = new MessageItem(25 + i, 
							new StringBuffer().append(MainApp.getText(Strings.RESOURCE_LABEL)).append(": ").append(
								session.resource).toString(), 
								Nimbuzz.loadImage("/resourcepc.png"), true, false);
					}
				}
				else
				{
					items[i] = new MessageItem(25 + i, 
						new StringBuffer().append(MainApp.getText(Strings.RESOURCE_LABEL)).append(": ").append(
							MainApp.getText(Strings.RESOURCE_MOBILE)).toString(), 
							Nimbuzz.loadImage("/resourcemobile.png"), true, false);
				}
			}
			controller.showCommandMenu(CommandMenu.create(items, this, controller.getCurrentScreen(), 
					MainApp.getText(Strings.SELECT_RESOURCE, account.name)));
		}
		else 
		{
			performAction();
		}
	}

	/**
	 * Handles iq stanzas for the call and room flows; other nodes are ignored. Type 4 takes the
	 * error branch.
	 */
	public void onNodeAction(XmlNode node, int type)
	{
		if ((node instanceof IqStanza))
		{
			IqStanza iq = (IqStanza)node;
			if (type != 4)
			{
				if (IqParser.isCallNode(iq))
				{
					// Call details go into the fields onDialogConfirmed() reads: status holds the call URL,
					// sessionId the iq id, address the caller id, birthDay the call type and
					// pending the conference flag.
					phoneNumber = IqParser.getPhoneNumber(iq);
					String action = IqParser.getCallAction(iq);
					// A number in the answer means the phone may place the call: the details are
					// stored, then the user is prompted, or with skipCallPrompt the number is
					// dialled at once. If the platform cannot place calls nothing is shown.
					if ((phoneNumber != null) && (phoneNumber.length() > 0))
					{
						phoneCallReady = true;
						status = IqParser.getCallUrl(iq);
						resource = IqParser.getCallResource(iq);
						sessionId = iq.getAttribute("id");
						address = IqParser.getCallerId(iq);
						birthDay = IqParser.getCallType(iq);
						pending = IqParser.isConference(iq);
						if (Nimbuzz.canPlaceCalls()) 
						{
							if (!IqParser.isCallUnsupported(iq))
							{
								if (MainApp.getSettings().skipCallPrompt)
								{
									dialPhone();
									return;
								}
								Account caller = null;
								// The prompt's caller is null for a group call, an account built
								// from the caller id in state 6, and currentAccount otherwise.
								if (!groupCall)
								{
									if (state == 6)
									{
										caller = new Account(address, null, null, null, 0, null);
									}
									else
									{
										caller = currentAccount;
									}
								}
								// Conference calls get prompt 37 and others 36; onDialogConfirmed() and
								// onDialogCancelled() treat both the same way.
								if (pending)
								{
									controller.showInfo(37, caller, MainApp.getText(Strings.CALL_NUMBER, phoneNumber), this);
									return;
								}
								controller.showInfo(36, caller, MainApp.getText(Strings.CALL_NUMBER, phoneNumber), this);
								return;
							}
							// Prompt 7 is the not-supported notice; with phoneCallReady set,
							// cancelling it in state 5 or 6 dials the number and confirming asks
							// the server to place the call.
							controller.showInfo(7, null, MainApp.getText(Strings.CALL_NOT_SUPPORTED), this);
							return;
						}
					}
					else if (action != null)
					{
						// Without a number, the action attribute tells a refused call from an
						// accepted one; an accepted call shows a notice only when the answer
						// carries one.
						if ((action.equals("reject")) || (action.equals("cancel")))
						{
							controller.showInfo(3, null, MainApp.getText(Strings.CALL_DECLINED, currentAccount.name), this);
							return;
						}
						if ((action.equals("accept")) && (IqParser.hasCallNotice(iq)))
						{
							controller.showInfo(3, null, MainApp.getText(Strings.CALL_ACCEPTED), this);
							return;
						}
					}
				}
				else if (IqParser.isGroupCreated(iq))
				{
					// The members' user ids are collected from currentGroup, the new room's chat
					// opens, and the invitation goes out for pendingGroup's id.
					Vector members = MessageItem.filterItems(currentGroup.getMembers(), true, null, true);
					int size = members.size();
					String[] ids = new String[size];
					for (int i = 0; i < size; i++)
					{
						ids[i] = ((Account)members.elementAt(i)).userId;
					}
					controller.openChatAndShow(pendingGroup);
					controller.restoreScreen();
					controller.getActiveCapability().inviteToRoom(pendingGroup.id, ids);
				}
			}
			else
			{
				// Specific texts exist only for the listed error type and code pairs in states 6
				// and 5; other states use the server's text, and a missing text falls back to a
				// generic failure alert.
				String message = null;
				if (state == 6)
				{
					if ((IqParser.getErrorType(iq) == 1) && (IqParser.getErrorCode(iq) == 11))
					{
						message = MainApp.getText(Strings.CALL_ERROR_1_11);
					}
					else if ((IqParser.getErrorType(iq) == 3) && (IqParser.getErrorCode(iq) == 12))
					{
						message = MainApp.getText(Strings.CALL_ERROR_3_12);
					}
				}
				else if (state == 5)
				{
					if ((IqParser.getErrorType(iq) == 3) && (IqParser.getErrorCode(iq) == 12))
					{
						message = MainApp.getText(Strings.REQUEST_ERROR_3_12);
					}
				}
				else
				{
					message = IqParser.getErrorText(iq);
				}
				if (message == null)
				{
					controller.showAlert(MainApp.getText(Strings.REQUEST_FAILED), true, false);
					return;
				}
				controller.showAlert(message, true, false);
			}
		}
	}

	/**
	 * Sends the typed text according to state: 1 a text message to currentAccount, 2 a message to
	 * every member of currentGroup, 3 a first chat message. Empty or cancelled input only returns
	 * to the canvas.
	 */
	public void onTextEntered(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (state != 1)
			{
				if (state == 2)
				{
					AccountList group = currentGroup;
					Vector members = group.getMembers();
					String id = "group";
					String title;
					// The log title is the room prefix and name for a recent room, the member's
					// name and id for a one-member group, otherwise the group label; the id stays
					// "group" except in the one-member case.
					if (controller.getRecentRooms() != null && controller.getRecentRooms().findByName(group.name) != null)
					{
						title = new StringBuffer().append(MainApp.getText(Strings.ROOM_PREFIX)).append(" ").append(group.name).toString();
					}
					else if (members.size() == 1)
					{
						Account member = (Account)members.elementAt(0);
						title = member.name;
						id = member.userId;
					}
					else
					{
						title = MainApp.getText(Strings.GROUP_LABEL);
					}
					MessageStore.addLogEntry(2, new MessageItem(0, id, title, null, true), text);
					String[] recipients = new String[members.size()];
					for (int i = 0; i < recipients.length; i++)
					{
						recipients[i] = ((Account)members.elementAt(i)).getFullJid();
					}
					controller.getActiveCapability().sendGroupMessage(recipients, text);
					controller.showInfo(3, null, MainApp.getText(Strings.MESSAGE_SENT), this);
				}
				else if (state == 3)
				{
					Account account = currentAccount;
					controller.openChatAndShow(account);
					controller.getChatScreen().showOwnMessage(text);
					controller.getActiveCapability().sendMessage(account, text, 11, true);
				}
			}
			else
			{
				Account account = currentAccount;
				MessageStore.addLogEntry(2, new MessageItem(0, account.userId, account.name, null, true), text);
				controller.getActiveCapability().sendText(account.getFullJid(), text);
				controller.showInfo(3, null, MainApp.getText(Strings.MESSAGE_SENT), this);
			}
		}
		// Reached for every input, sent or not.
		controller.showCanvas();
	}
}
