/*
 * Bridges the application's VoIP and chat interfaces to a native SIP library through JNI, exposed
 * as a lazily created singleton. startup initializes the native stack and records the settings;
 * init, which requires a completed startup, fetches the chat service and event handler and
 * registers this object as the native chat listener. Outgoing calls and chat messages pass from
 * public methods to native methods, several of them only on the pad OS. Incoming messages and
 * presence changes arrive as native callbacks that are handed to the chat event handler on new
 * threads. A map records open chat sessions so each is created once and destroyed on close.
 */
package com.pelnono.platform.SIP;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatEventHandler;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatProvider;
import com.pelnono.platform.chat.ChatRoomProvider;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.voip.ProviderSettings;
import com.pelnono.platform.voip.VoipCallListener;
import com.pelnono.platform.voip.VoipChatListener;
import com.pelnono.platform.voip.VoipProvider;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SIPStack implements VoipProvider, ChatProvider, VoipChatListener
{
   static Log log = LogFactory.getLog("com.pelnono.platform.SIP");
   /**
    * Single instance, created on the first getSIPStack call.
    */
   static SIPStack stack = null;

   private boolean inited = false;
   private ChatEventHandler eventHandler = null;
   private ChatService chatService = null;
   private static final ChatServiceType TYPE = ChatServiceType.SIP;
   /**
    * Keys are names with an open native chat session; the value is the same string, so the map
    * works as a set.
    */
   private HashMap chatSessionMap = new HashMap();
   private ProviderSettings providerSettings = null;


   private SIPStack()
   {
	  // The sip library is loaded only on the pad OS and only when the system property voip equals
	  // true ignoring case, e.g. -Dvoip=TRUE; otherwise every native method below fails with
	  // UnsatisfiedLinkError.
	  if(Env.isPadOS())
	  {
		  String voipString = System.getProperty("voip");
		  if(voipString != null && voipString.equalsIgnoreCase("true"))
		  {
			System.loadLibrary("sip");
		  }
	  }
   }

   public static SIPStack getSIPStack()
   {
      if (stack == null) 
      {
         stack = new SIPStack();
      }
      return stack;
   }

   public void startup(ProviderSettings settings) throws Exception
   {
      // Any nonzero result from the native init counts as failure; settings and the inited flag
      // are stored only on success, so isRunning stays false after an error.
      if (InitStack(settings) != 0) {
         throw new Exception("Error initializing SIP stack");
      }
      providerSettings = settings;
      inited = true;
   }

   public void shutdown()
   {
      // The native result is ignored, and the settings and flag are cleared whatever it returns.
      UninitStack();
      providerSettings = null;
      inited = false;
   }

   //VoipProviders
   public int placeCall(String szSipUrl)
   {
      // Off the pad OS no call is placed and 0 is returned.
      if (Env.isPadOS())
      {
    	  return PlaceCall(szSipUrl);
    	  
      }
      return 0;
   }

   public int placeVideoCall(String szSipUrl)
   {
      if (Env.isPadOS())
      {
         return PlaceVideoCall(szSipUrl);
      }
      return 0;
   }

   public void answerCall(int callId)
   {
      // Unlike placeCall, this and the listener, playback, buddy and chat methods below reach
      // native code without the pad-OS check.
      AnswerCall(callId);
   }

   public void shutdownCall(int callId)
   {
      if (Env.isPadOS())
      {
         ShutdownCall(callId);      
      }
   }

   public void DTMF(String toneID) 
   {
      if (Env.isPadOS()) 
      {
         DTMF_Impl(toneID);
      }
   }

   public void addCallListener(VoipCallListener listener) 
   {
      AddCallListener(listener);      
   }

   public void playFile(String fileName) 
   {
      PlayFile(fileName);
   }

   public void addBuddy(String sipAddress, String group) throws IOException {
     log.info("calling addBuddy for:" + sipAddress);
      AddBuddy(sipAddress);
   }

   public void removeBuddy(String sipURL) {
      log.info("calling removeBuddy for sipURL:" + sipURL);
      RemoveBuddy(sipURL);
   }

   public void sendMessage(String username, String message, boolean autoMessage) throws IOException {
      // The first message to a name opens a native session and records it; later messages reuse it
      // until close removes the entry, so the same string must be used here as username and in
      // close as displayName.
      if (chatSessionMap.get(username) == null) {
         log.info("calling CreateChatSession for:" + username);
         CreateChatSession(username);
         chatSessionMap.put(username, username);
      }
      log.info("calling SendChatMessage for:" + username + " message:" + message);
      SendChatMessage(username, message);
   }
   /**
    * This callback method is called from the JNI layer when an incoming chat message is received.
    * The display name and user name are stripped of enclosing angle brackets and the message is
    * passed to the chat event handler on a new thread.
    * @param fromDisplayName
    * @param fromUserName
    * @param message
    */
   public void messageReceived(final String fromDisplayName, final String fromUserName, final String message) {
      log.info("incoming chat message received from displayName:" + fromDisplayName + " userName:" + fromUserName);
      // A new thread per message lets the native callback return at once; eventHandler is set only
      // by init, so a message arriving before init throws NullPointerException on that thread.
      Thread t = new Thread()
      {
         public void run()
         {
            // Both names are trimmed before cleanName, so leading spaces cannot hide a leading
            // '<'.
            eventHandler.processIncoming(TYPE, null, cleanName(fromDisplayName.trim()), cleanName(fromUserName.trim()), message, false);
         }
      };
      t.start();
   }
   /**
    * When the string starts with '<' the first and last characters are dropped without checking
    * the last one: '<sip:a@b>' becomes 'sip:a@b'. A lone '<' throws
    * StringIndexOutOfBoundsException, and an empty string is returned unchanged.
    */
   private String cleanName(String theString) {
	  String result = null;
	  //this does nothing for "" symbols but removes < and >
	  if (theString.startsWith("<")) {
		 result = theString.substring(1, theString.length()-1);
	  } else {
		 result = theString;
	  }
	  return result;
   }


   /**
    * This is a callback method called from the JNI layer whenever
    * the state changes for a SIP buddy. If the buddy is not online yet, it is marked
    * online and available and the chat event handler is notified.
    * @param username  The username of the buddy, possibly enclosed in angle brackets
    * @param type the presence event type
    */
   //VoipChatListeners
   public void  presenceChange(final String username, int type) {
      log.debug("got presenceChange event for username="+username+" eventType="+type);
      Thread t = new Thread()
      {
         public void run()
         {
            // The id built here appears only in the error message; the lookup itself uses the
            // cleaned name.
            String buddyId = BuddyInfo.makeBuddyId(ChatServiceType.SIP, cleanName(username));      
            BuddyInfo buddyInfo = ChatManager.getInstance().findBuddy(ChatServiceType.SIP, cleanName(username));
            if (buddyInfo == null) 
            {
               log.error("ChatService couldn't find buddyId=" + buddyId);
               return;
            }
            // Only the offline-to-online transition changes state and notifies; events for an
            // already online buddy do nothing, and the type argument is used only in the log line.
            if (!buddyInfo.isOnline(TYPE)) 
            {
               buddyInfo.setOnline(TYPE, true);
               buddyInfo.setAvailable(TYPE, true);
               eventHandler.notifyBuddyOnline(TYPE, buddyInfo, true);
            }
         }
      };
      t.start();         
   }

   /**
    * This method closes the chatsession for the given displayName
    * @param displayName
    */
   public void close(final String displayName) {
      // Only sessions opened by sendMessage are destroyed; an unknown name is ignored.
      if (chatSessionMap.get(displayName) != null) {
         log.info("calling DestroyChatSession for:" + displayName);
         DestroyChatSession(displayName);
         chatSessionMap.remove(displayName);
      }
   }

   public void setAway(String message) throws IOException
   {
      //not implemented yet.
   }


   public ChatRoomProvider getChatRoomProvider()
   {
      //not implemented yet
      return null;
   }

   /**
    * On the pad OS this reads providerSettings, which is null before startup and after shutdown,
    * so calling it then throws NullPointerException; elsewhere it returns unknown.
    */
   public String getDisplayname()
   {
      if (Env.isPadOS())
      {
         return providerSettings.getUsername();
      }
      return "unknown";
   }

   public String getUsername()
   {
      if (Env.isPadOS())
      {
         return providerSettings.getUsername();
      }
      return "unknown";
   }

   public void init(String username, String password, String portNumber) throws IOException 
   {
      // startup must have succeeded first; the username, password and port arguments are not used.
      if (!inited) 
      {
         throw new IOException("The SIP Stack is not yet initalized");
      }

      chatService = ChatManager.getService();
      eventHandler = ChatManager.getEventHandler();
      // Registers this object with the native layer as the chat listener that receives
      // messageReceived and presenceChange, then reports sign-on success to the handler.
      AddChatListener(this);
      eventHandler.notifySignonOK(TYPE);
   }

   public boolean isChatRoomSupported()
   {
      //not implemented yet
      return false;
   }

   public boolean isRunning()
   {
      // Reflects startup and shutdown only, not whether init has run.
      return inited;
   }


   /**
    * Native entry points in the sip library; each needs that library to have been loaded by the
    * constructor.
    */
   public native int InitStack(ProviderSettings settings);
   public native int UninitStack();
   public native int PlaceCall(String sipUrl);
   public native int PlaceVideoCall(String sipUrl);
   public native void AnswerCall(int callId);
   public native void ShutdownCall(int callId);
   public native void DTMF_Impl(String toneID);
   public native void AddCallListener(VoipCallListener listener);
   public native void PlayFile(String fileName);
   public native void AddChatListener(VoipChatListener listener);
   public native void AddBuddy(String sipAddress);
   public native void RemoveBuddy(String sipURL);
   public native void CreateChatSession(String displayName);
   public native void DestroyChatSession(String displayName);
   public native void SendChatMessage(String displayName,String message);	
}
