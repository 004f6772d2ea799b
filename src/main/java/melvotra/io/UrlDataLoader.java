/*
 * Fetches a URL's whole body as one UTF-8 string. For https, connectAndRead builds a new TLS
 * context from the stored trust manager and sets its socket factory and the stored hostname
 * verifier on the connection before reading. Other schemes are read with the connection's
 * defaults.
 */
package melvotra.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads the body of a URL as text; https connections use the given verifier and trust manager.
 */
public class UrlDataLoader {
  private final URL d_url;
  private final HostnameVerifier d_verifier;
  private final X509TrustManager d_trustManager;

  public UrlDataLoader(URL url, HostnameVerifier verifier, X509TrustManager trustManager) {
    d_url = url;
    d_verifier = verifier;
    d_trustManager = trustManager;
  }

  public String connectAndRead() throws IOException, GeneralSecurityException {
    URLConnection conn = d_url.openConnection();
    if (conn instanceof HttpsURLConnection) {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key managers and a null random source leave those to SSLContext's defaults, so only
      // the given trust manager judges the server's certificates.
      context.init(null, new TrustManager[] { d_trustManager }, null);
      ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
      ((HttpsURLConnection) conn).setHostnameVerifier(d_verifier);
    }
    try (InputStream in = conn.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
