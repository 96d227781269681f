/*
 * Converts between the date strings the app handles (dd.MM.yyyy, yyyyMMdd, yyyy-MM-dd and ISO with
 * a numeric offset). It also builds the hashes, Base64 text and query strings that the login and
 * request code send. The parsing helpers try the shared formatters one after another, each
 * catching the previous ParseException. When none fits, they return the input, an empty string or
 * the current time. All formatters are static and shared by every call, and getISODate and
 * getISOnow switch the ISO one to GMT, which then holds for every later use of it.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class Samo_Encoding {

	private final static String TAG = "Samo_Encoding";
	private static SimpleDateFormat dMyFormat = new SimpleDateFormat("dd.MM.yyyy");
	private static SimpleDateFormat dMyHmFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private static SimpleDateFormat yMdFormat = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat RSSDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Joins with commas, so [5, 7] gives "5,7". A null or empty list, or one whose first item is
	 * "0", gives just "0", whatever follows that first item.
	 */
	public static String ArrayToStr(ArrayList<String> input){
		StringBuilder result = new StringBuilder();
		if(input!=null && input.size()>0 && !"0".equals(input.get(0))){
			for(int i = 0; i<input.size()-1; i++)
				result.append(input.get(i)).append(",");
			result.append(input.get(input.size()-1));
		}else return "0";
		return result.toString();
	}
	
	public static String dMy(Calendar date){
        return dMyFormat.format(date.getTime()).toString();
	}
	
	/**
	 * Tries ISO, then yyyy-MM-dd, yyyyMMdd and dd.MM.yyyy, and prints the first match as
	 * dd.MM.yyyy HH:mm. If nothing parses, date stays null and format throws, so the text comes
	 * back unchanged, as null or empty input does.
	 */
	public static String dMyHHmm(String text){
		Date date = null;
		if(text!=null && text.length()>0){
			try {
				date = isoDateFormat.parse(text);
			} catch (ParseException e) {
				try {
					date = xmlDateFormat.parse(text);
				} catch (ParseException e1) {
					try {
						date = yMdFormat.parse(text);
					} catch (ParseException e2) {
						try {
							date = dMyFormat.parse(text); 
						} catch (ParseException e3) {
							
						}
					}
				}
			}
			try{text = dMyHmFormat.format(date);}
			catch(Exception e){}
		}
		return text;
    } 
    
	/**
	 * Uses the same chain with dd.MM.yyyy first. Because parse accepts a matching prefix, ISO text
	 * that fails dd.MM.yyyy is taken by yyyy-MM-dd and loses its time, which the date-only result
	 * does not need.
	 */
	public static String dMy(String text){
		Date date = null;
		if(text!=null && text.length()>0){
			try {
				date = dMyFormat.parse(text);
			} catch (ParseException e) {
				try {
					date = xmlDateFormat.parse(text);
				} catch (ParseException e1) {
					try {
						date = yMdFormat.parse(text);
					} catch (ParseException e2) {
						try {
							date = isoDateFormat.parse(text);
						} catch (ParseException e3) {
							
						}
					}
				}
			}
			
			try{text = dMyFormat.format(date);}
			catch(Exception e){}
		}
		return text;
    }
	
	/**
	 * Keys go in as they are, and only values are UTF-8 encoded, so {action=login} gives
	 * "action=login" and a space in a value becomes "+". Pairs follow the map's iteration order. A
	 * null value makes URLEncoder throw, so every value, sid included, must be set.
	 */
	public static String encodeParams(Map<String,String> parameters) {
        return Joiner.on('&').join(
                Iterables.transform(parameters.entrySet(),

                        new Function<Map.Entry<String, String>, String>() {
                            @Override
                            public String apply(Map.Entry<String, String> from) {
                                try {
                                    StringBuffer buf = new StringBuffer();
                                    buf.append(from.getKey()).append('=').append(URLEncoder.encode(from.getValue(), "UTF-8"));
                                    return buf.toString();
                                } catch (UnsupportedEncodingException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }));
        		
	}
	
	/**
	 * Returns null only if UTF-8 is unavailable.
	 */
	public static String getBase64(String data){
		String temp=null;
			try {
				temp = new String (Base64.encode(data.getBytes("UTF-8"), Base64.DEFAULT));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return temp;
	}
	
	/**
	 * Both copies are cut to midnight so that only calendar days count, and the originals stay
	 * untouched. The difference is divided by one day and rounded up, so 23:00 on one day and
	 * 01:00 three days later give 3.
	 */
	public static int getDiffInDays(Calendar c1, Calendar c2){
		long Diff = 0;
		Calendar gc1 = (Calendar) c1.clone();
		Calendar gc2 = (Calendar) c2.clone();
		gc1.set(Calendar.HOUR_OF_DAY, 0);
		gc2.set(Calendar.HOUR_OF_DAY, 0);
		gc1.set(Calendar.MINUTE, 0);
		gc2.set(Calendar.MINUTE, 0);
		gc1.set(Calendar.SECOND, 0);
		gc2.set(Calendar.SECOND, 0);
		gc1.set(Calendar.MILLISECOND, 0);
		gc2.set(Calendar.MILLISECOND, 0);
		Diff = getDiffInMillis (gc1,gc2);
		Diff = (long) Math.ceil(Diff / 86400000.0);
		return (int) Diff;
	}
	public static long getDiffInMillis(Calendar c1, Calendar c2){
		// Adding each calendar's own zone offset compares wall-clock times, so a daylight-saving
		// shift between the two moments leaves no stray hour. The result is absolute, so argument
		// order does not matter.
		long lc1 = c1.getTimeInMillis() + c1.getTimeZone().getOffset(c1.getTimeInMillis());
		long lc2 = c2.getTimeInMillis() + c2.getTimeZone().getOffset(c2.getTimeInMillis());
		return Math.abs(lc1-lc2);
	}
	
	public static String getISODate(Calendar calendar){
		String res = "";
		Date date = calendar.getTime();
		// The formatter then prints +0000 as the offset. Keeping the first 19 characters, through
		// the seconds, and adding Z gives the yyyy-MM-ddTHH:mm:ssZ form.
		isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		res = isoDateFormat.format(date);
		res = res.substring(0, 19) + "Z";
		return res;
	}
	
	public static String getISOnow(){
		String res =null;
		Date date = new Date();
		isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		res = isoDateFormat.format(date);
		res = res.substring(0, 19) + "Z";
		return res;
	}
	
	 public static String getMD5(String data){
		 String md5 = null;
		 try {
			 MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		    digest.reset();
		    // getBytes uses the platform default charset, so the hash covers the bytes of that
		    // charset.
		    digest.update(data.getBytes());
		    byte[] hash = digest.digest();
		    int len = hash.length;
		    // Each byte becomes two lowercase hex digits, high nibble first, giving 32 characters.
		    // null is returned if MD5 is unavailable.
		    StringBuilder sb = new StringBuilder(len << 1);
		    for (int i = 0; i < len; i++) {
		        sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
		        sb.append(Character.forDigit(hash[i] & 0x0f, 16));
		    }
		    md5=sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5;
	}
	
	public static String getSHA1(String data){
		MessageDigest mDigest = null;
		try {
			mDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    byte[] result = mDigest.digest(data.getBytes());
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < result.length; i++) { 
	        // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, which
	        // pads each byte to two digits. For example, byte 0x0a becomes 0x10a, then "10a", then
	        // "0a", so the whole result is 40 characters.
	        sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
	    }
	    
	    return sb.toString();
	}

	public static Calendar ISOtoCalendar(String iso8601string) throws ParseException
	{
	    Calendar calendar = GregorianCalendar.getInstance();
	    // Z becomes +00:00. Removing the character at index 22, the offset's colon right after the
	    // 19-character date and time, turns +00:00 into +0000, which the Z pattern accepts. Text
	    // shorter than 23 characters fails the substring and is reported as a ParseException.
	    String s = iso8601string.replace("Z", "+00:00");
	    try {
	        s = s.substring(0, 22) + s.substring(23);  // to get rid of the ":"
	    } catch (IndexOutOfBoundsException e)
	    {
	        throw new ParseException("Invalid length", 0);
	    }
	    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(s);
	    calendar.setTime(date);
	    return calendar;
	}
	/**
	 * Tries dd.MM.yyyy, yyyyMMdd, then yyyy-MM-dd. If none matches, the calendar keeps the current
	 * moment, so an unreadable string yields now.
	 */
	public static Calendar strtoCalendar(String date){
		Calendar temp = Calendar.getInstance();
		try {
			temp.setTime(dMyFormat.parse(date));
		} catch (ParseException e2) {
			try {
				temp.setTime(yMdFormat.parse(date));
			} catch (ParseException e3) {
					try {
						temp.setTime(xmlDateFormat.parse(date));
					} catch (ParseException e4) {
						
					}
			}
		}
		
		return temp;
	}
	
	/**
	 * Encodes only Cyrillic letters in the а–я and А–Я ranges and spaces, a space becoming "+".
	 * Latin letters, digits and punctuation are copied as they are.
	 */
	public static String URLEncodetoUTF8(String str){
		String temp = "";
		for ( int i = 0; i < str.length(); i++ ) {
            if ( (str.charAt(i) >= 'а' && str.charAt(i) <= 'я') || (str.charAt(i) >= 'А' && str.charAt(i) <= 'Я') || str.charAt(i) == ' ' ) {
				try {
					temp += URLEncoder.encode( String.valueOf(str.charAt(i)) , "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            } else {
                temp += str.charAt(i);
            }
        }
		return temp;
	}
	
	/**
	 * Normalises to yyyy-MM-dd after trying dd.MM.yyyy, yyyy-MM-dd and yyyyMMdd. An unparseable
	 * string returns an empty string, not the input.
	 */
	public static String xmlDate(String date){
		Date parsDate = null;
		try {
			parsDate = dMyFormat.parse(date);
		} catch (ParseException e2) {
			try {
				parsDate = xmlDateFormat.parse(date);
			} catch (ParseException e3) {
				try {
					parsDate = yMdFormat.parse(date);
				} catch (ParseException e4) {
					e4.printStackTrace();
				}
			}
		}
        String res = "";
        if(parsDate!=null)
        	res = xmlDateFormat.format(parsDate);
		return res;
	}
	
	public static String xmlDate(Calendar date){
        return xmlDateFormat.format(date.getTime()).toString();
	}
	
	public static String yMd(Calendar date){
        return yMdFormat.format(date.getTime()).toString();
	}
	
	/**
	 * Uses the same chain as xmlDate but outputs yyyyMMdd, again returning "" for unparseable
	 * input.
	 */
	public static String yMd(String date){

		Date parsDate = null;
		try {
			parsDate = dMyFormat.parse(date);
		} catch (ParseException e2) {
			try {
				parsDate = xmlDateFormat.parse(date);
			} catch (ParseException e3) {
				try {
					parsDate = yMdFormat.parse(date);
				} catch (ParseException e4) {
					e4.printStackTrace();
				}
			}
		}
        return parsDate!=null ? yMdFormat.format(parsDate) : "";
	}

}
