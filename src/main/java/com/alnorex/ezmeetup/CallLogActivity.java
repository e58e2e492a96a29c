/*
 * A fragment that lists call log records from CallLogDB and lets the user call an entry back.
 * onActivityCreated reads every row once, turns its start and end times into a short description,
 * picks an arrow icon by direction and end time, and binds the rows to a SimpleAdapter. Tapping a
 * row takes the address text from the item view and, after confirmation, asks the service to place
 * an outgoing call. The options menu deletes all records.
 */
package com.alnorex.ezmeetup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class CallLogActivity  extends Fragment 
{
	private ListView mCallLog_listview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		return inflater.inflate(R.layout.calllog_layout, null);
    }
     
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
    	
    	mCallLog_listview = (ListView) getView().findViewById(R.id.ListView_calllogs);        
        ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();        
        // The database is opened here and closed only after the adapter is set, while the cursor
        // is closed as soon as all rows are read.
        CallLogDB lDB = new CallLogDB(getActivity().getApplication().getApplicationContext());
        lDB.open();
        Cursor lCL = lDB.fetchAllCallLog();
        if (lCL != null)
        {
 		       lCL.moveToFirst();
               while(lCL.isAfterLast() == false)
		       {
 		    	   Log.i("CallLogActivity", "start_date " + lCL.getString(lCL.getColumnIndex("start_date")));
 		    	   Log.i("CallLogActivity", "end_date " + lCL.getString(lCL.getColumnIndex("end_date")));
 		    	   Log.i("CallLogActivity", "aor " + lCL.getString(lCL.getColumnIndex("aor")));
 		    	   Log.i("CallLogActivity", "description " + lCL.getString(lCL.getColumnIndex("description")));
 		    	   Log.i("CallLogActivity", "isincoming " + lCL.getString(lCL.getColumnIndex("isincoming")));
		    	   
 		    	   // Times are stored as text and parsed to milliseconds; a non-numeric value
 		    	   // throws NumberFormatException. An end_date of 0 marks a call with no end time.
 		    	   long start_date = Long.valueOf(lCL.getString(lCL.getColumnIndex("start_date")));
 		    	   long end_date = Long.valueOf(lCL.getString(lCL.getColumnIndex("end_date")));
 		    	   
                   HashMap<String, String> map = new HashMap<String, String>();
                   map.put("clitem_aor", lCL.getString(lCL.getColumnIndex("aor")));
                   
                   // today?
                   String description = "";
                   Calendar cal_start = new GregorianCalendar();
                   cal_start.setTimeInMillis(start_date);
                   
                   Calendar cal_now = new GregorianCalendar();
                   long now = cal_now.getTimeInMillis();
                   
                   // "Today" requires the same day of the month and less than 24 hours elapsed.
                   // The second check keeps a call from the same date a month earlier from
                   // passing.
                   if (cal_start.get(Calendar.DATE) == cal_now.get(Calendar.DATE) && (now-start_date)<24*3600*1000)
                   {
                	   // Calendar.HOUR_OF_DAY is on a 24-hour clock and minutes are not zero-padded,
                	   // so 14:05 shows as "14:5".
                	   description += "today at "+cal_start.get(Calendar.HOUR_OF_DAY)+":"+cal_start.get(Calendar.MINUTE)+" ";

                   }
                   else
                   {
    	    		   int month = cal_start.get(Calendar.MONTH) + 1;
                	   // Other days show as day/month, with +1 because MONTH is zero-based. For
                	   // example, 3 July shows as 3/7.
                	   description +=cal_start.get(Calendar.DATE)+"/"+month+" ";
                   }

		    	   // how long?
		    	   if (end_date != 0)
		    	   {
		    		   // Splits the duration into parts. For example, 3725000 ms gives 1 hour, 2
		    		   // minutes and 5 seconds. Zero parts are left out, so a call under one
		    		   // second adds nothing.
		    		   long diff = end_date - start_date;
		    		   long diffHours = diff / (60 * 60 * 1000);
	    		       long diffMinutes = diff / (60 * 1000) - 60 * diffHours;
	    		       long diffSeconds = diff / 1000 - 60 * 60 * diffHours - 60 * diffMinutes;
	    		       if (diffHours > 0)
	    		    	   description = description + diffHours+" hours ";
	    		       if (diffMinutes > 0)
	    		    	   description = description + diffMinutes+" minutes ";
	    		       if (diffSeconds > 0)
	    		    	   description = description + diffSeconds+" seconds ";
		    	   }
		    	   else
		    	   {
		    		   // With no end time, the stored description text is shown instead of a
		    		   // duration.
		    		   description = description + lCL.getString(lCL.getColumnIndex("description"));
		    	   }

		    	   map.put("clitem_description", description);
		    	   // isincoming "0" gets a right arrow and any other value a left arrow. Green
		    	   // marks a call with an end time and red one without. The drawable id is stored
		    	   // as a string, which SimpleAdapter parses into an image resource.
		    	   if (lCL.getString(lCL.getColumnIndex("isincoming")).compareTo("0") == 0)
	    	   {
			    	   if (end_date != 0)
			    		   map.put("clitem_img", String.valueOf(R.drawable.icon_arrow_right_green));
			    	   else
			    		   map.put("clitem_img", String.valueOf(R.drawable.icon_arrow_right_red));
	    	   }
	    	   else
	    	   {
                	   if (end_date != 0)
                		   map.put("clitem_img", String.valueOf(R.drawable.icon_arrow_left_green));
                	   else
                		   map.put("clitem_img", String.valueOf(R.drawable.icon_arrow_left_red));
                   }
                   listItem.add(map);
                    
		           lCL.moveToNext();
		       }
               lCL.close();
        }
               
        mCallLog_listview.setClickable(true);        
        mCallLog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
    		  @Override
    		  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
    		  {
    			  // Relies on the item layout: the row is a LinearLayout whose second child is a
    			  // LinearLayout, and that child's first TextView holds the address to dial.
    			  // Changing that layout breaks these casts.
    			  LinearLayout ll = (LinearLayout) view;
    			  LinearLayout ll2 = (LinearLayout)ll.getChildAt(1);
    			  final TextView tv = (TextView)ll2.getChildAt(0);
    			  final String val = tv.getText().toString();
    			  Log.i("CallLogActivity", "Selected Call Log: " + val);
    			  
    			  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
  		          builder.setIcon(R.drawable.icon_call);
  		          builder.setTitle(getString(R.string.start_call));
  		          builder.setMessage(val);

  		          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
  		          {
  		        	     public void onClick(DialogInterface dialog, int whichButton) 
  		        	     {
    			  				// If the service is absent, confirming does nothing.
    			  				IAmsipService _service = AmsipService.getService();
    			  				if (_service != null)
    			  					_service.initiateOutgoingCall(val);
  		            	 }
  		          });
  		          builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
  		          {
  		        	  public void onClick(DialogInterface dialog, int whichButton) 
  		        	  {
  		        		  // do nothing
  		        	  }
  		          });
  		          builder.show();
    		  }
    	});
        
        // The keys match the view ids below in order, so both arrays must stay aligned.
        SimpleAdapter mSchedule = new SimpleAdapter(getActivity().getApplication().getApplicationContext(), 
        		listItem,
                R.layout.calllogitem_layout,                                         
                new String[] {"clitem_img", "clitem_aor", "clitem_description"}, 
                new int[] {R.id.clitem_img, R.id.clitem_aor, R.id.clitem_description} ); 
        
        mCallLog_listview.setAdapter(mSchedule); 
        
        lDB.close();
    }

    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      // This is needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this
      // fragment.
      setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
      inflater.inflate(R.menu.menu_deletecalllogs, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
      switch (item.getItemId()) 
      {
	      	case R.id.menu_deletecalllogs:
	      	  
	      		// The database is cleared, and the list built in onActivityCreated is emptied too.
	      		CallLogDB lDB = new CallLogDB(getActivity().getApplication().getApplicationContext());
	  	        lDB.open();
	  	        lDB.deleteAll();
	  	        lDB.close();
	  	        mCallLog_listview.setAdapter(null);
	      	  
	      		return true;
      	 
      		default:
      			// Returning false leaves items this fragment does not handle to other handlers.
      			return false;
      }
    }
}
