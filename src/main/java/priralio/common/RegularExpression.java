package priralio.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * RegularExpression
 * 기능 : 정규표현식을 이용한 문자열 검사
 * 파라미터 : 전화번호
 * 리턴값 : boolean
 * */
public class RegularExpression {
	
	// 전화번호 형식 
	// XXX-XXXX-XXXX vaild
	private static boolean IsPhoneNumber(String pn)
	{
		String phone_number = pn.toString();
		
		// matches() requires the whole string to fit, and the hyphens are optional.
		Pattern tellPattern = Pattern.compile("^(01\\d{1}|02|0505|0502|0506|0\\d{1,2})-?(\\d{3,4})-?(\\d{4})");
		// Exactly 8 characters uses the 4+4 digit pattern instead.
		if(phone_number.length() == 8){
			tellPattern = Pattern.compile("^(\\d{4})-?(\\d{4})");
		}
		
		Matcher matcher = tellPattern.matcher(phone_number);
		if ( matcher.matches() ){ return true;}
		return false;
	}
	
	/*
	 *  전화번호 치환
	 *  연동시에 로그에 전화번호 표시시 *** 이런식으로 표현
	 *  설정 => 010-1111-222
	 *  처리 => ***-****-****
	 * */
	public static String ConvertPNFromNumToStar(boolean b_convert, String pn)
	{
		if(b_convert){
			if(IsPhoneNumber(pn)){
				// Only digits are masked and hyphens stay: "010-1234-5678" becomes
				// "***-****-****". Non-matching input is returned unchanged.
				pn = pn.replaceAll("\\d", "*");
			}
		}
		return pn;
	}
	
}
