/*
 * A message is assembled from numbered text parts. Text is rebuilt by joining all parts each time
 * one arrives, and placeholder text stands in for parts not yet received. Decoder builds a message
 * from its first part and decides from the direction whether the sender is the source or a
 * recipient.
 */
package com.evmelio.messenger;

import java.util.ArrayList;

public class YBMessage {
    public enum MessageDirection {UNKNOWN, INCOMING, OUTGOING};
    public enum MessageStatus {UNKNOWN, UNREAD, READ};
    public enum MessageType {UNKNOWN, EMAIL, TWITTER, FACEBOOK, TELEPHONE, GROUP_RESPONDER};
    public String ID;
    public long DateTime;
    public MessageDirection Direction = MessageDirection.UNKNOWN;
    public MessageStatus Status = MessageStatus.UNKNOWN;
    public String From;
    public ArrayList<String> Parts = new ArrayList<String>();
    public ArrayList<Integer> PartLog = new ArrayList<Integer>();
    public String Text;
    
    public boolean Facebook = false;
    public boolean Twitter = false;
    public boolean MyGroup = false;
    public boolean YBlog = false;
    
    public ArrayList<String> Recipients = new ArrayList<String>();
    
    /**
     * PartNo counts from 1. Parts empty, UpdatePart(3,"c"): 0+1≠3, so placeholders fill indexes
     * 0–2 and index 2 becomes "c". Then UpdatePart(2,"b") replaces index 1, and Text is
     * placeholder+"b"+"c".
     */
    public void UpdatePart(Integer PartNo, String TextPart) {
        if (Parts.size() + 1 == PartNo) {
            Parts.add(TextPart);
        } else {
            if (Parts.size() <= PartNo) {
                // Fill the gap up to this part with placeholders
                for (int x = Parts.size(); x < PartNo; x++) {
                    Parts.add(x, "\n[MESSAGE PART MISSING]\n");
                }
            }
            Parts.set(PartNo - 1, TextPart);
        }
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < Parts.size(); x++) {
            sb.append(Parts.get(x));            
        }
        this.Text = sb.toString();
    }
    
    /**
     * INCOMING stores Sender as From and marks the message UNREAD. OUTGOING stores it as the sole
     * recipient and marks it READ. Any other direction leaves Status UNKNOWN and stores Sender
     * nowhere. DateTime stays 0.
     */
    public static YBMessage Decoder(String ID, String Sender, String TextPart, MessageDirection Direction) {
        YBMessage m = new YBMessage();
        m.ID = ID;
        m.Direction = Direction;
        m.UpdatePart(1, TextPart);
        if (Direction == MessageDirection.INCOMING) {
            m.From = Sender;
            m.Status = MessageStatus.UNREAD;
        }
        if (Direction == MessageDirection.OUTGOING) {
            m.Recipients.add(Sender);
            m.Status = MessageStatus.READ;
        }
        return m;
    }

}
