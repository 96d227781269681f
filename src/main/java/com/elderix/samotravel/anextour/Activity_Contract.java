/*
 * Shows a wait message inside a scroll view, loads the contract or instruction HTML on a
 * background task and then puts the rendered HTML, or an error line, in place of that message.
 * onCreate builds the view and starts the task, doInBackground runs the request, and onPostExecute
 * updates tvText on the UI thread.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the operator's contract (extra action "contract", operator of the offer being booked) or the
 * instruction (any other action), loaded off the UI thread.
 */
public class Activity_Contract extends Activity {

	TextView tvText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sv = new ScrollView(this);
		tvText = new TextView(this);
		tvText.setPadding(16, 16, 16, 16);
		tvText.setText(R.string.wait);
		sv.addView(tvText);
		setContentView(sv);
		// getStringExtra gives null when the extra is absent, and null, like any action other than
		// "contract", loads the instruction.
		new Load().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra("action"));
	}

	class Load extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... action) {
			// cleared first, so a failed load shows the error rather than an earlier text
			Samo_Data.CONTRACT = Samo_Data.INSTRUCTION = null;
			try {
				if ("contract".equals(action[0])) {
					// The operator key is read from the offer in Activity_BronInfo.Price; a null
					// value there throws on toString, and the catch below turns that into the
					// error text.
					Samo_Request.contract(Activity_BronInfo.Price.get("operatorKey").toString());
					return Samo_Data.CONTRACT;
				}
				Samo_Request.instruction();
				return Samo_Data.INSTRUCTION;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String text) {
			// Null comes from a thrown request or an empty Samo_Data field; the message is
			// whatever Samo_Data.error holds when the load finishes.
			if (text == null) tvText.setText("Error: " + Samo_Data.error);
			else tvText.setText(Html.fromHtml(text));
		}
	}
}
