/*
 * Holds the app's shared search and booking state in static fields, plus static helpers that read
 * and edit a JSON-like claim made of nested lists and maps. Each section such as "services",
 * "transports" or "peoples" is a one-element list whose map holds the real list under "service",
 * "transport" or "people". Services and transports move between claimDocument (the booked claim)
 * and variants (the alternatives), and lookups tag them with a "visible" value of 0 or 4. getClaim
 * strips those tags, labels tourists by age and serializes everything with Gson into the request
 * text. Many helpers assume these sections already exist, and methods that read resources need
 * Samo_MainActivity.activity to be set first.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static, so an instance carries no state of its own and all callers share the
 * same lists and maps.
 */
public class Samo_Data {
	/**
	 * Maps status codes to localized labels; it stays null until makeStatusList runs.
	 */
	public static Map<String, String> status;
	public static boolean isIncoming = false;
	/**
	 * getClaim reads this flag together with Activity_BronInfo flags to decide on agentKey and on
	 * clearing tourist personal data.
	 */
	public static boolean isSamoTravel = false;
	public static boolean onlyAgents = false;
	private static final String TAG = "Samo_Data";
	public static final int Child_min = 0, Child_max = 9;
	public static final int Adult_min = 1, Adult_max = 9;
	public static final int nightsMin = 1, nightsMax = 29;
	/**
	 * price_abs_min and price_abs_max act as "no limit" values: getPrices shows a bound only when
	 * price_min or price_max differs from them.
	 */
	public static int price_abs_min = 0, price_abs_max = 250000, price_step = 1000;
	public static String login = "YOUR_LOGIN";
	public static String pass = "YOUR_PASSWORD";
	/**
	 * Both bounds start at the absolute limits, so getPrices returns the "any" label until one of
	 * them is changed.
	 */
	public static int price_min = price_abs_min, price_max = price_abs_max;
	public static int nights_from, nights_to;
	public static int firstVisibleItem;
	public static int count;
	public static Samo_ArrayList TOWNFROM = new Samo_ArrayList();
	public static Samo_ArrayList STATE = new Samo_ArrayList();
	public static Map<String, Object> CHECKIN_BEG = Maps.newHashMap();
	public static Map<String, Object> CHECKIN_END = Maps.newHashMap();
	public static Map<String, Object> HOTEL = Maps.newHashMap();

	public static Samo_ArrayList TOWNTO = new Samo_ArrayList();
	public static Samo_ArrayList STARS = new Samo_ArrayList();
	/**
	 * Hotel entries carry "townKey" and a "selected" string, which getHotelsByTown filters and
	 * counts.
	 */
	public static Samo_ArrayList HOTELS = new Samo_ArrayList();
	public static Samo_ArrayList MEAL = new Samo_ArrayList();
	public static Samo_ArrayList CURRENCY = new Samo_ArrayList();
	public static Samo_ArrayList OPERATORS = new Samo_ArrayList();
	public static ArrayList<Map<String, Object>> PRICES = new ArrayList<Map<String, Object>>();
	public static ArrayList<Map<String, Object>> PRICES_HOTEL_BRON = new ArrayList<Map<String, Object>>();
	public static Samo_ArrayList COUNTRY = new Samo_ArrayList();
	public static Map<String, Object> PROVIDER = new HashMap<String, Object>();
	/**
	 * Per person type this holds a list whose first map has field names, and each field name holds
	 * a list whose first map has "required"; getCheckFields walks that path.
	 */
	public static Map<String, Object> checkFields = Maps.newHashMap();
	/**
	 * The claim being built; helpers expect "services", "transports" and "peoples" sections,
	 * numeric "adult" and "child" entries, and optionally "infant", "buyer" and "agentKey".
	 */
	public static Map<String, Object> claimDocument = Maps.newHashMap();

	/**
	 * Alternatives not in the claim, in the same nested shape as claimDocument's "services" and
	 * "transports".
	 */
	public static Map<String, Object> variants = Maps.newHashMap();
	/**
	 * Group maps with "id", an optional "personal" flag and an optional comma-separated
	 * "headGroups" list; the service helpers resolve each service's groupId against this list.
	 */
	public static ArrayList<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();

	public static ArrayList<Map<String, Object>> operatorList = new ArrayList<Map<String, Object>>();

	public static Map<String, Object> preferences = Maps.newHashMap();
	public static Samo_ArrayList agentTownList = new Samo_ArrayList();
	/**
	 * Agent entries need "name" and "metrostation", which getAgentsByMetro sorts and filters on.
	 */
	public static Samo_ArrayList agents = new Samo_ArrayList();

	public static Map<String, Object> provider = new HashMap<String, Object>();
	public static String CONTRACT;
	public static String STOPSALE = "1";
	public static String FREIGHT ="1";
	public static String INSTRUCTION;
	public static String error;
	public static JSONObject claim;
	/**
	 * getClaim logs this value and reads its length, so it must be non-null by the time getClaim
	 * runs.
	 */
	public static String externalData;
	public static int PAGES_COUNT = -1;
	public static int PAGE = 0;
	public static String SID = "", mask;
	public static String[] childAges;
	/**
	 * addClientsToPersonalServices attaches adult + child tourists, while peopleSort reads its
	 * counts from claimDocument's own "adult" and "child" entries.
	 */
	public static int adult = 2, child = 0;
	public static int selectedAgent = 0;
	public static int selectedMetro = 0;
	public static int opendGallerys = 0;
	/**
	 * The index is the field id used by getCheckFields for "people", and clearPeople removes every
	 * key listed here; ids 0 and 1 both give "name", and 4 and 5 both give "lname".
	 */
	public static String[] peopleFields = new String[15];
	/**
	 * Currency name to divisor: getPrices divides a stored price by the rate. For example, 35000
	 * with the USD rate of 35 shows as 1000.
	 */
	public static Map<String, Float> exchange_rates = new HashMap<String, Float>();

	static
	{
		peopleFields[0] = "name";
		peopleFields[1] = "name";
		peopleFields[2] = "sex";
		peopleFields[3] = "born";
		peopleFields[4] = "lname";
		peopleFields[5] = "lname";
		peopleFields[6] = "email";
		peopleFields[7] = "mobile";
		peopleFields[8] = "pserie";
		peopleFields[9] = "pnumber";
		peopleFields[10] = "pexpire";
		peopleFields[11] = "pgiven";
		peopleFields[12] = "pgivenorg";
		peopleFields[13] = "address";
		peopleFields[14] = "bornplaceKey";

		// RUB at 1 leaves prices unchanged, and getExchange_rates falls back to it when the
		// selected currency is not listed.
		exchange_rates.put("RUB", 1F);
		exchange_rates.put("USD", 35F);
		exchange_rates.put("EUR", 45F);
		exchange_rates.put("UAH", 3F);
		exchange_rates.put("GEL", 20F);
		exchange_rates.put("AZN", 40F);
		exchange_rates.put("KZT", .2F);
	}

	/**
	 * Rebuilds the whole status map on each call, replacing the old map, with labels taken from
	 * the given activity's string resources.
	 */
	public static void makeStatusList(Activity activity){
		status = new HashMap<String, String>();
		status.put("ccOffer", activity.getResources().getString(R.string.ccOffer));
		status.put("ccPrebooking", activity.getResources().getString(R.string.ccPrebooking));
		status.put("ccAwaiting", activity.getResources().getString(R.string.ccAwaiting));
		status.put("ccBooked", activity.getResources().getString(R.string.ccBooked));
		status.put("ccRefusal", activity.getResources().getString(R.string.ccRefusal));
		status.put("csNotActivated", activity.getResources().getString(R.string.csNotActivated));
		status.put("csNotReaded", activity.getResources().getString(R.string.csNotReaded));
		status.put("csProcessed", activity.getResources().getString(R.string.csProcessed));
		status.put("csUnconfirmed", activity.getResources().getString(R.string.csUnconfirmed));
		status.put("csConfirmed", activity.getResources().getString(R.string.csConfirmed));
		status.put("csCancelled", activity.getResources().getString(R.string.csCancelled));
		status.put("csAwaitingCancel", activity.getResources().getString(R.string.csAwaitingCancel));
		status.put("psNotPaid", activity.getResources().getString(R.string.psNotPaid));
		status.put("psPartiallyPaid", activity.getResources().getString(R.string.psPartiallyPaid));
		status.put("psPaid", activity.getResources().getString(R.string.psPaid));
		status.put("psPenalty", activity.getResources().getString(R.string.psPenalty));
		status.put("psPartiallyPaidPenalty", activity.getResources().getString(R.string.psPartiallyPaidPenalty));
		status.put("psPaidPenalty", activity.getResources().getString(R.string.psPaidPenalty));
	}

	/**
	 * Wraps one tourist's key as {client: [{peopleKey: key}]}, the wrapper shape a service's
	 * "clients" list holds. getTourist yields "" when the person has no key.
	 */
	protected static Map<String, Object> addClient(int touristPosition)
	{
		ArrayList<Map<String, Object>> tourist = new ArrayList<Map<String, Object>>();
		Map<String, Object> client = new HashMap<String, Object>();
		client.put("peopleKey", getTourist(touristPosition, "key"));
		tourist.add(client);
		Map<String, Object> clients = new HashMap<String, Object>();
		clients.put("client", tourist);

		return clients;
	}

	/**
	 * For each claim service whose group is marked personal and has no "clients", attaches every
	 * tourist from 0 to adult+child-1. Any exception, for example a groupId with no matching group
	 * (getGroupById returns null), is swallowed and stops the pass part way.
	 */
	public static void addClientsToPersonalServices()
	{
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		try
		{
			// The copy holds the same service maps, so putting "clients" on services.get(i)
			// changes the claim itself.
			services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service"));

			for(int i = 0; i < services.size(); i++)
			{
				Boolean personal = false;
				Object pers = getGroupById(services.get(i).get("groupId").toString()).get("personal");
				if(pers!=null)
					personal = Boolean.parseBoolean(pers.toString());
				if(personal && !services.get(i).containsKey("clients"))
				{
					services.get(i).put("clients", new ArrayList<Map<String, Object>>());
					for(int j = 0; j < adult+child; j++)
					{
						// Tourist 0 creates the single wrapper through addClient, and later
						// tourists are appended to that wrapper's client list. With 2 adults and 1
						// child the result is clients = [{client: [k0, k1, k2]}].
						if(j == 0)
						{
							((ArrayList)((Map)((ArrayList)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(i)).get("clients")).add(addClient(j));
						}
						else
						{
							Map<String, Object> client = new HashMap<String, Object>();
							client.put("peopleKey", getTourist(j, "key"));
							((ArrayList)((Map)((ArrayList)((Map)((ArrayList)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(i)).get("clients")).get(0)).get("client")).add(client);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Adds the tourist to the service found by uid (claim first, then variants) and appends that
	 * service map to the claim's service list. A uid found nowhere gives null and fails on
	 * containsKey.
	 */
	protected static void addIndService(String uid, int touristPosition){
		Map<String, Object> service = getServiceByUid(uid);
		if(!service.containsKey("clients")){
			ArrayList<Map<String,Object>> clients = new ArrayList<Map<String,Object>>();
			service.put("clients",clients);
		}
		// When a wrapper with a client list already exists, the tourist joins it; otherwise a new
		// wrapper is added.
		if(((ArrayList<Map<String,Object>>)service.get("clients")).size()!=0 && ((ArrayList<Map<String,Object>>)service.get("clients")).get(0).containsKey("client")){
			Map<String, Object> client = new HashMap<String, Object>();
			client.put("peopleKey", getTourist(touristPosition, "key"));
			((ArrayList<Map<String,Object>>) ((ArrayList<Map<String,Object>>)service.get("clients")).get(0).get("client")).add(client);
		}
		else ((ArrayList<Map<String,Object>>)service.get("clients")).add(addClient(touristPosition));
	
		// Probe only. When "services" is empty or its first element is not a map, the probe fails
		// and the list is reset to [{service: []}], so the append below has a target.
		try{
			((Map<String, Object>)((ArrayList<?>) claimDocument.get("services")).get(0)).containsKey("service");
		}
		catch (ClassCastException | IndexOutOfBoundsException e) {
			((ArrayList<Map<String, Object>>) claimDocument.get("services")).clear();
			Map<String, Object> newService = new HashMap<String, Object>();
			ArrayList<Map<String, Object>> serv = new ArrayList<Map<String, Object>>();
			newService.put("service", serv);
			((ArrayList<Map<String, Object>>) claimDocument.get("services")).add(newService);
		}
		
		// Logs the services section just before the append.
		Log.i(TAG, ((ArrayList<?>) claimDocument.get("services")).toString());
		
		
		((ArrayList<Map<String, Object>>) ((ArrayList<Map<String,Object>>) claimDocument.get("services")).get(0).get("service")).add(service);
		
	}
	
	
	/**
	 * Swaps transports: the one with old_uid leaves the claim, the one with new_uid leaves
	 * variants, and each is added to the other list. Both lists lose their "visible" tags while
	 * scanned. For example, claim [A, B] and variants [C] with changeTransports("C", "A") gives
	 * claim [B, C] and variants [A].
	 */
	public static void changeTransports(String new_uid, String old_uid){
		Map<String, Object> newTrans = new HashMap<String, Object>();
		Map<String, Object> oldTrans = new HashMap<String, Object>();
		for(int x=0;x<((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)claimDocument.get("transports")).get(0).get("transport")).size();x++){
			((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)claimDocument.get("transports")).get(0).get("transport")).get(x).remove("visible");
			if(((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)claimDocument.get("transports")).get(0).get("transport")).get(x).get("uid").toString().equals(old_uid)){
				// putAll copies the entries into a fresh map, so the moved transport is a shallow
				// copy; when no uid matches, an empty map is added.
				oldTrans.putAll(((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)claimDocument.get("transports")).get(0).get("transport")).get(x));
				((ArrayList<Map<String, Object>>)((ArrayList<Map<String,Object>>)claimDocument.get("transports")).get(0).get("transport")).remove(x);			
			}
		}
		
		
		for(int x=0;x<((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)variants.get("transports")).get(0).get("transport")).size();x++){
			((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)variants.get("transports")).get(0).get("transport")).get(x).remove("visible");
			if(((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)variants.get("transports")).get(0).get("transport")).get(x).get("uid").toString().equals(new_uid)){
				newTrans.putAll(((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>) variants.get("transports")).get(0).get("transport")).get(x));
				((ArrayList<Map<String, Object>>)((ArrayList<Map<String,Object>>)variants.get("transports")).get(0).get("transport")).remove(x);
			}
		}
		
		((ArrayList<Map<String, Object>>)((ArrayList<Map<String,Object>>)claimDocument.get("transports")).get(0).get("transport")).add(newTrans);
		((ArrayList<Map<String, Object>>)((ArrayList<Map<String,Object>>)variants.get("transports")).get(0).get("transport")).add(oldTrans);
	}
	
	/**
	 * Returns true when the group of the service with new_uid is listed in some group's
	 * "headGroups". A missing service or group throws NullPointerException.
	 */
	public static boolean checkChangeService(String new_uid){
		String group_id = getGroupById(getServiceByUid(new_uid).get("groupId").toString()).get("id").toString();
		for (int x=0; x<groups.size(); x++){
			if(groups.get(x).containsKey("headGroups")&&groups.get(x).get("headGroups")!=null){
				// Split on bare commas without trimming: "3,7" matches id "7", but "3, 7" yields "
				// 7", which does not.
				String[] arr = groups.get(x).get("headGroups").toString().split(",");
				for(int y=0;y<arr.length;y++){
					if(arr[y].equals(group_id))
					{						
						return true;
					}
				}
			}
		}	
		return false;
	}

	
	/**
	 * Looks only at the client list in the first wrapper; an empty or null clients list throws
	 * rather than returning false.
	 */
	private static boolean containPeople(String key, ArrayList<Map<String, ArrayList<Map<String, Object>>>> obj){
		boolean found = false;
			for(int x=0; x<obj.get(0).get("client").size(); x++){
				if(obj.get(0).get("client").get(x).get("peopleKey").toString().equals(key)){ found = true; break;}
				else continue;
			}
		return found;		
	}
	
	/**
	 * Counts claim services whose groupId string equals the group's id; an empty services list
	 * gives 0.
	 */
	public static int countServicesInGroup(Map<String, Object> group){
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		if (!((ArrayList)claimDocument.get("services")).isEmpty())
			services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service"));
		int i=0;
		for(int x=0;x<services.size(); x++){
			if(services.get(x).get("groupId").toString().equals(group.get("id").toString()))
				i++;
			else continue;
		}
		return i;
	}
	
	/**
	 * List half of the recursive cleanup: map elements are cleaned recursively or become null when
	 * empty, and anything that is not a map fails the cast and is copied as is. Each i adds one
	 * element, so add(i, ...) appends.
	 */
	public static ArrayList<Map<String, Object>> deleteNullArrays(ArrayList obj) {
		ArrayList result = new ArrayList();
		for(int i=0; i<obj.size(); i++){

			try {
				if (!((Map<String, Object>)obj.get(i)).isEmpty()) result.add(i,deleteNullArrays((Map<String, Object>) obj.get(i)));
				else {
					if (((Map<String, Object>)obj.get(i)).isEmpty()) result.add(i,null);
				}

			} catch (Exception e) {
				result.add(i,obj.get(i));
			}
		}
		return result;
	}
	
	
	/**
	 * Map half of the cleanup, trying each value first as a list, then as a map, then copying it.
	 * Gson by default leaves out null map values, so an empty list gets a marker string here
	 * rather than null. A null value fails both tries and is stored as null.
	 */
	public static Map<String, Object> deleteNullArrays(Map<String, Object> obj) {

		Map<String, Object> result = new HashMap<String, Object>();
		for (Iterator<String> iter = obj.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();

			try {
				// empty lists are marked here and turned into JSON null in getClaim()
				if (((ArrayList<Map<String, Object>>) obj.get(key)).size() == 0) {
					result.put(key,	"bbbbnullbbbb");
					continue;
				}
				// Non-empty lists go through the list overload, which returns a new list.
				if (((ArrayList<Map<String, Object>>) obj.get(key)).size() > 0)	result.put(key,	deleteNullArrays((ArrayList) obj.get(key)));

			} catch (Exception e) {
				try {
					// An empty map becomes null, which Gson then omits from the output.
					if (!((Map<String, Object>) obj.get(key)).isEmpty())
						result.put(key,	deleteNullArrays((Map<String, Object>) obj.get(key)));
					else {
						if (((Map<String, Object>) obj.get(key)).isEmpty())
							result.put(key, null);
					}

				} catch (Exception e1) {
					result.put(key, obj.get(key));
				}
			}		

		}
		return result;
	}
	
	/**
	 * Returns the uid of the first claim service in the group, or null; a missing or empty
	 * services section throws.
	 */
	public static String findUidInGroup(Map<String, Object> group){
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service"));
		
		String uid = null;
		
		for(int x=0;x<services.size(); x++){
			if(services.get(x).get("groupId").toString().equals(group.get("id").toString())) {
				uid= services.get(x).get("uid").toString();break;
			}
		}
		return uid;
	}
	
	/**
	 * As above but also requires the tourist key in the service's first client list; a matching
	 * group service without "clients" makes containPeople fail on null.
	 */
	public static String findUidInGroup(Map<String, Object> group, String key){
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service"));
		
		String uid = null;
		
		for(int x=0;x<services.size(); x++){
			if(services.get(x).get("groupId").toString().equals(group.get("id").toString())
					&& containPeople(key, (ArrayList<Map<String, ArrayList<Map<String, Object>>>>) services.get(x).get("clients"))){
				uid = services.get(x).get("uid").toString();break;
			}
			else continue;
		}
		return uid;
	}
	
	/**
	 * null, the text "null" or the "any" label returns all agents; otherwise only exact
	 * metrostation matches are kept. Either way the result is a new list sorted by name that holds
	 * the same agent maps.
	 */
	public static ArrayList<Map<String, Object>> getAgentsByMetro(String metro){
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		
		Comparator<Map<String,Object>> nameComparator = new Comparator<Map<String,Object>>(){
	        @Override
	        public int compare(Map<String,Object> lhs, Map<String,Object> rhs){
	            return lhs.get("name").toString().compareTo(rhs.get("name").toString());
	        }
	        };
	        
		if(metro == null || metro.equals("null") || metro.equals(Samo_MainActivity.activity.getResources().getString(R.string.any_item_women))) 
				{ result.addAll(agents); Collections.sort(result, nameComparator); return result;
		}

		for(int x=0; x<agents.size();x++){
			if(metro.equals(agents.get(x).get("metrostation").toString()))
				result.add(agents.get(x));
		}
		
		Collections.sort(result, nameComparator);
		return result;
	}
	
	/**
	 * Builds the transport choice list for one claim transport: that transport plus the variant
	 * transports of its group, grouped by class with a header map before each class. position is
	 * an index into the claim transports after sorting them by direction.
	 */
	public static ArrayList<Map<String, Object>> getAllTransortsByGroup(int position) 
	{
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> variant_transports = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> transports = ((ArrayList<Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("transports")).get(0)).get("transport"));
		
		// Sorts the claim's own transport list in place, so the claim keeps this direction order
		// afterwards.
		Collections.sort(transports, new Comparator<Map<String,Object>>(){
			@Override
			public int compare(Map<String,Object> obj1, Map<String,Object> obj2) 
			{
				return Float.compare(Float.parseFloat(obj1.get("direction").toString()), Float.parseFloat(obj2.get("direction").toString()));
			}
		});
		
		
		Map<String, Object> chosen = ((ArrayList<Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("transports")).get(0)).get("transport")).get(position);
		
		// The chosen transport is tagged "0" and its alternatives "4", as strings here rather than
		// the numbers used by getServiceByUid.
		chosen.put("visible", "0");
		try { variant_transports.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("transports")).get(0)).get("transport")); }
		catch (Exception e){Log.w(TAG, "no transports in variants");}
		
		// groupIds are compared as Integers, so "5" and "05" count as the same group; a
		// non-numeric id throws.
		for (int x=0; x<variant_transports.size();x++)
			if (Integer.valueOf(variant_transports.get(x).get("groupId").toString()).equals(Integer.valueOf(chosen.get("groupId").toString()))) 
			{
				Map<String, Object> transp = variant_transports.get(x); transp.put("visible", "4"); result.add(transp);
			}
		
		result.add(chosen);
		
		Collections.sort(result, new Comparator<Map<String,Object>>(){
			@Override
			public int compare(Map<String,Object> obj1, Map<String,Object> obj2) 
			{
				return Float.compare(Float.parseFloat(obj1.get("onlineClassKey").toString()), Float.parseFloat(obj2.get("onlineClassKey").toString()));
			}
		});
		
		for (int i = 0; i<result.size(); i++)
		{
			// Inserts a header at each class change and skips over it. Classes [0, 0, 1] become
			// [H0, a, b, H1, c]: i=0 inserts H0 and moves to a, b matches a, and c differs from b,
			// so H1 goes before c.
			if ((i == 0) || !(result.get(i-1).get("onlineClassKey").equals(result.get(i).get("onlineClassKey"))))
			{ 
				Map<String, Object> classKey = new HashMap<String, Object>();
				// The integer onlineClassKey indexes the online_class string array, so it must be
				// within that array.
				classKey.put("className", Samo_MainActivity.activity.getResources().getStringArray(R.array.online_class)[Integer.parseInt(result.get(i).get("onlineClassKey").toString())]);
				result.add(i, classKey); i++;
			}
		}

		// Collections.sort is stable and this comparator returns 0 for headers and across classes,
		// so only named entries of one class are reordered by name and headers stay in front.
		Collections.sort(result, new Comparator<Map<String,Object>>(){
			@Override
			public int compare(Map<String,Object> obj1, Map<String,Object> obj2) 
			{
				if (obj1.containsKey("name") && obj2.containsKey("name") && obj1.get("onlineClassKey").equals(obj2.get("onlineClassKey")))
					return obj1.get("name").toString().compareTo(obj2.get("name").toString());
				return 0;
			}
		});
		
		return result;
	}


	
	/**
	 * Collects values under key, skipping missing ones and the text "null"; values that are not
	 * Strings fail the cast.
	 */
	public static ArrayList<String> getArrayList(ArrayList<Map<String, Object>> obj, String key){
		ArrayList<String> result = new ArrayList<String>();
		for (int i=0; i<obj.size(); i++){
			if(obj.get(i).containsKey(key) && !obj.get(i).get(key).toString().equals("null")){
				result.add((String) obj.get(i).get(key));
			}
		}
		// An empty result is returned as null rather than as an empty list.
		if (result.size()<=0) result = null;
		return result;
	}
	
	/**
	 * Returns unique values under key that are longer than one character, sorted, with the "any"
	 * label in front, or null when none qualify.
	 */
	public static ArrayList<String> getDistinctArrayList(ArrayList<Map<String, Object>> obj, String key){
		ArrayList<String> result = new ArrayList<String>();
		Map<String, Object> distinct = new HashMap<String, Object>();
		for (int i=0; i<obj.size(); i++)
			if(obj.get(i).containsKey(key) && !obj.get(i).get(key).toString().equals("null") &&  obj.get(i).get(key).toString().length()>1) 
				distinct.put(obj.get(i).get(key).toString(), "1");
			
		// The HashMap keys serve as the set of distinct values; the sort below gives them a fixed
		// order.
		for (Iterator<String> iter = distinct.keySet().iterator(); iter.hasNext();) {
			String value = iter.next();
			result.add(value);
		}
		
		Collections.sort(result);
		
		if (result.size()>0)
			result.add(0,Samo_MainActivity.activity.getResources().getString(R.string.any_item_women));
		else result = null;
		
		return result;
	}
	
	/**
	 * Returns "*" when checkFields marks the field as required, and "" when it does not, when the
	 * path is missing, or on any other error.
	 */
	public static String getCheckFields(String person, int id){
		String result = "";
		try{	
			boolean required = false;
			
			// For "people" the id goes through peopleFields, so getCheckFields("people", 3) reads
			// "born"; other person types map ids 0 to 9 onto fixed keys, and other ids stay not
			// required.
			if(person.equalsIgnoreCase("people"))
			required = Boolean.valueOf(((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get(peopleFields[id])).get(0).get("required").toString());
			else
				switch (id) {
				case 0:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("name")).get(0)).get("required").toString());
					break;
				case 1:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("address")).get(0)).get("required").toString());
					break;
				case 2:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("phone")).get(0)).get("required").toString());
					break;
				case 3:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("mobile")).get(0)).get("required").toString());
					break;
				case 4:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("email")).get(0)).get("required").toString());
					break;
				case 5:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("pserie")).get(0)).get("required").toString());
					break;
				case 6:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("pnumber")).get(0)).get("required").toString());
					break;
				case 7:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("pgiven")).get(0)).get("required").toString());
					break;
				case 8:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("pgivenorg")).get(0)).get("required").toString());
					break;
				case 9:
					required = Boolean.valueOf(((Map<String, Object>) ((ArrayList<?>) ((ArrayList<Map<String, Object>>) checkFields.get(person)).get(0).get("pgivencode")).get(0)).get("required").toString());
					break;
				}
			if(required) result = "*";
		}
		catch (Exception e){
			
		}
		return result;
	}
	
	/**
	 * Serializes the shared claim state into the request JSON and changes it on the way: it strips
	 * "visible" tags, sets or removes agentKey, may clear tourist personal fields, and rewrites
	 * age labels. Each strip pass has its own try, so a missing section skips only that pass.
	 */
	public static String getClaim(){
		Gson gson = new Gson();

		ArrayList<Map<String, Object>> claimDocumentList = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> checkFieldsList = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> variantsList = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> groupsList = new ArrayList<Map<String, Object>>();
		
		try { for (int i=0;i<((ArrayList<Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")).size();i++){
			((ArrayList<Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")).get(i).remove("visible");}
		} catch (Exception e){
		}
		try {
			for (int i=0;i<((ArrayList<Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("transports")).get(0)).get("transport")).size();i++){
				((ArrayList<Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("transports")).get(0)).get("transport")).get(i).remove("visible");}
		} catch (Exception e){
		}
		try {
			for (int i=0;i<((ArrayList<Map<String, Object>>) ((Map)((ArrayList)variants.get("transports")).get(0)).get("transport")).size();i++){
				((ArrayList<Map<String, Object>>) ((Map)((ArrayList)variants.get("transports")).get(0)).get("transport")).get(i).remove("visible");}
		} catch (Exception e){
		}
		
		try {
		for (int i=0;i<((ArrayList<Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).size();i++){
			((ArrayList<Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(i).remove("visible");}
		} catch (Exception e){
		}
		
		try
		{
			// agentKey is kept only when both isSamoTravel and Activity_BronInfo.isAgent hold;
			// otherwise it is removed.
			if (isSamoTravel && Activity_BronInfo.isAgent) claimDocument.put("agentKey", agents.getSelectedId());
			else claimDocument.remove("agentKey");
			if (isSamoTravel && !Activity_BronInfo.isTouristsShowing) clearPeople();
		} catch (Exception e){
		}

		// Not guarded, so a missing "peoples" section, or fewer people than the counts ask for,
		// makes getClaim throw.
		peopleSort();
		
		claimDocumentList.add(claimDocument);

		Map<String, Object> map = Maps.newHashMap();
		map.put("claimDocument", claimDocumentList);
		map.put("version", "3.0");
		
		Log.d("externalData", externalData);
		// The regex "\\\\" matches one backslash, so every backslash is removed from externalData
		// before it is added.
		if(externalData.length()>0) map.put("externalData", externalData.replaceAll("\\\\","")); 
		
		checkFieldsList.add(checkFields);
		map.put("checkFields", checkFieldsList);
		variantsList.add(variants);
		map.put("variants", variantsList);
		// Groups go out as [{group: groups}], matching the one-element list layout of the other
		// sections.
		Map<String, Object> groups1 = new HashMap<String, Object>();
		groups1.put("group", Samo_Data.groups);
		groupsList.add(groups1);
		map.put("groups", groupsList);
		
		// The quoted marker becomes a bare null, so empty lists appear as null. The two patterns
		// remove numeric visible entries only when a comma precedes them.
		String json = gson.toJson(deleteNullArrays(map)).replaceAll("\"bbbbnullbbbb\"", "null").replaceAll(",\"visible\":4", "").replaceAll(",\"visible\":0", "");
		
		// log the JSON in chunks of 2300 characters
		int k;
		// k stops at the start of the last partial chunk: a 5000-character JSON prints 0 to 2300,
		// 2300 to 4600, then 4600 to 5000, and an empty string prints once as "".
		for (k = 0; k + 2300 < json.length(); k += 2300) {
			Log.i("printAll", json.substring(k, k + 2300));
		}
		Log.i("printAll", json.substring(k));
		
		return json;
	}

	/**
	 * Orders tourists by comparing their "born" values through Samo_Encoding.strtoCalendar,
	 * treating a pair where either lacks "born" as equal. It then labels them in that order and
	 * writes the list back into the same people list.
	 */
	private static void peopleSort()
	{
		ArrayList<Map<String, Object>> people = new ArrayList<Map<String, Object>>();
		
		people.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("peoples")).get(0)).get("people"));
		
		Collections.sort(people, new Comparator<Map<String,Object>>(){
            @Override
            public int compare(Map<String,Object> obj1,Map<String,Object> obj2) {
                if (obj1.containsKey("born") && obj2.containsKey("born"))
                    return Samo_Encoding.strtoCalendar(obj1.get("born").toString()).compareTo(Samo_Encoding.strtoCalendar(obj2.get("born").toString()));
                else return 0;
            }
		});
		
		// Example: adult 2, child 1, no infant labels indices 0 and 1 "ADL" and index 2 "CHD".
		// Fewer people than the counts cause IndexOutOfBoundsException.
		int i=0;
		// "adult" and "child" must be present and numeric, while "infant" counts as 0 when absent.
		int peopleCount = Integer.valueOf(claimDocument.get("adult").toString());
		
		for(; i < peopleCount; i++)	
			people.get(i).put("age", "ADL"); // Взрослые
		
		peopleCount = peopleCount +  Integer.valueOf(claimDocument.get("child").toString());
		
		for(; i < peopleCount; i++)
			people.get(i).put("age", "CHD"); // Детки
		
		peopleCount = peopleCount + Integer.valueOf((claimDocument.containsKey("infant") ? claimDocument.get("infant").toString() : "0"));

		for(; i < peopleCount; i++)
			people.get(i).put("age", "INF"); // Младенцы
		
		((ArrayList) ((Map)((ArrayList)claimDocument.get("peoples")).get(0)).get("people")).clear();
		((ArrayList) ((Map)((ArrayList)claimDocument.get("peoples")).get(0)).get("people")).addAll(people);
	}
	
	/**
	 * Removes every key listed in peopleFields from each tourist. The copy holds the same maps, so
	 * the claim's tourists lose those fields.
	 */
	private static void clearPeople(){
		ArrayList<Map<String, Object>> people = new ArrayList<Map<String, Object>>();

		people.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("peoples")).get(0)).get("people"));
		
		for (int i=0; i<people.size(); i++){
			for (int x=0; x<peopleFields.length; x++){
				if (people.get(i).containsKey(peopleFields[x])){
					people.get(i).remove(peopleFields[x]);
				}
			}
		}
	}
	
	/**
	 * Picks the divisor for displayed prices: a saved "listCurrency" id is resolved through
	 * CURRENCY to a name, otherwise the selected currency name is used, otherwise RUB at 1.
	 */
	public static float getExchange_rates() {
		float curr = 1F;
		// In this branch there is no RUB fallback: a name absent from exchange_rates gives null
		// and fails on floatValue.
		if ( Samo_MainActivity.settings!=null && Samo_MainActivity.settings.contains("listCurrency"))
			curr = exchange_rates.get(CURRENCY.getItemByKey("id", Samo_MainActivity.settings.getString("listCurrency", "1")).get("name")).floatValue();
		else 
		if (exchange_rates.containsKey(CURRENCY.getSelectedName()))
			curr = exchange_rates.get(CURRENCY.getSelectedName()).floatValue();
		else
			curr = exchange_rates.get("RUB").floatValue();
		return curr;
	}

	/**
	 * Returns a new instance; because the fields are static, reading them through it gives the
	 * same shared values.
	 */
	public static Samo_Data getData() {
		Samo_Data data = new Samo_Data();
		data.count = Samo_Data.count;
		data.TOWNFROM = Samo_Data.TOWNFROM;
		data.STATE = Samo_Data.STATE;
		data.CHECKIN_BEG = Samo_Data.CHECKIN_BEG;
		data.CHECKIN_END = Samo_Data.CHECKIN_END;
		data.TOWNTO = Samo_Data.TOWNTO;
		data.STARS = Samo_Data.STARS;
		data.HOTELS = Samo_Data.HOTELS;
		data.CURRENCY = Samo_Data.CURRENCY;
		data.OPERATORS = Samo_Data.OPERATORS;
		data.PRICES = Samo_Data.PRICES;
		data.PAGES_COUNT = Samo_Data.PAGES_COUNT;
		data.PAGE = Samo_Data.PAGE;
		data.SID = Samo_Data.SID;
		return data;
	}
	
	/**
	 * Builds a label like "Class: name (town port time - town port time) [class]". Each part is in
	 * its own try, so a missing part is left out, and the closing parenthesis appears only with
	 * the arrival time.
	 */
	public static String getFullFlightName(Map<String, Object> item)
	{
		String fullName = Samo_MainActivity.activity.getResources().getStringArray(R.array.online_class)[Integer.parseInt(item.get("onlineClassKey").toString())];
		try {fullName = fullName + ": " + item.get("name").toString(); } catch (Exception e){}
		try {fullName = fullName + " (" + ((Map<String, Object>)((ArrayList<?>) item.get("departure")).get(0)).get("town").toString(); } catch (Exception e){}
		try {fullName = fullName + " " + ((Map<String, Object>)((ArrayList<?>) item.get("departure")).get(0)).get("port").toString(); } catch (Exception e){}
		try {fullName = fullName + " " + ((Map<String, Object>)((ArrayList<?>) item.get("departure")).get(0)).get("time").toString(); } catch (Exception e){}
		try {fullName = fullName + " - " + ((Map<String, Object>)((ArrayList<?>) item.get("arrival")).get(0)).get("town").toString(); } catch (Exception e){}
		try {fullName = fullName + " " + ((Map<String, Object>)((ArrayList<?>) item.get("arrival")).get(0)).get("port").toString(); } catch (Exception e){}
		try {fullName = fullName + " " + ((Map<String, Object>)((ArrayList<?>) item.get("arrival")).get(0)).get("time").toString() + ")"; } catch (Exception e){}
		try {fullName = fullName + " [" + item.get("class").toString() + "]"; } catch (Exception e){}
		return fullName;
	}
	
	/**
	 * Linear search by id string. Returns null when nothing matches, which callers chaining .get()
	 * turn into NullPointerException.
	 */
	public static Map<String, Object> getGroupById(String groupId){
		for(int x=0; x<groups.size(); x++){
			if(groups.get(x).get("id").toString().equals(groupId))
				return groups.get(x);
		}
		
		return null;
	}
	
	/**
	 * towns is a comma-led id list. Exactly ",0" returns the HOTELS list itself. Otherwise the
	 * result is a fresh "no items" entry followed by hotels whose townKey is one of the ids in
	 * towns.
	 */
	public static ArrayList<Map<String, Object>> getHotelsByTown(String towns)
	{
		if (towns.equals(",0"))
			return HOTELS;
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		list.add(Samo_Request.noItemsMap("HOTELS"));
		// i starts at 1 for the "no items" entry and counts selected hotels, so i equals
		// list.size() only when every added hotel is selected; otherwise that entry is set to "0"
		// and keeps whatever noItemsMap gave it in the other case.
		int i = 1;
		for(int x=0; x<HOTELS.size(); x++)
		{
			// Wrapping both sides in commas makes ids match whole: with towns ",5,9", townKey 5
			// matches but 15 does not.
			if (HOTELS.get(x).containsKey("townKey") && (towns + ",").contains("," + HOTELS.get(x).get("townKey").toString() + ",")) {
				list.add(HOTELS.get(x));
				if (HOTELS.get(x).get("selected").equals("1")) i++;
			}
		}
		if (i != list.size())
			list.get(0).put("selected", "0");
		
		return list;
	}
	
	/**
	 * When the first entry (the "no items" or "any" entry) is not selected, returns the ids of
	 * selected entries joined by Samo_Encoding.ArrayToStr; otherwise returns "0".
	 */
	public static String getIntList(ArrayList<Map<String, Object>> obj){
		ArrayList<String> result = new ArrayList<String>();

		if(obj.get(0).get("selected").toString().equals("0")) {
			for (int i=0; i<obj.size(); i++)
				if (((String) obj.get(i).get("selected")).compareToIgnoreCase("1") == 0)
					result.add(String.valueOf((obj.get(i).get("id"))));
			return Samo_Encoding.ArrayToStr(result);
		}
		else return "0";
	}
	
	/**
	 * Gives "from X till Y" when the range is open and just the number when both ends are equal.
	 */
	public static String getNights(){
		return (Samo_Data.nights_from != Samo_Data.nights_to) 
					? Samo_MainActivity.activity.getString(R.string.from) + " " + Samo_Data.nights_from + " "
							+ Samo_MainActivity.activity.getString(R.string.till) + " "
							+ Samo_Data.nights_to
					: String.valueOf(Samo_Data.nights_from);
		
	}

	/**
	 * Picks the noun form by last digit, with 11 to 20 excepted: 1 and 21 give night1, 2 to 4 and
	 * 22 to 24 give night2, and 5 to 20 and 25 to 29 give night5.
	 */
	public static String getNightsText(Context context, int value){
		String temp;
		if ((value % 10 == 1) && ((value < 10) || (value > 20)))
			temp = context.getString(R.string.night1);
			else if (((value % 10 == 2) || (value % 10 == 3) || (value % 10 == 4)) && ((value < 10) || (value > 20)))
				temp = context.getString(R.string.night2);
			else
				temp = context.getString(R.string.night5);
		return temp;
	}
	
	/**
	 * Returns the first "placeStatus" entry with a classKey of 0, 2, 1 or 3 whose "in" and "out"
	 * are both "1", scanning by list position; if none qualifies it returns the first entry, and
	 * an empty list throws.
	 */
	public static Map<String, Object> getPlaceStatus(Map<String, Object> item)
	{
		for (int i=0; i<((ArrayList<Map<String,Object>>) item.get("placeStatus")).size();i++){
			if(((ArrayList<Map<String,Object>>) item.get("placeStatus")).get(i).containsKey(("classKey"))){
				if(((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("classKey").equals("0") && 
								((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("in").equals("1") &&
								((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("out").equals("1"))
					return (Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i);
				else if(((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("classKey").equals("2") && 
								((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("in").equals("1") &&
								((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("out").equals("1"))
					return (Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i);
				else if(((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("classKey").equals("1") && 
								((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("in").equals("1") &&
								((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("out").equals("1"))
					return (Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i);
				else if(((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("classKey").equals("3") && 
								((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("in").equals("1") &&
								((Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i)).get("out").equals("1"))
					return (Map<String, Object>) ((ArrayList<?>) item.get("placeStatus")).get(i);
			}
			else continue;
		}
		
		
		return (Map<String, Object>)((ArrayList<?>) item.get("placeStatus")).get(0);
	}
	
	/**
	 * Shows the price range in the chosen currency, each bound divided by getExchange_rates and
	 * cut to an int. With price_min 35000, price_max at its limit and USD at 35, it returns "from
	 * 1000".
	 */
	public static String getPrices(){
		String price;
		if ((Samo_Data.price_min != Samo_Data.price_abs_min) && (Samo_Data.price_max != price_abs_max))
		{
			price = (int) ( Samo_Data.price_min / getExchange_rates() ) + "";
			String price_t = (int)( Samo_Data.price_max / getExchange_rates() ) + "";
			price = Samo_MainActivity.activity.getString(R.string.from) + " " + price + " "
					+ Samo_MainActivity.activity.getString(R.string.till) + " " + price_t;
		}
		else if (Samo_Data.price_min != price_abs_min)
		{
			price = (int) ( Samo_Data.price_min / getExchange_rates() ) + "";
			price = Samo_MainActivity.activity.getString(R.string.from) + " " + price;
		}
		else if (Samo_Data.price_max != price_abs_max)
		{
			price = (int) ( Samo_Data.price_max / getExchange_rates() ) + "";
			price = Samo_MainActivity.activity.getString(R.string.till) + " " + price;
		}
		else price = Samo_MainActivity.activity.getString(R.string.any_item_women);
		return price;
	}
	
	/**
	 * Searches claim services first and tags a hit with visible 0, then variant services, tagging
	 * a hit with 4; returns null when neither has the uid. The tag is written into the shared map.
	 */
	public static Map<String, Object> getServiceByUid(String uid){
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")); }
		catch (Exception e){}
		
		for(int x=0; x < services.size(); x++)
		{
			if(services.get(x).get("uid").toString().equals(uid))
			{
				services.get(x).put("visible", 0);
				return services.get(x);	
			}	
		}
		
		services.clear();
		
		try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")); }
		catch (Exception e){}
		for(int x=0; x < services.size(); x++)
		{
			if(services.get(x).get("uid").toString().equals(uid)) 
			{
				services.get(x).put("visible", 4); return services.get(x);	
			}	
		}
		return null;
	}

	/**
	 * Like the one-argument version, but a claim service is tagged 0 only if it has no clients, an
	 * empty client list, or this tourist among its client values. Otherwise it is tagged 4 and
	 * still returned.
	 */
	public static Map<String, Object> getServiceByUid(String uid, int touristPosition){
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();

		try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")); }
		catch (Exception e){}
		
		if(services.size()>0) {
			// Read once before the loop, so the tourist at touristPosition must exist whenever the
			// claim has services.
			String key = getTourist(touristPosition, "key");
			for (int x = 0; x < services.size(); x++) {
				if (services.get(x).get("uid").toString().equals(uid)) {
					// A "clients" entry holding an empty outer list throws here on get(0) instead
					// of counting as empty.
					if (!services.get(x).containsKey("clients")
							|| (services.get(x).containsKey("clients") && ((ArrayList<?>) ((Map<?, ?>) ((ArrayList<?>) services.get(x).get("clients")).get(0)).get("client")).size() == 0)) {
						services.get(x).put("visible", 0);
						return services.get(x);
					} else {
						for (int y = 0; y < ((ArrayList<?>) ((Map<?, ?>) ((ArrayList<?>) services.get(x).get("clients")).get(0)).get("client")).size(); y++) {
							if (((Map<?, ?>) ((ArrayList<?>) ((Map<?, ?>) ((ArrayList<?>) services.get(x).get("clients"))
									.get(0)).get("client")).get(y)).containsValue(key)) {
								services.get(x).put("visible", 0);
								return services.get(x);
							} else
								continue;
						}
						services.get(x).put("visible", 4);
						return services.get(x);
					}
				} else continue;
			}

			services.clear();
		}

		try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")); }
		catch (Exception e){}
		if(services.size()>0)
			for(int x=0; x < services.size(); x++)
		{
			if(services.get(x).get("uid").toString().equals(uid)) 
			{
				services.get(x).put("visible", 4); return services.get(x);	
			}	
		}
		
		return null;
	}
		
	/**
	 * Formats a price from the money list inside moneys' first map, using field when present and
	 * not "0", else "price". For example, a claim-currency 100 USD with a 3500 RUB entry gives
	 * "100 USD (3500 RUB)".
	 */
	public static String getMoney(ArrayList<Map<String, Object>> moneys, String field){
		ArrayList<Map<String, Object>> money = new ArrayList<Map<String, Object>>();
		money.addAll((Collection<? extends Map<String, Object>>) moneys.get(0).get("money"));
		String result1 = "";
		String result2 = "";
		
		for(int x=0; x<money.size(); x++){
			// A later entry of the same kind overwrites an earlier one, so only the last entry of
			// each kind shows.
			if(Boolean.parseBoolean(money.get(x).get("isClaimCurrency").toString())) 
				result1 = money.get(x).containsKey(field) && !money.get(x).get(field).toString().equals("0") ? money.get(x).get(field)+ " " + money.get(x).get("currency") : money.get(x).get("price") + " " + money.get(x).get("currency");
			else result2 = " (" + (money.get(x).containsKey(field) && !money.get(x).get(field).toString().equals("0") ? money.get(x).get(field) + " " + money.get(x).get("currency") : money.get(x).get("price") + " " + money.get(x).get("currency")) + ")";
		}
		
		return result1 + result2;
	}
	
	/**
	 * Builds a flat display list: per group, a header {groupId: group map} followed by {uid}
	 * entries for services whose group personal flag equals isPersonal. Variants come first unless
	 * noVariants is true, then claim services.
	 */
	public static ArrayList<Map<String, Object>> getSortedServiceAndGroups(boolean isPersonal, boolean noVariants)
	{
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		Map<String, ArrayList<String>> ServiceGroups = new HashMap<String, ArrayList<String>>();
		
		if (!noVariants)
			try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")); }
			catch (Exception e){}
		
		try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")); }
		catch (Exception e){}
			
		for(int x=0; x<services.size(); x++) 
		{
			Boolean personal = false;
			Object pers = getGroupById(services.get(x).get("groupId").toString()).get("personal");
			if(pers!=null) personal = Boolean.parseBoolean(pers.toString());
			
			if (personal == isPersonal)
			{
				// ServiceGroups is a HashMap, so the order of groups in the result follows its
				// iteration order.
				if (ServiceGroups.get(services.get(x).get("groupId")) == null) 
				{
					ServiceGroups.put(services.get(x).get("groupId").toString(), new ArrayList<String>());
				}
				ServiceGroups.get(services.get(x).get("groupId")).add(services.get(x).get("uid").toString());
			}
		}	
			
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		
		for (Iterator<String> iter = ServiceGroups.keySet().iterator(); iter.hasNext();) 
		{
			String key = iter.next();
			Map<String, Object> header = new HashMap<String, Object>();
			header.put("groupId", getGroupById(key));
			result.add(header);
			
			for(int y=0; y<ServiceGroups.get(key).size(); y++)
			{
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("uid", ServiceGroups.get(key).get(y));
				result.add(entry);
			}	
		}

		// Stable sort with 0 for headers and across groups, so only uids within one group are
		// reordered by title. Each comparison calls getServiceByUid, which prefers the claim copy
		// and rewrites the "visible" tags.
		Collections.sort(result, new Comparator<Map<String, Object>>(){
			@Override
			public int compare(Map<String, Object> obj1, Map<String, Object> obj2) 
			{
				if (obj1.containsKey("uid") && obj2.containsKey("uid") && getServiceByUid(obj1.get("uid").toString()).get("groupId").toString().equals(getServiceByUid(obj2.get("uid").toString()).get("groupId").toString()))
					return getServiceByUid(obj1.get("uid").toString()).get("title").toString().compareTo(getServiceByUid(obj2.get("uid").toString()).get("title").toString());
				return 0;
			}
		});
		
		return result;
	}

	/**
	 * Same layout as the boolean version, limited to services in personal groups, merged from
	 * variants unless noVariants is true and then from the claim.
	 */
	public static ArrayList<Map<String, Object>> getSortedServiceAndGroups(String touristKey, boolean noVariants)
	{
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		Map<String, ArrayList<String>> ServiceGroups = new HashMap<String, ArrayList<String>>();

		if (!noVariants)
			try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")); }
			catch (Exception e){}

		try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")); }
		catch (Exception e){}

		for(int x=0; x<services.size(); x++)
		{
			Boolean personal = false;
			Object pers = getGroupById(services.get(x).get("groupId").toString()).get("personal");
			if(pers!=null) personal = Boolean.parseBoolean(pers.toString());

			if (personal)
			{
						if (ServiceGroups.get(services.get(x).get("groupId")) == null) {
							ServiceGroups.put(services.get(x).get("groupId").toString(), new ArrayList<String>());
						}
						ServiceGroups.get(services.get(x).get("groupId")).add(services.get(x).get("uid").toString());
			}
		}

		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		for (Iterator<String> iter = ServiceGroups.keySet().iterator(); iter.hasNext();)
		{
			String key = iter.next();
			Map<String, Object> header = new HashMap<String, Object>();
			header.put("groupId", getGroupById(key));
			result.add(header);

			for(int y=0; y<ServiceGroups.get(key).size(); y++)
			{
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("uid", ServiceGroups.get(key).get(y));
				result.add(entry);
			}
		}

		Collections.sort(result, new Comparator<Map<String, Object>>(){
			@Override
			public int compare(Map<String, Object> obj1, Map<String, Object> obj2)
			{
				if (obj1.containsKey("uid") && obj2.containsKey("uid") && getServiceByUid(obj1.get("uid").toString()).get("groupId").toString().equals(getServiceByUid(obj2.get("uid").toString()).get("groupId").toString()))
					return getServiceByUid(obj1.get("uid").toString()).get("title").toString().compareTo(getServiceByUid(obj2.get("uid").toString()).get("title").toString());
				return 0;
			}
		});

		return result;
	}

	/**
	 * Returns service maps filtered by the group personal flag, variants first unless noVariants
	 * is true, then claim services, with no reordering.
	 */
	public static ArrayList<Map<String, Object>> getSortedServiceVariants(boolean isPersonal, boolean noVariants)
	{
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		if (!noVariants)
			try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")); }
			catch (Exception e){}
		
		try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")); }
		catch (Exception e){}
		
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for(int x=0; x<services.size(); x++){
			Boolean personal = false;
			Object pers = getGroupById(services.get(x).get("groupId").toString()).get("personal");
			if(pers!=null) personal = Boolean.parseBoolean(pers.toString());
			if (personal == isPersonal) result.add(services.get(x));
		} 
		
		return result;
	}

	/**
	 * Keeps personal-group services that have no "clients" or list touristKey in their first
	 * client list. Unlike the other readers, the variants read is unguarded, so a missing variants
	 * section throws when noVariants is false.
	 */
	public static ArrayList<Map<String, Object>> getSortedServiceVariants(String touristKey, boolean noVariants)
	{
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		if (!noVariants)
			services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service"));

		try { services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")); }
		catch (Exception e){}

		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for(int x=0; x<services.size(); x++){
			Boolean personal = false;
			Object pers = getGroupById(services.get(x).get("groupId").toString()).get("personal");
			if(pers!=null) personal = Boolean.parseBoolean(pers.toString());
			if (personal)
				if ( (services.get(x).containsKey("clients") && containPeople(touristKey, (ArrayList<Map<String, ArrayList<Map<String, Object>>>>) services.get(x).get("clients"))) || !services.get(x).containsKey("clients")) result.add(services.get(x));
		}

		return result;
	}
		
	/**
	 * Returns the field of the tourist at position as a string, or "" when the key is missing or
	 * null; a position outside the people list throws.
	 */
	public static String getTourist(int position, String field){
		return ((Map<String, Object>) ((ArrayList<?>) ((Map<String, Object>) ((ArrayList<?>) claimDocument.get("peoples")).get(0)).get("people")).get(position)).containsKey(field) && 
				((Map<String, Object>) ((ArrayList<?>) ((Map<String, Object>) ((ArrayList<?>) claimDocument.get("peoples")).get(0)).get("people")).get(position)).get(field) != null ?
				((Map<String, Object>) ((ArrayList<?>) ((Map<String, Object>) ((ArrayList<?>) claimDocument.get("peoples")).get(0)).get("people")).get(position)).get(field).toString() 
				: "";
	}
	
	/**
	 * Same lookup on a caller-supplied claim map instead of the shared claimDocument.
	 */
	public static String getTourist(Map<String, Object> claimDocument, int position, String field){
		return ((Map<String, Object>) ((ArrayList<?>) ((Map<String, Object>) ((ArrayList<?>) claimDocument.get("peoples")).get(0)).get("people")).get(position)).containsKey(field) && 
				((Map<String, Object>) ((ArrayList<?>) ((Map<String, Object>) ((ArrayList<?>) claimDocument.get("peoples")).get(0)).get("people")).get(position)).get(field) != null ?
				((Map<String, Object>) ((ArrayList<?>) ((Map<String, Object>) ((ArrayList<?>) claimDocument.get("peoples")).get(0)).get("people")).get(position)).get(field).toString() 
				: "";
	}
	
	/**
	 * Returns the first claim transport whose "direction" parses as an int equal to direction, or
	 * null; a value such as "1.0" fails to parse.
	 */
	public static Map<String, Object> getTransportByDirection(int direction){
		ArrayList<Map<String, Object>> transports = new ArrayList<Map<String, Object>>();
		transports.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("transports")).get(0)).get("transport"));
		for(int x=0; x<transports.size(); x++){
			if(Integer.valueOf(transports.get(x).get("direction").toString())==direction)
				return transports.get(x);
		}
		
		return null;
	}
	
	public static void moveServiceToClaimFromVariants(String uid){
		
		// The probe fails on an empty services list, which is then reset to [{service: []}] so the
		// append below has a target.
		try {((Map<String, Object>)((ArrayList<?>) claimDocument.get("services")).get(0)).get("service");} catch (Exception e) {
			((ArrayList<Map<String, Object>>) claimDocument.get("services")).clear();
			Map<String, Object> service = new HashMap<String, Object>();
			ArrayList<Map<String, Object>> serv = new ArrayList<Map<String, Object>>();
			service.put("service", serv);
			((ArrayList<Map<String, Object>>) claimDocument.get("services")).add(service);
			}
		((ArrayList<Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).add(getServiceByUid(uid));
		
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service"));
		// Only the first variant with this uid is removed; the same map object now sits in the
		// claim, tagged 4 by getServiceByUid.
		for(int x=0; x<services.size(); x++)
			if(services.get(x).get("uid").toString().equals(uid))
			{
				((ArrayList<Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")).remove(x);
				break;
			}	
	}

	/**
	 * If the claim already has a service with this uid, the tourist is added to its clients;
	 * otherwise addIndService brings it in from variants. Either way the first variant with that
	 * uid is then removed.
	 */
	public static void moveServiceToClaimFromVariants(String uid, int touristPosition){
		boolean isCount = false;
		try{
			for(int i = 0; i < ((ArrayList<Map<String, Object>>)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).size(); i++){
				if(((ArrayList<Map<String, Object>>)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(i).get("uid").equals(uid)){
					if(((ArrayList<Map<String, Object>>)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(i).containsKey("clients") 
							&& ((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(i).get("clients")).get(0).containsKey("client")){
						Map<String, Object> client = new HashMap<String, Object>();
						client.put("peopleKey", getTourist(touristPosition, "key"));
						((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(i).get("clients")).get(0).get("client")).add(client);
					} else ((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(i).get("clients")).add(addClient(touristPosition));
					// Any exception in this scan leaves isCount false, so addIndService runs as
					// the fallback.
					isCount=true;
				}
			}
		} catch (Exception e) {}
		
		if(!isCount) addIndService(uid, touristPosition);
		try{
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service"));
		for(int x=0; x<services.size(); x++)
			if(services.get(x).get("uid").toString().equals(uid))
			{
				((ArrayList<Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")).remove(x);
				break;
			}	
		}
		catch (Exception e){Log.d(TAG,"no services in variants");}
	}
	
	/**
	 * Appends the service found by getServiceByUid to variants, building variants' [{service: []}]
	 * section when the append fails, then removes the first claim service with this uid.
	 */
	public static void moveServiceToVariantsFromClaim(String uid){
		try {((ArrayList<Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")).add(getServiceByUid(uid));}
		catch (Exception e){
			ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
			ArrayList<Map<String, Object>> service = new ArrayList<Map<String, Object>>();
			Map<String, Object> serv = new HashMap<String, Object>();
			serv.put("service", service);
			services.add(serv);
			variants.put("services", services);
			((ArrayList<Map<String, Object>>) ((Map)((ArrayList)variants.get("services")).get(0)).get("service")).add(getServiceByUid(uid));
		}
		
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service"));
		for(int x=0; x<services.size(); x++)
			if(services.get(x).get("uid").toString().equals(uid))
			{
				((ArrayList<Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).remove(x);
				break;
			}	
	}
	
	/**
	 * Takes one tourist off a claim service: with more than one client, the entries with this
	 * tourist's key are removed; with one or none, the "clients" entry is dropped and the whole
	 * service moves to variants. Only the first service with this uid is handled.
	 */
	public static void moveServiceToVariantsFromClaim(String uid, int touristPosition){
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		services.addAll((Collection<? extends Map<String, Object>>) ((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service"));
		for(int x = 0; x < services.size(); x++)
		{
			if(services.get(x).get("uid").toString().equals(uid))
			{
				Log.d(TAG, "нашла услугу");
				if(services.get(x).containsKey("clients") && ((ArrayList<Map<String, Object>>) services.get(x).get("clients")).get(0).containsKey("client")){
					Log.d(TAG, "если у услуги есть массив клиентов");
					if(((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) services.get(x).get("clients")).get(0).get("client")).size()>1){
						Log.d(TAG, "если клиентов больше одного, улалить нужного");
						for(int y = 0; y<((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) services.get(x).get("clients")).get(0).get("client")).size(); y++ ){
							if(((ArrayList<Map<String,Object>>)((ArrayList<Map<String, Object>>)services.get(x).get("clients")).get(0).get("client")).get(y).get("peopleKey").equals(getTourist(touristPosition, "key"))){
								Log.d(TAG, "удаляем");
								((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>)((Map)((ArrayList)claimDocument.get("services")).get(0)).get("service")).get(x).get("clients")).get(0).get("client")).remove(y); }
								
							
						}
					}
						else 
						{
						((ArrayList<Map<String, Object>>)((Map)((ArrayList<Map<String,Object>>) claimDocument.get("services")).get(0)).get("service")).get(x).remove("clients");
						// Moves the whole service through the one-argument overload, which appends
						// it to variants and removes it from the claim.
						moveServiceToVariantsFromClaim(uid);
						}
					
						}
				else  moveServiceToVariantsFromClaim(uid);
				break;
			}	
		}		
	}

	/**
	 * Creates the buyer section as [{}] on first use, then sets the field in its single map.
	 */
	public static void setBuyerField(String field, String text) {
		
		if(!claimDocument.containsKey("buyer"))
		{
			ArrayList<Map<String, Object>> buyer = new ArrayList<Map<String, Object>>();
			Map<String, Object> item = Maps.newHashMap();
			buyer.add(item);
			
			claimDocument.put("buyer", buyer);
		}
		
		
		((ArrayList<Map<String,Object>>)claimDocument.get("buyer")).get(0).put(field, text);
		}
	
	public static void setTouristField(int position, String field, Cursor c) {
		
		// Copies the column value only when the column index is above 0 and the field name is
		// non-empty, so a missing column, with index -1, is skipped, and so is column 0.
		if (c.getColumnIndex ( field ) > 0  && field.length()>0) ((Map<String,Object>)(((ArrayList<?>) ((ArrayList<Map<String, Object>>) claimDocument.get("peoples")).get(0).get("people")).get(position))).put(field, c.getString (c.getColumnIndex (field)));
	}
	
	/**
	 * Writes text into the tourist map at position; that tourist must already exist in the people
	 * list.
	 */
	public static void setTouristField(int position, String field, String text) {
		
		((Map<String,Object>)(((ArrayList<?>) ((ArrayList<Map<String, Object>>) claimDocument.get("peoples")).get(0).get("people")).get(position))).put(field, text);
	}
	
}
