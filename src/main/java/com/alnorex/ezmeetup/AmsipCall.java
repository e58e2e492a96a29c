/*
 * Holds the state of one SIP call: ids, a state code, timestamps and flags. It forwards call
 * actions to the AmsipTask taken from AmsipService's static service. Each action first looks that
 * service and task up and returns a negative code if either is null, then passes tid, did or cid
 * as each native call needs. answer and stop move mState through 1 provisional, 2 started, 3 ended
 * and 4 error, and set dates and the missed-call description.
 */
package com.alnorex.ezmeetup;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AmsipCall implements Serializable 
{
    private static final long serialVersionUID = 1L;

	public int	tid;
	public int 	did;
	public int cid;
	
	/**
	 * Call state: 1 after a provisional answer, 2 once accepted, 3 after a successful reject or
	 * stop, 4 when stop fails. The DTMF senders require 2.
	 */
	public int mState;
	
	public String description;
	
	/**
	 * start_date and end_date are wall-clock milliseconds, but established_date comes from
	 * SystemClock.elapsedRealtime, so the two kinds cannot be compared directly.
	 */
	public long start_date;
	public long end_date;
	public long established_date;
	
	public boolean mOnHold;
	public boolean mMuted;
	public boolean mVideoStarted;
	public boolean mIncomingCall;
	public boolean mAudioOnly;
	public boolean mBfcpSupported;
	
	public String mDisplayName;
	public String mRemoteUri;
    Drawable mContactImage;
    
	/**
	 * Stamps start_date with the creation time. description stays "--" unless answer or stop
	 * replaces it with the missed-call text.
	 */
	public AmsipCall()
	{
		Calendar cal = new GregorianCalendar();
        start_date = cal.getTime().getTime();
		description="--";
	}
	
	public boolean isIncomingCall()
	{
		return mIncomingCall;
	}
	
	/**
	 * Picks the native answer by status code: below 200 provisional, 200 to 299 accept, 300 and
	 * above reject. The fourth argument is 1 only for accept. For example, code 180 calls
	 * amsessionanswer(tid, did, 180, 0) and sets mState to 1, while 486 rejects and, for an
	 * incoming call never started, sets the missed-call text.
	 */
	public int answer(int code, int enable_audio)
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;
		
		// provisional answer: 180, 183...
		int res = -1;
		if (code < 200)
		{
			res = _amsipTask.amsessionanswer(tid, did, code, 0);
			if (res >= 0)
				mState = 1;
		}
		else if (code < 300)
		{
			res = _amsipTask.amsessionanswer(tid, did, code, 1);
			if (res >= 0)
			{
				established_date = SystemClock.elapsedRealtime();
				mState = 2; // STARTED
				AudioOutput.beready = true;
				AudioInput.beready = true;
			}
		}
		else // if reject
		{
			res = _amsipTask.amsessionanswer(tid, did, code, 0);
			// The missed-call text is set only when the reject succeeded, the call never reached
			// state 2 and it was incoming.
			if (res >= 0)
				if (mState < 2 && isIncomingCall())
					description = (String) AmsipService.getService().getText(R.string.missed_call);
			if (res >= 0)
				mState = 3; // STOPPED
		}
		return res;
	}

	/**
	 * Ends the session with cid, did and reason 486. Only a return of exactly 0 counts as success.
	 * On success an established call gets end_date and an unanswered incoming one is marked
	 * missed; any other result sets state 4.
	 */
	public int stop()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;
		
		int i = _amsipTask.amsessionstop(cid,did,486); // busy here
		if (i == 0)
		{
			if (mState == 2)
			{
				Calendar cal = new GregorianCalendar();
				end_date = cal.getTime().getTime();
			}
			else if (mState < 2 && isIncomingCall())
			{
				description = (String) AmsipService.getService().getText(R.string.missed_call);
			}
		}

		if (i == 0)
			mState = 3; // CALL ENDED
		else
			mState = 4; // ERROR
		return i;
	}
	
	/**
	 * hold, offhold, mute and unmute return 0 once the native call is made. They ignore its result
	 * and do not change mOnHold or mMuted.
	 */
	public int hold(String holdmusic)
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;

		_amsipTask.amsessionhold(did, holdmusic);
		return 0;
	}

	public int offhold()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;

		_amsipTask.amsessionoffhold(did);
		return 0;
	}

	public int mute()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;

		_amsipTask.amsessionmute(did);
		return 0;
	}
	
	public int unmute()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;

		_amsipTask.amsessionunmute(did);
		return 0;
	}
	
	public boolean isMuted()
	{
		return mMuted;
	}
	
	public boolean isOnHold()
	{
		return mOnHold;
	}

	/**
	 * Sets the BFCP flag before adding video. A result of zero or more, or -7, counts as started
	 * and returns 0. A result of -3 is passed back as is. Any other failure returns -99 and leaves
	 * mVideoStarted unchanged.
	 */
	public int startvideo()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -98;
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -97;

		Log.i("Larry", "[AmsipCall]setbfcpflag(1)");
		_amsipTask.setbfcpflag(1);
		
		int res = _amsipTask.amsessionaddvideo(did);
		Log.d("Peter", "amsessionaddvideo("+res+")");
		if ((res >= 0) || (res == -7))
		{
			mVideoStarted = true;
		}
		else if (res == -3)
		{
			Log.w("Peter", "[AmsipCall]amsessionaddvideo("+res+")");
			return res;
		}
		else
		{
			Log.e("Peter", "[AmsipCall]amsessionaddvideo("+res+")_error");
			return -99;
		}

		return 0;
	}
	
	/**
	 * Sends only when cid is positive and the call is in state 2. Otherwise, or when the service
	 * or task is missing, it returns silently.
	 */
	public void sendrtprtmf(String dtmf)
	{
		if (cid>0 && mState == 2)
		{
			IAmsipService service = AmsipService.getService();
			if (service == null)
				return;
			
			AmsipTask _amsipTask = service.getAmsipTask();
			if (_amsipTask == null)
				return;
			
			_amsipTask.amsessionsendrtpdtmf(did, dtmf);
		}
	}
	
	/**
	 * Uses the same guard as sendrtprtmf, but sends the digits through the duration variant with
	 * 480.
	 */
	public void sendinfortmf(String dtmf)
	{
		if (cid>0 && mState == 2)
		{
			IAmsipService service = AmsipService.getService();
			if (service == null)
				return;
			
			AmsipTask _amsipTask = service.getAmsipTask();
			if (_amsipTask == null)
				return;
			
			_amsipTask.amsessionsenddtmfwithduration(did, dtmf, 480);
		}
	}

	/**
	 * Sets mAudioOnly only when the remote video bitrate equals 64. bdth stays 0 without a service
	 * or task, and the method never clears the flag and always returns 0.
	 */
	public int getAudioOnlyFlag()
	{
		int bdth = 0;
		IAmsipService service = AmsipService.getService();
		if (service != null)
		{
			AmsipTask _amsipTask = service.getAmsipTask();
			if (_amsipTask != null)
			{
				bdth = _amsipTask.getremotevideobitrate();
				Log.i("ChiWei", "bdth == "+bdth);
			}
		}
	    
		if (bdth == 64)
		{
			Log.i("ChiWei", "_pCall.mAudioOnly = true");
			mAudioOnly = true;
		}
		
		return 0;
	}
	
	/**
	 * mBfcpSupported records whether startbfcpcall(0) returned 0. Once the task exists, the method
	 * returns 0 either way.
	 */
	public int startbfcpcallproc()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		else
		{
			AmsipTask _amsipTask = service.getAmsipTask();
			if (_amsipTask == null)
				return -998;
			else
			{
				int ret = _amsipTask.startbfcpcall(0);
				if (ret == 0)
					mBfcpSupported = true;
				else
					mBfcpSupported = false;
				
				Log.i("AmsipCall", "start BFCP process: " + mBfcpSupported);

				return 0;
			}
		}
	}

	public int stopbfcpcallproc()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;
		else
		{
			_amsipTask.closebfcpcall(0);
			return 0;
		}
	}

	/**
	 * Unlike hidebfcpcontent, this returns the native call's own result.
	 */
	public int showbfcpcontent()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;
		else
			return _amsipTask.showbfcpcontenthandle();
	}
	
	public int hidebfcpcontent()
	{
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return -999;
		
		AmsipTask _amsipTask = service.getAmsipTask();
		if (_amsipTask == null)
			return -998;
		else
		{
			_amsipTask.hidebfcpcontenthandle();
			return 0;
		}
	}
}
