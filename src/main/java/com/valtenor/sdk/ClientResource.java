/*
 * Holds one HTTP request and its outcome. A caller sets the URL and the header map, calls one of
 * post, put, get, delete or fetchHexVersion, then reads getStatus, getResponseBody and
 * getFirmwareBytes. Every request method goes through openConnection for timeouts and headers,
 * then handleResponse or handleHexResponse records an HttpResult and any body. Exceptions are
 * caught and become status -1 with the exception text, so nothing is thrown to the caller. A 401
 * answer calls ValteNorSDK.stopPurring. Fields are only overwritten, so a body or firmware array
 * from an earlier request on the same object stays when a later request sets none.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class ClientResource {
  private static final String TAG = "BCClientResource";
  
  private Map headers;
  private String responseBody;
  private String url;
  private HttpResult status;
  private byte[] firmwareBytes;
  
  
  public ClientResource() {
    // Status -1 until a request completes, the same code used for caught failures.
    this.status = new HttpResult(-1, null);
  }
  
  
  private String readStream(final InputStream inputStream) {
    // Lines are appended without separators, so a body "a\nb" comes back as "ab"; the reader uses
    // the platform default charset.
    StringBuffer response = new StringBuffer();
    BufferedReader reader = null;
    
    try {
      reader = new BufferedReader(new InputStreamReader(inputStream));
      
      String line = "";
      
      while ((line = reader.readLine()) != null) {
        response.append(line);
      }
    } catch (final Exception e) {
      // On a read error the text gathered so far is still returned.
      BCLog.Log.e(TAG, e.toString());
    } finally {
      try {
        if (null != reader) {
          reader.close();
        }
        if (null != inputStream) {
          inputStream.close();
        }
      } catch (final IOException e) {
        BCLog.Log.e(TAG, e.toString());
      }
    }
    
    return response.toString();
  }
  
  private void downloadFirmware(final InputStream inputStream, final int contentlength) {
    // A missing stream or unknown length (getContentLength gives -1) returns at once and leaves
    // firmwareBytes unchanged.
    if (null == inputStream || contentlength <= 0) {
      return;
    }
    
    this.firmwareBytes = new byte[contentlength];
    
    int bytesRead = 0;
    int downloadSize = contentlength;
    
    while (null != inputStream && bytesRead < downloadSize) {
      int bytesToCopy = downloadSize - bytesRead;
      
      try {
        // Reads at most 4096 bytes per call; read may return fewer, and the loop continues until
        // contentlength bytes are in the array.
        bytesToCopy = Math.min(4096, bytesToCopy);
        
        int count = inputStream.read(this.firmwareBytes, bytesRead, bytesToCopy);
        
        // A stream that ends early is treated as an error, so firmwareBytes becomes null rather
        // than holding a partial image.
        if (count < 0) {
          throw new IOException("stream ended before content length was received");
        }
        
        bytesRead += count;
        
        BCLog.Log.d(TAG, "command download firmware:%d/%d", bytesRead, downloadSize);
      } catch (final Exception e) {
        BCLog.Log.e(TAG, e.toString());
        
        this.firmwareBytes = null;
        break;
      }
    }
    
    try {
      inputStream.close();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleResponse(final HttpURLConnection conn) {
    try {
      // getResponseCode sends the request if it has not been sent yet; for post and put the body
      // was written before this point.
      status = new HttpResult(conn.getResponseCode(), conn.getResponseMessage());
      
      BCLog.Log.medium(TAG, "reponse code: %d, %s: %s", status.getStatusCode(), status.getBody(), url);
      
      if (status.isSuccess()) {
        responseBody = readStream(conn.getInputStream());
      } else {
        // After a 401 the SDK is stopped and no body is read; for other failures except 400 and
        // 422, responseBody is left as it was.
        if (401 == status.getStatusCode()) {
          Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
          
          ValteNorSDK.stopPurring();
        } else if (400 == status.getStatusCode() || 422 == status.getStatusCode()) {
          responseBody = readStream(conn.getErrorStream());
        }
        
        BCLog.Log.d(TAG, "%d %s: %s", status.getStatusCode(), status.getBody(), url);
      }
    } catch (final Exception e) {
      BCLog.Log.e(TAG, "failed 5 for %s %s", url, e.toString());
      status = new HttpResult(-1, e.toString());
    } finally {
      if (null != conn) {
        conn.disconnect();
      }
    }
  }
  
  private void handleHexResponse(final HttpURLConnection conn, final boolean isEncrypted) {
    try {
      status = new HttpResult(conn.getResponseCode(), conn.getResponseMessage());
      
      BCLog.Log.medium(TAG, "reponse code: %d, %s: %s", status.getStatusCode(), status.getBody(), url);
      
      if (status.isSuccess()) {
        if (isEncrypted) {
          // A missing header makes parseInt throw, which the catch below turns into status -1.
          int headerLength = Integer.parseInt(conn.getHeaderField("Firmware-Header-Length"));
          
          if (headerLength > 0) {
            downloadFirmware(conn.getInputStream(), conn.getContentLength());
            
            JSONObject jobj = new JSONObject();
            jobj.put("status", true);
            jobj.put("header-length", headerLength);
            // This JSON is written even when downloadFirmware left firmwareBytes null, so the
            // bytes must be checked separately.
            responseBody = jobj.toString();
            
            BCLog.Log.d(TAG, "encrypted hex-ver-dl command:%s", responseBody);
          } else {
            // A successful download with a header length of zero or less is reported as 403 and no
            // bytes are read.
            status = new HttpResult(403, "firmware header length is invalid " + headerLength);
            BCLog.Log.d(TAG, "%d %s: %s", status.getStatusCode(), status.getBody(), url);
          }
        } else {
          downloadFirmware(conn.getInputStream(), conn.getContentLength());
          
          JSONObject jobj = new JSONObject();
          jobj.put("status", true);
          jobj.put("header-length", 0);
          responseBody = jobj.toString();
          
          BCLog.Log.d(TAG, "unencrypted hex-ver-dl command: %s", responseBody);
        }
      } else {
        if (401 == status.getStatusCode()) {
          Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
          
          ValteNorSDK.stopPurring();
        } else if (400 == status.getStatusCode() || 422 == status.getStatusCode()) {
          responseBody = readStream(conn.getErrorStream());
        }
        
        BCLog.Log.d(TAG, "%d %s: %s", status.getStatusCode(), status.getBody(), url);
      }
    } catch (final Exception e) {
      BCLog.Log.e(TAG, "failed 5 for %s %s", url, e);
      status = new HttpResult(-1, e.toString());
    } finally {
      if (null != conn) {
        conn.disconnect();
      }
    }
  }
  
  private HttpURLConnection openConnection()throws IOException {
    URL u = new URL(this.url);
    HttpURLConnection conn = null;
    // The https test ignores case; both branches return the object from URL.openConnection, the
    // cast only checks its type.
    boolean isSSL = this.url.toLowerCase().startsWith("https");
    
    if (isSSL) {
      conn = (HttpsURLConnection)u.openConnection();
    } else {
      conn = (HttpURLConnection)u.openConnection();
    }
    
    conn.setConnectTimeout(60000);
    conn.setReadTimeout(60000);
    // Set before the map's headers, so a Content-Type entry in the map replaces it.
    conn.setRequestProperty("Content-Type", "application/json");
    
    // Requires a non-null header map; a null map throws here and the calling method reports status
    // -1.
    for (Map.Entry h : (Set<Map.Entry>) this.headers.entrySet()) {
      conn.setRequestProperty((String) h.getKey(), (String) h.getValue());
    }
    
    return conn;
  }
  
  
  public HttpResult getStatus() {
    return status;
  }
  
  
  public void setUrl(final String url) {
    this.url = url;
  }
  
  
  public void setHeaders(final Map headers) {
    this.headers = headers;
  }
  
  
  public void post(final JSONObject obj) {
    HttpURLConnection conn = null;
    
    try {
      BCLog.Log.less(TAG, "POST: %s", url);
      
      conn = openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      
      String out = obj.toString();
      // The length is the UTF-8 byte count, not the character count, e.g. "é" is one character but
      // two bytes; a mismatch would make the connection reject the write.
      conn.setFixedLengthStreamingMode(out.getBytes("UTF-8").length);

      DataOutputStream writer = null;
      
      try {
        writer = new DataOutputStream(conn.getOutputStream());
        
        writer.write(out.getBytes("UTF-8"));
        writer.flush();
      } catch (final IOException e) {
        throw e;
      } finally {
        if (null != writer) {
          // The writer is closed before handleResponse so the full body is sent before the
          // response is read.
          writer.close();
        }
      }
      
      handleResponse(conn);
    } catch (final Exception e) {
      BCLog.Log.e(TAG, "failed 3 for %s %s", url, e);
      status = new HttpResult(-1, e.toString());
    } finally {
      if (null != conn) {
        conn.disconnect();
      }
    }
  }
  
  
  public void fetchHexVersion(final boolean isEncrypted) {
    HttpURLConnection conn = null;
    
    try {
      conn = openConnection();
      // Replaces the JSON content type that openConnection set.
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      conn.setRequestMethod("GET");
      conn.setUseCaches(false);
      
      // Status, responseBody and firmwareBytes are all set inside handleHexResponse.
      handleHexResponse(conn, isEncrypted);
    } catch (final Exception e) {
      BCLog.Log.e(TAG, "failed getting hex bytes: %s, err: %s", this.url, e.toString());
      status = new HttpResult(-1, e.toString());
    } finally {
      if (null != conn) {
        conn.disconnect();
      }
    }
  }
  
  
  public String getResponseBody() {
    return responseBody;
  }
  
  
  public void put(final JSONObject obj) {
    HttpURLConnection conn = null;
    
    try {
      BCLog.Log.less(TAG, "PUT %s", url);
      
      conn = openConnection();
      conn.setRequestMethod("PUT");
      conn.setDoOutput(true);
      
      String out = obj.toString();
      // Same byte-count rule as post.
      conn.setFixedLengthStreamingMode(out.getBytes("UTF-8").length);

      DataOutputStream writer = null;
      
      try {
        writer = new DataOutputStream(conn.getOutputStream());
        
        writer.write(out.getBytes("UTF-8"));
        writer.flush();
      } catch (final IOException e) {
        throw e;
      } finally {
        if (null != writer) {
          writer.close();
        }
      }
      
      handleResponse(conn);
    } catch (final Exception e) {
      BCLog.Log.e(TAG, "failed 4 for %s %s", url, e);
      status = new HttpResult(-1, e.toString());
    } finally {
      if (null != conn) {
        conn.disconnect();
      }
    }
  }
  
  
  public byte[] getFirmwareBytes() {
    // Returns the array itself, not a copy, so changes by the caller are seen here.
    return this.firmwareBytes;
  }
  
  
  public void delete() {
    HttpURLConnection conn = null;
    
    try {
      BCLog.Log.less(TAG, "DELETE %s", url);
      
      conn = openConnection();
      conn.setRequestMethod("DELETE");
      conn.setUseCaches(false);
      
      handleResponse(conn);
    } catch (final Exception e) {
      BCLog.Log.e(TAG, "failed 1 for %s %s", url, e);
      status = new HttpResult(-1, e.toString());
    } finally {
      if (null != conn) {
        conn.disconnect();
      }
    }
  }
  
  
  public void get() {
    HttpURLConnection conn = null;
    
    try {
      BCLog.Log.less(TAG, "GET %s", url);
      
      conn = openConnection();
      conn.setRequestMethod("GET");
      // Caching is turned off so each call reaches the server.
      conn.setUseCaches(false);
      
      handleResponse(conn);
    } catch (final Exception e) {
      BCLog.Log.e(TAG, "failed 2 for %s %s", url, e);
      status = new HttpResult(-1, e.toString());
    } finally {
      if (null != conn) {
        conn.disconnect();
      }
    }
  }
}
