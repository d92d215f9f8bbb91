/*
 * Holds a daily window as HHmm integers and tells whether the current clock time lies inside it.
 */
package priralio.common;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class TimeChecker {
	
	int startTime = 0;
	int endTime   = 0;
	
	public TimeChecker(){};
	
	public String toString(){
		return startTime+"~"+endTime;
	}
	
	public boolean setTime(String vTimeRange){
		//vTimeRange = 0900~2300
		
		int pos 			= vTimeRange.indexOf("~");
		
		// Either "~" or "-" separates the two ends, so "0900~2300" and "0900-2300" both give 900
		// and 2300.
		if(pos < 0) pos 	= vTimeRange.indexOf("-");
		if(pos < 0) return  false;
		
		String start_time 	= vTimeRange.substring(0, pos);
		String end_time 	= vTimeRange.substring(pos+1);
		
		startTime  	= Util.atoi(Util.getNumbers(start_time));
		endTime    	= Util.atoi(Util.getNumbers(end_time));
		
		if(startTime < 0 || endTime < 0) return false;
		// Only values from 0 to 2399 are accepted.
		if(startTime >= 2400 || endTime >= 2400) return false;
		
		return true;
	}
	
	public boolean setTime(String vStartTime,String vEndTime){
		
		/* 사용형식
		 * setTime("0900","2300") 
		 * setTime("900~2300") */
		
		startTime  	= Util.atoi(Util.getNumbers(vStartTime));
		endTime    	= Util.atoi(Util.getNumbers(vEndTime));
		
		if(startTime < 0 || endTime < 0) return false;
		if(startTime >= 2400 || endTime >= 2400) return false;
		
		return true;
	}
	
	public boolean isAllowedTime(){
		int cur_time = Util.atoi(Timex.toFormat("HHmm"));
		// Equal ends allow every time of day.
		if(startTime == endTime) return true;
		
		if(startTime < endTime){
			if(startTime <= cur_time && cur_time <= endTime) return true;
			else return false;
		}else{
			// When start is after end, the window wraps past midnight. With 2200~0600, 0300 is
			// allowed, but 0600, 1200 and 2200 are not, because both ends fall inside the blocked
			// range.
			if(endTime <= cur_time && cur_time <= startTime) return false;
			else return true;
		}
	}
}
