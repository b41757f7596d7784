/*
 * Runs a framed binary protocol over a Bluetooth socket on its own thread. The constructor opens
 * the socket streams, and run() then sets the device mode, starts a 30-second message poll,
 * replays the outbox and sends a status request before it loops reading frames. The tx methods
 * build outgoing frames, and the rx methods handle incoming ones and update the Outbox, Sent and
 * Inbox lists, the credit and the device version on the shared Messenger. Results reach the UI as
 * int codes posted through NotificationHandler. cancel() closes the streams, which ends the read
 * loop.
 */
package com.evmelio.messenger;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evmelio.messenger.Messenger.yb3mode;
import com.evmelio.messenger.YBMessage.MessageDirection;
import com.evmelio.messenger.YBMessage.MessageStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Comms extends Thread {
	private final static String TAG = "COMMS";

	/**
	 * Closed by cancel(); closing it or its streams makes the blocking read in run() throw, which
	 * ends the loop.
	 */
	private BluetoothSocket mSocket;
    private InputStream mInStream;   
    private OutputStream mOutStream;
    
    /**
     * Set only when both socket streams opened in the constructor; cleared on any read-loop exit
     * or cancel().
     */
    public boolean isConnected;		// Bluetooth Connected or Not
    /**
     * Set last in the constructor, after the stream setup either succeeded or failed, so another
     * thread can poll it to know construction has finished.
     */
    public boolean isDone;			// Constructor Completed or Not
    /**
     * Guards hRequestMessagesRemote so that only one request sequence is pending; a second call
     * while it is set gets REQUESTING_MESSAGES instead.
     */
    public boolean isRequesting = false;

	private Messenger msg;
	
	/**
	 * Created in run(), not in the constructor, so it is null until the thread starts; both exits
	 * from the read loop cancel it.
	 */
	public Timer PeriodicMessageCheckTimer;
	
	/**
	 * When true, run() replays every Outbox message through hSendMessage shortly after connecting.
	 */
	public boolean ShouldSendOutbox;
	
	// Notifications
	public Handler NotificationHandler;
    /**
     * Codes carried in Message.arg1 by SendNotification; the receiving Handler switches on these
     * values.
     */
    public static class Notifications {
    	public static final int NO_MORE_MESSAGES = 0;
    	public static final int ALL_MESSAGES = 1;
    	public static final int REQUESTING_MESSAGES = 2;
    	public static final int NOTIFY_UI = 3;
    	public static final int COMMS_CLOSED = 4;
    	public static final int UPDATE_STATUS = 5;
    	public static final int INVALID_LOGIN = 6;
    }
    
    // Mode 
    public Messenger.yb3mode Mode;
    public String Keyword;
    
	// Message Types
	private static final int MESSAGECONFIRMATION = 128;     // [0x80]
	private static final int MESSAGENOTEXT = 129;           // [0x81]
	private static final int MESSAGETEXTIN = 130;           // [0x82]
	private static final int MESSAGESTATUS = 131; 	        // [0x83]
    
    // CONSTRUCTORS
    public Comms(BluetoothSocket socket, Boolean SendOutbox){
    	// Stored here but read only in run(), so the choice is fixed once the connection is built.
    	ShouldSendOutbox = SendOutbox;
    	
    	isRequesting = false;	// Get Messages
    	SendMessage("Initialising Comms");
    	
    	msg = Messenger.getMessenger();
        this.isDone = false;
        this.isConnected = false;
        mSocket = socket;
        try {
        	SendMessage("Opening Input Stream");
        	// If either stream fails to open, the catch leaves isConnected false; the thread can
        	// still be started, but its first read will fail.
        	mInStream = socket.getInputStream();  
			SendMessage("Opening Output Stream");
			mOutStream = socket.getOutputStream();
			SendMessage("Streams Open");
			this.isConnected = true;
		} catch (IOException e) {
			this.isConnected = false;
			SendMessage("Error Opening Streams");
			e.printStackTrace();
		}
        this.isDone = true;
    }

	/**
	 * Steps run in order: the mode frame, then the poll timer (first tick at 0 ms), then the
	 * outbox replay thread, then the status request, then the blocking read loop. COMMS_CLOSED is
	 * posted when the loop ends.
	 */
	@Override
	public void run(){
    
    	// Initialize
        if(msg.SendMode==true)
        {
        	SendMessage("Setting Mode");
        	hSetMode(msg.Mode);
        	// Cleared so that a later connection does not resend the mode unless SendMode is set
        	// again.
        	msg.SendMode=false;
        }
        
    	// Setup Timers
        PeriodicMessageCheckTimer = new java.util.Timer();
        // The first txRequest fires at once and then every 30 000 ms on the Timer's own thread, so
        // its writes can interleave with writes from other threads on the same output stream.
        PeriodicMessageCheckTimer.schedule( 
            new java.util.TimerTask() {
                @Override
                public void run() {
                    SendMessage("Periodic Message Check");
                    txRequest();
                }
            }, 
            0,
            30000  //milliseconds
        );
        
        
    	
        // Send the offline message
        if(ShouldSendOutbox == true){
        	// The replay works on a clone of Outbox because hSendMessage removes finished messages
        	// from Outbox while this loop is still running.
        	Log.d(TAG, "Offline Message Sending");
        	// Avoid Main Thread
            new Thread(new Runnable() {
        	    public void run() {
        	    	try {
						// hSendMessage returns at once after starting its own thread, so these
						// 2-second sleeps only space out the starts; the sends of different
						// messages can overlap.
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
        	    	if(msg.Outbox.size()>0){
        	    		ArrayList<YBMessage> TempList = (ArrayList<YBMessage>) msg.Outbox.clone();
        	    		for (YBMessage m : TempList){
        	    			Log.d(TAG, "Offline Sending of Message " + m.ID);
        	    			// Message IDs are stored as strings, so they must parse as ints; a
        	    			// non-numeric ID throws and ends this replay thread.
        	    			hSendMessage(Integer.parseInt(m.ID), m.Recipients, m.Facebook, m.Twitter, m.MyGroup, m.YBlog, m.Text);
        	    			try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
        	    		}
        	    	}
        	    }
        	}).start();
        }
        
        // Request the Device Status to ensure we keep the link there
        txRequestStatus();
        
        SendMessage("Input Read Loop Running");
        while(!isInterrupted()) {
        	try {
	        	int sof = 0;
	        	// Bytes other than 1 (SOF) are skipped one at a time, which lets the loop
	        	// resynchronise on the next frame start.
	        	sof = mInStream.read();
	        	
	        	if (sof == 1) {
	            	SendMessage("Incoming Packet Received");
	            	
	            	int lenmsb = mInStream.read();
	            	int lenlsb = mInStream.read();
	            	// The big-endian length counts the 6 MAC bytes, the type byte, the payload and
	            	// the 2 checksum bytes, but not SOF, the length bytes or EOT. For example, a
	            	// length of 13 leaves 13 - 6 - 1 - 2 = 4 payload bytes.
	            	int len = (lenmsb<<8) + lenlsb;
	            	
	            	// The checksum sums every byte from the length bytes through the payload, the
	            	// same range that the tx methods sum.
	            	int check = lenmsb + lenlsb;
	            	
	            	byte[] btMac = new byte[6];
	            	for (int i=0; i<6; i++) {
	            		int b = mInStream.read();
	            		btMac[i]=(byte)b;
	            		check = check + b;
	            	}
	            	len = len - 6;
	            	
	            	int type = mInStream.read();
	            	check = check + type;
	            	len = len -1;
	            	
	            	// Exclude the checksum
	            	len = len - 2;
	            	
	            	// A negative length would make the array allocation throw; skipping here
	            	// leaves the rest of the frame to be consumed byte by byte as non-SOF data.
	            	if (len < 0) {
	            		SendMessage("Invalid Message Length Received - " + len);
	            		Log.d(TAG, "Invalid Message Length Received [" + type + "]- " + len);
	            		continue;
	            	}
	            	
	            	byte[] payload = new byte[len];
	            	for (int i=0; i<len; i++) {
	            		int b = mInStream.read();
	            		payload[i]=(byte)b;
	            		check = check + b;
	            	}
	            	
	            	int checksumhi = mInStream.read();
	            	int checksumlo = mInStream.read();
		            int checksum = (checksumhi<<8) + checksumlo;
		            // Only the low 16 bits are kept, to match the two-byte checksum that the
		            // sender transmits.
		            check = check & 0xffff; 
	            	
		            // Validate
		            if(check == checksum) {
		            	SendMessage("Valid Message Received - Type: " + type);
		            	Log.d(TAG, "Message Received of Type " + type);
	            		// Handlers run on this read thread, so rxNoText and an invalid login in
	            		// rxTextIn block reading while they sleep.
	            		if(type == MESSAGECONFIRMATION) {rxConfirmation(payload);}
	            		if(type == MESSAGENOTEXT) {rxNoText(payload);}
	            		if(type == MESSAGETEXTIN) {rxTextIn(payload);}
	            		if(type == MESSAGESTATUS) {rxStatus(payload);}
		            } else {
		            	SendMessage("Invalid Message Received - " + checksum + " [Expected: " + check + "]");
		            	Log.d(TAG, "Invalid Message Received [" + type + "]- " + checksum + " [Expected: " +  check + "]");
		            }
	            	// The EOT byte is consumed whether or not the checksum matched, which keeps
	            	// the stream aligned for the next SOF.
	            	mInStream.read(); // Eat the EOT
	            }
	        	
        	} catch (Exception e) {
					// Any exception, including the one caused by cancel() closing the stream,
					// lands here. COMMS_CLOSED is posted here and then once more after the loop.
					isConnected = false;
					SendNotification(Notifications.COMMS_CLOSED);
        			SendMessage("Error in Input Read Loop?");
        			Log.d(TAG, e.toString());
        			if(PeriodicMessageCheckTimer!=null){PeriodicMessageCheckTimer.cancel();}
					break;
        	}        	
        } // END INPUT-READ LOOP
        
        if(PeriodicMessageCheckTimer!=null){PeriodicMessageCheckTimer.cancel();}
        
		isConnected = false;
        Log.d(TAG, "Input Loop has gone");
		SendNotification(Notifications.COMMS_CLOSED);
	}
	
	// Stream Writing
	private void write(byte[] bytes) {
	    try {
	    	Log.d(TAG, "Writing " + bytes.length + " bytes");
	    	SendMessage("Writing Bytes");
            mOutStream.write(bytes);
            SendMessage("Bytes Written");
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * The interrupt alone does not unblock read(); closing the input stream and socket is what
	 * forces the read loop out through its exception path.
	 */
	public void cancel() {
		this.interrupt();
		SendMessage("Cancelled");
		isConnected = false;
		// Close the Streams
        SendMessage("Closing Output Stream");
        try {
            if (mOutStream != null) {mOutStream.close();}
        } catch (IOException e) { }
		
        SendMessage("Closing Input Stream");
        try {
            if (mInStream != null) {mInStream.close();}
        } catch (IOException e) { }

		SendMessage("Closing Socket");
        try {
            if (mSocket != null) {mSocket.close();}
        } catch (IOException e) { }
        SendMessage("Closed");
	}
	
	/**
	 * Builds the text "recipients[,f][,t][,g][,b]:text" and sends it in one or more txTextOut
	 * frames on a new thread, waiting 3 s after each part. It then moves every Outbox message
	 * whose PartLog is empty into Sent.
	 */
	public void hSendMessage(final int MessageID, final ArrayList<String> Recipiants, final boolean Facebook, final boolean Twitter, final boolean MyGroup, final boolean YBlog, final String Text){
		new Thread(new Runnable() {
    	    public void run() {
    	    	// Payload for Display
    	    	StringBuilder sb = new StringBuilder();
        		int x;
        		// Recipients
        		for(x=0;x<Recipiants.size();x++){
        			// ':' and ',' act as separators in the payload, so they are replaced with '-'
        			// inside each recipient.
        			sb.append(Recipiants.get(x).replace(":", "-").replace(",", "-").toLowerCase());
        			if(x < Recipiants.size()-1) {sb.append(",");}
        		}
        		// Special Chars
        		if(Facebook){sb.append(",");sb.append("f");}
        		if(Twitter){sb.append(",");sb.append("t");}
        		if(MyGroup){sb.append(",");sb.append("g");}
        		if(YBlog){sb.append(",");sb.append("b");}
       	        sb.append(":");
        		sb.append(Text);
        		
        		// The cost is one credit per started 50 characters of the whole payload; for
        		// example, 120 characters cost ceil(2.4) = 3. It is only deducted locally when
        		// CreditStatus is true.
        		int CreditCost = (int) Math.ceil((double)sb.length()/50);
        		Log.d(TAG, "Current Credits: " + msg.Credit);
        		Log.d(TAG, "Deducting -" + CreditCost + " credits ");
        		if(msg.CreditStatus==true) {
        			msg.Credit = msg.Credit-CreditCost;
        			msg.CreditStatusDateTime = Calendar.getInstance().getTimeInMillis();
        			Log.d(TAG, "Credits Now: " + msg.Credit);
        		}
        		int TotalParts = 0;
        		String txt = "";
        		
        		// Send the message
        		if(sb.length() <= 307) {
        			TotalParts = 1;
        			Log.d(TAG, "Sending Single-Part Message (1) [" + sb.length() + "] " + sb.toString());
        			txTextOut(MessageID, true, true, TotalParts, 1, sb.toString());
        			try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {}
        		} else {
        			// First part carries 305 characters, each further part 321
        			TotalParts = 1 + (int)Math.ceil( (double)(sb.length() - 305) / 321);
        			txt = sb.substring(0,305);
        			Log.d(TAG, "Sending Multi-Part Message (First Part)[" + txt.length() + "] " + txt);
        			txTextOut(MessageID, true, true, TotalParts, 1, txt); // First part, has position status (if position status enabled)
        			// Sleep between messages
        			try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {}
        			
        			// Intermediate and Last
        			int z;
        			for(x=0; x<TotalParts-1; x++){
        				//last message?
        				z = x*321 + 305 + 321;
        				// On the last part the end index is capped at the payload length; for 700
        				// characters, z = 947 becomes 700.
        				if(z > sb.length()){z = sb.length();}
        				
        				txt = sb.substring(x*321 + 305 , z);
        				Log.d(TAG, "Sending Multi-Part Message (" + (x+2) + ")[" + txt.length() + "] " + txt);
        				// Later parts pass IncludePosition false, so only the first frame asks the
        				// device for position data.
        				txTextOut(MessageID, true, false, TotalParts, x + 2, txt);  // This is TWO to TotalParts, so not first
        				// Sleep between messages
            			try {
    						Thread.sleep(3000);
    					} catch (InterruptedException e) {}
        			}
        		}
        		
        		Log.d(TAG, "Message Payload is " + sb.length() + " characters.");
        		Log.d(TAG, "That means " + TotalParts + " part(s) ");
        		
        		// Add to Sent
        		ArrayList<YBMessage> MessagesToDelete = new ArrayList<YBMessage>();
        		// A message qualifies only once rxConfirmation has removed every part ID that
        		// txTextOut logged for it. Confirmations that arrive during the 3-second sleeps
        		// count, while late ones leave the message in Outbox.
        		for (YBMessage m : (ArrayList<YBMessage>) msg.Outbox.clone()) {
        			if(m.PartLog.size()==0){
        				Log.d(TAG, m.ID + " is Completed, moving to Sent");
        				// Add to delete queue
        				MessagesToDelete.add(m);        				
        			}
        		}
    			// Delete completed & add them to Sent
        		for (YBMessage m : MessagesToDelete){
    				m.DateTime = Calendar.getInstance().getTimeInMillis();
    				msg.Sent.add(m);
        			msg.Outbox.remove(m);
        		}
    	    }
		}).start();
	}
	
	/**
	 * The mode goes out as a one-character text frame with TotalParts 0 and MessageID 0. Modes
	 * other than STAND_ALONE and HOTSPOT send nothing.
	 */
	public void hSetMode(yb3mode Mode) {
		if(Mode == yb3mode.STAND_ALONE) {
			txTextOut(0,true,false,0,0,"S");
		}
		if(Mode == yb3mode.HOTSPOT) {
			txTextOut(0,true,false,0,0,"H");
		}
	}
	
	/**
	 * In HOTSPOT mode it sends an empty text frame, then a mailbox check 120 s later, then a
	 * message request 30 s after that, and clears isRequesting only at the end. In STAND_ALONE
	 * mode it sends one request at once.
	 */
	public void hRequestMessagesRemote(){
		// COMMUNICATION SEQUENCE
		// Ask Evmelio for messages, WAIT FOR 120 Seconds
		// Check the mailbox, wait 30 seconds, then request the messages
		if(msg.Mode == yb3mode.HOTSPOT) {
			if(!isRequesting) {
				isRequesting = true;
				Log.d(TAG, "Queue My Messages");
				txTextOut(0,true,false, 0,0,"");
				new java.util.Timer().schedule( 
				    new java.util.TimerTask() {@Override public void run() 
				       {txMailboxCheck();
				    	new java.util.Timer().schedule( 
					    new java.util.TimerTask() {@Override public void run() 
					       {txRequest(); isRequesting = false; cancel();}}, 30000);
				       // cancel() here stops only this TimerTask; the nested request is scheduled
				       // on a separate Timer.
				       cancel();}}, 120000); // TWO MINUTES
					SendNotification(Notifications.NOTIFY_UI);
			} else {
				SendNotification(Notifications.REQUESTING_MESSAGES);
			}
		}
		if(msg.Mode == yb3mode.STAND_ALONE) {
			if(!isRequesting) {
				isRequesting = true;
				txRequest();
				isRequesting = false;
			}
		}
	}
	
	public void hRequestMessagesLocal(){
		txRequest();
	}
	
	
	
	// #########################################
	// Message Handlers
	// #########################################
	// Frame - <SOF><LENGTH*2><SOURCE*6><TYPE> **** <CHECKSUM*2><EOT>
	
	public void txTextOut(int MessageID, boolean SendNow, boolean IncludePosition, int TotalParts, int PartNo, String Payload){
		
		Log.d(TAG, "txTextOut");
		Log.d(TAG, MessageID + " : " + PartNo + "/" + TotalParts + "  " +Payload);
		
		// Keeps the digits after the first nine of the millisecond clock; for a 13-digit value
		// that is the last four, for example "...4821" gives 4821. The result fits the two ID
		// bytes and is what rxConfirmation later matches.
		int YBMessageID = Integer.parseInt(String.valueOf(Calendar.getInstance().getTimeInMillis()).substring(9));
		Log.d(TAG, "Evmelio Message ID: " + YBMessageID);
		
		byte[] frame;
		// The fixed part is 15 header bytes, 8 credential bytes and 3 trailer bytes, so a
		// one-character payload gives 27 bytes. The length field holds FrameSize - 4 = 23, leaving
		// out SOF, the two length bytes and EOT.
		int FrameSize = 23 + 3 + Payload.length();
		// Multi-Part
		if(TotalParts > 1){FrameSize = FrameSize + 2;}
		
		frame = new byte[FrameSize];
		frame[0] = 0x01;								// 1 - SOF
		frame[1] = (byte) ((0xff00 & (FrameSize-4) ) >> 8);		// 2 - Length H
		frame[2] = (byte) ((0x00ff & (FrameSize-4)));			// 3 - Length L
		byte[] pass = Messenger.getMessenger().Password.getBytes();		// Password Parsing
		byte[] keyword = Messenger.getMessenger().Keyword.getBytes();
		frame[3] = keyword[0];							// 4 - Source MAC   
		frame[4] = keyword[1];							// 5 - Source MAC   
		frame[5] = keyword[2];							// 6 - Source MAC   
		frame[6] = keyword[3];							// 7 - Source MAC   
		frame[7] = 0;									// 8 - Source MAC   
		frame[8] = 0;									// 9 - Source MAC   
		frame[9] = 0x01;								// 10 - MESSAGE TYPE DATA
		frame[10] = intToByteArray(YBMessageID)[0];					// 11 - Evmelio Message ID
		frame[11] = intToByteArray(YBMessageID)[1];					// 12 - Evmelio Message ID
		if(IncludePosition==true){frame[12] = 0x01;} else{ frame[12] = 0x00; }  // Include Position
		if(SendNow==true){frame[13] = 0x01;} else{ frame[13] = 0x00; } 			// Send Now
		int c=14;
		// Only the low byte of intToByteArray's two bytes is used, so part counts, part numbers
		// and message IDs are sent modulo 256.
		frame[c] = intToByteArray(TotalParts)[1]; c++;							// Total Parts
		
		// Multi-Part
		if(TotalParts > 1){
			frame[c] = intToByteArray(PartNo)[1]; c++;							// Part No
			frame[c] = intToByteArray(MessageID)[1]; c++;							// Message ID
		}
		
		frame[c] = pass[0]; c++;							// Password
		frame[c] = pass[1]; c++;							// Password
		frame[c] = pass[2]; c++;							// Password
		frame[c] = pass[3]; c++;							// Password
        
		frame[c] = keyword[0]; c++;							// Keyword
		frame[c] = keyword[1]; c++;							// Keyword
		frame[c] = keyword[2]; c++;							// Keyword
		frame[c] = keyword[3]; c++;							// Keyword
		
		// This copy uses the character count as the byte count, so the two agree only when each
		// character encodes to one byte.
		System.arraycopy(Payload.getBytes(), 0, 
						frame, c, 
						Payload.length());
		c = c + Payload.length();
		
		//Calculate The Checksum
		long checksum=0;
		// The sum starts at index 1 to skip SOF. The checksum and EOT slots are still zero from
		// array creation, so they add nothing.
		for(int i = 1; i < frame.length; i++){
		    checksum += frame[i] & 0xFF;
		}
		checksum = 0xFFFF & checksum;
		byte checkhigh = (byte) (checksum >> 8);		// Checksum
		byte checklow = (byte) (0x00FF & checksum);		// Checksum
		frame[c] = checkhigh; c++;										// Checksum H
		frame[c] = checklow; c++;											// Checksum L
		frame[c]= 0x04; c++;											// EOT
		
		// Store against Message
		YBMessage m = msg.findMessageForID(Messenger.FolderType.OUTBOX, Integer.toString(MessageID));
        // The frame ID is logged only if MessageID matches an Outbox message; mode frames and
        // request frames use MessageID 0 and log nothing.
        if(m != null){m.PartLog.add(YBMessageID);}	// Awaiting confirmation
		
		write(frame);
	}
	
	/**
	 * Requests queued messages with type 0x02. The length 9 counts the 6 source bytes, the type
	 * byte and the 2 checksum bytes.
	 */
	public void txRequest() {
		SendMessage("txRequest");
		Log.d(TAG, "txRequest");
		byte[] frame;
		
		frame = new byte[13];
		frame[0] = 0x01;
		frame[1] = 0x00;
		frame[2] = 0x09;
		byte[] keyword = Messenger.getMessenger().Keyword.getBytes();		// Keyword Parsing
		frame[3] = keyword[0];							// 4 - Source MAC   
		frame[4] = keyword[1];							// 5 - Source MAC   
		frame[5] = keyword[2];							// 6 - Source MAC   
		frame[6] = keyword[3];							// 7 - Source MAC   
		frame[7] = 0;									// 8 - Source MAC   
		frame[8] = 0;									// 9 - Source MAC   
		frame[9] = 0x02;		// Message Request
	    
		// CHECKSUM
		long checksum=0;
		for(int i = 1; i < frame.length; i++){
		    checksum += frame[i] & 0xFF;
		}
		checksum = 0xFFFF & checksum;
		byte checkhigh = (byte) (checksum >> 8);		// Checksum
		byte checklow = (byte) (0x00FF & checksum);		// Checksum
		frame[10] = checkhigh;
		frame[11] = checklow;
		frame[12]= 0x04;
		write(frame);
	}
	
	/**
	 * Acknowledges an incoming message by its two ID bytes with type 0x04. Index 12 is left at
	 * zero but is still counted in the length of 12 (16 - 4) and in the checksum.
	 */
	public void txConfirmIncoming(byte[] messageId) {
		SendMessage("txConfirmIncoming");
		byte[] frame;
		frame = new byte[16];
		frame[0] = 0x01;
		frame[1] = 0x00;
		frame[2] = 0x0c;
		byte[] keyword = Messenger.getMessenger().Keyword.getBytes();		// Keyword Parsing
		frame[3] = keyword[0];							// 4 - Source MAC   
		frame[4] = keyword[1];							// 5 - Source MAC   
		frame[5] = keyword[2];							// 6 - Source MAC   
		frame[6] = keyword[3];							// 7 - Source MAC   
		frame[7] = 0;							// 8 - Source MAC   
		frame[8] = 0;							// 9 - Source MAC   
		frame[9] = 0x04; 								// Confirm Incoming
        frame[10] = messageId[0];
        frame[11] = messageId[1];						// Incoming Message ID
        
        // CHECKSUM
		long checksum=0;
		for(int i = 1; i < frame.length; i++){
		    checksum += frame[i] & 0xFF;
		}
		checksum = 0xFFFF & checksum;
		byte checkhigh = (byte) (checksum >> 8);		// Checksum
		byte checklow = (byte) (0x00FF & checksum);		// Checksum
		frame[13] = checkhigh;
		frame[14] = checklow;
		frame[15]= 0x04;

		write(frame);
	}
	
    /**
     * Type 0x05; the frame has the same 13-byte layout as txRequest and differs only in the type
     * byte.
     */
    public void txMailboxCheck(){
    	Log.d(TAG, "txtMailboxCheck");
    	SendMessage("txMailboxCheck");
		byte[] frame = new byte[13];
		frame[0] = 0x01;
		frame[1] = 0x00;
		frame[2] = 0x09;
		byte[] keyword = Messenger.getMessenger().Keyword.getBytes();		// Keyword Parsing
		frame[3] = keyword[0];							// 4 - Source MAC   
		frame[4] = keyword[1];							// 5 - Source MAC   
		frame[5] = keyword[2];							// 6 - Source MAC   
		frame[6] = keyword[3];							// 7 - Source MAC   
		frame[7] = 0;									// 8 - Source MAC   
		frame[8] = 0;									// 9 - Source MAC   
		frame[9] = 0x05;		// Mailbox Check
	    
		// CHECKSUM
		long checksum=0;
		for(int i = 1; i < frame.length; i++){
		    checksum += frame[i] & 0xFF;
		}
		checksum = 0xFFFF & checksum;
		byte checkhigh = (byte) (checksum >> 8);		// Checksum
		byte checklow = (byte) (0x00FF & checksum);		// Checksum
		frame[10] = checkhigh;
		frame[11] = checklow;
		frame[12]= 0x04;
		
		write(frame);
	}
    
    /**
     * Type 0x06; the reply arrives as a MESSAGESTATUS frame and is handled by rxStatus.
     */
    public void txRequestStatus(){
    	Log.d(TAG, "txRequestStatus");
    	SendMessage("txRequestStatus");
		byte[] frame = new byte[13];
		frame[0] = 0x01;
		frame[1] = 0x00;
		frame[2] = 0x09;
		byte[] keyword = Messenger.getMessenger().Keyword.getBytes();		// Keyword Parsing
		frame[3] = keyword[0];							// 4 - Source MAC   
		frame[4] = keyword[1];							// 5 - Source MAC   
		frame[5] = keyword[2];							// 6 - Source MAC   
		frame[6] = keyword[3];							// 7 - Source MAC   
		frame[7] = 0;									// 8 - Source MAC   
		frame[8] = 0;									// 9 - Source MAC   
		frame[9] = 0x06;		// Status Request
	    
		// CHECKSUM
		long checksum=0;
		for(int i = 1; i < frame.length; i++){
		    checksum += frame[i] & 0xFF;
		}
		checksum = 0xFFFF & checksum;
		byte checkhigh = (byte) (checksum >> 8);		// Checksum
		byte checklow = (byte) (0x00FF & checksum);		// Checksum
		frame[10] = checkhigh;
		frame[11] = checklow;
		frame[12]= 0x04;
		
		write(frame);
	}

	// ## Handle Confirmation
	public void rxConfirmation(byte[] payload) {
		Log.d(TAG, "rxConfirmation");
		SendMessage("rxConfirmation");
		try {
			// Parse the ID
			String MessageID = Integer.toString(byteArrayToInt(payload));
			
			Log.d(TAG, "Message ID: " + MessageID);
			// Cross reference with outbox
			boolean DidMatch = false;
			for (YBMessage m : (ArrayList<YBMessage>) msg.Outbox.clone()){
				// An Integer object is passed so that remove() deletes by value; an int would be
				// taken as a list index.
				if(m.PartLog.indexOf(new Integer(MessageID))>=0){
					DidMatch = true;
					m.PartLog.remove(new Integer(MessageID));
					break;
				}
			}
			if(DidMatch==false){Log.d(TAG, "Did not match YBMessage " + MessageID);}
			
		} catch (Exception e){
			SendMessage("Error in rxConfirmation");
		}
	}
	
	// ## NO-MESSAGE FOR ME
	public void rxNoText(byte[] payload) {
		Log.d(TAG, "rxNoText");
		SendMessage("rxNoText");
		
		SendMessage("No More Messages");
		
		try {
			Thread.sleep(1000);
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
		
		// The 1-second sleep runs on the read thread, so incoming bytes wait until the
		// notification has been posted.
		SendNotification(Notifications.NO_MORE_MESSAGES);
	}
	
	
	// ## HANDLE INCOMING MESSAGE -- 
	public void rxTextIn(byte[] payload) {
		Log.d(TAG, "rxTextIn");
		SendMessage("rxTextIn");
		if(payload.length < 4){
			Log.d(TAG, "     Payload too short: " + payload.length);
			return;
		}
		// Decode
		int YBMessageID = (payload[0] & 0xff)<<8 | (payload[1] & 0xff);
		// The credit is read from every frame that passes the length check, including the
		// rejected-login case, before any message text is handled.
		int Credit = (payload[2] & 0xff)<<8 | (payload[3] & 0xff);
		
		// Update the Credit
		msg.UpdateCredit(Credit);
		SendNotification(Notifications.UPDATE_STATUS);
		// payload[] .. ID:2, Credit:2, Parts:1, <Sender>:<Payload>
		if(payload.length>4){
			Log.d(TAG, "     Length OK");
			
			// Peek at the Number of Parts
			int TotalParts = payload[4];
			String TempString = new String(payload);
			// Drops the five header bytes, so TempString starts at the part-count's successor
			// (part number and thread ID for multi-part payloads).
			TempString = TempString.substring(5,TempString.length());
			int x = TempString.indexOf(":");
			
			Log.d(TAG, "     There are " + TotalParts + " parts.");
			
			// SINGLE-PART MESSAGE
			if(TotalParts ==1){
				Log.d(TAG, "     Single-Part Message");
				if(x < 0){
					Log.d(TAG, "     Missing Sender Separator");
					return;
				}
				String Sender = TempString.substring(0,x);
				String Text = TempString.substring(x+1,TempString.length());
				// Create Message
				YBMessage m = YBMessage.Decoder(Integer.toString(YBMessageID),Sender,Text,MessageDirection.INCOMING);
				m.DateTime = Calendar.getInstance().getTimeInMillis();
				Messenger.getMessenger().Inbox.add(m);
			} else {
				// Multi-Part Message
				if(TotalParts>0){
					if(payload.length < 7){
						Log.d(TAG, "     Multi-Part Payload too short: " + payload.length);
						return;
					}
					int PartNo = payload[5];
					int MessageID = payload[6];
					Log.d(TAG, "     Multi-Part Message");
					Log.d(TAG, "     This is Part " + PartNo + " on message thread [" + MessageID + "]");
					
					// If its part 1, set Sender
					String Text;
					String Sender = "Unknown";
					if(PartNo == 1){
						if(x < 2){
							Log.d(TAG, "     Missing Sender Separator");
							return;
						}
						// The two leading characters here are the part number and thread ID bytes,
						// so the sender starts at index 2. That is why fewer than 2 characters
						// before ':' is rejected.
						Sender = TempString.substring(2,x);
						Text = TempString.substring(x+1,TempString.length());
						Log.d(TAG, "     Part 1 - From:" + Sender + " -> " + Text);
					} else {
						if(TempString.length() < 7){
							Log.d(TAG, "     Part Text too short");
							return;
						}
						// Later parts have no sender; the text starts at character 7 of the
						// decoded string.
						Text = TempString.substring(7,TempString.length());
						Log.d(TAG, "     Part X - " + Text);
					}
					
					// Now, go search for the matching message (obtained from other packets, if no matches, just start a new one
					Log.d(TAG, "     Searching for Message " + MessageID);
					// Parts are grouped by the one-byte thread ID, not the two-byte frame ID, so
					// parts arriving in any order join the same Inbox message.
					YBMessage m = msg.findMessageForID(Messenger.FolderType.INBOX, Integer.toString(MessageID));
					if(m==null){
						Log.d(TAG, "     No Messages Found!");
						Log.d(TAG, "     Creating New Message");
						m = YBMessage.Decoder(Integer.toString(MessageID),Sender,"",MessageDirection.INCOMING);	
						m.DateTime = Calendar.getInstance().getTimeInMillis();
						m.Status = MessageStatus.UNREAD;
						Messenger.getMessenger().Inbox.add(m);
						Log.d(TAG, "     Added to Inbox");
						
						Log.d(TAG, "     Updating Part " + PartNo + " with " + Text + " at " + m.DateTime);
						// A new message is created with empty text and sender "Unknown" when a
						// later part arrives first; part 1 then fills in the sender in the else
						// branch.
						m.UpdatePart(PartNo, Text);
					} else {
						Log.d(TAG, "     Message Found");
						if(PartNo == 1){
							Log.d(TAG, "     Part 1 - So adding Sender: " + Sender);
							m.From = Sender;
						}
						m.DateTime = Calendar.getInstance().getTimeInMillis();
						m.Status = MessageStatus.UNREAD;
						Log.d(TAG, "     Updating Part " + PartNo + " with " + Text + " at " + m.DateTime);
						m.UpdatePart(PartNo, Text);
					}
					
				}
				
			}
			SendNotification(Notifications.ALL_MESSAGES);
			// Confirm Message Message
			byte[] b = {payload[0],payload[1]};
			// The confirmation echoes the frame's own two ID bytes, so each part is acknowledged
			// separately.
			txConfirmIncoming(b);
			
		}else{
			SendNotification(Notifications.INVALID_LOGIN);
			Log.d(TAG, "INVALID LOGIN");
			// Confirm Message Message
			byte[] b = {payload[0],payload[1]};
			txConfirmIncoming(b);
			// Credentials are cleared once the confirmation, which still carries the keyword, is
			// written and before the connection is closed, so later frames cannot reuse them.
			msg.Keyword = "";
			msg.Password = "";
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
			
			// cancel() closes this connection's streams from its own read thread; the later read
			// then throws and the loop exits.
			msg.mYBConnection.cancel();
			msg.mYBConnection = null;
		}
	}
	
	// ## Handle Status Message
	public void rxStatus(byte[] payload) {
		Log.d(TAG, "rxStatus");
		SendMessage("rxStatus");
		if(payload.length < 3){
			Log.d(TAG, "     Status Payload too short: " + payload.length);
			return;
		}
		// For example, the bytes 1, 4, 2 give "[1.4.2]". Bytes are signed, so values of 128 or
		// more print as negatives.
		msg.mDeviceVersion = "[" + payload[0] + "." + payload[1] + "." + payload[2] + "]";
		SendNotification(Notifications.UPDATE_STATUS);
	}
	
	
	private void SendMessage(String msg) {
	}
	
	/**
	 * Nothing is posted while NotificationHandler is null, so it must be set before start() for
	 * early events to reach the UI.
	 */
	private void SendNotification(int Notification) {
		if(NotificationHandler != null) {
	        Message m = android.os.Message.obtain(NotificationHandler);
	        m.arg1=Notification;
	        NotificationHandler.sendMessage(m);
		}
	}

	// CONVERSION HELPER FUNCTIONS	
	private static final byte[] intToByteArray(int value) {
		// Returns the low 16 bits of value, high byte first; for example, 4821 (0x12D5) gives
		// {0x12, 0xD5}.
		return new byte[] { (byte) (value >>> 8), (byte) value };
		}
	
	private static final int byteArrayToInt(byte[] b) {
		// Inverse of intToByteArray for two bytes. Masking with 0xff stops sign extension, so
		// {0x12, 0xD5} gives 4821 rather than a negative value.
		return  (b[0] & 0xff) << 8 | (b[1] & 0xff);
		}
	
	/**
	 * Packs two hex digits per byte, high nibble first; for example, "0A1f" gives {0x0A, 0x1F}. An
	 * odd length throws on the missing second digit, and a non-hex character makes Character.digit
	 * return -1.
	 */
	public static final byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
}
