/*
 * Sends queued MMS rows to an MMS server over one session. doNormal pops a row map from the queue
 * shared through MMSMain, validates and prepares it, submits it with LGUMMSPacket and writes the
 * server's answer back through DBLogic. Rows that fail a local check get a local result code from
 * 9002 to 9011 and are not sent. The fields msg, text_type_in_db and text_type carry per-message
 * state from doNormal into checkUrlTypeAndMakeMessageAndTextType and makeAttachList, so those
 * steps must run in doNormal's order. Failures set status 888001, and doAbnormal then rebuilds the
 * DB connection and the socket bind, setting 888000 only when both succeed.
 */
package priralio.mms.module;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import priralio.common.DupChecker;
import priralio.common.MsgTypeConv;
import priralio.common.RegularExpression;
import priralio.common.SchemaConverter;
import priralio.common.SessionBean;
import priralio.common.retry.RetryMgr;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;
import priralio.mms.common.ContentTypeMaker;
import priralio.mms.common.ImageDownloader;
import priralio.mms.db.DBLogic;
import priralio.mms.db.DBLogicFactory;
import priralio.mms.db.MMSDBField;
import priralio.mms.main.MMSMain;

import yoyozo.config.YConf;
import yoyozo.queue.Queuex;
import yoyozo.template.Statex;
import yoyozo.util.Filex;
import yoyozo.util.SpeedGun;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * A Runnable whose run only calls startStatex. The work happens in the do* handlers, which report
 * their outcome through setStatus codes.
 */
public class Sender extends Statex implements Runnable{

	MMSMain mMain = null;

	SessionBean mSession = null;
	LGUMMSPacket mNet = null;
	/**
	 * Set at the start of every doNormal pass and cleared only when a pass finds the queue empty
	 * or doAbnormal runs, so it stays true between consecutive messages.
	 */
	boolean mIsSending = false;

	/**
	 * Taken from MMSMain in the constructor. doNormal treats a null pop as an empty queue.
	 */
	Queuex<HashMap<String, String>> mSendQue = null;

	DBLogic mDBLogic = null;
	String mContentRootDir = null;
	/**
	 * Row handled by the current doNormal pass. makeReceiverList, makeAttachList and the 4104
	 * retry update read from it.
	 */
	HashMap<String, String> mData = null;

	/**
	 * Milliseconds. A value of 0 turns off the age check in isSubmitTimeout.
	 */
	long mSubmitTimeout = 0;
	int mSocketTimeout = 0;
	
	/**
	 * Reused by every DB update helper and cleared first each time, so keys from an earlier update
	 * never carry over.
	 */
	HashMap<String, String> mParams = new HashMap<String, String>();
	SpeedGun mSpeedGun = new SpeedGun();

	DupChecker mDupChecker = null;
	/**
	 * Tag text appended to URL-type messages. Each ${URL} in it receives the message's leading
	 * URL.
	 */
	String mUrlMessage = null;

	SchemaConverter mSchemaConverter = null;
	ImageDownloader mImageDownloader = null;
	ContentTypeMaker mContentTypeMaker = null;

	RetryMgr mRetryMgr = null;
	/**
	 * A key is refused once its send count exceeds this value. doPreparation keeps it at 1 or
	 * more.
	 */
	int mRetryMaxCount = 1;

	/**
	 * Takes the queue, duplicate checker, retry manager and schema converter shared through main.
	 * It creates its own packet object for the session's address and its own DB logic, then ends
	 * with status 888006.
	 */
	public Sender(MMSMain main, SessionBean session, String id){
		setName(id);

		this.mMain = main;

		this.mSendQue = this.mMain.mSendQue;
		this.mDupChecker = this.mMain.mDupChecker;
		this.mRetryMgr = this.mMain.mRetryMgr;
		this.mSchemaConverter = this.mMain.mSchemaConverter;

		this.mSession = session;
		this.mNet = new LGUMMSPacket(this.mSession.getIp(), this.mSession.getPort());
		this.mDBLogic = DBLogicFactory.getDBLogic(this.mMain);
		this.mImageDownloader = new ImageDownloader(main);

		this.mMain.mLogger.info("MMS"+ this.getClass().getSimpleName() +"=[{}] starts.", this.mSession);
		setStatus(888006);
	}

	public void run(){
		startStatex();
	}

	public void doPreparation(){
		// Minutes are converted to milliseconds, e.g. 30 becomes 1,800,000. A negative setting
		// stops preparation with 888002.
		this.mSubmitTimeout = YConf.getInt("mms.submit_timeout.minute")*60*1000;
		if(this.mSubmitTimeout < 0){
			mMain.mLogger.error("mms.submit_timeout.minute is invalid.");
			setStatus(888002);
			return;
		}
		this.mUrlMessage = YConf.get("mms.url.tag");
		if(this.mUrlMessage == null || this.mUrlMessage.length()<1){
			mMain.mLogger.error("mms.url.tag is invalid.");
			setStatus(888002);
			return;
		}

		this.mSocketTimeout = YConf.getInt("mms.socket.timeout");
		// Values under 5000 ms are replaced by 20000 and only logged, not rejected.
		if(this.mSocketTimeout < 5000){
			this.mSocketTimeout = 20000;
			mMain.mLogger.warn("mms.socket.timeout is under 5000. new timeout value = [{}]", this.mSocketTimeout);
		}

		this.mContentRootDir = YConf.get("mms.file.path");
		// An empty path is accepted, and file names are then used as they are stored in the row.
		if(this.mContentRootDir.length()>0 && !Filex.isDirectory(this.mContentRootDir)){
			mMain.mLogger.error("mms.file.path=[{}] is invalid directory.", this.mContentRootDir);
			setStatus(888002);
			return;
		}
		// Ensures the root ends in a separator so stored names can be appended directly, e.g.
		// /data/mms becomes /data/mms/.
		if(!this.mContentRootDir.endsWith("/") && !this.mContentRootDir.endsWith("\\") && this.mContentRootDir.length()>0){
			this.mContentRootDir += File.separator;
		}

		this.mContentTypeMaker = new ContentTypeMaker();
		// A missing or unreadable content map only logs a warning, and preparation still finishes
		// with 888001.
		if(!this.mContentTypeMaker.reload(this.mMain.mHomeDir + "/conf/content.map")){
			this.mMain.mLogger.warn("can't read content.map. err=[{}]", this.mContentTypeMaker.getErrMsg());
		}


		this.mRetryMaxCount = YConf.getInt("mms.retry.count");
		if(this.mRetryMaxCount < 1){
			this.mRetryMaxCount = 1;
		}

		setStatus(888001);
	}

	/**
	 * Per-message state written by doNormal and read by checkUrlTypeAndMakeMessageAndTextType and
	 * makeAttachList.
	 */
	String msg = null;
	String text_type_in_db = null;
	String text_type = null;

	// For URL-type messages ("<url> <text>"), escape the text and append the configured URL tag.
	void checkUrlTypeAndMakeMessageAndTextType(){
		// Applies only to DB type "1". Without a space the text and type are left unchanged.
		// Escaping is skipped when the text already holds a "<br>" in any case. "&" is escaped
		// first so the entities added later are not escaped again. Each "${URL}" in the tag
		// becomes the leading URL, taken as plain text.
		if("1".equals(this.text_type_in_db)){
			int pos = this.msg.indexOf(" ");
			if(pos < 0) return;
			String url = this.msg.substring(0, pos);
			String message = this.msg.substring(pos+1);
			if(message.toLowerCase().indexOf("<br>")<0){
				message = message.replaceAll("&", "&amp;");
				message = message.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
				message = message.replaceAll("\"", "&quot;");
				message = message.replaceAll("  ", "&nbsp;&nbsp;");

				message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
			}
			
			this.msg = message + "<BR>" + this.mUrlMessage.replace("${URL}", url);
			this.text_type = "u";
			return;
		}
	}

	/**
	 * One pass handles at most one row: either idle upkeep when the queue is empty, or checks, one
	 * submit and one wait for the reply. Every early exit records a result code for the row, and a
	 * negative DB result switches to 888001.
	 */
	public void doNormal(){
		int n_res = 0;
		this.mIsSending = true;

		String msgkey = null;
		String receiver = null;
		this.mData = this.mSendQue.pop();
		if(this.mData == null){
			this.mIsSending = false;

			// After more than 20 s without socket use, a ping checks the session, and a failed
			// ping sends the sender to the abnormal path.
			if(System.currentTimeMillis()-this.mNet.getLastUsedTime() > 20000L){
				if(doPingPong() < 0){
					setStatus(888001);
				}
			}
			// The DB is checked after 2 s without activity. With the final sleep, a passing check
			// makes this idle pass last about 2 s instead of 1 s.
			if(System.currentTimeMillis() - this.mDBLogic.lastActiveTime() > 2000L){
				if(this.mDBLogic.checkConnection()){
					Util.sleep(1000);
				}else{
					setStatus(888001);
				}
			}
			Util.sleep(1000);
			return;
		}

		msgkey = this.mData.get(MMSDBField.MSGKEY);
		receiver = this.mData.get(MMSDBField.PHONE);

		String reqdate = this.mData.get(MMSDBField.REQDATE);
		// Rows older than the submit timeout are closed with 9011 without being sent.
		if(isSubmitTimeout(reqdate)){
			this.mMain.mLogMsg.warn("old req time. K=[{}] DA=[{}]", msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver));

			n_res = updateResult("9011", Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}
			return;
		}

		this.msg = this.mData.get(MMSDBField.MSG);
		if(this.msg == null) this.msg = "";

		this.text_type_in_db = this.mData.get("TYPE");
		// The schema converter maps the stored type first. MsgTypeConv then picks the send type
		// from it and the text length, and null means no valid type (9008).
		this.text_type_in_db = this.mSchemaConverter.convertMsgType(this.text_type_in_db);
		this.text_type = MsgTypeConv.conv(this.text_type_in_db, this.msg.length());
		if(this.text_type == null){
			this.mMain.mLogger.warn("invalid msg type. K=[{}] DA=[{}] T=[{}]",
					msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver), this.mData.get("TYPE"));

			n_res = updateResult("9008", Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}
			return;
		}

		// Must run before the attachment, content-type and duplicate steps, because it rewrites
		// msg and those steps all read the rewritten text.
		checkUrlTypeAndMakeMessageAndTextType();

		ArrayList<MMSRcv> rcv_list = makeReceiverList();
		if(rcv_list == null){
			this.mMain.mLogger.warn("invalid phone. K=[{}] DA=[{}]",
					msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver));

			n_res = updateResult("9002", Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}
			return;
		}

		// Built from the full text, so a text over 2000 bytes becomes an attachment here before
		// msg is cleared below.
		ArrayList<Attach> attah_list = makeAttachList(this.msg);
		if(attah_list == null){
			n_res = updateResult("9007", Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}
			return;
		}

		// A null result marks content the maker rejects, logged with its error, and the row gets
		// 9007.
		String content_type = this.mContentTypeMaker.contentType(this.msg.length(), attah_list);
		if(content_type == null){
			this.mMain.mLogMsg.warn("invalid content extension K=[{}] DA=[{}] err=[{}]",
					msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver), this.mContentTypeMaker.getErrMsg());

			n_res = updateResult("9007", Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}
			return;
		}

		// The key is the receiver as stored plus the final message text. A pair already registered
		// gets 9009.
		String key_for_dup = receiver + this.msg;
		if(this.mDupChecker.containsKey(key_for_dup)){
			this.mMain.mLogMsg.warn("can't send. bsc same message(phone + msg) K=[{}] DA=[{}]", msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver));

			n_res = updateResult("9009", Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}
			return;
		}

		// Example: with mRetryMaxCount 1, a key whose count is 2 is closed with 9010. Its retry
		// entry is deleted only if that update succeeded.
		if(this.mRetryMgr.getSendCount(msgkey) > this.mRetryMaxCount){
			this.mMain.mLogMsg.warn("exceed retry count. K=[{}] DA=[{}]", msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver));

			n_res = updateResult("9010", Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}else{
				this.mRetryMgr.delete(msgkey);
			}
			return;
		}

		// Text too long for the body: it is sent as an attachment instead.
		if(this.msg.getBytes().length > 2000){
			this.msg = "";
			this.text_type = "e";
		}


		// Trailing spaces are trimmed from the subject and the text before the submit.
		String rsubject = Util.rtrim(this.mData.get(MMSDBField.SUBJECT));
		String rmsg = Util.rtrim(this.msg);

		n_res = this.mNet.SubmitReq(
							msgkey,
							"1",
							this.text_type,
							content_type,
							this.mData.get(MMSDBField.ID),
							rsubject,
							rmsg,
							this.mData.get(MMSDBField.CALLBACK),
							rcv_list,
							attah_list);

		if(n_res < 0){
			this.mMain.mLogger.error("can't SubmitReq. err=[{}]", this.mNet.getErrMsg());

			// Only a failed submit is counted here, and the row itself is not updated before the
			// abnormal path runs.
			this.mRetryMgr.add(msgkey);

			setStatus(888001);
			return;
		}

		this.mMain.mLogMsg.info("DLV U=[{}] K=[{}] DA=[{}] T=[{}]",
				this.mSession.getId(), msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver), this.mDBLogic.getRunningTime());

		// Registered as soon as the submit is written and before any reply, so the pair stays
		// blocked even if the reply never arrives.
		this.mDupChecker.reg(key_for_dup);

		String s_res = this.mNet.waitMessage();
		// Any reply other than "d", including null, is treated as a broken session, and the retry
		// entry for the key is kept.
		if(!"d".equals(s_res)){
			this.mMain.mLogger.error("can't receive SubmitRes. U=[{}] s_res=[{}] err=[{}]", this.mSession.getId(), s_res, this.mNet.getErrMsg());

			setStatus(888001);
			return;
		}

		// A reply arrived, so the retry count for this key is dropped whatever the code is.
		this.mRetryMgr.delete(msgkey);

		String code = this.mNet.getString(LGUMMSField.Code);
		int ncode = Util.atoi(code);
		this.mMain.mLogMsg.info("DAK U=[{}] K=[{}] DA=[{}] R=[{}]", this.mSession.getId(), msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver), code);

		// Code 1000 stores the real attachment count, 5201 stores the code without finishing the
		// row, and any other code becomes the row's final result.
		switch(ncode){
		case 1000:
			this.mDupChecker.reg(key_for_dup);
			// The size includes the text attachment that makeAttachList adds for messages over
			// 2000 bytes.
			n_res = updateResultOnSubmitReq(attah_list.size(), msgkey);

			if(n_res == 0){
				this.mMain.mLogMsg.warn("can't update status after sending. U[{}] K=[{}] DA=[{}]", this.mSession.getId(), msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver));
			}

			if(n_res < 0){
				setStatus(888001);
			}
			break;
		// The row is handed back for retry instead of being given a result, and its key is freed so
		// the resend is not refused as a duplicate. The 5 s pause slows further submits.
		case 4104:
			this.mDupChecker.remove(key_for_dup);
			n_res = this.mDBLogic.updateOnSubmitResToRetry(this.mData);

			this.mMain.mLogMsg.warn("insufficeint count U=[{}] K=[{}] DA=[{}] R=[{}]",
					this.mSession.getId(), msgkey, RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver), code);

			if(n_res < 0){
				setStatus(888001);
			}

			Util.sleep(5000);
			break;

		case 5201:
			this.mDupChecker.reg(key_for_dup);
			n_res = updateResultNotToFinish(code, Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}
			break;
		default:
			n_res = updateResult(code, Timex.toFormat14(), null, msgkey);
			if(n_res < 0){
				setStatus(888001);
			}
		}

	}

	/**
	 * Builds a one-entry list pairing the receiver with the row's callback number. The value from
	 * Util.getNumbers must have at least 10 characters, or null is returned, which doNormal turns
	 * into 9002.
	 */
	ArrayList<MMSRcv> makeReceiverList(){
		String receiver = Util.getNumbers(this.mData.get(MMSDBField.PHONE));
		if(receiver == null || receiver.length()<10){
			this.mMain.mLogger.warn("invalid DA=[{}]", RegularExpression.ConvertPNFromNumToStar(mMain.mLogHidePhoneNumber, receiver));
			return null;
		}
		String sender = this.mData.get(MMSDBField.CALLBACK);
		ArrayList<MMSRcv> list = new ArrayList<MMSRcv>();
		list.add(new MMSRcv(receiver, sender));

		return list;
	}

	/**
	 * Returns null at the first bad entry, so the whole row fails with 9007. When FILE_CNT is 0
	 * and the text fits in 2000 bytes, the list is empty.
	 */
	ArrayList<Attach> makeAttachList(String msg){
		int file_cnt = Util.atoi(this.mData.get(MMSDBField.FILE_CNT));
		if(file_cnt < 0){
			this.mMain.mLogger.warn("FILE_CNT=[{}] is invalid", this.mData.get(MMSDBField.FILE_CNT));
			return null;
		}
		String filename = null;
		String fieldname = null;
		Attach attch = null;

		ArrayList<Attach> list = new ArrayList<Attach>();
		String FIELD_FILE_PREFIX = "FILE_PATH";
		// Paths come from the fields FILE_PATH1 to FILE_PATH<n>, e.g. FILE_CNT 2 reads FILE_PATH1
		// and FILE_PATH2.
		for(int i=0;i<file_cnt;i++){
			fieldname = FIELD_FILE_PREFIX + (i+1);
			filename = this.mData.get(fieldname);

			if(filename.toUpperCase().indexOf("HTTP://") > -1){
				try{

                    URL url = new URL(filename);
					
                    filename = this.mImageDownloader.downloadFromUrl(url, this.mData.get(MMSDBField.MSGKEY), i+"");                    

					// A null name or a negative size from Filex.getSize counts as a failed
					// download.
					if(filename == null || Filex.getSize(filename) < 0){
						this.mMain.mLogMsg.error("can't save URL Image[{}] err=[{}]", filename, this.mImageDownloader.getErrMsg());
						return null;
					}

					this.mMain.mLogMsg.info("URL Image Downloaded. IMG[{}] FN[{}]", url, filename);
				}catch(Exception e){
					this.mMain.mLogMsg.error("can't init URL[{}] err=[{}]", filename, e.getMessage() + this.mImageDownloader.getErrMsg());
					return null;
				}
			}else{
				// Local names are resolved against the content root, and must stay inside it and
				// exist as a regular file.
				filename = this.mContentRootDir + filename;
				if(!isUnderContentRoot(filename) || !Filex.isFile(filename)){
					this.mMain.mLogger.warn("invalid file. field=[{}] filename=[{}]", fieldname, filename);
					return null;
				}
			}
			attch = new Attach();
			attch.setAttachFileName(filename);
			// Names over 20 bytes are replaced, e.g. a 28-byte name ending in .jpg at index 0
			// becomes media_0.jpg, and the change is logged.
			if(attch.getAttachName().getBytes().length > 20){
				String chagne_filename = "media_" + i + "." + Filex.getExtension(attch.getAttachName());
				this.mMain.mLogMsg.info("K=[{}] FN=[{}] CFN=[{}]", this.mData.get(MMSDBField.MSGKEY), attch.getAttachName(), chagne_filename);
				attch.setAttachName(chagne_filename);
			}
			if(attch != null) list.add(attch);
		}

		// Uses the same 2000-byte limit as doNormal, measured in the default charset. Text type
		// "c" marks the text attachment as H, and any other type marks it as T.
		if(msg.getBytes().length > 2000){
			attch = new Attach();
			attch.setAttachStream(msg.getBytes());
			if(this.text_type.equals("c")){
				attch.setAttachType("H");
			}else{
				attch.setAttachType("T");
			}
			if(attch != null) list.add(attch);
		}

		return list;
	}

	/**
	 * Returns true when no root is set. Both paths are made absolute and normalized, so
	 * /data/mms/../etc/x becomes /data/etc/x and fails. Path.startsWith compares whole name
	 * elements, so /data/mms2/x is not under /data/mms. The root itself and any exception give
	 * false.
	 */
	private boolean isUnderContentRoot(String path){
		if(this.mContentRootDir == null || this.mContentRootDir.length() < 1) return true;
		try{
			Path base = new File(this.mContentRootDir).getAbsoluteFile().toPath().normalize();
			Path target = new File(path).getAbsoluteFile().toPath().normalize();
			return target.startsWith(base) && !target.equals(base);
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Closes the socket and the DB, waits the delay from the reconnection manager, then rebuilds
	 * the DB first and the socket only if the DB returned 1. Status becomes 888000 only when both
	 * return 1 (sum 2), and is otherwise left unchanged by this method.
	 */
	public void doAbnormal(){
		int n_res = 0;

		int reconnectionTime = 0;

		this.mIsSending = false;

		this.mNet.close();

		this.mDBLogic.clearAllPreparedStatements();
		this.mDBLogic.close();

		reconnectionTime = mMain.mReconnectionManager.getConnectionTime();
		Util.sleep(reconnectionTime);

		n_res += doAbnormalForDB();
		if(n_res > 0){
			n_res += doAbnormalForPacket();
		}else{
			// The DB step failed, so no socket is opened in this pass.
			this.mNet.close();
		}

		if(n_res >= 2){
			this.mMain.mLogger.info(getName() + " is ready to execute.");
			setStatus(888000);
		}
	}

	/**
	 * Returns 1 when a new connection and its prepared statements are ready, and -1 otherwise,
	 * after recording the failure reason with the reconnection manager.
	 */
	int doAbnormalForDB(){
		this.mDBLogic.clearAllPreparedStatements();
		this.mDBLogic.close();

		if(!this.mDBLogic.createConnection()){
			this.mMain.mReconnectionManager.setReconnectionStatus("E_DB_CONNECTION_FAIL");

			this.mMain.mLogger.error("can't connect to DB. err=[{}]", this.mDBLogic.getErrMsg());
			return -1;
		}

		if(this.mDBLogic.makePreparedStatements() < 0){
			this.mMain.mReconnectionManager.setReconnectionStatus("E_DB_PREPARED_STATEMENTS_FAIL");

			this.mMain.mLogger.error("can't makePreparedStatements");
			return -1;
		}
		this.mMain.mLogger.debug("db resources is ready");
		return 1;
	}

	/**
	 * Returns 0 when the ping gets a "j" reply, and -1 when the send fails or any other reply
	 * arrives.
	 */
	int doPingPong(){
		boolean b_res = false;
		b_res = this.mNet.Ping("0");
		if(!b_res){
			this.mMain.mLogger.error("can't ping. err=[{}]", this.mNet.getErrMsg());
			return -1;
		}

		this.mMain.mLogMsg.info("PING T=[SEND] U=[{}]", this.mSession.getId());

		String s_res = this.mNet.waitMessage();
		if("j".equals(s_res)){
			this.mMain.mLogMsg.info("PONG T=[SEND] U=[{}]", this.mSession.getId());
			return 0;
		}

		this.mMain.mLogger.error("can't recv pong. s_res=[{}] err=[{}]", s_res, this.mNet.getErrMsg());
		return -1;
	}

	/**
	 * Reconnects and binds the session. It returns -1 when the socket or the bind send fails, -2
	 * when the reply is not "b", -30 when the bind code is not "0", and 1 on success. The
	 * configured socket timeout is applied only after a successful bind.
	 */
	int doAbnormalForPacket(){
		this.mNet.close();
		if(!this.mNet.makeSocket(0)){
			this.mMain.mReconnectionManager.setReconnectionStatus("E_SOCKET_MAKE_FAIL");

			this.mMain.mLogger.error("can't connect to LGU+ MMS Server with=[{}]. err=[{}]", this.mSession, this.mNet.getErrMsg());
			return -1;
		}

		if(!this.mNet.BindReq("S", this.mSession.getId(), this.mSession.getPwd(), "0", this.mMain.mAppInfo)){
			this.mMain.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");

			this.mMain.mLogger.error("can't connect to LGU+ MMS Server with=[{}]. err=[{}]", this.mSession, this.mNet.getErrMsg());
			return -1;
		}
		String s_res = this.mNet.waitMessage();
		if(!"b".equals(s_res)){
			this.mMain.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");

			this.mMain.mLogger.error("can't connect to LGU+ MMS Server with=[{}]. err=[{}]",
					this.mSession, "no bind response. res=[" + s_res + "] err=[" + this.mNet.getErrMsg() + "]");
			return -2;
		}
		if(!"0".equals(this.mNet.getString(LGUMMSField.Code))){
			this.mMain.mReconnectionManager.setReconnectionStatus("E_AUTH_FAIL");

			this.mMain.mLogger.error("can't auth to LGU+ MMS Server with=[{}]. code=[{}] desc=[{}]",
					this.mSession, this.mNet.getString(LGUMMSField.Code), this.mMain.mResultDescriptor.getDescription(s_res, this.mNet.getString(LGUMMSField.Code)));
			return -30;
		}

		this.mNet.setSoTimeOut(this.mSocketTimeout);

		this.mMain.mLogger.info("MMS" + this.getClass().getSimpleName() + "=[{}] is connected to LGU+ MMS Server", this.mSession);
		return 1;
	}

	public void doRequestStop(){
		this.mDBLogic.close();
		this.mNet.close();

		this.mMain.mLogger.info(this.getClass().getSimpleName()+"=[{}] stopped", this.getName());
	}

	public boolean isSending(){
		return this.mIsSending;
	}

	/**
	 * Example: with a 30-minute limit, a row requested 31 minutes ago returns true.
	 */
	boolean isSubmitTimeout(String reqtime){
		if(this.mSubmitTimeout == 0) return false;
		long time = Timex.toMillis14(reqtime);
		if(System.currentTimeMillis() - time > this.mSubmitTimeout) return true;
		return false;
	}

	/**
	 * Uses the same code mapping and parameters as updateResult but calls
	 * DBLogic.updateResultNotToFinish. It returns the DB result, logging 0 as a warning and
	 * negatives as errors.
	 */
	int updateResultNotToFinish(String rslt, String reportdate, String telcoinfo, String msgkey){
		rslt = this.mMain.mCodeMapper.convert(rslt);

		this.mParams.clear();
		this.mParams.put(MMSDBField.RSLT, rslt);
		this.mParams.put(MMSDBField.REPORTDATE, reportdate);
		this.mParams.put(MMSDBField.TELCOINFO, telcoinfo);
		this.mParams.put(MMSDBField.MSGKEY, msgkey);
		int n_res = this.mDBLogic.updateResultNotToFinish(this.mParams);

		if(n_res == 0){
			this.mMain.mLogger.warn("update count is 0. D=[{}]", msgkey+","+rslt+","+reportdate+","+telcoinfo);
		}else if(n_res < 0){
			this.mMain.mLogger.error("update fail. ecode=[{}] err=[{}]", this.mDBLogic.getErrCode(), this.mDBLogic.getErrMsg());
		}
		return n_res;
	}

	/**
	 * The code is mapped by mCodeMapper before it is stored, and telcoinfo is null at every call
	 * shown. It returns the rows updated, logging 0 as a warning and a negative value as an error,
	 * and callers treat a negative value as a DB failure.
	 */
	int updateResult(String rslt, String reportdate, String telcoinfo, String msgkey){
		rslt = this.mMain.mCodeMapper.convert(rslt);

		this.mParams.clear();
		this.mParams.put(MMSDBField.RSLT, rslt);
		this.mParams.put(MMSDBField.REPORTDATE, reportdate);
		this.mParams.put(MMSDBField.TELCOINFO, telcoinfo);
		this.mParams.put(MMSDBField.MSGKEY, msgkey);
		int n_res = this.mDBLogic.updateResult(this.mParams);

		if(n_res == 0){
			this.mMain.mLogger.warn("update count is 0. D=[{}]", msgkey+","+rslt+","+reportdate+","+telcoinfo);
		}else if(n_res < 0){
			this.mMain.mLogger.error("update fail. ecode=[{}] err=[{}]", this.mDBLogic.getErrCode(), this.mDBLogic.getErrMsg());
		}
		return n_res;
	}

	/**
	 * Stores, for the key, how many attachments were actually sent, including any text attachment.
	 */
	int updateResultOnSubmitReq(int file_real_cnt, String msgkey){
		this.mParams.clear();
		this.mParams.put(MMSDBField.FILE_CNT_REAL, file_real_cnt+"");
		this.mParams.put(MMSDBField.MSGKEY, msgkey);
		int n_res = this.mDBLogic.updateOnSubmitRes(this.mParams);

		if(n_res == 0){
			this.mMain.mLogger.warn("update count is 0. D=[{}]", msgkey);
		}else if(n_res < 0){
			this.mMain.mLogger.error("update fail. ecode=[{}] err=[{}]", this.mDBLogic.getErrCode(), this.mDBLogic.getErrMsg());
		}
		return n_res;
	}
}
