/*
 * Turns text into audio bytes. It form-encodes the text twice, builds a POST body with a random
 * cuid and a cached access token, and returns the raw response bytes, or null when any exception
 * is caught.
 */
package baidu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import util.HttpUtil;

public class Speaker {
	/**
	 * Generated once when the class loads, so every Speaker in the process sends the same cuid.
	 */
	private static String cuid=UUID.randomUUID().toString();
	private static HttpUtil httpUtil=new HttpUtil();
	private static AccessTokenUtil accessTokenUtil=new AccessTokenUtil("YOUR_API_KEY","YOUR_SECRET_KEY");
	public byte[] speak(String text,int aue) {
		try {
			text=URLEncoder.encode(text, "UTF-8");
			// The second pass encodes the first pass's output. A space becomes "+" and then "%2B".
			text=URLEncoder.encode(text, "UTF-8");
			String body="tex="+text+"&lan=zh"+
					"&cuid="+cuid+
					"&ctp=1"+
					"&aue="+aue+
					"&per="+5118+
					"&spd="+7+
					"&tok="+accessTokenUtil.getAccessToken();
			
			// Returns whatever bytes the server sends, without checking their content.
			return httpUtil.postResponseBytes("https://tsn.baidu.com/text2audio",body);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (AuthException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after one of the catch blocks has printed its exception.
		return null;
	}
	/**
	 * Prints the byte length for the same text with aue values 3 through 6.
	 */
	public static void main(String[] args) {
		System.out.println(new Speaker().speak("有运费险的",3).length);
		System.out.println(new Speaker().speak("有运费险的",4).length);
		System.out.println(new Speaker().speak("有运费险的",5).length);
		System.out.println(new Speaker().speak("有运费险的",6).length);
	}

}
