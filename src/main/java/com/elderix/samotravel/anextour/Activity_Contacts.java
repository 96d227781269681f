/*
 * Builds the support contacts screen from the provider map in Samo_Data, showing an email row and
 * a phone row that each start an external app when tapped. The email row reads the PROVIDER field
 * and the phone row reads the provider field. A row gets its underlined text and click listener
 * only when its key exists with a non-empty value; otherwise the row keeps whatever the questions
 * layout defines and does nothing on tap.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Activity_Contacts extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questions);
		
		if (Samo_Data.PROVIDER.containsKey("supportEmail") && !Samo_Data.PROVIDER.get("supportEmail").equals("")) {
			Spanned textSpan = Html.fromHtml("<u>" + getString(R.string.email) + " "
					+ Samo_Data.PROVIDER.get("supportEmail")+"</u>");
			((TextView) findViewById(R.id.tvEmail)).setText(textSpan);
			((LinearLayout) findViewById(R.id.llEmail)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The send intent carries the support address as a one-element recipient array
					// and a subject made of the app name plus " support".
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Samo_Data.PROVIDER.get("supportEmail")
							.toString() });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" support");
					emailIntent.setType("application/octet-stream");
					// An explicit Gmail compose component is tried first; if that app is absent,
					// startActivity throws ActivityNotFoundException and the catch sends the same
					// intent without a component, so the system picks any app that accepts
					// ACTION_SEND.
					try {
						emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
						startActivity(emailIntent);
					} catch (ActivityNotFoundException ex) {
						final Intent emailIntent1 = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent1.putExtra(Intent.EXTRA_EMAIL, new String[] { Samo_Data.PROVIDER.get("supportEmail")
								.toString() });
						emailIntent1.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" support");
						emailIntent1.setType("application/octet-stream");
						startActivity(emailIntent1);
					}
				}
			});
		}

		if (Samo_Data.provider.containsKey("supportPhone") && !Samo_Data.provider.get("supportPhone").equals("")) {
			Spanned textSpan = Html.fromHtml("<u>" + getString(R.string.tel) + " "
					+ Samo_Data.provider.get("supportPhone")+"</u>");
			((TextView) findViewById(R.id.tvPhone)).setText(textSpan);
			((LinearLayout) findViewById(R.id.llPhone)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A "tel:" URI with ACTION_VIEW hands the number to whichever app handles
					// telephone links rather than placing the call directly.
					Intent phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"
							+ Samo_Data.provider.get("supportPhone")));
					startActivity(phoneIntent);
				}
			});
		}
	}

}
