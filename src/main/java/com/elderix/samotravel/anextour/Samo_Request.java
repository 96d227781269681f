/*
 * Builds request parameter maps, sends them through Samo_Connect, and turns the JSON replies via
 * Samo_JSONConverter into lists and maps kept in the shared static fields of Samo_Data. Callers
 * then read those fields rather than return values. Failures are signalled through
 * Samo_Connect.errCode or Samo_Data.error. all() needs TOWNFROM and STATE selections, and broninit
 * must run before bron, calc or changeservice, because fromJSONObjectToClaim only clears and
 * refills the claim maps that broninit creates. The price requests read the check-in dates set by
 * all() and the TOWNTO, HOTELS, MEAL and STARS lists whose index 0 is the placeholder from
 * getArrayListFromJSON.
 */
package com.elderix.samotravel.anextour;

import android.util.Log;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, для работы с запросами
 */

public class Samo_Request {

	private static final String TAG = "Samo_Request";

	/**
	 * Replaces agentTownList with the towns returned for this claim and the selected departure
	 * town. It then selects the first entry whose name equals the departure town's name, or index
	 * 0 when none matches.
	 */
	public static void agentTownList(String claiminc) {
		Map<String, String> params = Maps.newHashMap();
		params.put("claiminc", claiminc);
		params.put("action", "agent_town_list");
		params.put("TOWNFROM", Samo_Data.TOWNFROM.getSelectedId());
		JSONArray response = Samo_Connect.makeRequest(params);
		Samo_Data.agentTownList.setItems(Samo_JSONConverter.convert(response));
		int selected = 0; 
		for (int i = 0; i < Samo_Data.agentTownList.size(); i++) {
			if (Samo_Data.agentTownList.get(i).get("name").toString().equals(Samo_Data.TOWNFROM.getSelectedName())) {
				selected = i;
				break;
			}
		}
		Samo_Data.agentTownList.setSelection(selected);
	}
	
	/**
	 * Loads the agents of a town. Each agent gets selected "0". An agent with no latitude, or with
	 * the literal text "null", takes the coordinates of the town currently selected in
	 * agentTownList, so that list must already be loaded and have a selection.
	 */
	public static void agentInTownList(String townInc) {
		Map<String, String> params = Maps.newHashMap();
		params.put("TOWN", townInc);
		params.put("action", "agent_in_town_list");
		JSONArray response = Samo_Connect.makeRequest(params);
		Log.d(TAG, response.toString());
		Samo_Data.agents.setItems(Samo_JSONConverter.convert(response));
		Map<String, Object> selectedTown =  Samo_Data.agentTownList.getSelectedItem();
		for (int i = 0; i < Samo_Data.agents.size(); i++) {
			Samo_Data.agents.get(i).put("selected", "0");
			if (!Samo_Data.agents.get(i).containsKey("latitude") || Samo_Data.agents.get(i).get("latitude").toString().equals("null")) {
				Samo_Data.agents.get(i).put("latitude", selectedTown.get("latitude"));
				Samo_Data.agents.get(i).put("longitude", selectedTown.get("longitude"));
			}
			// Only values of keys already present are replaced, so the key set walked by the
			// iterator does not change. This runs after the coordinate fill, so a town coordinate
			// reading "null" also ends up as a single space.
			Iterator<String> iter = Samo_Data.agents.get(i).keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (Samo_Data.agents.get(i).get(key).toString().equals("null")) {
					Samo_Data.agents.get(i).put(key, " ");					
				}
			}
		}
		
	}
		
	/**
	 * Получаем список начальных данных
	 */
	public static void all() {
		// A reply without a CHECKIN_BEG object is treated as failure: errCode becomes 543 and none
		// of the search lists are touched.
		Map<String, String> params = Maps.newHashMap();
		params.put("TOWNFROMINC", Samo_Data.TOWNFROM.getSelectedId());
		params.put("STATEINC", Samo_Data.STATE.getSelectedId());
		JSONObject response = Samo_Connect.makeRequest("all", params);
		if (response.optJSONObject("CHECKIN_BEG") == null) {
			Samo_Connect.errCode = 543;
		} else {
			Samo_Data.CHECKIN_BEG = Samo_JSONConverter.convert(response.optJSONObject("CHECKIN_BEG"));
			// count date_end
			Calendar dateEnd = getDateBeg();
			Log.d(TAG, Samo_Encoding.dMy(dateEnd));
			dateEnd.add(Calendar.WEEK_OF_YEAR, 1);
			Log.d(TAG, Samo_Encoding.dMy(dateEnd));
			Samo_Data.CHECKIN_END = Maps.newHashMap();
			Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(dateEnd));
			// These lists get an "any" placeholder at index 0 through getArrayListFromJSON, while
			// CURRENCY below is stored as returned. setPriceRequestDefaultParams relies on that
			// placeholder at index 0.
			Samo_Data.TOWNTO.setItems(getArrayListFromJSON(response, "TOWNTO"));
			Samo_Data.STARS.setItems(getArrayListFromJSON(response, "STARS"));
			Samo_Data.HOTELS.setItems(getArrayListFromJSON(response, "HOTELS"));
			Samo_Data.MEAL.setItems(getArrayListFromJSON(response, "MEAL"));
			Samo_Data.CURRENCY.setItems(Samo_JSONConverter.convert(response.optJSONArray("CURRENCY")));
			Samo_Data.OPERATORS.setItems(getArrayListFromJSON(response, "OPERATORS"));
		}
	}
	
	/**
	 * Запрос броня
	 */
	public static void bron() {
		// Posts the current claim and applies the reply through fromJSONObjectToClaim, as calc and
		// changeservice also do.
		JSONObject response = Samo_Connect.makePOSTrequest("bron", Samo_Data.getClaim());
		fromJSONObjectToClaim(response);
	}
	
	/**
	 * Запрос броняинит
	 * @param claimInc
	 */
	public static void broninit(String claimInc) {
		// Unlike fromJSONObjectToClaim, this assigns fresh maps and lists. Any parse failure
		// (missing array, wrong type, empty provider list) sets errCode 123. Fields assigned
		// before the failing step keep their new values.
		Map<String, String> params = Maps.newHashMap();
		params.put("claiminc", claimInc);
		JSONObject response = Samo_Connect.makeRequest("broninit", params);
		try {
			Log.d(TAG, response.toString());
			Samo_Data.claim = response;
			Samo_Data.checkFields = Maps.newHashMap();
			Samo_Data.claimDocument = Maps.newHashMap();
			Samo_Data.variants = Maps.newHashMap();
			Samo_Data.groups = new ArrayList<Map<String,Object>>(); 
			Samo_Data.preferences = Maps.newHashMap();
			Samo_Data.provider = Maps.newHashMap();
			Samo_Data.checkFields.putAll(Samo_JSONConverter.convert((JSONObject) response.optJSONArray("checkFields").opt(0)));
			Samo_Data.claimDocument.putAll(Samo_JSONConverter.convert((JSONObject) response.optJSONArray("claimDocument").opt(0)));
			// provider is the first element of the claim document's "provider" list, copied into
			// its own map.
			Samo_Data.provider.putAll((Map) ((ArrayList) Samo_Data.claimDocument.get("provider")).get(0));
			Samo_Data.groups.addAll(Samo_JSONConverter.convert(((JSONObject) response.optJSONArray("groups").opt(0)).optJSONArray("group")));
			// variants stays empty when the first entry of the variants array is not an object.
			if (response.optJSONArray("variants").opt(0) instanceof JSONObject) {
				Samo_Data.variants.putAll(Samo_JSONConverter.convert((JSONObject) response.optJSONArray("variants").opt(0)));
			}
			Samo_Data.externalData = response.optString("externalData");

		} catch (Exception e) {
			e.printStackTrace();
			Samo_Connect.errCode = 123;
		}
	}
	
	/**
	 * Запросе calc
	 */
	public static void calc() {
		JSONObject response = Samo_Connect.makePOSTrequest("calc", Samo_Data.getClaim());
		fromJSONObjectToClaim(response);
	}
	
	/**
	 * Запрос changeservice
	 * @param new_uid
	 * @param old_uid
	 */
	public static void changeservice(String new_uid, String old_uid) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("NEW_UID", new_uid);
		// An empty old_uid leaves OLD_UID out of the request, so only NEW_UID is sent.
		if (!old_uid.equals("")) {
			param.put("OLD_UID", old_uid);
		}
		JSONObject response = Samo_Connect.makePOSTrequest("changeservice", param, Samo_Data.getClaim());
		fromJSONObjectToClaim(response);
	}
	/**
	 * Запрос договора
	 * @param operator
	 */
	public static void contract(String operator) {
		// On a reply without a "contract" string, CONTRACT keeps its previous value and only the
		// stack trace is printed.
		Map<String, String> params = Maps.newHashMap();
		params.put("operator", operator);
		params.put("wide", "1");
		JSONObject object = Samo_Connect.makeRequest("contract", params);
		try {
			Samo_Data.CONTRACT = object.getString("contract");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void country(String operator) {
		Map<String, String> params = Maps.newHashMap();
		params.put("operator", operator);
		params.put("action", "country");
		JSONArray response = Samo_Connect.makeRequest(params);
		Samo_Data.COUNTRY.setItems(Samo_JSONConverter.convert(response));
	}
	
	/**
	 * The first try doubles as the success test. When the reply has no checkFields array, toString
	 * on null throws, and the catch copies error.message and error.code into Samo_Data.error and
	 * errCode.
	 */
	private static void fromJSONObjectToClaim(JSONObject response) {
		try {
			Log.d(TAG, response.optJSONArray("checkFields").toString());
		} catch (Exception e) {
			try {
				Samo_Data.error = ((JSONObject)response.get("error")).getString("message");
				Samo_Connect.errCode = ((JSONObject)response.get("error")).getInt("code");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Log.e(TAG, response.toString());
		}
		// The claim state is replaced only when the reply carries no "error" key. Otherwise the
		// previous claim and maps stay as they were. preferences is cleared here but not refilled,
		// and provider is left untouched.
		if (response.opt("error") == null) {
				Samo_Data.claim = response;
				Samo_Data.checkFields.clear();
				Samo_Data.claimDocument.clear();
				Samo_Data.variants.clear();
				Samo_Data.groups.clear(); 
				Samo_Data.preferences.clear();
				try {
					// Each section is parsed in its own try, so one malformed section leaves only
					// that map empty. checkFields is read as an array-wrapped object first and as
					// a plain object as a fallback.
					Samo_Data.checkFields.putAll(Samo_JSONConverter.convert((JSONObject) response.optJSONArray("checkFields").opt(0)));
				} catch (Exception e) {
					try {
						Log.d(TAG, response.optJSONObject("checkFields").toString());
						Samo_Data.checkFields.putAll(Samo_JSONConverter.convert(response.optJSONObject("checkFields")));
					} catch (Exception e1) {
						Log.e(TAG, "error reading checkFields");
					}
				}
				try {
					Samo_Data.claimDocument.putAll(Samo_JSONConverter.convert((JSONObject) response.optJSONArray("claimDocument").opt(0)));
				} catch (Exception e) {
					Log.e(TAG, "error claimDocument");
				}
				try {
					Samo_Data.variants.putAll(Samo_JSONConverter.convert((JSONObject) response.optJSONArray("variants").opt(0)));
				} catch (Exception e) {
					Log.e(TAG, "error variants");
				}
				try {
					Samo_Data.groups.addAll(Samo_JSONConverter.convert(((JSONObject) response.optJSONArray("groups").opt(0)).optJSONArray("group")));
				} catch (Exception e) {
					Log.e(TAG, "error groups");
				}
				try {
					// optString does not throw and yields an empty string when the key is absent.
					Samo_Data.externalData = response.optString("externalData");
				} catch (Exception e) {
					// Не обязательное значение
				}
			
		}
	}
	
	/**
	 * Внутренняя функция для получения из JSON массива используемых в поиска данных
	 * @param obj_json
	 * @param key
	 * @return
	 */
	protected static ArrayList<Map<String, Object>> getArrayListFromJSON(JSONObject obj_json, String key) {
		// The placeholder from noItemsMap always comes first. For example, "STARS" with three
		// entries gives four items, with index 0 carrying id "0" and selected "1".
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		result.add(noItemsMap(key));
		result.addAll(Samo_JSONConverter.convert(obj_json.optJSONArray(key)));
		return result;
	}
	
	/**
	 * Обнуление даты
	 * @param date
	 * @return
	 */
	public static Calendar trim(Calendar date) {
		// Zeroing the time fields lets getDateBeg and getDateEnd compare whole days against the
		// midnight dates parsed from the server.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(date.getTime());
		// A new Calendar is returned and the argument is not modified.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	/**
	 * Правильная дата начала
	 * @return
	 */
	public static Calendar getDateBeg() {
		// Starts from today at midnight. If today is after the server's selected start, the result
		// is tomorrow; otherwise, including the same day, it is the server date. Any failure (no
		// CHECKIN_BEG, no "selected", unparsable text) returns today at midnight.
		Calendar date = Calendar.getInstance();
		date = trim(date);
    	try {
    	if (date.after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_BEG.get("selected").toString()))) {
    		date.add(Calendar.DATE, 1);							
    	} else {									
    		date = Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_BEG.get("selected").toString());									
    	} 
    	} catch (Exception e) {}
		return date;
	}
	
	/**
	 * Правильная дата окончания
	 * @return
	 */
	public static Calendar getDateEnd() {
		// Same rule as getDateBeg but against CHECKIN_END. On any failure it returns today plus
		// seven days instead of today.
		Calendar date = Calendar.getInstance();
		date = trim(date);
		try {
			if (date.after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_END.get("selected").toString()))) {
				date.add(Calendar.DAY_OF_MONTH, 1);
			} else {									
				date = Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_END.get("selected").toString());									
			} 
		} catch (Exception e) {
			date.add(Calendar.DAY_OF_MONTH, 7);
		}
		return date;
	}
	
	/**
	 * Запрос информации об отеле
	 * @param hotel_id
	 * @param operator
	 * @param isOperatorHotelKey - если передавать 1, то в запрос передастся параметр ISOPERATORKEY=1
	 */
	public static void getHotelInfo(String hotel_id, String operator, String isOperatorHotelKey) {
		// HOTEL is cleared before parsing, so an empty hotels array makes get(0) throw and leaves
		// HOTEL empty. A failed provider parse keeps the previous PROVIDER.
		Map<String, String> params = Maps.newHashMap();
		params.put("HOTELS", hotel_id);
		params.put("OPERATOR", operator);
		params.put("ISOPERATORKEY", isOperatorHotelKey);
		JSONObject response = Samo_Connect.makeRequest("hotelinfo", params);
		Log.d(TAG, response.toString());
		Samo_Data.HOTEL.clear();
		try {
			Samo_Data.HOTEL = Samo_JSONConverter.convert(((JSONObject) response.optJSONArray("hotels").get(0)).optJSONArray("hotel").optJSONObject(0));
			Log.d(TAG, Samo_Data.HOTEL.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			Samo_Data.PROVIDER = Samo_JSONConverter.convert((JSONObject) response.optJSONArray("provider").opt(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Список возможных регионов (|с поиском)
	 * @return
	 */
	public static ArrayList<Map<String, Object>> getState() {
		// Clears the shared STATE list before asking for the regions of the selected departure
		// town. It returns the converted list, or null with errCode 543 when the reply has no
		// STATE array.
		Samo_Data.STATE.clear();
		Map<String, String> params = Maps.newHashMap();
		params.put("TOWNFROMINC", Samo_Data.TOWNFROM.getSelectedId());
		JSONObject obj = Samo_Connect.makeRequest("state", params);
		JSONArray response = obj.optJSONArray("STATE");
		if (response != null) {			
			return Samo_JSONConverter.convert(response);
		} else {
			Samo_Connect.errCode = 543;
			return null;
		}
	}
	
	/**
	 * Список возможных регионов (|с поиском)
	 * @return
	 */
	public static ArrayList<Map<String, Object>> getState(String townfromId) {		
		// Same request for an explicit departure town id. It leaves Samo_Data.STATE untouched.
		Map<String, String> params = Maps.newHashMap();
		params.put("TOWNFROMINC", townfromId);
		JSONObject obj = Samo_Connect.makeRequest("state", params);
		JSONArray response = obj.optJSONArray("STATE");
		if (response != null) {			
			return Samo_JSONConverter.convert(response);
		} else {
			Samo_Connect.errCode = 543;
			return null;
		}
	}
	
	/**
	 * Resets the search defaults to two adults, no children and seven to seven nights before the
	 * reply is checked, so the reset happens even when null is returned with errCode 543.
	 */
	public static ArrayList<Map<String, Object>> getTownFrom() {
		Map<String, String> params = Maps.newHashMap();
		JSONObject obj = Samo_Connect.makeRequest("townfrom", params);
		JSONArray response = obj.optJSONArray("TOWNFROM");
		Samo_Data.adult = 2;
		Samo_Data.child = 0;
		Samo_Data.nights_from = 7;
		Samo_Data.nights_to = 7;
		if (response != null) {
			Log.d(TAG, response.toString());
			return Samo_JSONConverter.convert(response);
		}else {
			Samo_Connect.errCode = 543;
			return null;
		}
	}
	
	/**
	 * Возвращает отфильтрованные значения о ценах
	 * 
	 * @param obj
	 * @return
	 */
	public static ArrayList<Map<String, Object>> grouping_prices(ArrayList<Map<String, Object>> obj) {
		// Groups offers by hotel, checkIn and nights joined with ";". A missing field becomes
		// "null" inside the key. For example, costs 500 and 450 for the same key plus 300 for
		// another hotel give the result 300, 450.
		final Map<String, Object> group = new HashMap<String, Object>();
		for (int i = 0; i < obj.size(); i++) {
			String key = obj.get(i).get("hotel") + ";" + 
					obj.get(i).get("checkIn") + ";" +
					obj.get(i).get("nights");
			if (!group.containsKey(key)) {
				group.put(key, obj.get(i));
			} else {
				// Offers sharing the same key collapse to the one with the lower discoCost. On a
				// tie the offer seen first is kept. For example, 500 then 450 for the same key
				// keeps 450. The comparison parses discoCost as a float, as the sort below does.
				if (Float.parseFloat(((Map<String, Object>) group.get(key)).get("discoCost").toString()) > Float.parseFloat(obj.get(i).get("discoCost").toString())) {
					group.put(key, obj.get(i));
				}
			}
		}
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Iterator<String> iter = group.keySet().iterator();
		while (iter.hasNext()) {
			result.add((Map<String, Object>) group.get(iter.next()));
		}
		// Sorts ascending by discoCost. Collections.sort is stable, so equal costs keep the
		// HashMap iteration order.
		Collections.sort(result, new Comparator<Map<String, Object>>() {
		    public int compare(Map<String, Object> obj1, Map<String, Object> obj2){
		    	return Float.compare(Float.parseFloat(obj1.get("discoCost").toString()), Float.parseFloat(obj2.get("discoCost").toString()));
		    }
		});
		return result;
	}
	
	/**
	 * функция для получения инструкции
	 */
	public static void instruction() {
		// On failure, INSTRUCTION keeps its previous value and Samo_Data.error is set to the
		// connection message.
		Map<String, String> params = Maps.newHashMap();
		JSONObject object = Samo_Connect.makeRequest("instruction", params);
		try {
			Samo_Data.INSTRUCTION = object.getString("instruction");
		} catch (Exception e) {
			e.printStackTrace();
			Samo_Data.error = "Connection error";
		}
	}
	
	public void onCreate() {}
	
	
	/**
	 * Внутренняя функция для получения пустых блоков
	 * @param key
	 * @return
	 */
	public static Map<String, Object> noItemsMap(String key) {
		// Picks one of four string resources by substring of the key, and "metrostation" shares
		// the STARS and HOTELS string. It needs Samo_MainActivity.activity to be set. id "0" and
		// selected "1" mark the entry as the active "any" choice.
		Map<String, Object> result = Maps.newHashMap();
		if (key.contains("TOWNTO"))
			result.put("name", Samo_MainActivity.activity.getResources().getString(R.string.any_item_men));
		else if (key.contains("STARS") || key.contains("HOTELS") || key.contains("metrostation"))
			result.put("name", Samo_MainActivity.activity.getResources().getString(R.string.any_item_women));
		else if (key.contains("MEAL"))
			result.put("name", Samo_MainActivity.activity.getResources().getString(R.string.any_item_mid));
		else
			result.put("name", Samo_MainActivity.activity.getResources().getString(R.string.any_item));
		result.put("selected", "1");
		result.put("id", "0");
		return result;
	}
	
	public static ArrayList<Map<String,Object>> touristClaimStatus(String guidList) {
		Map<String, String> params = Maps.newHashMap();
		params.put("GUID", guidList);
		JSONObject object = Samo_Connect.makeRequest("tourist_claim_status", params);
		// Returns the claims listed under "claim" for the given GUID parameter.
		return Samo_JSONConverter.convert(object.optJSONArray("claim"));
	}
	
	public static ArrayList<Map<String,Object>> operatorList() {
		// The shared operatorList is cleared before the request and refilled with the same entries
		// that are returned.
		Samo_Data.operatorList.clear();
		Map<String, String> params = Maps.newHashMap();
		JSONObject object = Samo_Connect.makeRequest("operator_list", params);
		ArrayList<Map<String, Object>> result = Samo_JSONConverter.convert(object.optJSONArray("operator"));
		Samo_Data.operatorList.addAll(result);
		return result;
	}
	
	public static Map<String,Object> touristClaimInfo(String claim) {
		Map<String, String> params = Maps.newHashMap();
		params.put("CLAIM", claim);
		JSONObject object = Samo_Connect.makeRequest("tourist_claim_info", params);
		Map<String, Object> result = new HashMap<String, Object>();
		// Stays an empty map when the claimDocument array has no object at index 0.
		try {
			result = Samo_JSONConverter.convert(object.optJSONArray("claimDocument").getJSONObject(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, result.toString());
		return result;
	}	
	
	public static String touristClaimDirectUrl(String claim) {
		Map<String, String> params = Maps.newHashMap();
		params.put("CLAIM", claim);
		JSONObject object = Samo_Connect.makeRequest("tourist_claim_direct_url", params);
		// optString gives an empty string when the reply has no url.
		String result = object.optString("url");
		Log.d(TAG, result.toString());
		return result;
	}

	
	/**
	 * Функция для получения цен
	 */
	public static void price() {
		Map<String, String> params = Maps.newHashMap();
		// Fetches the first result page. optInt gives 0 when PAGE or PAGES_COUNT is absent. PRICES
		// is replaced by the grouped, cost-sorted offers.
		setPriceRequestDefaultParams(params);
		JSONObject obj = Samo_Connect.makeRequest("price", params);
		try {
			Samo_Data.PAGE = obj.optInt("PAGE");
			Samo_Data.PAGES_COUNT = obj.optInt("PAGES_COUNT");
		} catch (Exception e) {}
		Log.d(TAG, "Page " + Samo_Data.PAGE + " pages count=" + Samo_Data.PAGES_COUNT);
		final JSONArray response = obj.optJSONArray("PRICES");
		ArrayList<Map<String, Object>> tmp = Samo_JSONConverter.convert(response);
		Samo_Data.PRICES.clear();
		Samo_Data.PRICES.addAll(Samo_Request.grouping_prices(tmp));
	}
	
	/**
	 * Функция для получения цен
	 */
	public static void price(int page) {
		// Page 0 starts a fresh list, and later pages are merged into the existing PRICES and
		// regrouped. An offer repeated across pages keeps only its cheapest copy, for example 420
		// on page 0 and 400 on page 1 for the same key keeps 400.
		Map<String, String> params = Maps.newHashMap();
		setPriceRequestDefaultParams(params);
		params.put("PAGE", String.valueOf(page));
		JSONObject obj = Samo_Connect.makeRequest("price", params);
		Samo_Data.PAGE = obj.optInt("PAGE");
		Samo_Data.PAGES_COUNT = obj.optInt("PAGES_COUNT");
		JSONArray arr = obj.optJSONArray("PRICES");
		if (page == 0) {
			if (Samo_Data.PRICES == null) {
				Samo_Data.PRICES = new ArrayList<Map<String,Object>>();
			}
			Samo_Data.PRICES.clear();
		}
		// The old entries are copied out before PRICES is cleared, so grouping sees old and new
		// offers together.
		ArrayList<Map<String, Object>> tmp = new ArrayList<Map<String,Object>>();
		tmp.addAll(Samo_Data.PRICES);
		Samo_Data.PRICES.clear();
		tmp.addAll(Samo_JSONConverter.convert(arr));
		Samo_Data.PRICES.addAll(Samo_Request.grouping_prices(tmp));
	}
	
	public static void price(Map<String, Object> price) {
		Map<String, String> params = Maps.newHashMap();
		setPriceRequestDefaultParams(params);
		// These puts override the default dates, so the search narrows to one offer.
		params.put("CHECKIN_BEG", Samo_Encoding.yMd(price.get("checkIn").toString()));
		// In incoming mode CHECKIN_END is checkIn plus nights, for example checkIn plus 7 nights
		// ends 7 days later. Otherwise it equals checkIn.
		if (Samo_Data.isIncoming) {
			Calendar date = Samo_Encoding.strtoCalendar(price.get("checkIn").toString());
			date.add(Calendar.DAY_OF_YEAR, Integer.valueOf(price.get("nights").toString()));
			params.put("CHECKIN_END", Samo_Encoding.yMd(date));			
		} else {
			params.put("CHECKIN_END", Samo_Encoding.yMd(price.get("checkIn").toString()));
		}
		// Offers with isOperatorHotelKey "1" restrict the search to that offer's operator.
		if (price.get("isOperatorHotelKey").toString().equals("1")) {
			params.put("SINGLEOPERATOR", "1");
			params.put("OPERATORS", price.get("operatorKey").toString());
		}
		params.put("NIGHTS_FROM", price.get("nights").toString());
		params.put("NIGHTS_TILL", price.get("nights").toString());
		params.put("HOTELS", price.get("hotelKey").toString());
		// Results for this single offer go to PRICES_HOTEL_BRON as returned, without grouping.
		JSONArray arr = Samo_Connect.makeRequest("price", params).optJSONArray("PRICES");
		Samo_Data.PRICES_HOTEL_BRON.clear();
		Samo_Data.PRICES_HOTEL_BRON.addAll(Samo_JSONConverter.convert(arr));
	}
	
	public static JSONObject getPrices(Map<String, String> params) {
		// Returns the raw reply for caller-built parameters and writes nothing to Samo_Data.
		JSONObject obj = Samo_Connect.makeRequest("price", params);
		obj.optJSONArray("PRICES");
		return obj;
	}
	
	/**
	 * Внутренняя функция, задающая основные параметры для запроса
	 * @param params
	 */
	protected static void setPriceRequestDefaultParams(Map<String, String> params) {
		// Fills the shared search parameters from Samo_Data, the settings and the two date
		// helpers.
		Calendar datebeg = getDateBeg();
    	Calendar dateend = getDateEnd();
    	Log.d(TAG, "dateend " + Samo_Encoding.yMd(dateend));
		params.put("CHECKIN_BEG", Samo_Encoding.yMd(datebeg));
		params.put("CHECKIN_END", Samo_Encoding.yMd(dateend));
		params.put("ADULT", String.valueOf(Samo_Data.adult));
		params.put("TOWNFROMINC", Samo_Data.TOWNFROM.getSelectedId());
		params.put("STATEINC", Samo_Data.STATE.getSelectedId());
		// In incoming mode NIGHTS_FROM is the day difference between the end and start dates, and
		// NIGHTS_TILL is not sent.
		if (Samo_Data.isIncoming) {
			params.put("NIGHTS_FROM", Samo_Encoding.getDiffInDays(getDateEnd(), getDateBeg()) + "");
		} else {
			params.put("NIGHTS_FROM", String.valueOf(Samo_Data.nights_from));
			params.put("NIGHTS_TILL", String.valueOf(Samo_Data.nights_to));
		}
		// AGES joins the first child ages with commas and drops the trailing comma, for example
		// two children aged 5 and 9 give "5,9". childAges must hold at least child entries.
		if (Samo_Data.child > 0) {
			params.put("CHILD", String.valueOf(Samo_Data.child));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Samo_Data.child; i++) {
				sb.append(Samo_Data.childAges[i]).append(",");
			}
			params.put("AGES", sb.toString().substring(0, sb.length() - 1));
		}
		// Without settings, fixed defaults are used: currency "643" with the stop-sale and freight
		// flags on.
		if (Samo_MainActivity.settings != null) {
			params.put("CURRENCYINC", Samo_MainActivity.settings.getString("listCurrency", "643"));
			params.put("STOPSALE", Samo_MainActivity.settings.getBoolean("chbStopSale", true) ? "1" : "0");
			params.put("FREIGHT", Samo_MainActivity.settings.getBoolean("chbFreightFilter", true) ? "1" : "0");
		} else {
			params.put("CURRENCYINC", "643");
			params.put("STOPSALE", "1");
			params.put("FREIGHT", "1");
		}
		// внешние параметры
		if (Samo_Data.TOWNTO.get(0).get("selected").toString().equals("0"))
			params.put("TOWNTO", Samo_Data.TOWNTO.getIntList());
		Log.d("tag", "hotels");
		// A list is sent only when its index 0 placeholder is not selected, that is when specific
		// items were chosen.
		if (Samo_Data.HOTELS.get(0).get("selected").toString().equals("0"))
			params.put("HOTELS", Samo_Data.HOTELS.getIntList());
		if (Samo_Data.MEAL.get(0).get("selected").toString().equals("0"))
			params.put("MEAL", Samo_Data.getIntList(Samo_Data.MEAL));
		if (Samo_Data.STARS.get(0).get("selected").toString().equals("0"))
			params.put("STARS", Samo_Data.getIntList(Samo_Data.STARS));
		// фильтрация цен
		if (Samo_Data.price_abs_max != Samo_Data.price_max) {
			params.put("COSTMAX", String.valueOf((int)(Samo_Data.price_max / Samo_Data.getExchange_rates())));
		}
		if (Samo_Data.price_abs_min != Samo_Data.price_min) {
			params.put("COSTMIN", String.valueOf((int)(Samo_Data.price_min / Samo_Data.getExchange_rates())));
		}
		Log.d(TAG, "end");
	}
}
