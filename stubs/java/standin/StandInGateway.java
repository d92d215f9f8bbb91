// Stand-in for the gateways this project talks to (SMS, MMS, old MMS and phone-info servers), which
// can't be had here. It speaks their protocols over the project's frame (priralio.common.net) and
// does their work on what it receives; it is no copy of any real server.
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import priralio.common.net.FramePacket;

import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * <pre>
 * java -cp "target/classes:target/lib/*" standin.StandInGateway -sms:7100 -mms:7200 -oldmms:7300 -pi:7400
 *      -accounts:smsuser/smspass,mmsuser/mmspass,piuser/pipass -phoneinfo:conf/pi/phoneinfo.txt
 * </pre>
 * Every port is optional. A bind succeeds only for a listed account and password. Reports, MOs
 * and old-gateway reports wait in a queue per protocol and account until a receiving line of
 * that account is bound (SMS and MMS: line type "R"; old MMS and phone info: any bound line).
 * Lines typed on standard input:
 * <pre>
 *   mo &lt;account&gt; &lt;from&gt; &lt;to&gt; &lt;text&gt;                   an SMS MO to the account's receive line
 *   mmsmo &lt;host:port&gt; &lt;from&gt; &lt;to&gt; &lt;subject&gt; &lt;text&gt;   an MMS MO to an agent's MO listener
 *   oldreport &lt;account&gt; &lt;msgseq&gt; &lt;phone&gt; &lt;result&gt;   an old-gateway report
 * </pre>
 */
public class StandInGateway 
{
	static final String									PHONE		= "01\\d{8,9}";

	Map<String, String>									mAccounts	= new HashMap<String, String>();
	Map<String, String[]>								mPhoneInfo	= new HashMap<String, String[]>();
	Map<String, Long>									mPiAsked	= new ConcurrentHashMap<String, Long>();
	Map<String, ConcurrentLinkedQueue<Object[]>>		mPending	= new ConcurrentHashMap<String, ConcurrentLinkedQueue<Object[]>>();
	List<ServerSocket>									mServers	= new ArrayList<ServerSocket>();
	/** Every line logged, for a test that runs the stand-in in its own process. */
	public List<String>									mLog		= Collections.synchronizedList(new ArrayList<String>());
	/** MO serial numbers start from the clock, so they don't repeat across restarts. */
	long												mSeq		= System.currentTimeMillis();

	/** accounts: "id/pwd,id/pwd"; phone_info_file: lines "number,carrier,model,mms_yn,size,smart_yn" or null. */
	public StandInGateway (String accounts, String phone_info_file) throws Exception 
	{
		for (String account : Util.explode(accounts, ",")) 
		{
			String[] items = Util.explode(account.trim(), "/");
			if (items.length == 2) mAccounts.put(items[0], items[1]);
		}
		if (phone_info_file != null) 
		{
			try (BufferedReader br = new BufferedReader(new FileReader(phone_info_file))) 
			{
				String line;
				while ((line = br.readLine()) != null) 
				{
					String[] items = line.trim().split("\\s*,\\s*");
					if (items.length == 6 && !line.startsWith("#")) mPhoneInfo.put(items[0], items);
				}
			}
		}
	}

	public void log (String line) 
	{
		mLog.add(line);
		Util.llog(line);
	}

	/** Serves one protocol ("sms", "mms", "oldmms", "pi") on the port. */
	public void listen (String protocol, int port) throws Exception 
	{
		ServerSocket server = new ServerSocket(port);
		mServers.add(server);
		log("listening " + protocol + " on " + port);
		Thread t = new Thread(() -> {
			while (!server.isClosed()) 
			{
				try 
				{
					Socket socket = server.accept();
					Thread line = new Thread(() -> serve(protocol, socket));
					line.setDaemon(true);
					line.start();
				} 
				catch (Exception e) 
				{
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void close () 
	{
		for (ServerSocket server : mServers) 
		{
			try { server.close(); } catch (Exception e) {}
		}
	}

	void queue (String key, String type, Map<String, Object> fields) 
	{
		mPending.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<Object[]>()).add(new Object[] { type, fields });
	}

	static String carrier (String phone) 
	{
		String[] carriers = { "SKT", "KTF", "LGT" };
		int sum = 0;
		for (char c : Util.getNumbers(phone).toCharArray()) sum += c - '0';
		return carriers[sum % 3];
	}

	static Map<String, Object> fields (Object... pairs) 
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	/** One connection: its messages are answered, and while it is idle its queue is sent. */
	void serve (String protocol, Socket socket) 
	{
		FramePacket net = new FramePacket(socket);
		net.setSoTimeOut(200);
		String account = null;
		boolean receiving = false;
		while (true) 
		{
			String type = net.readFrame();
			if (FramePacket.TIMEOUT.equals(type)) 
			{
				ConcurrentLinkedQueue<Object[]> queue = mPending.get(protocol + ":" + account);
				Object[] pending = (receiving && queue != null) ? queue.poll() : null;
				if (pending != null) 
				{
					net.sendFrame((String) pending[0], (Map<String, ?>) pending[1]);
					log(protocol + " " + account + " sent " + pending[0] + " " + pending[1].toString().replaceAll("=\\[B@\\w+", "=<bytes>"));
				}
				continue;
			}
			if (FramePacket.ERROR.equals(type)) break;

			String reply = null;
			Map<String, Object> out = new HashMap<String, Object>();
			String key = protocol + ":" + type;
			if (key.equals("sms:10") || key.equals("mms:a") || key.equals("oldmms:0") || key.equals("pi:0")) 
			{
				String id = net.getString(protocol.equals("sms") || protocol.equals("pi") ? "ID" : "Id");
				String pwd = net.getString(protocol.equals("sms") || protocol.equals("pi") ? "PWD" : "Pwd");
				boolean ok = id != null && pwd != null && pwd.equals(mAccounts.get(id));
				String line_type = net.getString(protocol.equals("sms") ? "LINE_TYPE" : "LineType");
				account = ok ? id : null;
				receiving = ok && (protocol.equals("oldmms") || protocol.equals("pi") || "R".equals(line_type));
				log(protocol + " bind id=" + id + " line=" + line_type + (ok ? " logged in" : " refused"));
				reply = protocol.equals("sms") ? "11" : protocol.equals("mms") ? "b" : "1";
				out.put(protocol.equals("sms") || protocol.equals("pi") ? "RESULT" : protocol.equals("mms") ? "Code" : "Result", ok ? "0" : "1");
			} 
			else if (key.equals("sms:100") || key.equals("pi:100") || key.equals("mms:i") || key.equals("oldmms:6")) 
			{
				reply = protocol.equals("mms") ? "j" : protocol.equals("oldmms") ? "7" : "100";
			} 
			else if (key.equals("sms:12")) 
			{
				String dst = net.getString("DSTADDR");
				String result = (account == null) ? "22" : (dst != null && dst.matches(PHONE)) ? "0" : "21";
				if ("0".equals(result)) 
				{
					queue("sms:" + account, "14", fields("SN", net.getString("SN"), "DSTADDR", dst, "RESULT", "0",
							"MOBILECOM", carrier(dst), "DELIVERTIME", System.currentTimeMillis() / 1000 + ""));
				}
				log("sms deliver id=" + account + " SN=" + net.getString("SN") + " DA=" + dst + " TEXT=" + net.getString("TEXT") + " result=" + result);
				reply = "13";
				out = fields("RESULT", result, "SN", net.getString("SN"));
			} 
			else if (key.equals("mms:c")) 
			{
				reply = "d";
				out = fields("Code", submit(net, account), "MsgKey", net.getString("MsgKey"));
			} 
			else if (key.equals("pi:2")) 
			{
				String dst = net.getString("DSTADDR");
				String[] info = mPhoneInfo.get(dst);
				Long asked = mPiAsked.get(account + ":" + dst);
				String result = (account == null) ? "20" : (info == null) ? "22"
						: (asked != null && System.currentTimeMillis() - asked < 60000) ? "18" : "0";
				if ("0".equals(result)) 
				{
					mPiAsked.put(account + ":" + dst, System.currentTimeMillis());
					queue("pi:" + account, "4", fields("SN", net.getString("SN"), "DSTADDR", dst, "RESULT", "0", "TEL", info[1],
							"MODEL", info[2], "MMS_YN", info[3], "SIZE", info[4], "SMART_YN", info[5]));
				}
				log("pi query id=" + account + " SN=" + net.getString("SN") + " DA=" + dst + " result=" + result);
				reply = "3";
				out = fields("RESULT", result, "SN", net.getString("SN"), "DSTADDR", dst);
			} 
			else 
			{
				log(protocol + " " + account + " got " + type + " result=" + net.getString(protocol.equals("mms") ? "Code" : 
						protocol.equals("oldmms") ? "Result" : "RESULT"));
			}
			if (reply != null) net.sendFrame(reply, out);
		}
		net.close();
	}

	/** Checks a submit: 1000 and a report later, or the code of the first fault. */
	String submit (FramePacket net, String account) 
	{
		int rcv_count = Util.atoi(net.getString("RcvCount"));
		boolean receivers = account != null && rcv_count >= 1;
		for (int i = 1; i <= rcv_count; i++) 
		{
			receivers &= net.getString("RcvPhone" + i) != null && net.getString("RcvPhone" + i).matches(PHONE);
		}
		String code = "1000";
		if (!receivers) code = "2001";
		else if (net.getString("Callback") == null || net.getString("Callback").length() == 0) code = "2002";
		else if (net.getString("ContentType") == null || net.getString("ContentType").length() == 0) code = "2003";
		StringBuilder attachments = new StringBuilder();
		for (int i = 1; i <= Util.atoi(net.getString("AttachCount")); i++) 
		{
			byte[] data = net.getBytes("AttachData" + i);
			if ((data == null || data.length == 0) && "1000".equals(code)) code = "2004";
			attachments.append(" ").append(net.getString("AttachName" + i)).append(":").append(net.getString("AttachType" + i))
					.append(":").append(data == null ? -1 : data.length);
		}
		if ("1000".equals(code)) 
		{
			for (int i = 1; i <= rcv_count; i++) 
			{
				queue("mms:" + account, "e", fields("MsgKey", net.getString("MsgKey"), "Phone", net.getString("RcvPhone" + i),
						"Code", "1000", "DoneDate", Timex.toFormat14(), "Telecom", carrier(net.getString("RcvPhone" + i))));
			}
		}
		log("mms submit id=" + account + " K=" + net.getString("MsgKey") + " type=" + net.getString("TextType") + " content="
				+ net.getString("ContentType") + " subject=" + net.getString("Subject") + " msg=" + net.getString("Message")
				+ " attachments=[" + attachments.toString().trim() + "] code=" + code);
		return code;
	}

	/** Carries out one line of the commands listed above. */
	public void command (String line) 
	{
		String[] items = line.trim().split("\\s+", 6);
		try 
		{
			if (items[0].equals("mo") && items.length >= 5) 
			{
				String[] mo = line.trim().split("\\s+", 5);
				queue("sms:" + mo[1], "16", fields("CALLBACK", mo[2], "DSTADDR", mo[3], "TEXT", mo[4], "MOBILECOM", carrier(mo[2]),
						"SN", (++mSeq) + "", "ACCEPTTIME", System.currentTimeMillis() / 1000 + ""));
			} 
			else if (items[0].equals("oldreport") && items.length >= 5) 
			{
				queue("oldmms:" + items[1], "4", fields("MsgSeq", items[2], "Phone", items[3], "Result", items[4],
						"DoneDate", Timex.toFormat14(), "Telecom", carrier(items[3])));
			} 
			else if (items[0].equals("mmsmo") && items.length >= 6) 
			{
				String[] address = items[1].split(":");
				FramePacket net = new FramePacket(address[0], Util.atoi(address[1]));
				if (!net.makeSocket(10000)) 
				{
					log("mmsmo can't connect. " + net.getErrMsg());
					return;
				}
				net.sendFrame("g", fields("Phone", items[2], "Callback", items[3], "Subject", items[4], "Message", items[5],
						"AcceptTime", Timex.toFormat14(), "Telecom", carrier(items[2]), "MsgKey", "MO" + System.currentTimeMillis()));
				String type = net.readFrame();
				log("mmsmo answered " + type + " code=" + net.getString("Code"));
				net.close();
			} 
			else 
			{
				log("unknown command: " + line);
			}
		} 
		catch (Exception e) 
		{
			log("command failed: " + line + " " + e);
		}
	}

	public static void main (String[] args) throws Exception 
	{
		Map<String, String> arg = Util.parseArguments(args);
		StandInGateway gateway = new StandInGateway(arg.getOrDefault("accounts", ""), arg.get("phoneinfo"));
		for (String protocol : new String[] { "sms", "mms", "oldmms", "pi" }) 
		{
			if (arg.get(protocol) != null) gateway.listen(protocol, Util.atoi(arg.get(protocol)));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) 
		{
			if (line.trim().length() > 0) gateway.command(line);
		}
		while (true) Util.sleep(60000);
	}
}
