/*
 * Fetches an OAuth client-credentials access token over HTTP and caches it in this instance,
 * reusing it until the server-reported lifetime has elapsed since the last fetch. The token, the
 * fetch time and the lifetime fields together form the cache state.
 */
package baidu;

import java.io.IOException;

import org.json.JSONObject;

import util.HttpUtil;

public class AccessTokenUtil {
	private static HttpUtil httpUtil=new HttpUtil();
	private long lastGetTime=0;
	private long expires_in=0;
	private String currentAccessToken;
	private String client_id;
	private String client_secret;
	
	public AccessTokenUtil(String client_id,String client_secret) {
		this.client_id=client_id;
		this.client_secret=client_secret;
	}

	public String getAccessToken() throws IOException, AuthException {
		// expires_in is in seconds, the elapsed time in milliseconds.
		if(currentAccessToken==null||System.currentTimeMillis()-lastGetTime>expires_in*1000) {
			String resultString=httpUtil.get("https://aip.baidubce.com/oauth/2.0/token?"+
					"grant_type=client_credentials&"+
					"client_id="+client_id+"&"+
					"client_secret="+client_secret);
			JSONObject result=new JSONObject(resultString);
			
			// An error response throws before any field changes, so the previous token and timing
			// stay as they were.
			if(result.has("error")) {
				throw new AuthException(result.getString("error_description"));
			}
			currentAccessToken=result.getString("access_token");
			// The time is recorded after the response arrives. If the reply says expires_in
			// 2592000, the token is refetched once more than 2592000000 ms have passed.
			lastGetTime=System.currentTimeMillis();
			expires_in=result.getLong("expires_in");
		}
		return currentAccessToken;
	}

}
