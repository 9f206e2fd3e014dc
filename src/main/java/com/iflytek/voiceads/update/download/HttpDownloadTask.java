/*
 * Runs one HTTP GET download or POST upload on its own background thread with the Apache
 * HttpClient and reports progress and outcome to an OnHttpTransListener. A start method stores the
 * request parameters in fields and starts the thread. run then builds the client and request,
 * executes it in a loop that follows redirects by hand and retries failures through shouldRetry,
 * and streams the body to the listener in bufferSize chunks. cancel sets a flag that run checks
 * between steps. Whichever path ends the loop, the finally block releases the wake lock, shuts
 * down the connections and calls one of onCancel, onFinish or onError.
 */
package com.iflytek.voiceads.update.download;

import android.content.Context;
import android.os.PowerManager;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

final class HttpDownloadTask extends Thread
{
  private int bufferSize;
  private Context context;
  private String etag;
  private HttpHost proxy;
  private Credentials credentials;
  private HttpClient httpClient;
  private HttpRequestBase request;
  
  private long rangeOffset;
  private String url;
  private byte[] postData;
  private File file;

  private int requestType; // 1: get; 2: post bytes; other: post file
  
  /**
   * cancel writes this from another thread while run reads it, so it is volatile to make the
   * change visible without locking; cancellation takes effect at run's next check of the flag.
   */
  private volatile boolean cancelled;
  private OnHttpTransListener listener;
  private int maxRetries = 0;
  private int retryDelay = 1000;
  private int retryCount;
  /**
   * Counts redirects followed in the current run; both start methods reset it, as they do
   * retryCount.
   */
  private int redirectCount;
  
  /**
   * The listener must be non-null because run's finally block always calls it; a null context only
   * means no wake lock is taken.
   */
  public HttpDownloadTask(Context context, OnHttpTransListener listener)
  {
	  this.context = context;
	  this.listener = listener;
	  if(listener==null) {
		  throw new NullPointerException("the OnHttpTransListener object can not be null");
	  }
  }
  
  /**
   * Lowercases and drops parameters, so " Text/HTML; charset=UTF-8" becomes "text/html"; a null
   * type throws NullPointerException inside the try and yields null.
   */
  private String normalizeMimeType(String type)
  {
    try {
      String normalizedType = type.trim().toLowerCase(Locale.ENGLISH);
      int i = normalizedType.indexOf(';');
      if (i != -1)
        normalizedType = normalizedType.substring(0, i);
      return normalizedType;
    } catch (NullPointerException e) {
    }
    return null;
  }

  /**
   * The start methods only set fields and rely on run reading them once the thread starts, so the
   * thread is started only when it is not already alive.
   */
  private void ensureRunning() {
    if (!isAlive())
      start();
  }

  /**
   * Redirects are disabled so 3xx responses reach run's loop, which follows them itself and caps
   * them at 20; connect and read timeouts are 20 seconds each.
   */
  private int createHttpClient() {
    HttpParams httpparams = new BasicHttpParams();
    HttpConnectionParams.setStaleCheckingEnabled(httpparams, false);
    HttpConnectionParams.setConnectionTimeout(httpparams, 20000);
    HttpConnectionParams.setSoTimeout(httpparams, 20000);
    HttpConnectionParams.setSocketBufferSize(httpparams, 8192);
    HttpClientParams.setRedirecting(httpparams, false);  
    HttpProtocolParams.setUserAgent(httpparams, "Android/SpeechService");

    SchemeRegistry schemeregistry = new SchemeRegistry();
    schemeregistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeregistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    
    ClientConnectionManager mgr = new ThreadSafeClientConnManager(httpparams, schemeregistry);
    DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpparams);
    if(this.proxy!=null)
    {
    	httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, this.proxy); 
    }
    if(this.credentials!=null)
    {
    	httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, this.credentials);
    }
    this.httpClient = httpClient;
    return 0;
  }
  /**
   * Builds this.request from url and requestType and runs again after every redirect so the new
   * request targets the resolved url. A GET with rangeOffset 1000 sends Range "bytes=1000-", plus
   * If-Match when an etag is known. A POST sends postData, or the file as a fixed-length stream; a
   * missing file returns 801812, which run reports as the status.
   */
  private int createHttpRequest() {
	  if(requestType==1) {  //get
		  HttpGet get = new HttpGet(this.url);
		  if (this.rangeOffset > 0L) {
	          if (this.etag != null) {
	        	  get.addHeader("If-Match", this.etag);
	          }
	          get.addHeader("Range", "bytes=" + this.rangeOffset + "-");
	      }
		  this.request = get;
		  return 0;
	  } else { //post
		  HttpPost post = new HttpPost(this.url);
		  try {
			  HttpEntity entity;
			  if(requestType==2) {
				  entity = new ByteArrayEntity(postData);
			  } else {
				  entity = new InputStreamEntity(new FileInputStream(file), file.length());
				  ((InputStreamEntity)entity).setContentType("application/x-gzip");
				  ((InputStreamEntity)entity).setChunked(false);
			  } 
			  post.setEntity(entity);
		  } catch(FileNotFoundException e) {
			  return 801812;
		  } 
		  this.request = post;
		  return 0;
	  }
  }
  /**
   * Counts the attempt and returns true after sleeping retryDelay ms while the count is still
   * below maxRetries; with maxRetries 3, the first two failures retry and the third returns false,
   * ending the loop with the last status and message. An interrupted sleep is printed and still
   * retries.
   */
  private boolean shouldRetry() {
	  this.retryCount++;
	  if(this.retryCount<this.maxRetries) {
		  try {
			sleep(this.retryDelay);
		  } catch (InterruptedException e) {
			 e.printStackTrace();
		  }
		  return true;
	  }
	  return false;
  }
  public void cancel() {
	  this.cancelled = true;
  }
  public void startDownload(String url, long rangeOffset, String etag, int bufferSize) {
	  this.requestType = 1;
	  this.url = url;
	  this.bufferSize = bufferSize;
	  this.rangeOffset = rangeOffset;
	  this.retryCount = 0;
	  this.redirectCount = 0;
	  this.etag = etag;
	  ensureRunning();
  }
  
  public void startUpload(String url, byte[] postData, int bufferSize) {
	  this.requestType = 2;
	  this.url = url;
	  this.bufferSize = bufferSize;
	  this.postData = postData;
	  this.retryCount = 0;
	  this.redirectCount = 0;
	  ensureRunning();
  }
  
  @Override
  public void run() {
	  // Lowers this thread's scheduling priority so the transfer competes less with foreground
	  // work.
	  Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
	  int delta;
	  int status = -1;
	  String message = null;
	  PowerManager.WakeLock wakeLock = null;
	  try {
		  byte[] buffer = new byte[bufferSize];
		  long localContentLength = 0L;
		  // Starting at rangeOffset lets the final length check count bytes received in earlier
		  // sessions.
		  long transferred = rangeOffset;
		  if(context!=null) {
		    PowerManager pw = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    // A partial wake lock keeps the CPU running during the transfer even with the screen
		    // off; the finally block releases it.
		    wakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Android/SpeechService_HTTP");
		    wakeLock.acquire();
		  }
		  int ret = createHttpClient(); 
		  if(ret!=0)  {
			  status = ret;
			  message = "create http client instance error";
			  // Returning still runs the finally block, so the listener gets onError with this
			  // status.
			  return;
		  }
		  ret = createHttpRequest();
		  if(ret!=0)  {
			  status = ret;
			  message = "create http request instance error";
			  return;
		  }
		  boolean resuming = false;
		  while(true) {
    		if (cancelled) {
    			break; 
    		}
    		HttpResponse response;
    		// An IllegalArgumentException or IOException aborts the request and records 801701 or
    		// 801702; when shouldRetry allows another attempt the message is cleared and the same
    		// request is executed again.
    		try {
				 response = this.httpClient.execute(this.request);
			} catch(IllegalArgumentException e) {
				message = e.getMessage();
		        status = 801701;
		        this.request.abort();
		        if(shouldRetry()) {
		           message = null;
		        }
		        else {
		           break;
		        }
		        continue;
		   	}catch(IOException e) {
		    	message = e.getMessage();
		        status = 801702;
		        this.request.abort();
		        if(shouldRetry()) {
		           message = null;
		        }
		        else {
		           break;
		        }
		        continue;
		   	}
		   	if(cancelled) {
		   		this.request.abort();
		   		break;
		   	}
			
			// A range request must be answered with 206 and a plain request with 200; any other
			// final status is treated as an error below.
			resuming = this.rangeOffset > 0L;
			int httpStatus = response.getStatusLine().getStatusCode();
		   	if(httpStatus == HttpStatus.SC_MOVED_PERMANENTLY  || //301
		   	   httpStatus == HttpStatus.SC_MOVED_TEMPORARILY  || //302
			   httpStatus == HttpStatus.SC_SEE_OTHER          || //303
			   httpStatus == HttpStatus.SC_TEMPORARY_REDIRECT    //307
			) {  
				redirectCount++;
				// The 21st redirect in one run fails with 801705.
				if(redirectCount>20) {
					 message = "redirection exceeds max of 20";
			         status = 801705;
					 this.request.abort();
					 break; 
				}
				Header header = response.getFirstHeader("Location");
				if (header != null) {
					 String location = header.getValue();
					 try {
						 URI uri = new URI(this.url);
						 // A relative Location resolves against the current url, so "y" from a url
						 // ending in "/dl/x" becomes ".../dl/y" on the same host.
						 this.url = uri.resolve(new URI(location)).toString();
					 } catch (URISyntaxException e) {
						 message = e.getMessage();
						 status = 801703;
						 this.request.abort();
				         break;
					 }
					 this.request.abort();
					 // The rebuilt request reuses rangeOffset and etag, so a resumed download
					 // keeps its Range header at the new location.
					 ret = createHttpRequest();
					 if(ret != 0) {
						 status = ret;
						 message = "create http request instance error";
						 break;
					 }
					 message = null;
					 continue;
				} else {
					message = "redirection location is null";
			        status = 801703;
					this.request.abort();
					break; 
				}
			} 
		    if( (resuming==false && httpStatus!=HttpStatus.SC_OK) || 
		        (resuming==true &&  httpStatus!=HttpStatus.SC_PARTIAL_CONTENT)
			)
		    {	 
		         message = "http status error, please look in relevent RFCs";
		         status = httpStatus;
		         this.request.abort();
		         if(shouldRetry()) {
		        	 continue;
		         }
		         else {
		        	 break;
		         }
		    }
		    String contentDisposition, contentLocation, mimeType, eTagValue;
		    Header header = response.getFirstHeader("Content-Disposition");
		    contentDisposition = header !=null  ?  header.getValue() : null;
		    
		    header = response.getFirstHeader("Content-Location");
		    contentLocation = header != null ? header.getValue() : null;
			
		    header = response.getFirstHeader("Content-Type");
		    mimeType = header != null ? normalizeMimeType(header.getValue()) : null;
		    
		    header = response.getFirstHeader("Content-Length");
		    String contentLength = header != null ? header.getValue() : null;
		    
		    header = response.getFirstHeader("ETag");
		    eTagValue = header != null ? header.getValue() : null;
		    
		    localContentLength = contentLength != null ? Long.parseLong(contentLength) : 0L;
		    // the expected total includes the bytes already transferred before this request
		    long newLength = localContentLength;
			// Resuming from 1000 with Content-Length 500 expects 1500 in total; a fresh download
			// without Content-Length gives 0 and fails below.
			if (transferred > 0L) {
				newLength += transferred;
			}	
		
		    if (newLength <= 0L) {
		   		message = "http content length is not positive";
		   		status = 801703;
		   		this.request.abort();
			    break;
		    }
		    if(cancelled) {
		       this.request.abort();
		       break;
		    }
		    // The listener learns the expected total and response headers before any body bytes; a
		    // non-zero return stops the transfer with the listener's own error message.
		    ret = listener.onStart(newLength, mimeType, this.url, eTagValue, contentDisposition, contentLocation);
		    if(cancelled) {
				this.request.abort();
            	break;
			}	    
		    if(ret!=0) {
		    	 status = ret;
		    	 message = listener.getErrorMessage();
			     this.request.abort();
			     break;
		    }
		    InputStream input=null;
		    try {
				input = response.getEntity().getContent();
				
				if(cancelled) {
					this.request.abort();
					break;
				}
				while(true)
				{	
				     // The cancelled flag is checked after each read and again after each onData
				     // call, so a cancel stops the stream within one buffer.
				     delta = input.read(buffer);
				     if(cancelled) {
				    	 this.request.abort();
				    	 break;
				     }
				     if(delta==-1)  {
				    	  break; 
				     }
				     ret = listener.onData(buffer,delta);
				     if(ret!=0) { 
				    	 break;
				     }
				     transferred+=delta;
				     if(cancelled) { 
				    	 this.request.abort();
				    	 break; 
				     }
		    	}
		    	// A non-zero onData result is reported as the status only when not cancelled,
		    	// since a cancel reports onCancel in any case.
		    	if (ret != 0) {
		    		if (!cancelled) {
		    			status = ret;
		    			message = listener.getErrorMessage();
		    		}
		    		this.request.abort();
		    	} else if (!cancelled) {
		    		// Success needs the running total to equal newLength exactly, such as 1000
		    		// earlier bytes plus 500 read against 1500; a short or long body gives 801703.
		    		if (transferred != newLength) {
		    			message = "http content length and downloaded length is not valid";
		    			status = 801703;
		    			this.request.abort();
		    		} else {
		    			status = 0;
		    		}
		    	}
		    } catch(IOException e) {
		    	message = e.getMessage();
		    	status = 801702;
		    	this.request.abort();
		        // A read failure in mid-body retries the whole request, reading from the start of
		        // the new response while transferred keeps its count.
		        if(shouldRetry()) {
		        	message = null;
		        	status = 801702;
		        	continue;
		        }
		        else {
		        	 status = 801702;
		        	 break;
		        }
		    } finally {
		    	 if(input!=null) {	 
		    	 	try { 
		    		   input.close(); 
		    	 	} catch(IOException e){  } 
		    	 }
		    }		  
		  	// The loop only repeats through continue, so reaching this point ends it after the
		  	// body is handled.
		  	break;  	
		   } //while
	  } 
		 finally {
	    	  if(wakeLock!=null) {	  
	    	    wakeLock.release();
	    	  }	
	    	  // Shutting down the connection manager closes its pooled connections, and clearing
	    	  // the field means the next run builds a new client.
	    	  if(this.httpClient!=null) {
	    		this.httpClient.getConnectionManager().shutdown();
	    		this.httpClient = null;
	    	  }
	    	  try {
	    	     // A cancel takes precedence over any recorded status, and exceptions thrown by
	    	     // the listener are printed instead of escaping the thread.
	    	     if(cancelled) {
		           listener.onCancel();
		         } else if(status==0) {
		           listener.onFinish();
		         } else {
	               listener.onError(status, message);
		         }
	    	  } catch(Exception e) {
	    		  e.printStackTrace();
	    	  }
	    	 
		 }
	  }
}
