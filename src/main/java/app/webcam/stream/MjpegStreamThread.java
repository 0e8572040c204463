/*
 * Background thread that opens an HTTP connection to a camera URL, optionally with Basic
 * authentication, and reads a stream of JPEG images, each preceded by text headers. run connects
 * and sorts out failures by response code, then loops on readFrame. readFrame finds each frame's
 * start marker, reads Content-Length from the headers before it (or scans for the end marker), and
 * decodes the bytes into a Bitmap posted to the activity's UI thread. Clearing running ends the
 * loop; errors go through handleError. Cleanup closes the stream and connection and clears the
 * holder's thread.
 */
package app.webcam.stream;

import app.archive.Logger2;
import app.clicks.DispatchRunnable;
import app.clicks.WebCamActionRunnable;
import app.dialog.WebCamHolder;
import app.style.Style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;
import com.dorsaza.commonlib.exception.StandardError;
import com.dorsaza.commonlib.exception.UMSError;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import util.ToastUtils;

public final class MjpegStreamThread extends Thread
{
  public static final String TAG = MjpegStreamThread.class.getSimpleName();

  /**
   * The two-byte markers that open and close a JPEG image; findMarker scans the stream for them.
   */
  public final byte[] jpegStart;
  public final byte[] jpegEnd;
  public int contentLength;
  public Style settings;
  public WebCamHolder holder;
  /**
   * volatile because other threads stop the loop by clearing it, e.g. through
   * holder.thread.running.
   */
  public volatile Boolean running = true;
  public DataInputStream stream;
  public HttpURLConnection connection = null;


  //************************************************************************************
  public MjpegStreamThread(Style settings, WebCamHolder holder)
  {
    this.settings = settings;
    this.holder = holder;
    jpegStart = new byte[] { (byte)0xFF, (byte)0xD8 };
    jpegEnd = new byte[] { (byte)0xFF, (byte)0xD9 };
    contentLength = -1;
    stream = null;
  }


  //************************************************************************************
  public static int findMarker(DataInputStream stream, byte[] marker) throws IOException
  {
    int streamCount = 0;
    int markerIndex = 0;
    // Reads at most 40100 bytes and returns the number of bytes consumed through the end of the
    // marker, or -1; e.g. bytes 41, 42, FF, D8 return 4.
    for (streamCount = 0; streamCount < (1000 * 40 + 100); streamCount++)
    {
      // The compared value is cast to byte, so 255 from readUnsignedByte matches the (byte)0xFF
      // marker entry.
      if ((byte)stream.readUnsignedByte() == marker[markerIndex])
      {
        if (++markerIndex == marker.length)
        {
          return streamCount + 1;
        }
      }
      else
      {
        markerIndex = 0;
      }
    }
    return -1;
  }


  //************************************************************************************
  public final void handleError(StandardError error)
  {
    // Clearing running first makes run's frame loop exit after this call.
    running = false;
    WebCamHolder holder2 = holder;
    if (holder2 != null)
    {
      if (holder2.activity != null)
      {
        if (!error.message.isEmpty())
        {
          WebCamActivity activity = holder2.activity;
          if (error.message != null)
            ToastUtils.showMessage(activity, activity.getErrorText(error));
          else
            ToastUtils.showMessage(activity, activity.getString(2131952065));
          // Finishing the activity ends the viewer once the message has been shown.
          activity.finish();
        }
        else
        {
          WebCamActivity activity = holder2.activity;
          UMSError umsError = new UMSError("Connection dropped");
          if (umsError.message != null)
            ToastUtils.showMessage(activity, activity.getErrorText(umsError));
          else
            ToastUtils.showMessage(activity, activity.getString(2131952065));
          activity.finish();
        }
      }
      // Also detaches whichever thread the holder tracks and stops it through its running flag.
      if (holder2.thread != null)
      {
        holder2.thread.running = false;
        holder2.thread = null;
      }
    }
  }


  //************************************************************************************
  public final Bitmap readFrame() throws IOException
  {
    // The mark limit equals findMarker's scan limit, so reset() still works after the longest
    // failed search.
    stream.mark(1000 * 40 + 100);
    int headerLength = findMarker(stream, jpegStart);
    // e.g. a marker found after 120 bytes means 118 header bytes precede it.
    headerLength = (headerLength < 0) ? -1 : headerLength - jpegStart.length; // if headerLength is -1, then marker was not found
    // Rewinds so the header can be read again as a whole.
    stream.reset();
    if (headerLength < 0)
      throw new IOException("Frame start marker not found");

    byte[] header = new byte[headerLength];
    // Consumes exactly the header bytes, leaving the stream at the start marker.
    stream.readFully(header);
    try
    {
      Properties headers = new Properties();
      ByteArrayInputStream headerstream = new ByteArrayInputStream(header);
      // Properties accepts ':' as a key separator, so a line such as Content-Length: 5120 is
      // parsed as a key and value.
      headers.load(headerstream);
      contentLength = Integer.parseInt(headers.getProperty("Content-Length"));
    }
    catch (IllegalArgumentException e)
    {
      contentLength = findMarker(stream, jpegEnd);
    }
    // Rewinds to the mark at the header's start, whichever branch ran.
    stream.reset();

    if (contentLength < 0)
      throw new IOException("Invalid frame length: " + contentLength);

    // Skips the header again so the read starts at the start marker, which is where contentLength
    // is counted from.
    stream.skipBytes(headerLength);
    byte[] frameBytes = readFrameBytes(contentLength);
    ByteArrayInputStream frameStream = new ByteArrayInputStream(frameBytes);
    // decodeStream returns null for bytes it cannot decode.
    return BitmapFactory.decodeStream(frameStream);
  }


  //************************************************************************************
  private byte[] readFrameBytes(int length) throws IOException
  {
    // The starting capacity is capped at 40100, so a large declared length is not allocated up
    // front; the buffer grows as bytes arrive.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1000 * 40 + 100));
    byte[] buffer = new byte[8192];
    int remaining = length;
    while (remaining > 0)
    {
      // Reads in chunks of at most 8192 bytes and never past the frame's end, so the next frame's
      // bytes stay in the stream.
      int read = stream.read(buffer, 0, Math.min(buffer.length, remaining));
      // End of stream before the full length throws EOFException, which run reports as a playback
      // failure.
      if (read < 0)
        throw new EOFException();
      out.write(buffer, 0, read);
      remaining -= read;
    }
    return out.toByteArray();
  }



  //************************************************************************************
  @Override
  public void run()
  {
    Style ipcamreg = settings;
    WebCamHolder holder2 = holder;

    boolean connectionEstablished = true;
    connection = null;
    try
    {
      // settings.value holds the stream URL; a malformed URL lands in the catch below as a dropped
      // connection.
      URL url = new URL(ipcamreg.value);
      connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);

      // Set Authorization header (Basic Authentication) if user/pass specified
      if ((ipcamreg.desc !=  null) && !ipcamreg.desc.isEmpty() && (ipcamreg.color != null) && !ipcamreg.color.isEmpty())
      {
        // The credentials are the two fields joined by a colon, encoded with
        // ToastUtils.encodeBase64 and sent as a Basic Authorization header.
        String userInfo  = ipcamreg.desc + ":" + ipcamreg.color;
        String basicAuth = "Basic " + new String(ToastUtils.encodeBase64(userInfo));
        connection.setRequestProperty("Authorization", basicAuth);
      }
      connection.connect();
      // HttpURLConnection keeps the response code, so the later calls return the same value
      // without sending the request again.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        switch (connection.getResponseCode())
        {
          // 401 and 403 end the stream without a toast: the holder's thread is detached and a
          // WebCamActionRunnable is posted to the activity's UI thread.
          case 401:
          case 403:
          { // 401 - Authentication Fail
            if (holder2 != null)
            {
              if (holder2.thread != null)
              {
                holder2.thread.running = false;
                holder2.thread = null;
              }
              if (holder2.activity != null)
              {
                holder2.activity.runOnUiThread(new WebCamActionRunnable(holder2.activity, 0));
              }
            }
            running = false;
            break;
          }
          case 404:
          {
            handleError(StandardError.HOST_NOT_FOUND);
            break;
          }
          // Any other non-200 code, e.g. 500, is reported as a failed connection.
          default:
          {
            handleError(StandardError.CONNECTION_FAILED);
          }
        }
        Logger2.warn(TAG, "Unable to connect with host server. Response code: " + (connection.getResponseCode()));
        // With this false, stream opening and the frame loop are skipped and control goes straight
        // to cleanup.
        connectionEstablished = false;
        connection.disconnect();
        connection = null;
      }
      else if (connection.getResponseMessage().equalsIgnoreCase("resultcode=unauthorized"))
      {
        // A 200 whose status message reads resultcode=unauthorized is handled like a 401 or 403.
        Logger2.warn(TAG, "Unauthorized");
        if (holder2 != null)
        {
          if (holder2.thread != null)
          {
            holder2.thread.running = false;
            holder2.thread = null;
          }
          if (holder2.activity != null)
          {
            holder2.activity.runOnUiThread(new WebCamActionRunnable(holder2.activity, 0));
          }
        }
        running = false;
        connectionEstablished = false;
        connection.disconnect();
        connection = null;
      }
    }
    catch (Exception e)
    {
      Logger2.error(TAG, e.getMessage());
      // Failures while connecting, such as an unreachable host, are reported as a dropped
      // connection.
      handleError(StandardError.CONNECTION_DROPPED);
      connectionEstablished = false;
      connection = null;
    }

    if (connectionEstablished && (connection != null))
    {
      try
      {
        // The buffered layer is what makes mark and reset in readFrame possible, since
        // DataInputStream passes them on to it.
        stream = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
      }
      catch (Exception e)
      {
        Logger2.error("a", e.getMessage());
        // handleError clears running, so the frame loop below does not start.
        handleError(StandardError.VIDEO_REPRODUCTION_FAILED);
      }
    }

    // Each pass reads and decodes one frame; the loop ends when running is cleared elsewhere or a
    // read fails.
    while (running && connectionEstablished)
    {
      try
      {
        Bitmap frame = readFrame();
        if (holder2 != null && holder2.activity != null)
        {
          // The frame is posted because views may only be changed on the UI thread.
          holder2.activity.runOnUiThread(new DispatchRunnable(0, holder2.activity, frame));
        }
      }
      catch (Exception e)
      {
        if (e.getMessage() != null)
        {
          Logger2.error("a", e.getMessage());
        }
        handleError(StandardError.VIDEO_REPRODUCTION_FAILED);
        // One failed frame ends the stream; the code does not try the next frame.
        break;
      }
    }

    // ** -- Cleanup -- ******************************************************
    try
    {
      // Cleanup runs on every way out of the loop, including after errors, so the stream and
      // socket are released.
      if (stream != null)
      {
        stream.close();
        stream = null;
      }
      if (connection != null)
      {
        connection.disconnect();
        connection = null;
      }
      Logger2.info("a", "disconnected with " + ipcamreg.value);
    }
    catch (Exception e)
    {
      if (e.getMessage() != null)
      {
        Logger2.error("a", e.getMessage());
      }
    }

    // Finally clears the holder's thread reference, so the holder no longer tracks this
    // connection.
    if (holder2 != null)
    {
      if (holder2.thread != null)
      {
        holder2.thread.running = false;
        holder2.thread = null;
      }
    }
  }





}
