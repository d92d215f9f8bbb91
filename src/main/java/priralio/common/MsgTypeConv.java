/*
 * Maps agent message type codes to one-letter codes: conv handles types that come with a length,
 * and convSMS handles SMS types.
 */
package priralio.common;

// 메시지 길이가 0이면 "e", 알 수 없는 타입이면 null 반환
public class MsgTypeConv 
{
	public final static String conv (String agent_msg_type, int msg_len) 
	{
		// Length is checked first, so an empty message gives "e" whatever its type; otherwise 0, 1
		// and 7 give p, u and c.
		if (msg_len < 1) return "e";

		if ("0".equals(agent_msg_type)) return "p";
		else if ("1".equals(agent_msg_type)) return "u";
		else if ("7".equals(agent_msg_type)) return "c";

		return null;
	}

	public final static String convSMS (String agent_msg_type) 
	{
		if ("0".equals(agent_msg_type)) 
			return "0";
		else if ("1".equals(agent_msg_type)) 
			return "1";
		else if ("2".equals(agent_msg_type)) 
			return "2";
		// Types 0, 1 and 2 pass through unchanged; anything else, null included, becomes "0".
		return "0";
	}
}
