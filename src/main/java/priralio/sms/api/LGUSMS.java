package priralio.sms.api;

/**
 * Field names of the SMS gateway protocol. Message types: 10 bind / 11 bind ack, 12 deliver / 13
 * deliver ack, 4 and 14 report / 15 report ack, 16 MO / 17 MO ack, 100 ping and pong.
 */
public class LGUSMS 
{
	public static final String	ID				= "ID";
	public static final String	PWD				= "PWD";
	public static final String	TID				= "TID";
	public static final String	LINE_TYPE		= "LINE_TYPE";
	public static final String	VERSION			= "VERSION";
	public static final String	RESULT			= "RESULT";
	public static final String	SUBID			= "SUBID";
	public static final String	MSGTYPE			= "MSGTYPE";
	public static final String	NIGHTBLOCK		= "NIGHTBLOCK";
	public static final String	NIGHTLIFETIME	= "NIGHTLIFETIME";
	public static final String	ORGADDR			= "ORGADDR";
	public static final String	DSTADDR			= "DSTADDR";
	public static final String	CALLBACK		= "CALLBACK";
	public static final String	TEXT			= "TEXT";
	public static final String	SN				= "SN";
	public static final String	MOBILECOM		= "MOBILECOM";
	public static final String	DELIVERTIME		= "DELIVERTIME";
	public static final String	ACCEPTTIME		= "ACCEPTTIME";
}
