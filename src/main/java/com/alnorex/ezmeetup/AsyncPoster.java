package com.alnorex.ezmeetup;

import android.util.Log;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class AsyncPoster extends Thread
{
	public static final String 	TAG				= "AsyncPoster";
	public static final int		MAXIMUM_STREAM_SIZE	= 1000000;

	protected byte [] bgraData;
	private volatile boolean isRunning = false;
	private volatile boolean isWait = false;
	protected int imageWidth = 0;
	protected int imageHeight = 0;
	protected int dataLength = 0;
	
	protected int socketPort = 5677;
	private Socket socketClient = null;
	protected OutputStream streamClient = null;

	public boolean getIsRunning()
	{
		return isRunning;
	}
	
	/**
	 * Clears the flag as the stop request: the loop ends after its current pass and then closes
	 * the socket.
	 */
	public void stopRunning()
	{
		isRunning = false;
	}
	
	public boolean getIsWait()
	{
		return isWait;
	}
	
	public void setIsWait(boolean aValue)
	{
		isWait = aValue;
	}
	
	@Override
	public void start() 
	{
		// Skips a second start while running. A Thread can only be started once, so calling start
		// again after the loop ends makes Thread.start throw.
		if (isRunning)
			return;
		
		isRunning = true;
		super.start();
	}
		
	@Override
	public void run() 
	{
		Log.d(TAG, "AsyncPoster.getId()="+this.getId());
		Log.d(TAG, "AsyncBfcpPoster.run() --- Start ---");
		
		while(isRunning)
		{
			// Check is Wait?
			if (isWait)
			{
				try 
				{
					Thread.sleep(100);
				} 
				catch (Exception ex) 
				{
				}
				continue;
			}
			
			if (!connectSocketClient())
			{
				Log.e(TAG, "connectSocketClient() is fail.");
				
				try 
				{
					Thread.sleep(1000);
				} 
				catch (Exception ex) 
				{
				}
				
				continue;
			}
			
			if (!sendBgraBuffer())
			{
				closeSocketClient();

				try 
				{
					Thread.sleep(1000);
				} 
				catch (Exception ex) 
				{
				}
				
				continue;
			}
			
			if (isRunning)
			{
				try 
				{
					Thread.sleep(200);
				} 
				catch (Exception ex) 
				{
				}
			}
			
		}// while () 

		closeSocketClient();
		Log.d(TAG, "AsyncBfcpPoster.run() --- End ---");
	}
	
	private boolean connectSocketClient()
	{
		boolean res = true;
		// Reuses the current socket while it reports connected. Otherwise it clears the old socket
		// and opens a new one to socketPort, which a subclass sets in its constructor.
		if ((socketClient == null) || !socketClient.isConnected())
		{
			closeSocketClient();
			
			try 
			{
				// Create Client Socket
				InetAddress tIA = InetAddress.getByName("127.0.0.1");
				socketClient = new Socket(tIA, socketPort);
				streamClient = socketClient.getOutputStream();
			}
			catch (Exception ex) 
			{
				res = false;
				Log.e(TAG, ex.getMessage());
			}
		}
		return res;
	}
	
	private void closeSocketClient()
	{
		if (socketClient != null) 
		{
			try
			{
				if (streamClient != null) 
					streamClient.close();
				socketClient.close();
			}
			catch (Exception ex) 
			{
				Log.e(TAG, ex.getMessage());
			}
			// The fields are reset even if close throws, so the next connect starts afresh.
			streamClient = null;
			socketClient = null;
		}
	}
	
	protected abstract boolean sendBgraBuffer();
}
