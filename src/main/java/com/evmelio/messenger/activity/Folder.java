/*
 * Lists the messages of one folder of the shared Messenger, picked by the folder name in the
 * intent, and opens Detail for a tapped row. FolderAdapter keeps a shallow copy of the folder's
 * live list, so its rows are the same YBMessage instances that Detail reads and changes. onResume
 * rebuilds that copy and invalidates the list, which is how deletions and read status made in
 * Detail show up on return. Each row shows a sender or recipient label resolved through the
 * contacts, the text, the time, and a background that marks unread messages.
 */
package com.evmelio.messenger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelio.messenger.Messenger;
import com.evmelio.messenger.R;
import com.evmelio.messenger.YBMessage;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class Folder extends Activity 
{
	public static final String TAG = "FOLDER";
	
	private LayoutInflater mInflator;
	private FolderAdapter mFolderAdapter;
	private Messenger.FolderType mFolder;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		mInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder);

		// which folder are we displaying?

		mFolder = Messenger.FolderType.valueOf(getIntent().getExtras().getString(Folder.TAG));
		
		// setup list view
		 
        ListView mFolderListView = (ListView) findViewById(R.id.FolderView);
        		
        mFolderListView.setHorizontalScrollBarEnabled(false);
        mFolderListView.setVerticalScrollBarEnabled(false);
        
        mFolderAdapter = new FolderAdapter(mFolder);
        mFolderListView.setAdapter(mFolderAdapter);
        
        mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Because the copied list holds the same instances, marking the message read here
				// also changes it in the live folder list.
				mFolderAdapter.mMessages.get(position).Status = YBMessage.MessageStatus.READ;
				
				Intent i = new Intent(Folder.this, Detail.class);
				i.putExtra(Folder.TAG, mFolder.name());
				// The row position is sent as the index into the live folder list; it points at
				// the right message only while the live list has the same order as the copy made
				// at the last Refresh.
				i.putExtra("ITEM", position);
				Folder.this.startActivity(i);
				
				Folder.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
        
        // other controls
        
	    Button mBackButton = (Button) findViewById(R.id.BackButton);	    
       	mBackButton.setOnClickListener( new View.OnClickListener()
       	{
   			public void onClick(View v) { Folder.this.onBackPressed(); }  
   		});    
		    
	    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)	
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
    public class FolderAdapter extends BaseAdapter
    {
    	private Messenger messenger;
    	private Messenger.FolderType folderType;
    	/**
    	 * Holds the views of the row being bound; it is reassigned on every getView call before
    	 * use, so it carries no state from one row to the next.
    	 */
    	private FolderAdapterItem fai;
        public ArrayList<YBMessage> mMessages;
        
        /**
         * Refresh runs in the constructor so that mMessages is set before the ListView first calls
         * getCount.
         */
        FolderAdapter(Messenger.FolderType folder)
        {
    		folderType = folder;
            Refresh();
        }
        
        /**
         * ArrayList.clone makes a shallow copy: messages added to or removed from the live list do
         * not reach mMessages until the next Refresh, but changes to a message's fields show
         * through. A folder type other than the three handled here leaves mMessages as it was,
         * which is null on the first call.
         */
        public void Refresh()
        {
    		messenger = Messenger.getMessenger();
    		
    		if (folderType == Messenger.FolderType.INBOX)
    			mMessages = (ArrayList<YBMessage>) messenger.Inbox.clone();
    		
    		if (folderType == Messenger.FolderType.OUTBOX)
    			mMessages = (ArrayList<YBMessage>) messenger.Outbox.clone();
    		
    		if (folderType == Messenger.FolderType.SENT)
    			mMessages = (ArrayList<YBMessage>) messenger.Sent.clone();
        }
   
    	public int getCount()
    	{
    		return mMessages.size();
    	}

		/**
		 * Returns the position itself rather than the message; the click handler reads mMessages
		 * directly instead.
		 */
		public Object getItem(int Position) 
		{
			return Position;
		}

		public long getItemId(int Position) 
		{
			return Position;
		}
    	
    	public View getView(int Position, View convertView, ViewGroup Parent)
    	{
            // A row view is inflated only when no recycled view is offered; its child views are
            // cached in a FolderAdapterItem stored as the view's tag, so recycled rows skip
            // findViewById.
            if(convertView == null)
            {
            	convertView = mInflator.inflate(R.layout.folder_item, Parent, false);
            	
            	fai = new FolderAdapterItem();    	
            	fai.mBackground = (LinearLayout) convertView.findViewById(R.id.Background);
            	fai.mFrom = (TextView) convertView.findViewById(R.id.From);
            	fai.mSent = (TextView) convertView.findViewById(R.id.Sent);
            	fai.mText = (TextView) convertView.findViewById(R.id.Text);
                convertView.setTag(fai);        		           	
            }
            else
            {
                fai = (FolderAdapterItem)convertView.getTag();
            }
     	              
            YBMessage message = mMessages.get(Position);
                        
            String Friendly = "";
            
            if (message.Direction == YBMessage.MessageDirection.INCOMING)
            {
				Friendly = LookupContact(message.From);
				
				if (Friendly.equals(""))
					Friendly = message.From;
            }
				
			// Recipients are joined as in Detail, with the separator only between entries, so
			// three recipients get two separators.
			if (message.Direction == YBMessage.MessageDirection.OUTGOING)
			{
				StringBuilder sb = new StringBuilder();
				String Label;

				for(int x=0; x<message.Recipients.size(); x++) 
				{
					Label = LookupContact(message.Recipients.get(x));
					if (Label.equals(""))
					{
						sb.append(message.Recipients.get(x));
					}
					else
					{
						sb.append(Label);
					}

					if (x < message.Recipients.size() - 1)
						sb.append(", ");
				}

				if (message.Twitter)
					sb.append("Twitter, ");
				if (message.Facebook)
					sb.append("Facebook, ");
				if (message.MyGroup)
					sb.append("MyGroup, ");
				if (message.YBlog)
					sb.append("YBlog, ");

				Friendly = sb.toString();
			}
	
	        // Both branches set a background because a recycled row may still carry the unread
	        // look of the message it showed before.
	        if (message.Status == YBMessage.MessageStatus.UNREAD)
	        	fai.mBackground.setBackgroundResource(R.drawable.folder_item_grad_unread);
	        else
	        	fai.mBackground.setBackgroundResource(R.drawable.folder_item_grad);
	        
        	fai.mFrom.setText(Friendly);
        	fai.mText.setText(message.Text);
	        fai.mSent.setText(DateFormat.getInstance().format(new Date(mMessages.get(Position).DateTime)));

            return(convertView);  
    	}
    	
    	 /**
    	  * Check if a phone number or e-mail address (Query) is in the contact list
    	  * 
    	  * @param Query
    	  * @return contact name
    	  */
    	public String LookupContact(String Query)
    	{
    		Cursor c;
    		Uri uri;
    		
    		// Null or empty input returns the empty string, which getView treats as no contact
    		// found and so shows the raw address.
    		if (Query == null || Query.equals(""))
    			return "";
    		
    		if (Query.contains("@"))
    		{
    			uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(Query));
    	    	
    	    	c = getContentResolver().query
    	    	(
    	    		uri, 
    	    		new String[] { ContactsContract.Data.DISPLAY_NAME }, 
    	    		null, 
    	    		null, 
    	    		null
    	    	);
    	    	
    	        // A null cursor, no matching row or a null display name all fall through to the
    	        // final empty string.
    	        if (c != null && c.moveToFirst() && !c.isNull(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)))
    	        	return c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
    		}
    		else
    		{
    			uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(Query));
    	    	
    	    	c = getContentResolver().query
    	    	(
    	    		uri, 
    	    		new String[] { ContactsContract.Data.DISPLAY_NAME }, 
    	    		null, 
    	    		null, 
    	    		null
    	    	);
    	    	
    	        if (c != null && c.moveToFirst() && !c.isNull(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)))
    	        	return c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
    		}
    	        	
    		return "";
    	}

		/**
		 * Per-row cache of the four views that getView fills.
		 */
		public class FolderAdapterItem
    	{
        	public LinearLayout mBackground;
        	public TextView mFrom;
        	public TextView mSent;
        	public TextView mText;
    	}
    }
	
	
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// The copy is rebuilt on every resume, including the first one after onCreate, and
		// notifyDataSetInvalidated makes the ListView redraw from it.
		mFolderAdapter.Refresh();
		mFolderAdapter.notifyDataSetInvalidated();
	}
}
