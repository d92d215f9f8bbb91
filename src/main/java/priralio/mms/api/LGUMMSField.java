package priralio.mms.api;

/**
 * Field names of the MMS gateway protocol. Message types, one letter each: "a" bind / "b" bind
 * response, "c" submit / "d" submit response, "e" report / "f" report response, "g" MO / "h" MO
 * response, "i" ping / "j" pong. Receivers and attachments are numbered from 1: RcvPhone1,
 * RcvCallback1, AttachName1, AttachType1, AttachData1 (the bytes), ...
 */
public class LGUMMSField 
{
	public static final String	Code		= "Code";
	public static final String	LineType	= "LineType";
	public static final String	Id			= "Id";
	public static final String	Pwd			= "Pwd";
	public static final String	Option		= "Option";
	public static final String	Version		= "Version";
	public static final String	MsgKey		= "MsgKey";
	public static final String	MsgClass	= "MsgClass";
	public static final String	TextType	= "TextType";
	public static final String	ContentType	= "ContentType";
	public static final String	Subject		= "Subject";
	public static final String	Message		= "Message";
	public static final String	Callback	= "Callback";
	public static final String	RcvCount	= "RcvCount";
	public static final String	RcvPhone	= "RcvPhone";
	public static final String	RcvCallback	= "RcvCallback";
	public static final String	AttachCount	= "AttachCount";
	public static final String	AttachName	= "AttachName";
	public static final String	AttachType	= "AttachType";
	public static final String	AttachData	= "AttachData";
	public static final String	Phone		= "Phone";
	public static final String	DoneDate	= "DoneDate";
	public static final String	Telecom		= "Telecom";
	public static final String	AcceptTime	= "AcceptTime";
}
