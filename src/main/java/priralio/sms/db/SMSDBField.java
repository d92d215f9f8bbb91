package priralio.sms.db;

/**
 * 
 * <pre>
 * 1.설명 : SMS field name 정의
 *
 * 2.개체
 * 		2.1 SMSDBField
 * 
 * </pre>
 */

public class SMSDBField {
	
	/**
	 * send table field definition
	 */
	public static final String TR_FLAG = "TR_FLAG\t\t\t\t\t".trim(); //Field : 구분
	/**
	 * Each literal carries tab or space padding and trim() strips it, so TR_DATE holds exactly
	 * "TR_DATE". Keep the trim() when adding a padded name.
	 */
	public static final String TR_DATE = "TR_DATE\t\t\t\t\t".trim(); //Field : 접수시간( yyyyMMdd hhmmss )
	public static final String TR_NUM = "TR_NUM\t\t\t\t\t".trim(); //Field : 메시지키 
	public static final String TR_SENDDATE = "TR_SENDDATE\t\t\t\t".trim(); //Field : 발송요청일자
	/**
	 * This literal mixes tabs and spaces. trim() still removes both, because it drops every
	 * leading and trailing character up to U+0020.
	 */
	public static final String TR_SERIALNUM = "TR_SERIALNUM\t\t        ".trim(); //Field : 시리얼번호
	public static final String TR_ID = "TR_ID\t\t\t\t\t".trim(); //Field : 회원사 ID
	public static final String TR_SENDSTAT = "TR_SENDSTAT\t\t\t\t".trim(); //Field : 발송상태
	public static final String TR_RSLTSTAT = "TR_RSLTSTAT\t\t\t\t".trim(); //Field : 전송결과
	public static final String TR_MSGTYPE = "TR_MSGTYPE\t\t\t    ".trim(); //Field : 메시지유형
	public static final String TR_PHONE = "TR_PHONE\t\t\t\t\t".trim(); //Field : 수신번호
	public static final String TR_CALLBACK = "TR_CALLBACK\t\t\t\t".trim(); //Field : 착신번호
	public static final String TR_RSLTDATE = "TR_RSLTDATE\t\t\t\t".trim(); //Field : 전송시간
	public static final String TR_MODIFIED = "TR_MODIFIED\t\t\t\t".trim(); //Field : 등록일(수정일)(default=now())
	/**
	 * The 2 Kbyte ceiling on TR_MSG is set by the table definition, not checked by this constant.
	 */
	public static final String TR_MSG = "TR_MSG\t\t\t\t\t".trim(); //Field : 추가메시지(최대 2Kbyte)
	public static final String TR_NET = "TR_NET\t\t\t\t\t".trim(); //Field : 이통사
	public static final String TR_ETC1 = "TR_ETC1\t\t\t\t\t".trim(); //Field : 기타필드1
	public static final String TR_ETC2 = "TR_ETC2\t\t\t\t\t".trim(); //Field : 기타필드2
	public static final String TR_ETC3 = "TR_ETC3\t\t\t\t\t".trim(); //Field : 기타필드3
	public static final String TR_ETC4 = "TR_ETC4\t\t\t\t\t".trim(); //Field : 기타필드4
	public static final String TR_ETC5 = "TR_ETC5\t\t\t\t\t".trim(); //Field : 기타필드5
	public static final String TR_ETC6 = "TR_ETC6\t\t\t\t\t".trim(); //Field : 기타필드6
	/**
	 * This literal is padded with spaces only. It still resolves to the bare name
	 * "TR_REALSENDDATE".
	 */
	public static final String TR_REALSENDDATE = "TR_REALSENDDATE          ".trim(); //Field : 전송시작시간

	/**
	 * MO table(sms_msgr) field definition
	 */
	public static final String MO_ACCEPTTIME = "MO_ACCEPTTIME";					//수신시간
	/**
	 * The MO names are written unpadded, so they need no trim().
	 */
	public static final String MO_MODIFIED = "MO_MODIFIED";						//확인시간							
	public static final String MO_NUMBER = "MO_NUMBER";							//수신번호
	public static final String MO_SENDER = "MO_SENDER";							//발신번호
	public static final String MO_MSG = "MO_MSG";								//수신메세지							
	public static final String MO_SN = "MO_SN";									//시리얼번호
	public static final String MO_NET = "MO_NET";								//이통사							
	/**
	 * MO_STATUS holds N for a new message and Y once it has been checked.
	 */
	public static final String MO_STATUS = "MO_STATUS";							//메시지확인 상태(N:신규,Y:확인)							
	public static final String MO_REPLY_DATE = "MO_REPLY_DATE";					//답장시간							
	public static final String MO_REPLY_MSG = "MO_REPLY_MSG";					//답장메세지							
	public static final String MO_RESERVED = "MO_RESERVED";						//예약							
	
	public static final String ALARM_YN = "ALARM_YN";							//알람 발송여부
	/**
	 * The day and night start times are hours in HH24 form, for example 08 or 22.
	 */
	public static final String ALARM_DAY_TIME = "ALARM_DAY_TIME";				//알람 주간전송 시작시간(HH24)
	public static final String ALARM_DAY_RECEIVERS = "ALARM_DAY_RECEIVERS";		//알람 주간전송 수신번호
	public static final String ALARM_DAY_SENDER = "ALARM_DAY_SENDER";			//알람 주간전송 발신번호
	public static final String ALARM_NIGHT_TIME = "ALARM_NIGHT_TIME";			//알람 야간전송 시작시간(HH24)
	public static final String ALARM_NIGHT_RECEIVERS = "ALARM_NIGHT_RECEIVERS";	//알람 야간전송 수신번호
	public static final String ALARM_NIGHT_SENDER = "ALARM_NIGHT_SENDER";		//알람 야간전송 발신번호
	public static final String ALARM_MSG = "ALARM_MSG";							//알람 메세지
	
	/**
	 * The value is the spelling "AUTO_REPLAY" as it stands. It must match the column or key
	 * exactly, so don't change one side alone.
	 */
	public static final String AUTO_REPLAY_YN = "AUTO_REPLAY_YN";				//자동답장							
	public static final String AUTO_REPLAY_MSG = "AUTO_REPLAY_MSG";				//자동답장 메세지							

	
}
