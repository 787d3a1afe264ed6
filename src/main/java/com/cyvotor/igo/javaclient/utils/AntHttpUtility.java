/*
 * Runs HTTP requests for callers that reach the public igo* methods through functor names
 * registered with AndroidGo. Each request gets an integer id and is stored in mRequestMap. Headers
 * go in while it is QUEUED; the first igoAddContentPiece call submits a HttpRequestRunnable to a
 * four-thread pool, and later pieces stream through the request's mRequestData buffer. The worker
 * connects, sends any body, then copies the response into mResponseData, reporting CONNECTED,
 * RECEIVING_RESPONSE, RESPONSE_READY or ERROR through "other.http_status_callback". Callers poll
 * the reply bytes, headers and status code by id, and release the request with igoKillRequest.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AntHttpUtility implements IFunctorCollection
{
  private static final String logname = "AntHttpUtility";
  /**
   * Capacity of each request's response CircularByteBuffer: 128*1024 = 131072 bytes.
   */
  private static final int RESPONSE_BUFSIZE = 128*1024;

  /**
   * Ids start at 1 because igoCreateRequest returns 0 for failure. The counter only grows, so ids
   * are not reused within one instance.
   */
  private int mRequestCounter = 1;
  /**
   * Guarded by synchronizing on the map itself. Each igo* call looks its request up here, and an
   * id that was never created or has been killed yields null.
   */
  private Map<Integer, Request> mRequestMap = new HashMap<Integer, Request>();
  private ThreadPoolExecutor mRequestPool;

  public AntHttpUtility()
  {
    // Four core threads and four maximum, so at most four requests run at once and up to 100 wait
    // in the queue. Beyond that, execute throws RejectedExecutionException under the default abort
    // policy.
    mRequestPool= new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));
  }

  /**
   * Each functor name is bound to a method by its string name, so renaming an igo* method requires
   * changing the matching string here.
   */
  public void registerFunctors()
  {
    AndroidGo ag = AndroidGo.getInstance();
    ag.registerFunctor("android.http.createRequest", this, "igoCreateRequest");
    ag.registerFunctor("android.http.addHeader", this, "igoAddHeader");
    ag.registerFunctor("android.http.addContentPiece", this, "igoAddContentPiece");
    ag.registerFunctor("android.http.killRequest", this, "igoKillRequest");
    ag.registerFunctor("android.http.getReply", this, "igoGetReply");
    ag.registerFunctor("android.http.getAllHeader", this, "igoGetAllHeader");
    ag.registerFunctor("android.http.getHeaderKeys", this, "igoGetHeaderKeys");
    ag.registerFunctor("android.http.getStatusCode", this, "igoGetStatusCode");
    ag.registerFunctor("android.http.getRequestStatus", this, "igoGetRequestStatus");
  }

  /**
   * Cancels every request still registered, whether queued or running, by calling igoKillRequest
   * on each.
   */
  public void close()
  {
    // igoKillRequest removes from the map, so iterate over a copy of the keys
    for (Integer rid : new ArrayList<Integer>(mRequestMap.keySet()))
     igoKillRequest(rid);
  }

  /**
   * Returns a new id, or 0 if the URL is malformed or openConnection fails. openConnection does
   * not connect; the worker connects later. requestMethod only decides whether output is enabled;
   * exactly "POST" (case-sensitive) enables a body, and the string is never passed to the
   * connection.
   */
  public int igoCreateRequest(String inURL, String requestMethod)
  {
    URLConnection con;
    try
    {
      URL url = new URL(inURL);
      con = url.openConnection();
    }
    catch (MalformedURLException e)
    {
      Application.D2(logname, "CreateRequest, Error during creating connection, " + e);
      return 0;
    }
    catch (IOException e1)
    {
      Application.D2(logname, "CreateRequest, Error during creating connection, " + e1);
      return 0;
    }
    // Content-Type is preset to an empty value. igoAddHeader can replace it, because
    // setRequestProperty overwrites an existing key.
    con.setRequestProperty("Content-Type", "");

    if ("POST".equals(requestMethod))
      con.setDoOutput(true);
    
    // Taking the id and inserting the request under one lock gives concurrent creators distinct
    // ids.
    synchronized(mRequestMap)
    {
      int id = mRequestCounter;
      mRequestCounter++;
      mRequestMap.put(id, new Request(id, con, RequestStatus.QUEUED));
      Application.D3(logname, "CreateRequest, id=" + id + ", inURL=" + inURL + ", RequestMethod=" + requestMethod + ".");

      return id;
    }
  }

  Request getRequest(int id)
  {
    synchronized(mRequestMap)
    {
      return mRequestMap.get(id);
    }
  }

  public void igoAddHeader(int id, String name, String value)
  {
    Application.D4(logname, "AddHeader, id=" + id + ", Name=" + name + ", Value=" + value);
    Request r = getRequest(id);
    if (r == null)
    {
      Application.D2(logname, "Cannot find request " + id);
      return;
    }
    // A late header is only logged and is still handed to the connection. Once the worker has
    // connected, URLConnection rejects it with IllegalStateException.
    if (r.getStatus() != RequestStatus.QUEUED)
      Application.D2(logname, "Too late to add header for request, id=" + id);
    // The connection is locked because the worker thread connects it under the same monitor.
    synchronized(r.mConnection)
    {
      r.mConnection.setRequestProperty(name, value);
    }
  }

  /**
   * Body bytes are staged in mRequestData and streamed by the worker. The first call starts the
   * request whatever isFinal is, so later pieces are sent while the worker runs. The body ends
   * only when isFinal closes the stream.
   */
  public void igoAddContentPiece(int id, byte[] data, boolean isFinal)
  {
    Application.D4(logname, "AddContentPiece, id=" + id + ", len(Data)=" + (data == null ? 0 : data.length) + ", IsFinal=" + isFinal);
    Request r = getRequest(id);
    if (r == null)
    {
      Application.D2(logname, "Cannot find request, id=" + id);
      return ;
    }

    // Null or empty data skips the write but still reaches the isFinal and start steps, so a
    // non-POST request is launched by calling this with no data.
    if ((data != null) && (data.length > 0))
    {
      synchronized (r.mConnection)
      {
        // This return also skips the start step below, so giving data to a non-POST request does
        // not launch it.
        if (!r.mConnection.getDoOutput())
        {
          Application.D2(logname, "Cannot add content to a GET request: id=" + id);
          return ;
        }
      }
      if ((r.mRequestData.isOutputClosed()) || (r.getStatus() == RequestStatus.RESPONSE_READY) || (r.getStatus() == RequestStatus.ERROR))
      {
        Application.D2(logname, "Cannot add content to this request anymore: id=" + id);
        return ;
      }
      try
      {
        r.mRequestData.getOutputStream().write(data);
        r.mRequestData.getOutputStream().flush();
      }
      catch (IOException e)
      {
        Application.D2(logname, "Error during writing of request data, id=" + id + ", " + e);
      }
    }
  
    // Closing the write side lets the worker's read of mRequestData reach end of stream once it
    // has drained the buffer, which ends the body.
    if (isFinal)
    {
      try
      {
        r.mRequestData.getOutputStream().close();
      }
      catch (IOException e)
      {
        Application.D2(logname, "Error closing request data, id=" + id + ", " + e);
      }
    }
    // The status moves to WAITING_FOR_CONNECTION before submission, so only the first call that
    // finds QUEUED creates and submits a worker.
    if (r.getStatus() == RequestStatus.QUEUED)
    {
      r.setStatus(RequestStatus.WAITING_FOR_CONNECTION);
      r.mRunnable = new HttpRequestRunnable(r);
      Application.D4(logname, "Executing request: id=" + id);
      // This can throw RejectedExecutionException when four requests are running and 100 are
      // queued.
      mRequestPool.execute(r.mRunnable);
    }
  }


  public void igoKillRequest(int id)
  {
    Application.D3(logname, "KillRequest, id=" + id);
    Request r = null;
    synchronized(mRequestMap)
    {
      r = getRequest(id);
      // The id is removed before teardown, so every later igo* call on it reports an unknown
      // request; getRequest re-enters the same lock.
      mRequestMap.remove(id);
    }

    if (r == null)
    {
      Application.D2(logname, "Cannot find request, id=" + id);
      return ;
    }
    // This drops the worker from the pool queue if it has not started yet. If the request never
    // started, mRunnable is null and nothing is found.
    mRequestPool.remove(r.mRunnable);
		if (r.mRunnable != null)
      r.mRunnable.terminate();
    synchronized(r.mConnection)
    {
      if (r.mConnection instanceof HttpURLConnection)
        ((HttpURLConnection)r.mConnection).disconnect();
    }
    r.mResponseData.clear();
  }

  /**
   * Never waits. It returns whatever is buffered now and consumes it; for example, 5000 buffered
   * bytes return a 5000-byte array. An empty array means no data yet, an unknown id or a read
   * error, so callers use the request status to tell when the reply is complete.
   */
  public byte[] igoGetReply(int id)
  {
    Request r = getRequest(id);
    try
    {
      if (r == null)
      {
        Application.D2(logname, "Cannot find request, id=" + id);
        return new byte[0];
      }
      int available_bytes = r.mResponseData.getInputStream().available();
      Application.D4(logname, "GetReply, id=" + id + ", available_bytes=" + available_bytes);
      byte[] avail = new byte[available_bytes];
      if (available_bytes > 0)
      {
        r.mResponseData.getInputStream().read(avail);
      }
      return avail;
    } catch (IOException e) {
      Application.D2(logname, "Exception during reading from http request, id=" + id + ", " + e);
    }
    return new byte[0];
  }

  /**
   * Serialized with DataOutputStream: a big-endian int with the number of named headers, then for
   * each header its name as writeUTF, an int with the value count, and each value as writeUTF. For
   * {null:[status line], Content-Length:[5]} the output is int 1, "Content-Length", int 1, "5".
   */
  public byte[] igoGetAllHeader(int id)
  {
    byte[] result = new byte[0];
    Application.D4(logname, "GetAllHeader, id=" + id);
    Request r = getRequest(id);
    if (r == null)
    {
      Application.D2(logname, "Cannot find request, id=" + id);
      return result;
    }
    if ((r.getStatus() == RequestStatus.RECEIVING_RESPONSE) || (r.getStatus() == RequestStatus.RESPONSE_READY))
    {
      Map<String, List<String>> headerMap;
      synchronized(r.mConnection)
      {
        headerMap = r.mConnection.getHeaderFields();
      }
      ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
      DataOutputStream dos = new DataOutputStream(baos);
      try
      {
        int n = headerMap.size();
        // HttpURLConnection stores the status line under a null key. It is left out of both the
        // count and the entries so the count matches what is written.
        if (headerMap.containsKey(null))
          n--;

        dos.writeInt(n);
        for (Map.Entry<String, List<String>> e : headerMap.entrySet())
        {
          if (e.getKey() == null)
            continue;
          dos.writeUTF(e.getKey());
          dos.writeInt(e.getValue().size());
          for (String s : e.getValue())
          {
            dos.writeUTF(s);
          }
        }
      }
      catch (Exception e1)
      {
        Application.D2(logname, "Serializing headerMap failed, id=" + id + ", " + e1);
        return new byte[0];
      }
      return baos.getBuffer().buffer;
    }
    Application.D2(logname, "Not recieved response yet, id=" + id);
    return result;
  }

  /**
   * Returns the non-null header names, each followed by a comma, for example "Content-Type,Date,".
   * An empty string means an unknown id or no response yet.
   */
  public OutArgs igoGetHeaderKeys(int id)
  {
    Request r = getRequest(id);
    if (r == null)
    {
      Application.D2(logname, "Cannot find request " + id);
      return new OutArgs("");
    }
    synchronized (r)
    {
      if ((r.mStatus == RequestStatus.RECEIVING_RESPONSE) || (r.mStatus == RequestStatus.RESPONSE_READY))
      {
        String res = "";
        Map<String, List<String>> headers = r.mConnection.getHeaderFields();
        for (String key : headers.keySet())
        {
          if (key != null)
         	res += key + ","; 
        }
        return new OutArgs(res);
      }
      Application.D2(logname, "Not recieved response yet " + id);
      return new OutArgs("");
    }
  }

  /**
   * Returns 0 for an unknown id, no response yet, a non-HTTP connection, or an IOException while
   * reading the code.
   */
  public int igoGetStatusCode(int id)
  {
    Application.D4(logname, "GetStatusCode, id=" + id);
    Request r = getRequest(id);
    if (r == null)
    {
      Application.D2(logname, "Cannot find request, id=" + id);
      return 0;
    }

    if ((r.getStatus() == RequestStatus.RECEIVING_RESPONSE) || (r.getStatus() == RequestStatus.RESPONSE_READY))
    {
      try
      {
        synchronized(r.mConnection)
        {
          if (r.mConnection instanceof HttpURLConnection)
          {
            return ((HttpURLConnection)r.mConnection).getResponseCode();
          }
        }
      } catch (IOException e) {
        Application.D2(logname, "Exception during reading of response code id=" + id + ", " + e);
      }
      return 0;
    }
    Application.D2(logname, "Not recieved response yet, id=" + id);
    return 0;
  }

  /**
   * Returns the numeric status, or 7 (UNKNOWN_REQUEST) for an id that was never created or has
   * been killed.
   */
  public int igoGetRequestStatus(int id)
  {
    Application.D4(logname, "GetRequestStatus, id=" + id);
    Request r = getRequest(id);
    if (r == null)
    {
      Application.D2(logname, "Cannot find request, id=" + id);
      return RequestStatus.UNKNOWN_REQUEST.getValue();
    }
    return r.getStatus().getValue();
  }

  /**
   * The int values are what igoGetRequestStatus returns and what the status callback passes.
   * UNKNOWN_REQUEST is never stored on a request; it only answers lookups that find nothing.
   */
  enum RequestStatus
  {
    QUEUED(1), 
    WAITING_FOR_CONNECTION(2), 
    CONNECTED(3), 
    RECEIVING_RESPONSE(4), 
    RESPONSE_READY(5), 
    ERROR(6), 
    UNKNOWN_REQUEST(7);

    private int value;

    private RequestStatus(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }

  private class Request
  {
    public int mId;
    public volatile RequestStatus mStatus;
    public URLConnection mConnection;
    public HttpRequestRunnable mRunnable;
    public CircularByteBuffer mRequestData;
    public CircularByteBuffer mResponseData;
 

    public Request(int id, URLConnection con, RequestStatus s)
    {
      mId = id;
      mStatus = s;
      mConnection = con;
      mRunnable = null;
      mRequestData = new CircularByteBuffer(true);
      mResponseData = new CircularByteBuffer(RESPONSE_BUFSIZE);
    }

    public RequestStatus getStatus()
    {
      synchronized(mStatus)
      {
        return mStatus;
      }
    }

    public void setStatus(RequestStatus status)
    {
      synchronized(mStatus)
      {
        mStatus = status;
      }
    }
    
    /**
     * The status is stored before the callback runs, so an igoGetRequestStatus call made from
     * inside the callback already sees the new value.
     */
    public void callStatusCallback(RequestStatus status)
    {
      setStatus(status);
      Application.D4(logname, "Setting status to " + status.getValue() + " for request id=" + mId);
      AndroidGo.getInstance().callIgo("other.http_status_callback", null, mId, status.getValue());
    }
  }

  /**
   * Runs one request on a pool thread. mTerminate is volatile so a kill flag set on another thread
   * is seen between steps.
   */
  private final class HttpRequestRunnable implements Runnable
    {
      private final Request mRequest;
      private volatile boolean mTerminate;

      public HttpRequestRunnable(Request r)
      {
        mRequest = r;
        mTerminate = false;
      }

      public void run()
      {
        String pre = "[id=" + mRequest.mId + "] ";       
        Application.D4(logname, pre + "Start HTTP");
        try
        {
            Application.D4(logname, pre + "connecting");

          synchronized(mRequest.mConnection)
          {
            // Connecting under the connection lock makes concurrent igoAddHeader calls wait until
            // the connect attempt ends.
            mRequest.mConnection.connect();
          }
        }
        catch (Exception e)
        {
          Application.D2(logname, pre + "connect suxx [id=" + mRequest.mId + "]: tryconnect: " + e);
          reportError();
          return;
        }
   
        if (mTerminate)
          return;

        // Copies the body piece by piece until mRequestData reaches end of stream, which follows a
        // call with isFinal.
        if (mRequest.mConnection.getDoOutput())
        {
          OutputStream os = null;
          try
          {
            Application.D4(logname, pre + "getting output stream");
            os = mRequest.mConnection.getOutputStream();
          }
          catch (Exception e)
          {
            Application.D2(logname, pre + "getting suxx [id=" + mRequest.mId + "]: getos: " + e);
            reportError();
            return;
          }
          do
          {
            // A new 4096-byte buffer is allocated on each pass. The read blocks until more body
            // data arrives or mRequestData reaches end of stream.
            byte[] buffer = new byte[4096];
            try
            {
              int bytesRead = mRequest.mRequestData.getInputStream().read(buffer);
              if (mTerminate)
                return;
              if (bytesRead == -1)
                break;
              Application.D4(logname, pre + "writing POST message. " + bytesRead + " bytes added.");
              synchronized (os)
              {
                os.write(buffer, 0, bytesRead);
              }
              if (mTerminate)
                return;
            }
            catch (IOException ioe)
            {
              Application.D2(logname, pre + "writing POST message. ERROR, " + ioe);
              reportError();
              return;
            }
            }
            while (true);
        }

        // CONNECTED is reported only after the whole body, if any, has been written.
        mRequest.callStatusCallback(RequestStatus.CONNECTED);
        InputStream is = null;
        try
        {
          Application.D4(logname, pre + "Getting input stream");
          if ((mRequest.mConnection instanceof HttpURLConnection))
          {
            HttpURLConnection con = (HttpURLConnection)mRequest.mConnection;
            // getResponseCode reads the status line and headers. A code of 400 or more, such as
            // 404, reads the body from the error stream; lower codes, such as 200 or 302, use the
            // normal input stream.
            if (con.getResponseCode() >= 400)
              is = con.getErrorStream();
            else
              is = con.getInputStream();
          }
          else
          {
            Application.D3(logname, pre + "Not a HttpURLConnection (then what?), unknown response code");
            is = mRequest.mConnection.getInputStream();
          }
          // An error status with no body gives no error stream: no body to return, so ERROR.
          if (is == null)
          {
            Application.D2(logname, pre + "No response stream");
            reportError();
            return;
          }

          Application.D4(logname, pre + "Getting input stream ok");

          if (mTerminate)
            return;
        }
        catch (Exception e)
        {
          try
          {
            is = ((HttpURLConnection)mRequest.mConnection).getErrorStream();
            if (mTerminate)
              return;
            if (is == null)
            {
              Application.D2(logname,pre + "Getting input stream suxx: " + e);
              reportError();
              return;
            }
          }
          catch (Exception e2)
          {
            Application.D2(logname,"Getting input stream suxx: " + e2);
            reportError();
            return;
          }
        }
        // Reporting RECEIVING_RESPONSE here is what allows the header and status-code queries to
        // answer from now on.
        mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);
        // 65536*2/3 uses integer arithmetic: 131072/3 = 43690 bytes.
        byte[] buffer = new byte[65536*2/3];
        int bytesRead = 0;
        int accumulated_bytes = 0;
        try
        {
          while (true)
          {
            synchronized (is)
            {
              bytesRead = is.read(buffer);
            }
            if (mTerminate)
              return;
            if (bytesRead == -1)
            {
              // A final RECEIVING_RESPONSE marks end of input before the stream is closed and
              // RESPONSE_READY is sent.
              mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);
              break;
            }
            Application.D4(logname, pre + "Got response bytes: " + bytesRead);
            accumulated_bytes += bytesRead;
            // Batches notifications: reads of 30000 and then 20000 bytes reach 50000 >= 43690, so
            // one callback fires and the count resets to 0. The callback fires before this chunk
            // is written to mResponseData.
            if (accumulated_bytes >= 65536*2/3)
            {
              Application.D4(logname, pre + "Notifying c++ side, accumulatedReadSize=" + accumulated_bytes);
              mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);
              accumulated_bytes = 0;
            }
            mRequest.mResponseData.getOutputStream().write(buffer, 0, bytesRead);
            Application.D4(logname, pre + "Response has been written to CircularBuffer");
          }
        } catch (IOException ioe) {
          Application.D2(logname, pre + "Receiving response suxx: " + ioe);
          try
          {
            is.close();
          }
          catch (IOException e)
          {
            Application.D2(logname, pre + "Cannot close http connection :o " + e);
          }
          reportError();
          return;
        }
        try
        {
          // mResponseData is closed before RESPONSE_READY, so once a caller sees RESPONSE_READY,
          // every byte of the body has been written to mResponseData.
          mRequest.mResponseData.getOutputStream().close();
        } catch (IOException ioe) {
          Application.D2(logname, pre + "Cannot close output stream :o " + ioe);
        }
 
        Application.D4(logname, pre + "Result stream closed " + mRequest.mId);
        mRequest.callStatusCallback(RequestStatus.RESPONSE_READY);
        try
        {
          Application.D4(logname, pre + "Closing input");
          is.close();
          Application.D4(logname, pre + "Closing input done");
        }
        catch (IOException ioe)
        {
          Application.D2(logname, pre + "Cannot close http connection :o " + ioe);
        }
      }

      private void reportError()
      {
        mRequest.callStatusCallback(RequestStatus.ERROR);
      }

      /**
       * Only the flag is set; a thread blocked in connect or read is not interrupted by this call.
       */
      public void terminate()
      {
        Application.D2(logname, "Request terminated, id=" + mRequest.mId);
        mTerminate = true;
      }
    }
}
