/*
 * Shows a hotel's details from Samo_HotelActivity.Hotel. A WebView holds the description HTML with
 * Google user reviews appended by parseReviews. The content provider's logo is loaded through
 * Universal Image Loader and opens the provider site on tap. Address, phone, fax, web, star,
 * location, resort, beach and room-count rows are filled through showText, which hides both label
 * and value when the text is empty.
 */
package com.elderix.samotravel.anextour;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_HotelInfo extends FragmentActivity {
	private final String TAG = "Fragment hotel Info";
	private ImageLoader imageLoader;

	public Activity_HotelInfo() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_hotelinfo);
		
		imageLoader = ImageLoader.getInstance();
		WebView wvTvHotelInfo = (WebView) findViewById(R.id.tvHotelInfo);
		// The description is the "_" entry of the first "description" map; loadData gets a MIME
		// type that already names UTF-8, and a null encoding.
		wvTvHotelInfo.loadData(
				"<html><head> <meta http-equiv=\"Content-type\" content=\"text/html;charset=utf-8\" /></head> <body>"
						+ ((ArrayList<Map<String, Object>>) Samo_HotelActivity.Hotel
								.get("description")).get(0).get("_").toString()
						+ parseReviews()
						+ "</body></html>", "text/html; charset=UTF-8", null);
		// Logo provider
		ImageView image = (ImageView) findViewById(R.id.ivOperatorLogo);
		// Any failure while reading the logo URL or starting the load is swallowed, leaving the
		// image view empty.
		try {
			imageLoader
					.displayImage(
							((ArrayList<Map<String, Object>>) Samo_HotelActivity.Hotel
									.get("contentProvider")).get(0).get("logo").toString(), image);
		} catch (Exception e) {
		}
		// переход на сайт контент провайдера
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the provider site only when there is a provider whose contentUrl exists and
				// is non-empty; otherwise the tap does nothing.
				if (Samo_HotelActivity.Hotel.get("contentProvider") != null
						&& !((ArrayList<Map<String, Object>>) Samo_HotelActivity.Hotel.get("contentProvider")).isEmpty()
						&& ((ArrayList<Map<String, Object>>) Samo_HotelActivity.Hotel
						.get("contentProvider")).get(0).containsKey("contentUrl")
						&& !(((ArrayList<Map<String, Object>>) Samo_HotelActivity.Hotel
								.get("contentProvider")).get(0).get("contentUrl").toString().length() == 0)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((ArrayList<Map<String, Object>>) Samo_HotelActivity.Hotel
							.get("contentProvider")).get(0).get("contentUrl").toString())));
				}
			}
		});
		// Each row passes its label id and value id so showText can hide the pair together.
		showText(R.id.tvAddressConst, R.id.tvAddress, Samo_HotelActivity.Hotel.get("address").toString());
		showText(R.id.tvTelephoneConst, R.id.tvTelephone, Samo_HotelActivity.Hotel.get("phone").toString());
		// Linkify.ALL turns phone numbers, web addresses and email addresses in the text into
		// tappable links.
		Linkify.addLinks((TextView) findViewById(R.id.tvTelephone), Linkify.ALL);
		showText(R.id.tvFaxConst, R.id.tvFax, Samo_HotelActivity.Hotel.get("fax").toString());
		showText(R.id.tvWebConst, R.id.tvWeb, Samo_HotelActivity.Hotel.get("www").toString());
		Linkify.addLinks((TextView) findViewById(R.id.tvWeb), Linkify.ALL);
		showText(R.id.tvHotelTypeConst, R.id.tvHotelType, Samo_HotelActivity.Hotel.get("star").toString());
		// Location, resort, beach and room count all come from the first map of the hotel's
		// "additional" list.
		showText(R.id.tvHotelLocationConst, R.id.tvHotelLocation,
				(((ArrayList<Map<String, Object>>) (Samo_HotelActivity.Hotel.get("additional"))).get(0)).get("location")
						.toString());
		showText(R.id.tvNearesrResortConst, R.id.tvNearesrResort,
				(((ArrayList<Map<String, Object>>) (Samo_HotelActivity.Hotel.get("additional"))).get(0)).get("resort")
						.toString());
		showText(R.id.tvBeachConst, R.id.tvBeach,
				(((ArrayList<Map<String, Object>>) (Samo_HotelActivity.Hotel.get("additional"))).get(0)).get("beach")
						.toString());
		showText(R.id.tvNumberOfRoomsConst, R.id.tvNumberOfRooms,
				(((ArrayList<Map<String, Object>>) (Samo_HotelActivity.Hotel.get("additional"))).get(0))
						.get("roomsCount").toString());

	}

	/**
	 * Parses Samo_Data.HOTEL["place_details"] as JSON and renders result.reviews as HTML: a
	 * heading, then for each review its author name and text passed through TextUtils.htmlEncode,
	 * plus its integer rating. Any exception is printed and the text built so far is returned, so
	 * a failure may leave a partial result. For example, if "result" is missing, optJSONObject
	 * returns null, the next call throws, and an empty string is returned. If the second review
	 * lacks "author_name", only the heading, the first review and the second review's opening
	 * "<br/><b>" remain.
	 */
	String parseReviews() {
		StringBuilder sbresult = new StringBuilder();
		JSONObject jObject;
		JSONArray reviews;
		try {
			jObject = new JSONObject(Samo_Data.HOTEL.get("place_details").toString());
			Log.d(TAG, jObject.toString());
			if (jObject.optJSONObject("result").optJSONArray("reviews") != null) {
				reviews = jObject.optJSONObject("result").optJSONArray("reviews");
				Log.i(TAG, "reviews " + reviews.toString());
				sbresult.append("<br/><br/><b>Оценки пользователей Google:</b><br/>"); // оценки
				for (int i = 0; i < reviews.length(); i++) {
					// The chain appends "<br/><b>" before getString runs, so a review that throws
					// here still leaves that fragment in the output.
					sbresult.append("<br/><b>").append(TextUtils.htmlEncode(reviews.optJSONObject(i).getString("author_name")))
							.append("</b><br/>") // пользователи google
							.append("Оценка: <b>").append(reviews.optJSONObject(i).getInt("rating")).append("</b><br/>")
							.append(TextUtils.htmlEncode(String.valueOf(reviews.optJSONObject(i).get("text")))); // текст и оценки коммента
				}
			}
			Log.d(TAG, "sbresult " + sbresult.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbresult.toString();
	}

	/**
	 * A value of length zero hides both the label view and the value view with GONE, so the row
	 * takes no space; otherwise only the value view's text is set.
	 */
	void showText(int tvConstText, int tvVariableText, String text) {
		if (text.length() > 0) {
			((TextView) findViewById(tvVariableText)).setText(text);
		} else {
			findViewById(tvVariableText).setVisibility(View.GONE);
			findViewById(tvConstText).setVisibility(View.GONE);
		}
	}
}
