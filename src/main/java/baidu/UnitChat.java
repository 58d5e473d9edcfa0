/*
 * Sends a user query to a dialogue chat endpoint and reduces the first response's first action to
 * one of three results: null for "failure", the reply string for "satisfy", or a map of the
 * function name and slots for an "EXEC" event. The session and terminal ids are fixed per
 * instance. The access token comes from a static cache shared by all instances.
 */
package baidu;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;

import util.HttpUtil;

public class UnitChat {
	private static HttpUtil httpUtil=new HttpUtil();
	private static AccessTokenUtil accessTokenUtil=new AccessTokenUtil("YOUR_API_KEY","YOUR_SECRET_KEY");
	private List<String> skill_ids;
	String session_id;
	String terminal_id;

	public UnitChat(String session_id, String terminal_id, List<String> skill_ids) {
		this.session_id=session_id;
		this.terminal_id=terminal_id;
		this.skill_ids=skill_ids;
	}
	
	/**
	 * The return type varies (null, String or Map), so callers must check it before use. Missing
	 * keys in the reply make org.json throw JSONException.
	 */
	public Object getAnswer(String message) throws IOException, AuthException {
		JSONObject params=new JSONObject();
		params.put("version", "3.0");
		params.put("skill_ids", skill_ids);
		params.put("session_id", session_id);

		// A fresh log_id is generated for every call, while session_id is repeated.
		params.put("log_id", UUID.randomUUID().toString());
		
		JSONObject request=new JSONObject();
		request.put("terminal_id", terminal_id);
		request.put("query", message);
		params.put("request", request);
		
		String resultString=httpUtil.post("https://aip.baidubce.com/rpc/2.0/unit/service/v3/chat?access_token="+ accessTokenUtil.getAccessToken(), params.toString());
		JSONObject result=new JSONObject(resultString);
		System.out.println(result);
		
		// Only the first response is examined, and from it only the first action.
		JSONObject response=result.getJSONObject("result").getJSONArray("responses").getJSONObject(0);
		JSONObject firstAction=response.getJSONArray("actions").getJSONObject(0);
		
		if(firstAction.getString("type").equals("failure")) {
			return null;
		} else if(firstAction.getString("type").equals("satisfy")) {	
			return firstAction.getString("say");
		} else if(firstAction.getString("type").equals("event")) {
			JSONObject custom_reply=firstAction.getJSONObject("custom_reply");
			// Events with any other name fall through to the final null.
			if(custom_reply.getString("event_name").equals("EXEC")) {
				Map<String, Object> funcResult=new HashMap<>();
				funcResult.put("func", custom_reply.getString("func"));
				
				//getSlots
				funcResult.put("slots", response.getJSONObject("schema").getJSONArray("intents").getJSONObject(0).getJSONArray("slots").toList().stream().map(i->{
					Map map=(Map)i;
					Map rs=new HashMap();
					rs.put("name",  map.get("slot_name"));
					rs.put("value",  ((Map)((List)map.get("slot_values")).get(0)).get("normalized_word"));
					return rs;
				}).collect(Collectors.toList()));
				return funcResult;
			}
		}
		// Unrecognised action types also return null, the same result as "failure".
		return null;
	}

	public static void main(String[] args) throws IOException, AuthException {
		UnitChat unitChat=new UnitChat(UUID.randomUUID().toString(), UUID.randomUUID().toString(), Arrays.asList("YOUR_SKILL_ID"));
		System.out.println(unitChat.getAnswer("160，100斤"));
	}
}
