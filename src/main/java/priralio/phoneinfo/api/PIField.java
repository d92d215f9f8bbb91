package priralio.phoneinfo.api;

/**
 * Field names of the phone-info protocol. Message types: 0 bind / 1 bind ack, 2 query / 3 query
 * ack, 4 and 6 report / 7 report ack, 100 ping and pong.
 */
public class PIField 
{
	public static final String	TID			= "TID";
	public static final String	ID			= "ID";
	public static final String	PWD			= "PWD";
	public static final String	DSTADDR		= "DSTADDR";
	public static final String	SN			= "SN";
	public static final String	RESULT		= "RESULT";
	public static final String	TEL			= "TEL";
	public static final String	MODEL		= "MODEL";
	public static final String	MMS_YN		= "MMS_YN";
	public static final String	SIZE		= "SIZE";
	public static final String	SMART_YN	= "SMART_YN";
}
