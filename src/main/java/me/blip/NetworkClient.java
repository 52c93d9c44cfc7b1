/*
 * Shared HTTP plumbing for the app's server clients. The constructor creates one AndroidHttpClient
 * per instance, with a user agent built from the installed version. Subclasses send requests with
 * it and read results either from the data header or from the body. After each response they
 * should call closeConnection, and close once the client is no longer needed.
 */
package me.blip;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 *	Base class for network access.
 *  
 *  Each instance creates and manages its own HttpClient.
 */
public class NetworkClient {
	
    private static final String LOG_PREFIX = "NetworkClient";
	
    // URL of the blip server
    protected static String SERVER_ADDRESS = "https://prod.messaging.example";
    
    // API Version
    protected static String API_VERSION = "1.3";

    // Base of the userAgent String. Version name will be appended to this.
    private static String USERAGENT_BASE = "blip.me android ";
    
    // Header carrying the response data
    protected static String DATA_HEADER = "x-message-data";
    
    // Authorization header
    protected static String AUTH_HEADER = "x-message-auth";
    
    // Header for the API Version
    protected static String API_VERSION_HEADER = "x-api-version";
    
    // Header representing an JSON-serialized blip event
    protected static String EVENT_HEADER = "x-sig-data";
    
    // Header representing the referrer tracking code
    protected static String REFERRER_HEADER = "x-referrer-data";
    
    protected final AndroidHttpClient httpClient;
	
    /**
     *	Construct a NetworkClient object	
     */
	public NetworkClient(Context context) {
		// Build the user agent from the app version.
		String version = "(unknown version)";
	    // Falls back to "(unknown version)" if the package cannot be found, so the client is still
	    // created.
	    try { version = context.getPackageManager()
                    .getPackageInfo(BlipMe.APP_PACKAGE, PackageManager.GET_META_DATA).versionName; }
	    catch(PackageManager.NameNotFoundException e) { Log.e(LOG_PREFIX, "Unable to get version name"); }
		
	    Log.d(LOG_PREFIX, "Useragent: "+NetworkClient.USERAGENT_BASE + " " + version);
	    
		// The real user agent joins the base and version with the base's own trailing space, for
		// example "blip.me android 2.1".
		httpClient = AndroidHttpClient.newInstance(NetworkClient.USERAGENT_BASE + version);
	}
    
    /** Consumes the response content so the connection can be released. */
    protected void closeConnection(HttpResponse resp){
        try {
            // Consuming the entity frees the underlying connection for the next request from this
            // client.
            resp.getEntity().consumeContent();
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Unable to close connection!", e);
        }
    }
    
    protected String getResponseFromDataHeader(HttpResponse resp){
        // process the response header:
        // - it should be filled with JSON data
        String response=null;
        Header d = resp.getFirstHeader(DATA_HEADER);
        if (d != null) {
            response = d.getValue();
        } else {
            // Returns null when the header is absent, so callers must handle a null result.
            Log.e(LOG_PREFIX, "Missing " + DATA_HEADER + " header from getRecentMessages response.");
        }
        return response;
    }
    
    protected String getResponseFromBody(HttpResponse resp){
        // process the response body:
        String response = null;
        HttpEntity e = resp.getEntity();
        OutputStream output = new ByteArrayOutputStream();
        try {
            e.writeTo(output);
            output.flush();
            // Decodes the buffered bytes with the platform default charset; any IOException yields
            // null.
            response = output.toString();
            output.close();
        } catch (IOException e1) {
            Log.e(LOG_PREFIX, "Unable to read response.", e1);
        }
        return response;
    }
    
    public void close() {
    	// AndroidHttpClient must be closed to release its connections; the instance cannot send
    	// requests afterwards.
    	httpClient.close();
    }
    
    /**
     * URL-encodes the string, leaving quotes, tabs and reserved URI characters as they are.
     * @param str
     * @return an URL encoded String for serialization into JSON
     */
    protected String urlEncode(String str) {
    	// Uri.encode keeps letters, digits and its own unreserved set, plus the characters listed
    	// here. For example, "a b:c" becomes "a%20b:c".
    	return Uri.encode(str, "\"\t:/?#[]@!$&'()*+,;=");
    }

}
