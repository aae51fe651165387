/*
 * Keeps the API base URL and one shared map of request headers, and builds ClientResource objects
 * that carry that map. The constructor reads the base URL from the settings and registers itself
 * as a listener, so onOptionsChanged picks up later URL changes. configure or setCredentials fills
 * the auth, version and User-Agent headers, but only while the settings report useApi as true.
 * Separate locks guard the base URL, the header map and the key, so a header rebuild does not
 * block URL reads.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

class ApiSessionConfig implements ConfigListener {
  private final Object baseUrlLock = new Object();
  private final Object headersLock = new Object();
  
  private String baseUrl;
  private String apiKey;
  private final Object keyLock = new Object();
  
  /**
   * Stays null until setAuthHeaders runs with useApi true; ClientResource.openConnection iterates
   * it, so one of the credential methods must succeed before a resource is used.
   */
  private Map headers;
  

  public ApiSessionConfig() {
    setBaseUrl(ServiceLocator.getInstance().getSettings().getApiBaseUrl());
    ServiceLocator.getInstance().getSettings().addListener(this);
  }
  
  
  // config listener methods
  
  @Override
  public void onOptionsChanged() {
    setBaseUrl(ServiceLocator.getInstance().getSettings().getApiBaseUrl());
  }
  
  
  // hidden methods
  
  private void setApiKey(final String apiKey) {
    synchronized (keyLock) {
      this.apiKey = apiKey;
    }
  }
  
  private String getInstallationId() {
    return ServiceLocator.getInstance().getScanner().getInstallationId();
  }
  
  private void setAuthHeaders(final String credential) {
    synchronized (headersLock) {
      if (!ServiceLocator.getInstance().getSettings().useApi()) {
        return;
      }
      
      if (headers == null) {
        headers = new HashMap();
      }
      
      // Base64 flag 2 is NO_WRAP, which keeps a line break out of the header value.
      headers.put("Authorization", "ValteNor " + new String(Base64.encode(credential.getBytes(), 2)));
      headers.put("X-Api-Version", "3");
      headers.put("X-BC-InstallationID", getInstallationId());
      headers.put("X-BC-SDKVersion", "2.1.4-r5");
      // Runs while headersLock is held and after the map exists, which addUserAgent relies on
      // because it writes to headers without locking.
      addUserAgent();
    }
  }
  
  private void addUserAgent() {
    String userAgent = System.getProperty("http.agent");
    
    // Skipped when the platform agent is blank or no service context exists, so User-Agent is then
    // left as the connection default or as a previous value.
    if (StringUtils.isBlank(userAgent)) {
      return;
    }
    
    Context context = ValteNorSDKService.getServiceContext();
    
    if (null == context) {
      return;
    }
    
    String bundleId = context.getPackageName();
    String appVersion = "";
    
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(bundleId, 0);
      if (null != info) {
        appVersion = info.versionName;
      }
    }
    catch (final Exception e) {}
    
    headers.put("User-Agent", userAgent + " " + bundleId + "/" + appVersion + " (ValteNorSDK 2.1.4-r5)");
  }
  
  
  // public methods
  
  public String getBaseUrl() {
    synchronized (baseUrlLock) {
      return baseUrl;
    }
  }
  
  public void setBaseUrl(String baseUrl) {
    synchronized (baseUrlLock) {
      // Strips every trailing slash, e.g. "a/b//" becomes "a/b"; null is stored as null.
      while (null != baseUrl && baseUrl.endsWith("/")) {
        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
      }
      
      this.baseUrl = baseUrl;
    }
  }
  
  public void configure(final String applicationIdentifier, final String applicationSecret, final String sessionId) {
    setApiKey(applicationIdentifier);
    // The credential is the three values joined by colons, e.g. "id:secret:session", before Base64
    // encoding.
    setAuthHeaders(applicationIdentifier + ":" + applicationSecret + ":" + sessionId);
  }
  
  public ClientResource createClientResource() {
    synchronized (headersLock) {
      
      ClientResource res = new ClientResource();
      
      // Passes this object's own map, so a later clearHeaders or setAuthHeaders also changes the
      // headers of resources created earlier.
      res.setHeaders(headers);
      
      return res;
    }
  }
  
  public void setCredentials(final String credential) {
    setApiKey(credential);
    setAuthHeaders(credential);
  }
  
  public void clearHeaders() {
    synchronized (headersLock) {
      if (null != headers) {
        headers.clear();
      }
    }
  }
}
