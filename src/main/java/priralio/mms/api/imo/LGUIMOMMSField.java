package priralio.mms.api.imo;

/**
 * Field names of the old MMS gateway protocol. Message types: "0" bind / "1" bind response, "4"
 * report / "5" report response, "6" ping / "7" pong.
 */
public class LGUIMOMMSField 
{
	public static final String	Id			= "Id";
	public static final String	Pwd			= "Pwd";
	public static final String	MsgSeq		= "MsgSeq";
	public static final String	Phone		= "Phone";
	public static final String	Result		= "Result";
	public static final String	DoneDate	= "DoneDate";
	public static final String	Telecom		= "Telecom";
}
