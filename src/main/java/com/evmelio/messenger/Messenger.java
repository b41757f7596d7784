/*
 * Keeps the app's shared messaging state in one instance: device settings, a credit reading, and
 * the inbox, outbox and sent message lists. Save writes all of it as XML to the private file
 * data.xml on a background thread, and Load reads that file back on the calling thread through the
 * nested SAX handler. The handler overwrites the settings and appends the parsed messages to the
 * existing lists without clearing them. Other threads may change the lists at any time, so each
 * reader here walks a copy.
 */
package com.evmelio.messenger;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class Messenger {
    private static final String TAG = "Messenger";
    
    /**
     * Created on the first getMessenger call and shared by every caller afterwards.
     */
    private static Messenger mInstance = null;

    protected Messenger(){}

    /**
     * Returns the single shared instance, so every screen reads and changes the same lists and
     * settings.
     */
    public static Messenger getMessenger(){
       if(mInstance == null){
          synchronized(Messenger.class){
             mInstance = new Messenger();
          }
       }    
       return mInstance; 
    }
    
    public enum FolderType {INBOX, OUTBOX, SENT};

    public enum yb3mode {HOTSPOT, STAND_ALONE};
    /**
     * Null until it is set or loaded; Save writes it only when it holds one of the two modes.
     */
    public yb3mode Mode;
    
    public String DeviceName;
    
    public String Keyword;
    
    public String Password;

    public String mDeviceVersion;
    
    /**
     * The list references are final so they can be handed out freely; only their contents change.
     */
    public final ArrayList<YBMessage> Inbox = new ArrayList<YBMessage>();
    public final ArrayList<YBMessage> Sent = new ArrayList<YBMessage>();
    public final ArrayList<YBMessage> Outbox = new ArrayList<YBMessage>();
    
    /**
     * False means no credit figure is known; UpdateCredit and the parser are the two places that
     * set it.
     */
    public boolean CreditStatus = false;
    public int Credit = 0;
    public long CreditStatusDateTime = 0;
    
    public boolean SendMode = false;
    
    public Comms mYBConnection;
    
    /**
     * Picks the list for the folder and returns the first message whose ID matches, ignoring case.
     * It returns null when nothing matches or when Folder is null, since no list is chosen then.
     */
    public YBMessage findMessageForID(FolderType Folder, String ID) {
        ArrayList<YBMessage> Messages = null;
        if (Folder == FolderType.INBOX) Messages = Inbox;
        if (Folder == FolderType.OUTBOX) Messages = Outbox;
        if (Folder == FolderType.SENT) Messages = Sent;
        
        if (Messages != null) {
        	// Scans a copy, so additions or removals on the real list during the scan don't break
        	// the loop.
        	for (YBMessage m : (ArrayList<YBMessage>) Messages.clone()) {
        		if (m.ID.equalsIgnoreCase(ID)) return m;
			}
        }
        
        return null;
    }
    
    
    /**
     * 65535 is taken as "no credit figure": status false and credit 0. Any other value is stored
     * as is, so UpdateCredit(12) gives CreditStatus true and Credit 12. Both branches stamp the
     * time of the call in milliseconds.
     */
    public void UpdateCredit(int CreditValue) {
    	if (CreditValue == 65535) {
    		CreditStatus = false;
    		Credit = 0;
    		CreditStatusDateTime = Calendar.getInstance().getTimeInMillis();
    	} else {
    		CreditStatus = true;
    		Credit = CreditValue;
    		CreditStatusDateTime = Calendar.getInstance().getTimeInMillis();
    	}
    }
    
    /**
     * Only Inbox is counted. For example, three inbox messages with statuses UNREAD, READ, UNREAD
     * give 2.
     */
    public int CountUnreadMessages() {
    	int x = 0;
    	for (YBMessage m : (ArrayList<YBMessage>) Inbox.clone()) {
    		if (m.Status == YBMessage.MessageStatus.UNREAD) x++;
    	}
    	return x;
    }
    
    /**
     * Returns as soon as the writer thread starts, so the file may not be complete yet when this
     * call returns. MODE_PRIVATE replaces any earlier data.xml. Any error is only logged. The
     * layout is a messenger root with settings attributes, then three folder elements in the order
     * INBOX, OUTBOX, SENT.
     */
    public void Save(Context context){
       Thread thread = new Thread(new Runnable(){
           @Override
           public void run() {
              XmlSerializer serializer = Xml.newSerializer();
              
              // try-with-resources closes the stream even when serialising throws partway through.
              try (FileOutputStream out = context.openFileOutput("data.xml", Context.MODE_PRIVATE)) {
                  serializer.setOutput(out, "UTF-8");
                  serializer.startDocument("UTF-8", true);
                  serializer.startTag("", "messenger");
                  //ATTRIBS
                  if ((Mode == yb3mode.HOTSPOT) || (Mode == yb3mode.STAND_ALONE))
                	  serializer.attribute("", "mode", Mode.name());                  
                                    
                  // Null settings are left out; on load, the matching field keeps whatever value
                  // it already has.
                  if (Keyword != null) serializer.attribute("", "keyword", Keyword);
                  if (Password != null) serializer.attribute("", "password", Password);
                  if (DeviceName != null) serializer.attribute("", "devicename", DeviceName);
                  

                  // The three credit attributes are always written because the parser reads them
                  // without a null check.
                  serializer.attribute("", "credit", Integer.toString(Credit));
                  serializer.attribute("", "creditstatus", Boolean.toString(CreditStatus));
                  serializer.attribute("", "creditstatusdatetime", Long.toString(CreditStatusDateTime));
                  
                  //INBOX
                  serializer.startTag("", "folder");
                  serializer.attribute("", "name", FolderType.INBOX.name());
                  // The count is informational; the parser ignores it and adds whatever m elements
                  // it finds.
                  serializer.attribute("", "count", Integer.toString(Inbox.size()));
                  // Inbox messages carry From but no recipients or flags. The parser reads the
                  // absent flags as false.
                  // Each folder is written from a copy, since other threads add and remove messages
                  // while this one writes.
                  for (YBMessage m : (ArrayList<YBMessage>) Inbox.clone()) {
                	  serializer.startTag("", "m");
                	  serializer.attribute("", "ID", m.ID);
                	  serializer.attribute("", "DateTime", Long.toString(m.DateTime));
                	  serializer.attribute("", "Direction", m.Direction.name());
                	  serializer.attribute("", "From", m.From);
                	  serializer.attribute("", "Status", m.Status.name());
                	  //Text
                	  serializer.text(m.Text);
                	  serializer.endTag("", "m");
                  }
                  serializer.endTag("", "folder");

                  //OUTBOX
                  serializer.startTag("", "folder");
                  serializer.attribute("", "name", FolderType.OUTBOX.name());
                  serializer.attribute("", "count", Integer.toString(Outbox.size()));
                  // Outbox and sent messages get flags and recipients but no From attribute, so
                  // they load with a null From.
                  for (YBMessage m : (ArrayList<YBMessage>) Outbox.clone()) {
                	  serializer.startTag("", "m");
                	  serializer.attribute("", "ID", m.ID);
                	  serializer.attribute("", "DateTime", Long.toString(m.DateTime));
                	  serializer.attribute("", "Direction", m.Direction.name());
                	  serializer.attribute("", "Status", m.Status.name());
                	  serializer.attribute("", "Twitter", Boolean.toString(m.Twitter));
                	  serializer.attribute("", "Facebook", Boolean.toString(m.Facebook));
                	  serializer.attribute("", "MyGroup", Boolean.toString(m.MyGroup));
                	  serializer.attribute("", "YBlog", Boolean.toString(m.YBlog));
                	  //RECIPIENTS
                	  for (String r : m.Recipients) {
	                	  serializer.startTag("", "recipient");
	                	  serializer.attribute("", "recipient", r);
	                	  serializer.endTag("", "recipient");
                	  }
                	  //Text
                	  serializer.text(m.Text);
                	  serializer.endTag("", "m");
                  }
                  serializer.endTag("", "folder");
                  
                  //SENT
                  serializer.startTag("", "folder");
                  serializer.attribute("", "name", FolderType.SENT.name());
                  serializer.attribute("", "count", Integer.toString(Sent.size()));
                  for (YBMessage m : (ArrayList<YBMessage>) Sent.clone()) {
                	  serializer.startTag("", "m");
                	  serializer.attribute("", "ID", m.ID);
                	  serializer.attribute("", "DateTime", Long.toString(m.DateTime));
                	  serializer.attribute("", "Direction", m.Direction.name());
                	  serializer.attribute("", "Status", m.Status.name());
                	  serializer.attribute("", "Twitter", Boolean.toString(m.Twitter));
                	  serializer.attribute("", "Facebook", Boolean.toString(m.Facebook));
                	  serializer.attribute("", "MyGroup", Boolean.toString(m.MyGroup));
                	  serializer.attribute("", "YBlog", Boolean.toString(m.YBlog));
                	  //RECIPIENTS
                	  for (String r : m.Recipients) {
	                	  serializer.startTag("", "recipient");
	                	  serializer.attribute("", "recipient", r);
	                	  serializer.endTag("", "recipient");
                	  }                	  
                	  //Text
                	  serializer.text(m.Text);
                	  serializer.endTag("", "m");
                  }
                  serializer.endTag("", "folder");
                  
                  serializer.endTag("", "messenger");
                  serializer.endDocument();
              } catch (Exception e) {
                  Log.d(TAG, e.toString());
              }
           }
       });

       thread.start();
    }

    /**
     * Runs the parse on the calling thread. Messages already in the lists stay there, so loading
     * into non-empty lists adds the file's messages a second time.
     */
    public void Load(Context context){
        Log.d(TAG, "Loading");
    	new MessengerParser().Execute(context);
        Log.d(TAG, "Loaded");
    	
    }
    
    /**
     * SAX handler that writes straight into the enclosing Messenger's fields. m is the message
     * being read, mFolder the folder it belongs to, and TempString collects its text. It must be
     * started through Execute, which creates TempString before parsing.
     */
    public class MessengerParser extends DefaultHandler {
    	private YBMessage m;
    	private FolderType mFolder;
    	/**
    	 * Text is collected only while this is true and a message is open. It is cleared at the
    	 * end of each m element.
    	 */
    	private boolean inTag = false;
    	private StringBuilder TempString;
    	
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            Log.d(TAG,"startElement " + localName);
            // A missing credit attribute makes the number parse throw. That stops the whole load,
            // and Execute only logs it.
            if (localName.equals("messenger")) {

            	// valueOf throws for a name that isn't a yb3mode constant, which also ends the
            	// parse.
            	if (attributes.getValue("mode") != null) Mode = yb3mode.valueOf(attributes.getValue("mode"));
            	if (attributes.getValue("devicename") != null) DeviceName = attributes.getValue("devicename");
            	if (attributes.getValue("keyword") != null) Keyword = attributes.getValue("keyword");
            	if (attributes.getValue("password") != null) Password = attributes.getValue("password");
                  
                Credit = Integer.parseInt(attributes.getValue("credit"));
                CreditStatus = Boolean.parseBoolean(attributes.getValue("creditstatus"));
                CreditStatusDateTime = Long.parseLong(attributes.getValue("creditstatusdatetime"));
                inTag = true;
            }
            
            // Adds to the message currently open. That relies on recipient elements sitting inside
            // an m element.
            if (localName.equals("recipient")) {
            	m.Recipients.add(attributes.getValue("recipient"));
            }                        
            
            if (localName.equals("folder")) {
            	mFolder = FolderType.valueOf(attributes.getValue("name"));
            	Log.d(TAG,"Folder: " + mFolder);
            }
            
            // Absent attributes fall through safely for the flags: a missing flag parses as false.
            // A missing From stays null.
            if (localName.equals("m")) {
            	Log.d(TAG,"Message:");
            	m = new YBMessage();
            	m.ID = attributes.getValue("ID");
            	m.DateTime = Long.parseLong(attributes.getValue("DateTime"));
            	m.Direction = YBMessage.MessageDirection.valueOf(attributes.getValue("Direction"));
            	m.From = attributes.getValue("From");
            	m.Status = YBMessage.MessageStatus.valueOf(attributes.getValue("Status"));
            	m.Twitter = Boolean.parseBoolean(attributes.getValue("Twitter"));
            	m.Facebook = Boolean.parseBoolean(attributes.getValue("Facebook"));
            	m.MyGroup = Boolean.parseBoolean(attributes.getValue("MyGroup"));
            	m.YBlog = Boolean.parseBoolean(attributes.getValue("YBlog"));
            	
              	// Clears text left from outside a message before this message's characters arrive.
              	TempString.setLength(0);            	
                inTag = true;
            }            
        }
        

        /**
         * SAX may deliver one text run in several chunks, so chunks are appended rather than
         * assigned.
         */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            Log.d(TAG,"characters ");
            if (m != null) {
	            if (inTag) {
	            	TempString.append(ch, start, length);
	            }
	        }
 

        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            Log.d(TAG,"endElement " + localName);
            
            // The finished message goes to the list of the folder being read. With no current
            // folder it is dropped.
            if (localName.equals("m")) {
            	m.Text = TempString.toString();
            
	            if (mFolder == FolderType.INBOX) {
	            	Log.d(TAG, m.toString());
	            	Inbox.add(m);
	            }
	            if (mFolder == FolderType.SENT) {
	            	Log.d(TAG, m.toString());
	            	Sent.add(m);
	            }
	            if (mFolder == FolderType.OUTBOX) {
	            	Log.d(TAG, m.toString());
	            	Outbox.add(m);
	            }
	            // Clearing m stops characters between messages from being gathered into the next
	            // one.
	            m = null;
            	TempString.setLength(0);
            	inTag = false;
            }            
            
            if (localName.equals("folder")) {
            	// Messages that appear outside any folder element are not added to a list.
            	mFolder = null;
            }
            
            
     
        }
        
        /**
         * Any failure is logged and ignored, including a missing data.xml on first run. Whatever
         * was parsed before the failure stays in place.
         */
        public void Execute(Context context) {

            try {
            	TempString = new StringBuilder();

                SAXParserFactory spf = SAXParserFactory.newInstance();
                // The handler matches on localName, which only a namespace-aware parser fills.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xr.setContentHandler(this);
                xr.parse(new InputSource(context.openFileInput("data.xml")));
             
            } catch (Exception e) {
                Log.d(TAG,e.toString());
            }
        }

    }    
}
