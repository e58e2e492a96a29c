/*
 * A poster thread that sends a bitmap as raw pixel data to port 5677 on the local host.
 * setPostImage scales the image to fit 1280x720, copies its pixels into the shared bgraData buffer
 * and records width, height and length. sendBgraBuffer, called from the AsyncPoster loop, writes a
 * 10-byte header and then that buffer in chunks. Both lock on this object, so a send never sees a
 * half-updated image.
 */
package com.alnorex.ezmeetup;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AsyncBfcpPoster extends AsyncPoster
{
	public static final String	TAG				= "AsyncBfcpPoster";
		
	public static final int		MAXIMUM_HEIGHT	= 720;
	public static final int		MAXIMUM_WIDTH	= 1280;

	public AsyncBfcpPoster() 
	{
		super();

		socketPort = 5677;
		// 4 bytes per pixel at the maximum size
		bgraData = new byte[MAXIMUM_WIDTH*MAXIMUM_HEIGHT*4];
	}

	public void setPostImage  (Bitmap aPostImage)
	{
		if (aPostImage == null)
			return;
		
		Bitmap tBitmap;
		ByteBuffer tBgraBuffer;
		
		synchronized (this)
		{
			imageWidth = aPostImage.getWidth();
			imageHeight = aPostImage.getHeight();
			
			if (MAXIMUM_WIDTH < imageWidth)
			{
				// Keeps the aspect ratio with integer division. For example, 1920x1080 becomes
				// 1280x720 here, while 1000x1500 skips this step and becomes 480x720 in the next.
				imageHeight = (imageHeight*MAXIMUM_WIDTH)/imageWidth;
				imageWidth = MAXIMUM_WIDTH;
			}
			
			if (MAXIMUM_HEIGHT < imageHeight)
			{
				imageWidth = (imageWidth*MAXIMUM_HEIGHT)/imageHeight;
				imageHeight = MAXIMUM_HEIGHT;
			}
			
			// Resize to fit the maximum size
			tBitmap = Bitmap.createScaledBitmap(aPostImage, imageWidth, imageHeight, true);
			
			// Get BGRA buffer from capture bitmap
			int tRowBytes = tBitmap.getRowBytes();
			// Row bytes times height is the number of pixel bytes copied into bgraData and later
			// sent.
			dataLength = tRowBytes*imageHeight;
			tBgraBuffer = ByteBuffer.allocate(dataLength);
			tBitmap.copyPixelsToBuffer(tBgraBuffer);
			System.arraycopy(tBgraBuffer.array(), 0, bgraData, 0, dataLength);
		}
		((Buffer) tBgraBuffer).clear();
		// An image already within the maximum comes back unscaled as the caller's own bitmap.
		if (tBitmap != aPostImage)
			tBitmap.recycle();
	}

	@Override
	protected boolean sendBgraBuffer()
	{
		boolean res = true;

		synchronized (this)
		{
			if (0 < dataLength)
			{
				// The header is little-endian: bytes 0 to 3 hold the data length, byte 4 the value
				// 7, byte 5 zero, bytes 6 to 7 the width and 8 to 9 the height. For example,
				// 1280x720 at 4 bytes per pixel gives 3686400, sent as 00 40 38 00.
				byte[]	tHeader = new byte[10];
				tHeader[0] = (byte)dataLength;
				tHeader[1] = (byte)(dataLength >> 8);
				tHeader[2] = (byte)(dataLength >> 16);
				tHeader[3] = (byte)(dataLength >> 24);
				tHeader[4] = (byte)7;	// V/A/D=7
				tHeader[5] = (byte)0;
				tHeader[6] = (byte)imageWidth;
				tHeader[7] = (byte)(imageWidth >> 8);
				tHeader[8] = (byte)imageHeight;
				tHeader[9] = (byte)(imageHeight >> 8);

				try 
				{
					Log.d(TAG, "AsyncBfcpPoster.run().streamClient.write() --- Start ---");
					streamClient.write(tHeader, 0, tHeader.length);
					// Write primary image buffer
					int tIdx = 0;
					// Each write carries at most MAXIMUM_STREAM_SIZE bytes, so 3686400 bytes go
					// out as three writes of 1000000 and one of 686400.
					while (tIdx < dataLength) 
					{
						int tLength = dataLength- tIdx;
						if (MAXIMUM_STREAM_SIZE < tLength)
							tLength =MAXIMUM_STREAM_SIZE; 

						Log.d(TAG, "AsyncBfcpPoster.run().streamClient.write().tLength="+tLength);
						streamClient.write(bgraData, tIdx, tLength);
						Log.d(TAG, "AsyncBfcpPoster.run().streamClient.write().end");
						tIdx += tLength;
						Log.d(TAG, "AsyncBfcpPoster.run().streamClient.write().tIdx="+tIdx);
					}
					
					Log.d(TAG, "AsyncBfcpPoster.run().streamClient.write() --- End ---");
				} 
				catch (Exception ex) 
				{
					// Returning false makes the loop close the socket and reconnect. When
					// dataLength is 0 nothing is sent and the result stays true.
					res = false;
					Log.e(TAG, ex.getMessage());
				}
			}
		}
		return res;
	}
}
