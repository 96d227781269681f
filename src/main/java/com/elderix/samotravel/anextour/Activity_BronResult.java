/*
 * Builds a read-only booking result screen, entirely in onCreate, from shared static state. It
 * first copies Activity_BronInfo.Price, then reads Samo_Data.claimDocument to fill in dates, claim
 * number, buyer, tourists, hotels, transports and services. Whether the claim has "providerNumber"
 * decides between showing a provider status and a selected agent. Activity_BronInfo.Price,
 * Samo_Data.claimDocument, Samo_Data.agents and the Samo_Data tourist counts must be filled before
 * this activity starts. The options menu only finishes the screen or opens other screens.
 */
package com.elderix.samotravel.anextour;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yandex.metrica.Counter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Activity_BronResult extends FragmentActivity {
	/**
	 * A new map filled by putAll in onCreate, so entries later added to or removed from
	 * Activity_BronInfo.Price do not change what this screen reads.
	 */
	Map<String, Object> Price; 
	
	private String TAG = "Activity_Bron Result";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bronresult);	


		// The Up arrow is only enabled from Honeycomb on, the first level with a built-in action
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		getActionBar().setTitle(" ");

		Price = new HashMap<String, Object>();
		Price.putAll(Activity_BronInfo.Price);
		// Sends a Yandex Metrica event whose name carries the tour's town, so results can be
		// counted per town.
		Counter.sharedInstance().reportEvent("BronResult "+Price.get("town"));
		 
		
		((TextView) findViewById(R.id.tvtourdates)).setText(Samo_Encoding.dMy(Samo_Data.claimDocument.get("datebeg").toString())+" - "+Samo_Encoding.dMy(Samo_Data.claimDocument.get("dateend").toString()));

		// The provider's number is preferred when present, otherwise the claim's own number; the
		// chosen value goes into the bron_claim text further down.
		String num;
		if (Samo_Data.claimDocument.containsKey("providerNumber")) {
			num = Samo_Data.claimDocument.get("providerNumber").toString(); 
		}
		else {
			num = Samo_Data.claimDocument.get("number").toString();
		}

		// The pay dates row is always hidden here; only the debt amount is shown below.
		findViewById(R.id.tvPayDates).setVisibility(View.GONE);


		// Provider claims put the first buyer's email in the note, hide the agent block and show
		// the status text, while other claims show the agent and hide the status.
		if (Samo_Data.claimDocument.containsKey("providerNumber")) {
			((TextView) findViewById(R.id.tvNoteText)).setText(getResources().getString(R.string.note_text,((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).get("email").toString()));
			findViewById(R.id.tvAgentConst).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tvStatus)).setText(getClaimStatus());	
		}
		else {
			// add info about an agent
			Map<String, Object> defaultAgent = new HashMap<String, Object>();
			
			
			// If no agent is selected or it has no "name", the agent text and note keep whatever
			// the layout gives them.
			Map<String, Object> agent = Samo_Data.agents.getSelectedItem();
			Log.d("agent", "bronResult "+agent);
			
			if (agent != null && agent.containsKey("name")) {
				((TextView) findViewById(R.id.tvAgent)).setText(agent.get("name")+"\n"+agent.get("phone")+"\n"+agent.get("address")+"\n"+agent.get("email"));
				((TextView) findViewById(R.id.tvNoteText)).setText(getResources().getString(R.string.note_text_agent, agent.get("name").toString()));
			}
			((TextView) findViewById(R.id.tvStatus)).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.tvClaimBron)).setText(getResources().getString(R.string.bron_claim, num));

		// Stays empty unless the price names a program, so a tour "Alpha" with program "Lux"
		// displays as "Alpha [Lux]".
		String programName = "";
		if (Price.containsKey("program")){
			programName = " ["+Price.get("program")+"]";
		}
				
		((TextView) findViewById(R.id.tvtourinfo)).setText(Price.get("tour") + programName);

		// Pick the plural form of "nights" for the tour dates
		int nights = Integer.valueOf(Price.get("nights").toString());
		// Last digit 1 except 11 takes form 1: 1 and 21 use from_to_night1, while 11 falls through
		// to form 5. This overwrites the plain date range set above.
		if ((nights % 10 == 1) && (nights != 11)) {
			
		((TextView) findViewById(R.id.tvtourdates)).setText(getString(R.string.from_to_night1, Samo_Encoding.dMy(Samo_Data.claimDocument.get("datebeg").toString()), Samo_Encoding.dMy(Samo_Data.claimDocument.get("dateend").toString()),nights));
		}
		else {
		// Last digit 2 to 4 outside 10..20 takes form 2: 3 and 22 use from_to_night2, while 12, 13
		// and 14 get from_to_night5, as do 5 to 20.
		if (((nights % 10) >= 2) && ((nights % 10) <= 4) && ((nights < 10) || (nights > 20))) {
			((TextView) findViewById(R.id.tvtourdates)).setText(getString(R.string.from_to_night2, Samo_Encoding.dMy(Samo_Data.claimDocument.get("datebeg").toString()), Samo_Encoding.dMy(Samo_Data.claimDocument.get("dateend").toString()),nights));
		} else {
			((TextView) findViewById(R.id.tvtourdates)).setText(getString(R.string.from_to_night5, Samo_Encoding.dMy(Samo_Data.claimDocument.get("datebeg").toString()), Samo_Encoding.dMy(Samo_Data.claimDocument.get("dateend").toString()),nights));
		}
		}

		((TextView) findViewById(R.id.tvPay)).setText(Samo_Data.getMoney(((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("moneys")), "debt"));

		// Only the first buyer is shown. Its lname is used when present, non-empty and not the
		// literal text "null"; otherwise its name is used.
		String buyername;
		if (((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).containsKey("lname")
				&& (((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).get("lname").toString().length() > 0)) {
			if (((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).get("lname").toString().equals("null")) {
				buyername = ((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).get("name").toString();
			} else {
				buyername = ((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).get("lname").toString();
			}
		} else {
			buyername = ((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).get("name").toString();
		}

		((TextView) findViewById(R.id.tvBuyer)).setText(buyername + "\n" + ((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).get("phone") + "\n" + ((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("buyer")).get(0).get("email"));
		Log.d(TAG, "info ok");

		// One row is inflated per adult and child, but it is only attached when the tourist's
		// lname is non-empty, so unnamed tourists are left out.
		for (int i = 0; i < Samo_Data.adult + Samo_Data.child; i++) {
			View mView = null;
			mView = getLayoutInflater().inflate(R.layout.item_tourists, null);
			((TextView) mView.findViewById(R.id.tvName)).setText(Samo_Data.getTourist(i, "lname"));
			((TextView) mView.findViewById(R.id.tvBorn)).setText(Samo_Encoding.dMy(Samo_Data.getTourist(i, "born")));
			// Passport details are written only when a series is present; the other passport
			// fields are not checked.
			if (!Samo_Data.getTourist(i, "pserie").equals("")) {
				// Handles two row layouts. When the inflated row has tvDocum1, the passport goes
				// on two lines; otherwise it goes on one bracketed tvDocum line.
				if (mView.findViewById(R.id.tvDocum1)!=null) {
					((TextView) mView.findViewById(R.id.tvDocum1)).setText("№"+Samo_Data.getTourist(i, "pserie") + " " + Samo_Data.getTourist(i, "pnumber") + " " + getResources().getString(R.string.till) + " " + Samo_Encoding.dMy(Samo_Data.getTourist(i, "pexpire")));
					((TextView) mView.findViewById(R.id.tvDocum2)).setText(Samo_Data.getTourist(i, "pgivenorg") + " " + Samo_Data.getTourist(i, "pgivencode"));
				} else {
					((TextView) mView.findViewById(R.id.tvDocum)).setText("(" + getResources().getString(R.string.pasport) + " " + Samo_Data.getTourist(i, "pserie") + " " + Samo_Data.getTourist(i, "pnumber") + " " + getResources().getString(R.string.till) + " " + Samo_Encoding.dMy(Samo_Data.getTourist(i, "pexpire")) + " " + Samo_Data.getTourist(i, "pgivenorg") + " " + Samo_Data.getTourist(i, "pgivencode") + ")");
				}
			}
			
			if (Samo_Data.getTourist(i, "lname").length() > 0) {
				((LinearLayout)(findViewById(R.id.llTourists))).addView(mView);
			}
		}

		// The whole tourists section is hidden when no named tourist was added.
		if (((LinearLayout)(findViewById(R.id.llTourists))).getChildCount() == 0) {
			((LinearLayout)(findViewById(R.id.llTouristsForm))).setVisibility(View.GONE);
		}
		Log.d(TAG, "tourists ok");
		
		
		// Any failure in this block, such as a missing "hotels" entry or a wrong type, is logged;
		// hotels not yet added are skipped.
		try {
			((LinearLayout)(findViewById(R.id.llAllHotels))).removeAllViews();
		
			// Only the first element of "hotels" is read, and its "hotel" list gives one layout
			// per hotel.
			for (Map<String,Object> hotel_from_claim : (ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>) Samo_Data.claimDocument.get("hotels")).get(0).get("hotel")){
			
				Hotel hotel;
				// If the claim's hotel map cannot be converted, Samo_HotelActivity.Hotel is used
				// instead; if that also throws, the outer catch ends the loop.
				try {
					hotel = Hotel.fromHash(hotel_from_claim);
				}
				catch(Exception e){
					hotel = Hotel.fromHash(Samo_HotelActivity.Hotel);
				}
				
				((LinearLayout)(findViewById(R.id.llAllHotels))).addView(hotel.makeLayout(this));
			}
			Log.d(TAG, "hotel ok");
		} catch (Exception e) {
			Log.d(TAG, "hotel failed");
		}

		// Transports are listed only when the trip is not incoming; for incoming trips the flights
		// section is hidden.
		if (!Samo_Data.isIncoming){
			ArrayList<Map<String, Object>> transports = new ArrayList<Map<String, Object>>();
			// If reading the transport list fails, the list stays empty, so no freight rows are
			// added.
			try {
				Log.d(TAG, ((ArrayList<Map<String, Object>>) (((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("transports")).get(0).get("transport"))).toString());
				transports.addAll((ArrayList<Map<String, Object>>)((ArrayList<Map<String, Object>>) Samo_Data.claimDocument.get("transports")).get(0).get("transport")); 
			} catch (Exception e) {
			}
		// Each row shows the full flight name from Samo_Data and the transport's start date,
		// coloured black.
		for (int i = 0; i < transports.size(); i++) {
			View mView = null;
			mView = getLayoutInflater().inflate(R.layout.item_two_tv, null);

			  ((TextView) mView.findViewById(R.id.tvItemText)).setText(
			  Samo_Data.getFullFlightName(transports.get(i))
			  );

			((TextView) mView.findViewById(R.id.tvItemDates)).setTextColor(Color.BLACK);
			
			((TextView) mView.findViewById(R.id.tvItemDates)).setText(Samo_Encoding.dMy(transports.get(i).get("datebeg").toString()));
			
			((LinearLayout)(findViewById(R.id.llFreights))).addView(mView);
		}	
		Log.d(TAG, "freights ok");
		} else {
			((LinearLayout)(findViewById(R.id.llAllFlights))).setVisibility(View.GONE);
		}	
		
		int i = 0;
		
		
		// Services come from the first "services" element; a failure part way keeps the rows
		// already added and ends quietly.
		try{
			for (i = 0; i< ((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)Samo_Data.claimDocument.get("services")).get(0).get("service")).size(); i++) {
	
				View mView = null;
				mView = getLayoutInflater().inflate(R.layout.item_two_tv, null);
				((TextView) (mView.findViewById(R.id.tvItemDates))).setTextColor(Color.BLACK);
				((TextView) mView.findViewById(R.id.tvItemText)).setText(((ArrayList<Map<String,Object>>)((ArrayList<Map<String,Object>>)Samo_Data.claimDocument.get("services")).get(0).get("service")).get(i).get("title").toString());
				// Service rows show only the title, so the date view is hidden.
				mView.findViewById(R.id.tvItemDates).setVisibility(View.GONE);	
				((LinearLayout)(findViewById(R.id.llServices))).addView(mView);
			}
			Log.d(TAG, "services ok");
	} catch (Exception e) {


	}
}

/**
 * Looks up the claim's condition, status and pay status codes in Samo_Data.status and joins the
 * three results with spaces.
 */
public String getClaimStatus() {
		return Samo_Data.status.get(Samo_Data.claimDocument.get("condition").toString()) + " " + Samo_Data.status.get(Samo_Data.claimDocument.get("status").toString()) + " " + Samo_Data.status.get(Samo_Data.claimDocument.get("payStatus").toString());

}


@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.activity_main, menu);
	return super.onCreateOptionsMenu(menu);
}


@Override
public void onBackPressed() {
	// Finishes any activity this one started with request code 42 before normal back handling
	// closes this screen.
	finishActivity(42);
	super.onBackPressed();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	Intent intent;
	// Home finishes the screen and returns true at once; the other items open a screen and then
	// fall through to the superclass. Any id not listed opens Activity_Contract with action
	// "instruction".
	switch (item.getItemId()) {
	case android.R.id.home:
		// This ID represents the Home or Up button.
		this.finish();
		return true;
	case R.id.myClaims:
		intent = new Intent(getApplicationContext(), Activity_MyClaims.class);
		startActivity(intent);
		break;
	case R.id.myTourists:
		intent = new Intent(getApplicationContext(), Activity_MyTourists.class);
		startActivity(intent);
		break;
	case R.id.settings:
		intent = new Intent(Activity_BronResult.this, PrefActivity.class);
		startActivity(intent);
		break;
	default:
		intent = new Intent(getApplicationContext(), Activity_Contract.class);
		intent.putExtra("action", "instruction");
		this.startActivity(intent);
		break;
	}
	return super.onOptionsItemSelected(item);
}

}
