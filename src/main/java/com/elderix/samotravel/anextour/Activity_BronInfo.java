/*
 * Shows one booking claim (tour, dates, hotels, flights, ordered services, per-tourist fields and
 * buyer fields) and lets the user edit it, recalculate the price and then book. On first resume a
 * LoadCountry task runs the init and list requests; when it succeeds it builds the screen with
 * showInfo, copies the form back into the claim with saveInfo and starts reCalc, whose result
 * decides whether booking is allowed. Booking, recalculation and service changes run as static
 * AsyncTask subclasses that reach this screen through link/unLink and are kept in a TaskHolder
 * across configuration changes. Much state is static (the booking-enabled flag, the filled-field
 * counters, the selected dialog, the scroll position) so that it outlives the activity instance.
 * The claim itself lives in Samo_Data.claimDocument and is read and written by nearly every method
 * here.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.DateValidator;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.LNameValidator;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;
import com.throrinstudio.android.common.libs.validator.validator.PassportValidator;
import com.throrinstudio.android.common.libs.validator.validator.PhoneValidator;
import com.elderix.widget.DeepScrollView;
import com.elderix.widget.LNameEditText;
import com.yandex.metrica.Counter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Much of its state is static so it survives recreation and can be reached from the static task
 * classes, the adapter and getServiceType.
 */
public class Activity_BronInfo extends FragmentActivity {
	final static String TAG = "Activity_BronInfo";

	/**
	 * dialogSelected is set by onPrepareDialog to the id of the dialog being shown. Ids below
	 * DIALOG_FLIGHT are read in onCreateDialog as tourist indexes for the per-tourist service
	 * dialog, flight rows use DIALOG_FLIGHT + index (the second flight gives 101), and add-tourist
	 * buttons use DIALOG_ADD_TOURIST + index (tourist 2 gives 152).
	 */
	static int dialogSelected = 0, DIALOG_ADD_SERVICE = 21, DIALOG_FLIGHT = 100, DIALOG_ADD_TOURIST = 150,
			scrollPosition = 0;

	/**
	 * These ids are below DIALOG_FLIGHT, so onCreateDialog must test them before its
	 * tourist-service branch, or they would be taken as tourist indexes.
	 */
	int DIALOG_ERROR = 30, DIALOG_CONTRACT = 25, DIALOG_RECALC = 26;

	/**
	 * btnBronEnabled turns true only after a successful LoadCountry or reCalc and turns false on
	 * any tourist text edit or service change. allTouristsFilled is set by reCalc from the
	 * counters, and contractChecked mirrors the contract checkbox so it can be restored after
	 * showInfo rebuilds the views.
	 */
	static boolean btnBronEnabled, allTouristsFilled, contractChecked, isAgentSelected, isTouristsShowing;

	/**
	 * Each Form wraps one input; showBuyer and addTourist fill these lists in screen order, and
	 * allIsValid walks them in that order to find the first invalid field.
	 */
	ArrayList<Form> buyerForms, touristsForms;

	/**
	 * activity and ctx are set in onCreate to the newest instance and are read by static code such
	 * as getServiceType and the adapter's group header labels.
	 */
	static Activity_BronInfo activity;

	ScrollView svBronInfoPosition;

	SQLiteDatabase db;

	CheckedTextView ctvShowTourists;

	public static Button btnBron;

	CheckBox cbContract;

	public int paintFlags;

	/**
	 * Used by LoadCountry to build its progress dialog.
	 */
	static Context ctx;

	/**
	 * Holds the running tasks; it is handed over in onRetainCustomNonConfigurationInstance and
	 * picked up again in onCreate.
	 */
	TaskHolder Task;

	/**
	 * All three adapters share one cursor over the buyer table and supply the autocomplete lists
	 * for buyer name, phone and email.
	 */
	SimpleCursorAdapter adapBuyerName, adapBuyerPhone, adapBuyerEmail;

	/**
	 * Read from the launching intent in onResume and passed to the init and agent-town requests.
	 */
	private static String priceId;

	public Map<String, Object> hotel;

	LinearLayout llTourists;

	TouristsAdapter touristAdap;

	/**
	 * countAll and countFilled are incremented by saveInfo and saveTourist for each required field
	 * and for each one that is non-empty; reCalc.onPostExecute compares them and sets both back to
	 * 0. radioButtonSelected keeps the checked order-type radio id for showInfo to restore.
	 */
	static int countAll = 0, countFilled = 0, radioButtonSelected = 0;

	/**
	 * Tourist list cursor opened by addTourist; saveTourist requeries it after writing a tourist
	 * row.
	 */
	Cursor cursor;

	Samo_DB dbHelper;

	public ProgressDialog dialogProgress;

	public static boolean isAgent = false;

	LinearLayout llOrderedServices;

	FragmentTransaction fTrans;

	Bundle savedInstanceState;

	Fragment_AgentSelect fragmentAgent;

	/**
	 * Both lists are recreated in onResume each time loading starts.
	 */
	static ArrayList<ArrayList<Map<String, Object>>> indServices;

	static ArrayList<ServiceGroupsAdapter> ServiceIndAdapters;

	/**
	 * Created by onCreateDialog for the per-tourist service dialog.
	 */
	static ServiceGroupsAdapter ServiceIndAdap = null;

	/**
	 * Set by LoadCountry.onPreExecute to the price map of Samo_HotelActivity; showInfo reads the
	 * tour, dates, nights and operator from it.
	 */
	static public Map<String, Object> Price;

	/**
	 * Set true only after a booking request succeeds.
	 */
	public boolean isBron = false;

	/**
	 * Zero for a fresh instance, which makes onResume start loading. onRestoreInstanceState runs
	 * before onResume and sets it to the saved value plus one, so a recreated instance skips
	 * reloading and rebuilds from the claim already in memory.
	 */
	private int rotate_count = 0;
	
	/**
	 * Resets the static flags on a fresh start, prepares the form lists and reattaches any tasks
	 * that survived a configuration change.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature request has to come before any setContentView call, which only
		// happens later in showInfo or the loading task.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setProgressBarIndeterminateVisibility(false);
		this.getActionBar().setTitle(" ");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		ctx = this;
		activity = this;
		this.savedInstanceState = savedInstanceState;
		buyerForms = new ArrayList<Form>();
		touristsForms = new ArrayList<Form>();
		// A null bundle means a fresh start; after recreation the static flags keep their earlier
		// values.
		if (savedInstanceState == null) {
			btnBronEnabled = true;
			contractChecked = false;
			isAgent = false;
			countAll = 0;
			countFilled = 0;
			radioButtonSelected = R.id.rbTourOperator;
			isTouristsShowing = false;
		}
		// When isSamoTravel is false there is no order-type choice, so the tourist block is always
		// shown.
		if (!Samo_Data.isSamoTravel)
			isTouristsShowing = true;
		// A non-null holder means this instance replaces one torn down for a configuration change;
		// each task still in it is pointed at this instance so its callbacks reach the current
		// views.
		Task = (TaskHolder) getLastCustomNonConfigurationInstance();
		dbHelper = new Samo_DB(this);
		if (Task == null) {
			scrollPosition = 0;
			Task = new TaskHolder();
		} else {
			if (Task.bron != null)
				Task.bron.link(this);
			if (Task.reCalc != null)
				Task.reCalc.link(this);
			if (Task.changeServices != null)
				Task.changeServices.link(this);
			if (Task.loadCountry != null){
				Task.loadCountry.link(this);
			}
		}
	}

	/**
	 * Detaches the tasks so they stop referring to this instance once it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (Task.bron != null)
			Task.bron.unLink();
		if (Task.reCalc != null)
			Task.reCalc.unLink();
		if (Task.changeServices != null)
			Task.changeServices.unLink();
		if (Task.loadCountry != null)
			Task.loadCountry.unLink();
		super.onDestroy();
	}

	/**
	 * Starts loading only on the first resume of a fresh instance; rotate_count keeps later
	 * resumes and recreated instances from repeating it.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		if (rotate_count == 0) {
			ServiceIndAdapters = new ArrayList<Activity_BronInfo.ServiceGroupsAdapter>();
			indServices = new ArrayList<ArrayList<Map<String, Object>>>();

			// Read before LoadCountry runs because its background step sends it in the init
			// request.
			priceId = getIntent().getStringExtra("priceId");
			Task.loadCountry = new LoadCountry();
			Task.loadCountry.link(activity);
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor,
			// so the thread pool is used to let this task run beside others.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Task.loadCountry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				Task.loadCountry.execute();
			}
			rotate_count++;
		}
	}

	/**
	 * Saves the resume counter and scroll position, and copies the form into the claim so the
	 * rebuilt screen can refill its fields.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("count", rotate_count);
		// saveInfo reads the form views, so it runs only when at least one task exists and is not
		// running; the same test is repeated in onRestoreInstanceState.
		if (((Task.loadCountry != null) && (!Task.loadCountry.getStatus().equals(AsyncTask.Status.RUNNING)))
				|| ((Task.bron != null && !Task.bron.getStatus().equals(AsyncTask.Status.RUNNING)))
				|| ((Task.reCalc != null && !Task.reCalc.getStatus().equals(AsyncTask.Status.RUNNING)))
				|| ((Task.changeServices != null && !Task.changeServices.getStatus().equals(AsyncTask.Status.RUNNING)))) {
			saveInfo(false);
		}
		// The scroll view exists only once showInfo has set the full layout, not while the
		// progress layout is shown.
		if (findViewById(R.id.svBronInfo) != null)
			outState.putInt("scrollPos", ((ScrollView) findViewById(R.id.svBronInfo)).getScrollY());
	}

	/**
	 * Runs on the new instance after onCreate has relinked the tasks and before onResume.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Adding one keeps the counter above zero even when the saved value was 0, so onResume
		// does not start loading again.
		rotate_count = savedInstanceState.getInt("count") + 1;
		scrollPosition = savedInstanceState.getInt("scrollPos");
		// Task.loadCountry.activity is this instance here because onCreate relinked it.
		if ((Task.loadCountry != null) && (Task.loadCountry.getStatus().equals(AsyncTask.Status.RUNNING))) {
			Task.loadCountry.activity.setContentView(R.layout.progress);
			Task.loadCountry.activity.setProgressBarIndeterminateVisibility(false);
		} else {
			// showInfo rebuilds every view from the claim, so the checkbox and progress dialogs
			// are restored after it. While the claim still loads, LoadCountry shows it once loaded.
			showInfo();
		}
		// cbContract exists only after showInfo, so this runs under the same condition that led to
		// showInfo above.
		if (((Task.loadCountry != null) && (!Task.loadCountry.getStatus().equals(AsyncTask.Status.RUNNING)))
				|| ((Task.bron != null && !Task.bron.getStatus().equals(AsyncTask.Status.RUNNING)))
				|| ((Task.reCalc != null && !Task.reCalc.getStatus().equals(AsyncTask.Status.RUNNING)))
				|| ((Task.changeServices != null && !Task.changeServices.getStatus().equals(AsyncTask.Status.RUNNING)))) {
			cbContract.setChecked(contractChecked);
		}
		// A progress dialog belongs to the old window and is gone after recreation, so one is
		// shown again for each task still running.
		if (Task.changeServices != null && Task.changeServices.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Task.changeServices.activity.showProgressDialog();
		}
		if (Task.reCalc != null && Task.reCalc.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Task.reCalc.activity.showProgressDialog();
		}
		if (Task.bron != null && Task.bron.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Task.bron.activity.showProgressDialog();
		}
		this.setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Detaches every task before handing the holder to the next instance; until onCreate there
	 * relinks them, their callbacks see a null activity.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (Task.bron != null)
			Task.bron.unLink();
		if (Task.changeServices != null)
			Task.changeServices.unLink();
		if (Task.loadCountry != null)
			Task.loadCountry.unLink();
		if (Task.reCalc != null)
			Task.reCalc.unLink();
		return Task;
	}

	/**
	 * One slot per kind of task; starting a new task of a kind replaces the earlier reference.
	 */
	class TaskHolder {
		Bron bron;
		ChangeServices changeServices;
		LoadCountry loadCountry;
		reCalc reCalc;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home closes the screen; any item not listed, including unknown ids, opens the contacts
	 * screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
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
			intent = new Intent(this, PrefActivity.class);
			startActivity(intent);
			break;
		default:
			intent = new Intent(getApplicationContext(), Activity_Contacts.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the whole screen from Samo_Data.claimDocument and Price, so each task calls it
	 * again after changing the claim. Views are looked up first because the listeners and helpers
	 * below use the fields set here.
	 */
	protected void showInfo() {
		setContentView(R.layout.activity_broninfo);
		btnBron = (Button) findViewById(R.id.btnBron);
		cbContract = (CheckBox) findViewById(R.id.cbContract);
		llOrderedServices = (LinearLayout) findViewById(R.id.llOrderedServices);
		llTourists = (LinearLayout) findViewById(R.id.llTourists);
		svBronInfoPosition = (ScrollView) findViewById(R.id.svBronInfo);
		ctvShowTourists = (CheckedTextView) findViewById(R.id.ctvShowTourists);
		// addTourist adds one form per required field, so the old list is emptied before the
		// tourist blocks are rebuilt; showBuyer clears buyerForms itself.
		touristsForms.clear();
		if (Samo_Data.isSamoTravel) {
			((RadioGroup) findViewById(R.id.rgSelectOrder)).setOnCheckedChangeListener(onRadioButtonChange);
			// Booking through the operator is allowed only when the provider map has bronEnabled
			// equal to "true"; a missing key or any other value forces agent-only mode.
			if (!Samo_Data.provider.containsKey("bronEnabled")
					|| (!Samo_Data.provider.get("bronEnabled").toString().equals("true"))) {
				Samo_Data.onlyAgents = true;
			} else {
				Samo_Data.onlyAgents = false;
			}
			// Checking rbAgent fires the listener set just above, which swaps in the agent
			// fragment and hides the contract views.
			if (Samo_Data.onlyAgents) {
				((RadioButton) findViewById(R.id.rbAgent)).setChecked(true);
				((RadioGroup) findViewById(R.id.rgSelectOrder)).setVisibility(View.GONE);
			} else {
				// An IllegalStateException while restoring the saved radio button is ignored and
				// the layout default stays.
				try {
					((RadioButton) findViewById(radioButtonSelected)).setChecked(true);
				} catch (IllegalStateException e) {
				}
			}
		} else
			findViewById(R.id.SamoTravel).setVisibility(View.GONE);

		// Hotels, flights and ordered services are drawn before the tourist blocks so the screen
		// reads top to bottom.
		showHotels();
		Counter.sharedInstance().reportEvent("BronInfo "+Price.get("town"));
		Samo_Data.addClientsToPersonalServices();
		((TextView) findViewById(R.id.tvtouroperator)).setText(Price.get("operator").toString().trim());
		String program;
		if (Price.containsKey("program"))
			program = " [" + Price.get("program") + "]";
		else
			program = "";
		// Check-out is check-in plus the nights count in days.
		int nights = Integer.valueOf(Price.get("nights").toString());
		Calendar checkOut = Samo_Encoding.strtoCalendar(Price.get("checkIn").toString());
		checkOut.add(Calendar.DAY_OF_MONTH, Integer.valueOf(Price.get("nights").toString()));

		// Picks the plural form for the nights count: 1, 21, 31 use night1; 2-4, 22-24 use night2;
		// everything else, including 11-14, uses night5. Example: 12 has last digit 2 but lies
		// between 10 and 20, so it falls to night5.
		if (nights % 10 == 1 && nights != 11) {
			((TextView) findViewById(R.id.tvtourdates)).setText(getString(R.string.from_to_night1,
					Price.get("checkIn").toString(), Samo_Encoding.dMy(checkOut), nights));
		} else if (nights % 10 >= 2 && nights % 10 <= 4 && (nights < 10 || nights > 20)) {
			((TextView) findViewById(R.id.tvtourdates)).setText(getString(R.string.from_to_night2,
					Price.get("checkIn").toString(), Samo_Encoding.dMy(checkOut), nights));
		} else {
			((TextView) findViewById(R.id.tvtourdates)).setText(getString(R.string.from_to_night5,
					Price.get("checkIn").toString(), Samo_Encoding.dMy(checkOut), nights));
		}

		Log.d(TAG, Samo_Data.provider.toString());
		// The logo is loaded only when the provider map has a logo and this layout contains the
		// image view.
		if (Samo_Data.provider.containsKey("logo") && findViewById(R.id.ivOperatorLogo) != null) {
			ImageLoader loader = ImageLoader.getInstance();
			loader.displayImage(Samo_Data.provider.get("logo").toString(),
					((ImageView) findViewById(R.id.ivOperatorLogo)));
		}
		((TextView) findViewById(R.id.tvtourinfo)).setText(Price.get("tour").toString().trim() + program);
		// цена подставляется позже
		if (Samo_Data.isIncoming) {
			((LinearLayout) findViewById(R.id.llAllFlights)).setVisibility(View.GONE);
		} else {
			// Flights are drawn only for claims that are not incoming; for incoming ones the
			// flights block is hidden above.
			showTransports();
		}
		showOrderedServices();

		// The instant-confirmation block is shown only when momentConfirm equals "1".
		if (Samo_HotelActivity.Price.containsKey("momentConfirm")
				&& Samo_HotelActivity.Price.get("momentConfirm").toString().equals("1")) {
			findViewById(R.id.llMomentConfirm).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.llMomentConfirm).setVisibility(View.GONE);

		// назначить слушателя переключателю контракта
		cbContract.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The hint appears only when the box is ticked while booking is blocked; the value
				// is still recorded below in every case.
				if (!isChecked || !btnBronEnabled || !allTouristsFilled) {
					if (!btnBronEnabled) {
						// если данные не пересчитаны - об этом сообщение
						setTvCostStriked();
					} else {
						// или неполные данные - об этом сообщение
						if (!allTouristsFilled) {
							((TextView) findViewById(R.id.tvRecalc)).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.tvRecalc)).setText(getString(R.string.fill_in_all_fields));
						}
					}
				}
				// Stored statically so reCalc and onRestoreInstanceState can tick the box again
				// after the views are rebuilt.
				contractChecked = isChecked;
			}
		});
		Button btnAddService = (Button) findViewById(R.id.btnAddService);
		// The add-service button is active only when there is at least one claim-wide service or
		// group to choose from.
		if (Samo_Data.getSortedServiceAndGroups(false, false).size() > 0)
			btnAddService.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Setting dialogSelected before showing the dialog makes ServiceGroupsAdapter
					// use the claim-wide service lookup.
					dialogSelected = DIALOG_ADD_SERVICE;
					DialogBron_GroupServices dlg = new DialogBron_GroupServices();
					Bundle arguments = new Bundle();
					arguments.putInt("id", DIALOG_ADD_SERVICE);
					dlg.setArguments(arguments);
					dlg.show(getSupportFragmentManager(), "dlg_grouop_services");
				}
			});
		else
			btnAddService.setEnabled(false);

		// Opening the contract screen first saves the form into the claim so the entries are not
		// lost when this screen is rebuilt.
		Button btnContract = (Button) findViewById(R.id.btnContract);
		btnContract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInfo(false);
				Intent intent = new Intent(getApplicationContext(), Activity_Contract.class);
				intent.putExtra("action", "contract");
				startActivity(intent);
			}
		});

		// отображение данных по туристам - из XML
		llTourists.removeAllViews();

		// One block per adult and child; the loop index is the tourist id used in the "tourist" +
		// id tags that saveTourist looks up.
		for (int i = 0; i < Samo_Data.adult + Samo_Data.child; i++) {
			addTourist(i);
		}

		// запросить цену, отобразить на экране, выбрать режим отображения
		// зачеркнутым (для пересчета)
		((TextView) findViewById(R.id.tvCost)).setText(Samo_Data.getMoney(
				(ArrayList) Samo_Data.claimDocument.get("moneys"), "net"));
		// The flags are saved before any strike-through is applied so setTvCostStriked can return
		// to them.
		paintFlags = ((TextView) findViewById(R.id.tvCost)).getPaintFlags();
		setTvCostStriked();

		// слушатель кнопки "Пересчитать" - выполнить запрос на пересчет
		((Button) findViewById(R.id.btnRecalc)).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Each click replaces the held reCalc task with a new one linked to this instance.
				Task.reCalc = new reCalc();
				Task.reCalc.link(activity);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Task.reCalc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					Task.reCalc.execute();
				}
			}
		});

		// Buyer fields are built after the tourists so the buyer form comes after them in the
		// layout.
		showBuyer();

		// слушатель кнопки Бронировать - если с данным все о.к. выполнить
		// запрос на бронирование
		btnBron.setOnClickListener(new View.OnClickListener() {
			// Booking starts only when allIsValid passes; saveInfo(true) then writes the tourists
			// to the local database and the claim before the request is sent.
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (allIsValid()) {
					saveInfo(true);
					Task.bron = new Bron();
					Task.bron.link(activity);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Task.bron.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						Task.bron.execute();
					}
				}
			}
		});
		// Applies the current show/hide state and then lets the header toggle it.
		showOrHideTourists();
		ctvShowTourists.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isTouristsShowing = !isTouristsShowing;
				showOrHideTourists();
			}
		});

		// восстановить записку из заявки
		if (Samo_Data.claimDocument.containsKey("note")) {
			// The note is the first element of the note list, with its text under the key "_", the
			// shape saveNote writes; if the structure differs the exception is ignored and the
			// field stays empty.
			try {
				String note= ((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument.get("note")).get(0))
						.get("_").toString();
				((EditText) findViewById(R.id.etNote)).setText(note);
			} catch (Exception e) {
			}
		}
		
		// Restores the scroll position from before the rebuild.
		scrollTo(scrollPosition);
	}

	/**
	 * Syncs the header check mark with isTouristsShowing; when the block is shown, it scrolls to
	 * the field of the first tourist form and focuses it, then leaves the loop. With no forms,
	 * nothing is scrolled.
	 */
	public void showOrHideTourists() {
		ctvShowTourists.setChecked(isTouristsShowing);
		if (isTouristsShowing) {
			llTourists.setVisibility(View.VISIBLE);
			for (Iterator<Form> iterator = touristsForms.iterator(); iterator.hasNext();) {
				Form form = iterator.next();
				((DeepScrollView) findViewById(R.id.svBronInfo)).scrollToDeepChild(form.getView());
				form.getView().requestFocus();
				break;
			}
		} else
			llTourists.setVisibility(View.GONE);
	}

	/**
	 * The scroll is posted so it runs after the new layout has been measured.
	 */
	public void scrollTo(int position) {
		scrollPosition = position;
		svBronInfoPosition.post(new Runnable() {
			public void run() {
				// The value 100500 takes a different path: the view's visibility is toggled and it
				// is redrawn before scrolling to the very bottom; every other value is used as a
				// plain y offset.
				if (scrollPosition == 100500) {
					svBronInfoPosition.setVisibility(View.GONE);
					svBronInfoPosition.setVisibility(View.VISIBLE);
					svBronInfoPosition.invalidate();
					svBronInfoPosition.fullScroll(ScrollView.FOCUS_DOWN);
				} else
					svBronInfoPosition.scrollTo(0, scrollPosition);
			}
		});
	}

	/**
	 * Checks in a fixed order and stops at the first failure: tourist forms (skipped for agents),
	 * buyer forms, the recalculated state, then the contract checkbox (skipped for agents).
	 * Example: an agent with valid buyer fields but btnBronEnabled false gets the recalc dialog.
	 */
	boolean allIsValid() {
		// проходит по всем полям и возвращает false если есть пустые или не
		// заполнено поле для контракта
		// заставляет его заполниться, а если не может - подсвечивает
		if (!isAgent)
			for (Iterator<Form> iterator = touristsForms.iterator(); iterator.hasNext();) {
				// A failing form's field is scrolled into view and focused so the user lands on
				// it.
				Form form = iterator.next();
				if (!form.validate()) {
					((DeepScrollView) findViewById(R.id.svBronInfo)).scrollToDeepChild(form.getView());
					form.getView().requestFocus();
					return false;
				}
			}

		for (Iterator<Form> iterator = buyerForms.iterator(); iterator.hasNext();) {
			Form form = iterator.next();
			if (!form.validate()) {
				((DeepScrollView) findViewById(R.id.svBronInfo)).scrollToDeepChild(form.getView());
				form.getView().requestFocus();
				return false;
			}
		}
		// Editing a tourist field or changing a service clears btnBronEnabled, so booking waits
		// for a fresh recalculation.
		if (!btnBronEnabled) {
			showDialog(DIALOG_RECALC);
			return false;
		}
		if (!isAgent && !cbContract.isChecked()) {
			cbContract.requestFocus();
			showDialog(DIALOG_CONTRACT);
			return false;
		} else
			return true;
	}

	/**
	 * Shows one of three states: price struck through with the recalc hint when booking is
	 * blocked; normal price with the fill-in hint when fields are missing; normal price with no
	 * hint.
	 */
	void setTvCostStriked() {
		if (!btnBronEnabled) {
			((TextView) findViewById(R.id.tvCost)).setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
			((TextView) findViewById(R.id.tvRecalc)).setText(R.string.recalc_claim);
			((TextView) findViewById(R.id.tvRecalc)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.tvCost)).setPaintFlags(paintFlags);
			if (!allTouristsFilled) {
				((TextView) findViewById(R.id.tvRecalc)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tvRecalc))
						.setText(getString(R.string.fill_in_all_fields));
			} else {
				((TextView) findViewById(R.id.tvRecalc)).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Switches between operator and agent ordering: operator mode clears isAgent, forces the
	 * tourist block open and shows the contract views, while agent mode sets isAgent, offers the
	 * tourist toggle and hides the contract views. Each switch replaces the fragment in
	 * flSelectedbronType.
	 */
	RadioGroup.OnCheckedChangeListener onRadioButtonChange = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A new transaction is needed for each switch because a committed one cannot be
			// reused.
			fTrans = getSupportFragmentManager().beginTransaction();
			switch (checkedId) {
			case R.id.rbTourOperator:
				isAgent = false;
				isTouristsShowing = true;
				showOrHideTourists();
				findViewById(R.id.showTourists).setVisibility(View.GONE);
				Fragment_OperatorSelect fragmentTO = new Fragment_OperatorSelect();
				fTrans.replace(R.id.flSelectedbronType, fragmentTO);
				fTrans.commit();
				findViewById(R.id.cbContract).setVisibility(View.VISIBLE);
				findViewById(R.id.btnContract).setVisibility(View.VISIBLE);
				break;

			// isAgent makes allIsValid and saveTourist skip tourist fields, so an agent booking
			// checks only the buyer fields.
			case R.id.rbAgent:
				isAgent = true;
				findViewById(R.id.showTourists).setVisibility(View.VISIBLE);
				findViewById(R.id.cbContract).setVisibility(View.GONE);
				findViewById(R.id.btnContract).setVisibility(View.GONE);
				fragmentAgent = new Fragment_AgentSelect();
				fTrans.replace(R.id.flSelectedbronType, fragmentAgent);
				fTrans.commit();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Draws each hotel of the claim's first hotels entry; an entry that Hotel.fromHash cannot
	 * parse is replaced by the hotel map from Samo_HotelActivity.
	 */
	void showHotels() {
		((LinearLayout) findViewById(R.id.llAllHotels)).removeAllViews();
		// Only ExceptionInInitializerError is caught here; other exceptions from the claim lookup
		// pass to the caller.
		try {
			for (Map<String, Object> hotel_from_claim : ((ArrayList<Map<String, Object>>)(((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument
					.get("hotels")).get(0)).get("hotel")))) {
					Hotel hotel;
					try {
						hotel = Hotel.fromHash(hotel_from_claim);
					} catch (Exception e) {
						hotel = Hotel.fromHash(Samo_HotelActivity.Hotel);
					}
					((LinearLayout) findViewById(R.id.llAllHotels)).addView(hotel.makeLayout(this));
			}
		} catch (ExceptionInInitializerError e) {

		}
	}

	/**
	 * Sorts the claim's transport list by its numeric direction, then adds one clickable row per
	 * flight that opens the transport dialog.
	 */
	@SuppressWarnings("unchecked")
	void showTransports() {
		ArrayList<Map<String, Object>> transports = new ArrayList<Map<String, Object>>();
		try {
			// The sort works on the claim's own list, so the new order stays in the claim.
			Collections.sort(
					(ArrayList<Map<String, Object>>) ((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument
							.get("transports")).get(0)).get("transport"),
					new Comparator<Map<String, Object>>() {
						@Override
						public int compare(final Map<String, Object> obj1, final Map<String, Object> obj2) {
							return Float.compare(Float.parseFloat(obj1.get("direction").toString()),
									Float.parseFloat(obj2.get("direction").toString()));
						}
					});
			// The local copy is taken after sorting, so the row index i matches the sorted claim
			// order.
			transports.addAll((ArrayList<Map<String, Object>>) ((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument
					.get("transports")).get(0)).get("transport"));

			LinearLayout llTransports = (LinearLayout) findViewById(R.id.llFlights);
			llTransports.removeAllViews();
			// Each row shows the label, departure town and arrival town, the full flight name from
			// Samo_Data and the start date.
			for (int i = 0; i < transports.size(); i++) {
				View v = getLayoutInflater().inflate(R.layout.item_flight, null);
				StringBuilder sb = new StringBuilder();
				sb.append(getResources().getString(R.string.flight_number));
				sb.append(" ").append(((ArrayList<Map<String, Object>>) transports.get(i).get("departure")).get(0)
						.get("town"));
				sb.append(" - ").append(((ArrayList<Map<String, Object>>) transports.get(i).get("arrival")).get(0)
						.get("town"));
				((TextView) v.findViewById(R.id.tvFlightNumber)).setText(sb.toString());
				((TextView) v.findViewById(R.id.tvFlightText)).setText(Samo_Data.getFullFlightName(transports.get(i)));
				((TextView) v.findViewById(R.id.tvFlightText)).setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
				((TextView) v.findViewById(R.id.tvFlightDates))
						.setText(Samo_Encoding.dMy(transports.get(i).get("datebeg").toString()));

				// The tag DIALOG_FLIGHT + i becomes the dialog id and fragment tag, so the dialog
				// knows which flight it belongs to.
				v.findViewById(R.id.rlFlight).setTag(DIALOG_FLIGHT + i);
				v.findViewById(R.id.rlFlight).setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						DialogBron_Transport dlg = new DialogBron_Transport();
						Bundle arguments = new Bundle();
						arguments.putInt("id", (Integer) v.getTag());
						dlg.setArguments(arguments);
						dlg.show(getSupportFragmentManager(), "dlg_transp_" + (Integer) v.getTag());

					}
				});
				llTransports.addView(v);
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Copies the form into the claim: tourists first, then the required buyer fields, then the
	 * note. toDatabase also stores tourists locally; a buyer row is stored whenever name, phone
	 * and email are all known.
	 */
	@SuppressLint("NewApi")
	void saveInfo(boolean toDatabase) {
		// прохожусь по всем туристам и сохраняю их поля в XML, если
		// указаны
		int i;
		// Each tourist block is read back by index through its tag.
		for (i = 0; i < Samo_Data.adult + Samo_Data.child; i++)
			saveTourist(i, toDatabase);

		// прохожусь по всем 11 полям покупателя, сохрраняю их в XML, если
		// указаны
		i = 0;
		LinearLayout llBuyer = (LinearLayout) findViewById(R.id.llBuyer);
		// Only indexes marked with "*" are read; each adds to countAll, and a non-empty value also
		// adds to countFilled.
		for (i = 0; i < 11; i++) {
			// The buyer view is found by its integer tag, set in showBuyer.
			if (Samo_Data.getCheckFields("buyer", i).contains("*")) {
				countAll++;
				String text = String.valueOf(
						((EditText)llBuyer.findViewWithTag(i).findViewById(R.id.etTouristItem)).getText()).toUpperCase();
				if (text.length()>0) {
					countFilled++;
				}
				// Index 7 holds a date and is converted with xmlDate before it goes into the
				// claim; every buyer value is upper-cased.
				if (i==7) Samo_Data.setBuyerField(getField(i, true), Samo_Encoding.xmlDate(text));
				else Samo_Data.setBuyerField(getField(i, true), text);
			}
		}
		
		// Name, phone and email are read from the claim, not the views, so values saved earlier
		// also count.
		ContentValues cvBuyer = new ContentValues();
		String buyerName = "";
		if (((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument.get("buyer")).get(0))
				.containsKey(getField(0, true))) {
			buyerName = ((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument.get("buyer")).get(0))
					.get(getField(0, true)).toString();
		}
		String buyerPhone = "";
		if (((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument.get("buyer")).get(0))
				.containsKey(getField(2, true))) {
			buyerPhone = ((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument.get("buyer")).get(0))
					.get(getField(2, true)).toString();
		}
		String buyerEmail = "";
		if (((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument.get("buyer")).get(0))
				.containsKey(getField(4, true))) {
			buyerEmail = ((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument.get("buyer")).get(0))
					.get(getField(4, true)).toString();
		}
		// A row is added only when all three are non-empty; each such call inserts again, and the
		// autocomplete queries group by value so repeated rows show once.
		if ((buyerName.length() > 0) && (buyerEmail.length() > 0) && (buyerPhone.length() > 0)) {
			cvBuyer.put("name", buyerName);
			cvBuyer.put("email", buyerEmail);
			cvBuyer.put("phone", buyerPhone);
			// db may have been closed by other code, so a readable handle is reopened when needed.
			if (db == null || !db.isOpen()) {
				Samo_DB dbHelper = new Samo_DB(this);
				db = dbHelper.getReadableDatabase();
			}

			long id = db.insert("buyer", null, cvBuyer);
			Log.d("tag", "inserted " + id);
		}
		// The note, radio choice and scroll offset are saved last so showInfo can restore them.
		saveNote();
		radioButtonSelected = ((RadioGroup) findViewById(R.id.rgSelectOrder)).getCheckedRadioButtonId();
		scrollPosition = ((ScrollView) findViewById(R.id.svBronInfo)).getScrollY();
	}

	/**
	 * Replaces the claim's note with a one-element list holding the text under "_", the shape
	 * showInfo reads back.
	 */
	void saveNote() {
		ArrayList<Map<String, Object>> note = new ArrayList<Map<String, Object>>();
		Map<String, Object> noteText = new HashMap<String, Object>();
		noteText.put("_", String.valueOf(((EditText) findViewById(R.id.etNote)).getText()));
		note.add(noteText);
		Samo_Data.claimDocument.put("note", note);
	}

	/**
	 * Reads one tourist block into the claim and, when toDatabase is true, into a tourists table
	 * row keyed by the combined name. Empty fields are skipped, so the claim keeps its earlier
	 * value for them.
	 */
	@SuppressWarnings("unchecked")
	void saveTourist(int id, boolean toDatabase) {
		// Blocks are tagged "tourist" + id in addTourist, so id must be below adult + child.
		View tv = llTourists.findViewWithTag("tourist" + id);
		String name = "";
		ContentValues cv = null;
		SQLiteDatabase db = null;
		// The ContentValues and database handle exist only in database mode; every cv and db use
		// below is guarded by toDatabase.
		if (toDatabase) {
			Log.d(TAG, "toDatabase=true tpurist id = " + id);
			cv = new ContentValues();
			db = dbHelper.getWritableDatabase();
		}
		boolean smallScreen;
		// A layout with llTourist_Info0 puts all fields in one column; otherwise they are split
		// over llTourist_Info1 and llTourist_Info2, and the lookup tries both.
		if (tv.findViewById(R.id.llTourist_Info0) != null)
			smallScreen = true;
		else
			smallScreen = false;

		// Fifteen field indexes are read; only indexes marked "*" count, and only non-agent
		// bookings add to the counters.
		for (int i = 0; i < 15; i++) {
			if (Samo_Data.getCheckFields("people", i).contains("*")) {
				String text = "";
				int itemId = 0;
				if (!isAgent)
					countAll++;
				View item;
				if (smallScreen)
					item = tv.findViewById(R.id.llTourist_Info0).findViewWithTag(i);
				else {
					item = tv.findViewById(R.id.llTourist_Info1).findViewWithTag(i);
					if (item == null)
						item = tv.findViewById(R.id.llTourist_Info2).findViewWithTag(i);
				}
				// Indexes 2 (sex) and 14 (country) are spinners, so both the item text and its
				// position are read; the rest are text fields.
				if ((i == 2) || (i == 14)) {
					text = String.valueOf(((Spinner) item.findViewById(R.id.spTouristItem)).getSelectedItem());
					itemId = ((Spinner) item.findViewById(R.id.spTouristItem)).getSelectedItemPosition();
				} else {
					text = String.valueOf(((EditText) item.findViewById(R.id.etTouristItem)).getText());
				}

				// Values are upper-cased before storing.
				if (text.length() > 0) {
					if (!isAgent)
						countFilled++;
					text = text.toUpperCase();
					// Index 0 or 4 only sets name; the following index 1 or 5 puts its value in
					// front. Example: "DOE" at 0 and "JOHN" at 1 give "JOHN DOE", stored under the
					// field name of index 1.
					if ((i == 0) || (i == 4))
						name = text;
					else {
						if ((i == 1) || (i == 5)) {
							name = text + " " + name;
							name = name.trim();
							Samo_Data.setTouristField(id, Samo_Data.peopleFields[i], name);
							if (toDatabase)
								cv.put(Samo_Data.peopleFields[i], name);

						} else if (i == 2) {
							// Spinner position 0 is stored as MALE and any other position as
							// FEMALE.
							Samo_Data.setTouristField(id, Samo_Data.peopleFields[i], itemId == 0 ? "MALE" : "FEMALE");
							if (toDatabase)
								cv.put(Samo_Data.peopleFields[i], itemId == 0 ? "MALE" : "FEMALE");

						} else if (i == 7) {
							// The phone field is also stored under "phone", and in the row under
							// both mobile and phone.
							Samo_Data.setTouristField(id, Samo_Data.peopleFields[i], text);
							Samo_Data.setTouristField(id, "phone", text);
							if (toDatabase) {
								cv.put("mobile", text);
								cv.put("phone", text);
							}
						} else if (i == 14) {
							// The spinner position selects the country in Samo_Data.COUNTRY, and
							// that country's id is stored as both bornplaceKey and nationalityKey.
							Samo_Data.setTouristField(id, Samo_Data.peopleFields[i], text);
							Samo_Data.COUNTRY.setSelection(itemId);
							Samo_Data.setTouristField(id, "bornplaceKey", Samo_Data.COUNTRY.getSelectedId());
							Samo_Data.setTouristField(id, "nationalityKey", Samo_Data.COUNTRY.getSelectedId());
							if (toDatabase) {
								cv.put("bornplaceKey", Samo_Data.COUNTRY.getSelectedId());
								cv.put("nationalityKey", Samo_Data.COUNTRY.getSelectedId());
							}
						} else {

							// Date fields 3, 10 and 11 are converted with xmlDate before storing.
							if ((i == 3) || (i == 10) || (i == 11)) {
								Samo_Data.setTouristField(id, Samo_Data.peopleFields[i], Samo_Encoding.xmlDate(text));
								if (toDatabase)
									cv.put(Samo_Data.peopleFields[i], Samo_Encoding.xmlDate(text));
							} else {
								if (toDatabase)
									cv.put(Samo_Data.peopleFields[i], text);
								Samo_Data.setTouristField(id, Samo_Data.peopleFields[i], text);
							}
						}
					}
				}
			}
		}
		// A row is written only when a name was built: one is inserted when no row has that lname,
		// otherwise the matching rows are updated.
		if (toDatabase)
			if (name != null && name.length() > 0) {
				Cursor c = db.rawQuery("select lname from tourists where lname = ?", new String[] { name });
				if (c.getCount() == 0) {
					long rowID = db.insert("tourists", null, cv);
					Log.d(TAG, "inserted into db " + rowID);
				} else {
					long rowID = db.update("tourists", cv, "lname = ?", new String[] { name });
					Log.d(TAG, "updated row " + rowID);
				}
				// Requeries the tourist cursor from addTourist so the add-tourist list includes
				// the row just written.
				cursor.requery();
				db.close();
			}

		// The document type is set on every call, whether or not any field was filled.
		Samo_Data.setTouristField(id, "ptype", "ptTravelPassport"); // загран паспорт
	}

	/**
	 * Maps a buyer field index to its claim key; indexes 10 and above, and any call with isBuyer
	 * false, give an empty string.
	 */
	String getField(int id, boolean isBuyer) {
		if (isBuyer) {
			switch (id) {
			case 0:
				return "name";
			case 1:
				return "address";
			case 2:
				return "phone";
			case 3:
				return "mobile";
			case 4:
				return "email";
			case 5:
				return "pserie";
			case 6:
				return "pnumber";
			case 7:
				return "pgiven";
			case 8:
				return "pgivenorg";
			case 9:
				return "pgivencode";
			}
		}
		return "";
	}

	/**
	 * Maps a service type code to its localized label; any unknown code gets the stOther label. It
	 * uses the static activity, so onCreate must have run first.
	 */
	public static String getServiceType(String type) {
		return type.equals("stInsurance") ? activity.getString(R.string.stInsurance)
				: (type.equals("stVisa") ? activity.getString(R.string.stVisa)
						: (type.equals("stTransfer") ? activity.getString(R.string.stTransfer)
								: (type.equals("stExcursion") ? activity.getString(R.string.stExcursion)
										: activity.getString(R.string.stOther))));
	}

	/**
	 * Lists the claim-wide services chosen in the claim, marking with "* " those that
	 * serviceCanBeMooved says cannot be removed.
	 */
	void showOrderedServices() {
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		llOrderedServices.removeAllViews();
		// The list comes from Samo_Data each time, so this reflects moves made by the service
		// dialogs.
		services.addAll(Samo_Data.getSortedServiceVariants(false, true));
		String required;
		Log.d(TAG, services.toString());
		for (int i = 0; i < services.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.item_two_tv, null);
			ViewHolder holder;
			holder = new ViewHolder();
			holder.group = Samo_Data.getGroupById(services.get(i).get("groupId").toString());
			holder.service = services.get(i);
			required = "";
			if (!serviceCanBeMooved(holder)) {
				required = "* ";
			}
			((TextView) view.findViewById(R.id.tvItemText))
					.setText(required + services.get(i).get("title").toString());
			((TextView) view.findViewById(R.id.tvItemDates)).setVisibility(View.GONE);
			// Backgrounds join the rows into one block: a single row uses both, otherwise the
			// first uses top, the last bottom, and the rest center.
			if (services.size() == 1) {
				view.setBackgroundResource(R.drawable.both);
			} else if (i == 0) {
				view.setBackgroundResource(R.drawable.top);
			} else if (i == services.size() - 1)
				view.setBackgroundResource(R.drawable.bottom);
			else
				view.setBackgroundResource(R.drawable.center);
			// Rows are tagged with the service uid.
			view.setTag(services.get(i).get("uid"));
			llOrderedServices.addView(view);
		}
	}

	/**
	 * Same list as showOrderedServices but for one tourist's services, looked up by the tourist
	 * key and drawn into the given container.
	 */
	void showOrderedIndServices(String touristKey, LinearLayout ll) {
		ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		ll.removeAllViews();
		services.addAll(Samo_Data.getSortedServiceVariants(touristKey, true));
		String required;
		for (int i = 0; i < services.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.item_two_tv, null);
			ViewHolder holder;
			holder = new ViewHolder();
			holder.group = Samo_Data.getGroupById(services.get(i).get("groupId").toString());
			holder.service = services.get(i);
			required = "";
			if (!serviceCanBeMooved(holder)) {
				required = "* ";
			}
			((TextView) view.findViewById(R.id.tvItemText))
					.setText(required + services.get(i).get("title").toString());
			((TextView) view.findViewById(R.id.tvItemDates)).setVisibility(View.GONE);
			if (services.size() == 1) {
				view.setBackgroundResource(R.drawable.both);
			} else if (i == 0) {
				view.setBackgroundResource(R.drawable.top);
			} else if (i == services.size() - 1)
				view.setBackgroundResource(R.drawable.bottom);
			else
				view.setBackgroundResource(R.drawable.center);
			view.setTag(services.get(i).get("uid"));
			ll.addView(view);
		}
	}

	/**
	 * Builds the required buyer fields with their validators, autocomplete adapters and values
	 * prefilled from the claim.
	 */
	void showBuyer() {
		LinearLayout llBuyer = (LinearLayout) findViewById(R.id.llBuyer);
		llBuyer.removeAllViews();
		int count = 0;
		// The required count sets which row gets the top, bottom or single background.
		for (int i = 0; i < 11; i++) {
			if (Samo_Data.getCheckFields("buyer", i).contains("*"))
				count++;
		}

		int j = 0;
		// The handle is kept in the db field because the filter queries below run on it later,
		// while the user types.
		Samo_DB dbHelper = new Samo_DB(this);
		db = dbHelper.getReadableDatabase();
		// The three adapters share this one cursor, each showing a different column.
		Cursor buyerCursor = db.rawQuery("select * from buyer", null);
		Log.d("tag", "number " + buyerCursor.getCount());

		adapBuyerName = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, buyerCursor,
				new String[] { "name" }, new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		adapBuyerEmail = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, buyerCursor,
				new String[] { "email" }, new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		adapBuyerPhone = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, buyerCursor,
				new String[] { "phone" }, new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		// An empty constraint returns the shared full cursor; otherwise a prefix LIKE query
		// grouped by name lists each distinct match once. Example: typing "AN" queries with "AN%".
		adapBuyerName.setFilterQueryProvider(new FilterQueryProvider() {

			public Cursor runQuery(CharSequence constraint) {
				if (constraint == null || constraint.equals("")) {
					return adapBuyerName.getCursor();
				}
				return db.rawQuery("select _id, name from buyer where name like ? group by name",
						new String[] { constraint + "%" });
			}
		});
		// The converter puts the chosen row's name into the text field.
		adapBuyerName.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndex("name"));
			}
		});

		adapBuyerEmail.setFilterQueryProvider(new FilterQueryProvider() {

			public Cursor runQuery(CharSequence constraint) {

				if (constraint == null || constraint.equals("")) {
					return adapBuyerEmail.getCursor();
				}
				return db.rawQuery("select _id, email from buyer where email like ? group by email",
						new String[] { constraint + "%" });
			}
		});
		adapBuyerEmail.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndex("email"));
			}
		});
		adapBuyerPhone.setFilterQueryProvider(new FilterQueryProvider() {

			public Cursor runQuery(CharSequence constraint) {

				if (constraint == null || constraint.equals("")) {
					return adapBuyerPhone.getCursor();
				}
				return db.rawQuery("select _id, phone from buyer where phone like ? group by phone",
						new String[] { constraint + "%" });
			}
		});
		adapBuyerPhone.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndex("phone"));
			}
		});

		View item = null ;
		buyerForms.clear();
		// Fields are built for indexes 0-9, in order, for those marked "*".
		for (int i = 0; i < 10; i++) {
			if (Samo_Data.getCheckFields("buyer", i).contains("*")) {
				Validate validate = null;
				Form form = null;
				if (Samo_Data.getCheckFields("buyer", i).contains("*")) {
					form = new Form();
					// Both phone fields need a valid, non-empty phone; only index 2 gets the phone
					// autocomplete.
					if ((i == 2) || (i == 3)) {
						item = getLayoutInflater().inflate(R.layout.item_tourist_phone, null);
						EditText etPhone = (EditText) item.findViewById(R.id.etTouristItem);
						validate = new Validate(etPhone);
						validate.addValidator(new PhoneValidator(this));
						validate.addValidator(new NotEmptyValidator(this));
						form.addValidates(validate);
						if (i==2) ((AutoCompleteTextView) item.findViewById(R.id.etTouristItem)).setAdapter(adapBuyerPhone);
					} else if (i == 4) {
						item = getLayoutInflater().inflate(R.layout.item_tourist_email, null);
						EditText etEmail = (EditText) item.findViewById(R.id.etTouristItem);
						((AutoCompleteTextView) item.findViewById(R.id.etTouristItem)).setAdapter(adapBuyerEmail);
						validate = new Validate(etEmail);
						validate.addValidator(new EmailValidator(this));
						validate.addValidator(new NotEmptyValidator(this));
						form.addValidates(validate);
					} else if (i == 7) {
						// The date field gets only a date validator.
						item = getLayoutInflater().inflate(R.layout.item_tourist_date, null);
						validate = new Validate((EditText) item.findViewById(R.id.etTouristItem));
						validate.addValidator(new DateValidator(this));
					} else {
						item = getLayoutInflater().inflate(R.layout.item_tourist_info, null);
						validate = new Validate((EditText) item.findViewById(R.id.etTouristItem));
						validate.addValidator(new NotEmptyValidator(this));
						form.addValidates(validate);
						
						if (i==0) ((AutoCompleteTextView) item.findViewById(R.id.etTouristItem)).setAdapter(adapBuyerName);
						

					}
				}
				// The form's view is the field that allIsValid scrolls to and focuses.
				form.setView((EditText) item.findViewById(R.id.etTouristItem));
				buyerForms.add(form);

				((TextView) item.findViewById(R.id.tvTouristItem))
						.setText(getResources().getStringArray(R.array.buyer_items)[i]
								+ Samo_Data.getCheckFields("buyer", i));
				((TextView) item.findViewById(R.id.tvTouristItem)).setTypeface(Typeface.DEFAULT_BOLD);

				// A value already in the claim's buyer entry is shown; the date at index 7 is
				// shown in dMy form.
				if (Samo_Data.claimDocument.containsKey("buyer") && ((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument
						.get("buyer")).get(0)).containsKey(getField(i, true))) {
					if (i==7) ((EditText) item.findViewById(R.id.etTouristItem)).setText(Samo_Encoding.dMy(((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument
							.get("buyer")).get(0)).get(getField(i, true)).toString()));
					else ((EditText) item.findViewById(R.id.etTouristItem)).setText(((Map<String, Object>) ((ArrayList<Object>) Samo_Data.claimDocument
							.get("buyer")).get(0)).get(getField(i, true)).toString());
				}
				((EditText) item.findViewById(R.id.etTouristItem))
						.setInputType(((EditText) item.findViewById(R.id.etTouristItem)).getInputType()
								| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

				((EditText) item.findViewById(R.id.etTouristItem)).addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable arg0) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					}

					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					}
				});
				// j counts only required fields built so far, which places the top and bottom
				// backgrounds.
				if (count == 1)
					item.setBackgroundResource(R.drawable.both);
				else if (j == 0)
					item.setBackgroundResource(R.drawable.top);
				else if (j == count - 1)
					item.setBackgroundResource(R.drawable.bottom);
				else
					item.setBackgroundResource(R.drawable.center);
				j++;
				// The index tag lets saveInfo find this field again.
				item.setTag(i);
				llBuyer.addView(item);
			}
		}
	}

	/**
	 * Inflates one tourist block with its required fields, validators, prefilled values,
	 * two-column placement and its own services list, then adds it to llTourists.
	 */
	@SuppressWarnings("unchecked")
	void addTourist(int id) {
		View tv = getLayoutInflater().inflate(R.layout.tourist, null);
		((Button) tv.findViewById(R.id.btnAddTourist)).setTag(id);
		((Button) tv.findViewById(R.id.btnAddTourist)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogBron_AddTourist dlg = new DialogBron_AddTourist();
				Bundle arguments = new Bundle();
				// The dialog id is DIALOG_ADD_TOURIST plus the tourist index taken from the button
				// tag, for example 150 + 2 = 152.
				arguments.putInt("id", DIALOG_ADD_TOURIST + Integer.valueOf(v.getTag().toString()));
				dlg.setArguments(arguments);
				dlg.show(getSupportFragmentManager(), "dlg_add_tourist_" + id);
			}
		});

		// The tourist list is read here only to enable the add button when saved tourists exist;
		// the cursor stays in the field for saveTourist to requery.
		SQLiteDatabase db = new Samo_DB(activity).getReadableDatabase();
		cursor = db.rawQuery("SELECT DISTINCT id as _id, * FROM tourists ORDER BY lname", null);
		if (cursor.getCount() > 0) {
			((Button) tv.findViewById(R.id.btnAddTourist)).setEnabled(true);
		} else {
			((Button) tv.findViewById(R.id.btnAddTourist)).setEnabled(false);
		}
		db.close();
		((TextView) tv.findViewById(R.id.tvTouristInfo)).setText(String.format(getString(R.string.tourist_info), id + 1));

		boolean smallScreen;
		// A single-column layout is detected by llTourist_Info0, as in saveTourist.
		if (tv.findViewById(R.id.llTourist_Info0) != null)
			smallScreen = true;
		else
			smallScreen = false;

		LinearLayout ll0 = null, ll1 = null, ll2 = null;
		if (smallScreen)
			ll0 = (LinearLayout) tv.findViewById(R.id.llTourist_Info0);
		else {
			ll1 = (LinearLayout) tv.findViewById(R.id.llTourist_Info1);
			ll2 = (LinearLayout) tv.findViewById(R.id.llTourist_Info2);
		}
		int count = 0;
		// Counting required fields first lets the second loop split them into two columns.
		for (int i = 0; i < 15; i++) {
			if (Samo_Data.getCheckFields("people", i).contains("*"))
				count++;
		}
		int k = 0;
		// k is the position among required fields and drives both the column and the background.
		for (int i = 0; i < 15; i++) {
			if (Samo_Data.getCheckFields("people", i).contains("*")) {
				View item;
				Validate validate = null;
				Form form = new Form();

				// The country spinner lists the names from Samo_Data.COUNTRY and selects the entry
				// whose id equals the tourist's bornplaceKey; with no key, COUNTRY's current
				// selection is used.
				if (i == 14) {
					item = getLayoutInflater().inflate(R.layout.item_tourist_spinner, null);

					Spinner sp = (Spinner) item.findViewById(R.id.spTouristItem);

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_dropdown_item, Samo_Data.COUNTRY.getArrayListByKey("name")
									.toArray(new String[Samo_Data.COUNTRY.getArrayListByKey("name").size()]));
					sp.setAdapter(adapter);
					if (Samo_Data.getTourist(id, "bornplaceKey").length() != 0) {
						for (int j = 0; j < Samo_Data.COUNTRY.size(); j++) {
							if (Samo_Data.COUNTRY.get(j).get("id")
									.equals(Samo_Data.getTourist(id, "bornplaceKey"))) {
								sp.setSelection(j);
							}
						}
					} else
						sp.setSelection(Samo_Data.COUNTRY.getSelectedPosition());
					adapter.notifyDataSetChanged();
				} else if (i == 2) {
					// Spinners get no form and no text watcher, so changing one does not clear
					// btnBronEnabled.
					item = getLayoutInflater().inflate(R.layout.item_tourist_spinner, null);
					Spinner sp = (Spinner) item.findViewById(R.id.spTouristItem);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.sex));
					sp.setAdapter(adapter);
					// Only a stored FEMALE selects position 1; any other value selects 0.
					if (Samo_Data.getTourist(id, "sex").equals("FEMALE"))
						sp.setSelection(1);
					else
						sp.setSelection(0);

				} else {
					// Name fields use LNameEditText with the name validator; the following
					// branches pick date, phone, email or passport validators by index.
					if ((i == 0) || (i == 4)) {
						item = getLayoutInflater().inflate(R.layout.item_tourist_lname, null);
						((LNameEditText) item.findViewById(R.id.etTouristItem)).setText(
								false,
								Samo_Data.getTourist(id, Samo_Data.peopleFields[i]));
						validate = new Validate(
								((LNameEditText) item.findViewById(R.id.etTouristItem)));
						validate.addValidator(new LNameValidator(this));
					} else if ((i == 1) || (i == 5)) {
						item = getLayoutInflater().inflate(R.layout.item_tourist_lname, null);
						((LNameEditText) item.findViewById(R.id.etTouristItem)).setText(
								true,
								Samo_Data.getTourist(id, Samo_Data.peopleFields[i]));
						validate = new Validate(
								((LNameEditText) item.findViewById(R.id.etTouristItem)));
						validate.addValidator(new LNameValidator(this));
					} else if ((i == 3) || (i == 10) || (i == 11)) {
						item = getLayoutInflater().inflate(R.layout.item_tourist_date, null);
						((EditText) item.findViewById(R.id.etTouristItem))
								.setText(Samo_Encoding.dMy(Samo_Data.getTourist(id, Samo_Data.peopleFields[i])));
						validate = new Validate(
								((EditText) item.findViewById(R.id.etTouristItem)));
						validate.addValidator(new DateValidator(this));
					} else if (i == 7) {
						item = getLayoutInflater().inflate(R.layout.item_tourist_phone, null);
						((EditText) item.findViewById(R.id.etTouristItem))
								.setText(Samo_Data.getTourist(id, Samo_Data.peopleFields[i]));
						validate = new Validate(
								((EditText) item.findViewById(R.id.etTouristItem)));
						validate.addValidator(new PhoneValidator(this));
					} else if (i == 6) {
						item = getLayoutInflater().inflate(R.layout.item_tourist_email, null);
						((EditText) item.findViewById(R.id.etTouristItem))
								.setText(Samo_Data.getTourist(id, Samo_Data.peopleFields[i]));
						validate = new Validate(
								((EditText) item.findViewById(R.id.etTouristItem)));
						validate.addValidator(new EmailValidator(this));
					} else if ((i == 8) || (i == 9)) {
						item = getLayoutInflater().inflate(R.layout.item_tourist_info, null);
						((EditText) item.findViewById(R.id.etTouristItem))
								.setText(Samo_Data.getTourist(id, Samo_Data.peopleFields[i]));
						validate = new Validate(
								((EditText) item.findViewById(R.id.etTouristItem)));
						validate.addValidator(new PassportValidator(this));

					} else {
						item = getLayoutInflater().inflate(R.layout.item_tourist_info, null);
						((EditText) item.findViewById(R.id.etTouristItem))
								.setText(Samo_Data.getTourist(id, Samo_Data.peopleFields[i]));
						validate = new Validate(
								((EditText) item.findViewById(R.id.etTouristItem)));
					}
					// Every text field also must be non-empty.
					validate.addValidator(new NotEmptyValidator(this));
					
					// Forms go into touristsForms in field order, so allIsValid reports the first
					// empty field of the first tourist.
					form.addValidates(validate);
					form.setView(item.findViewById(R.id.etTouristItem));
					touristsForms.add(form);

					((EditText) item.findViewById(R.id.etTouristItem)).setInputType(
							((EditText) item.findViewById(R.id.etTouristItem)).getInputType()
									| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

					((EditText) item.findViewById(R.id.etTouristItem))
							.addTextChangedListener(new TextWatcher() {

								@Override
								public void afterTextChanged(Editable arg0) {
									// The watcher is added after the prefilled text is set, so
									// only user edits clear btnBronEnabled and strike the price.
									btnBronEnabled = false;
									setTvCostStriked();
								}

								@Override
								public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										int arg3) {
								}

								@Override
								public void onTextChanged(CharSequence arg0, int arg1, int arg2,
										int arg3) {
								}
							});
				}
				// The index tag lets saveTourist find the field by tag.
				item.setTag(i);

				((TextView) item.findViewById(R.id.tvTouristItem))
						.setText(getResources().getStringArray(R.array.tourist_items)[i]
								+ Samo_Data.getCheckFields("people", i));

				if (Samo_Data.getCheckFields("people", i).contains("*"))
					((TextView) item.findViewById(R.id.tvTouristItem))
							.setTypeface(Typeface.DEFAULT_BOLD);

				// The first count / 2 fields go to the left column and the rest to the right; on a
				// single-column layout all go into ll0.
				if (k < (count / 2)) {
					// Example, two columns, count 5: count / 2 is 2, so k 0 gets top and k 1
					// bottom on the left, then k 2 top, k 3 center and k 4 bottom on the right.
					// With count 3 every field gets both. On a single column the split only keeps
					// the left half from closing, giving top, center, center, center, bottom.
					if ((((count / 2 == 0) || (count / 2 == 1)) && !smallScreen) || (smallScreen && (count == 1)))
						item.setBackgroundResource(R.drawable.both);
					else {
						if (k == 0)
							item.setBackgroundResource(R.drawable.top);

						else if ((k == (count / 2) - 1) && !smallScreen)
							item.setBackgroundResource(R.drawable.bottom);

						else
							item.setBackgroundResource(R.drawable.center);
					}
					if (smallScreen)
						ll0.addView(item);
					else
						ll1.addView(item);
				} else {
					// With count / 2 equal to 0 or 1 on two columns, each right-hand field also
					// stands alone.
					if (((count / 2 == 0) || (count / 2 == 1)) && !smallScreen)
						item.setBackgroundResource(R.drawable.both);

					else {
						if ((k == count / 2) && !smallScreen)
							item.setBackgroundResource(R.drawable.top);
						else if (k == count - 1)
							item.setBackgroundResource(R.drawable.bottom);
						else
							item.setBackgroundResource(R.drawable.center);
					}
					if (smallScreen)
						ll0.addView(item);
					else
						ll2.addView(item);
				}

				k++;
			}
		}
		((Button) tv.findViewById(R.id.btnAddIndService))
				.setText(getString(R.string.add_ind_service, id + 1));
		// The individual-service button is active only when groups exist for this tourist index.
		if (Samo_Data.getSortedServiceAndGroups(String.valueOf(id), false).size() > 0) {
			((Button) tv.findViewById(R.id.btnAddIndService)).setTag(id);
			((Button) tv.findViewById(R.id.btnAddIndService))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tourist index is the dialog id, which onCreateDialog handles in
							// its id < DIALOG_FLIGHT branch.
							showDialog(id);
						}
					});
		} else
			((Button) tv.findViewById(R.id.btnAddIndService)).setEnabled(false);

		// This tag is how saveTourist and the service dialog find the block.
		tv.setTag("tourist" + id);
		LinearLayout llServices = (LinearLayout) tv.findViewById(R.id.llindServices);
		// The services list is looked up by the tourist's key from the claim, not by index.
		showOrderedIndServices(Samo_Data.getTourist(id, "key"), llServices);
		llTourists.addView(tv);
	}

	/**
	 * Builds the managed dialogs: an error alert, two booking-stopped alerts, and for other ids a
	 * multi-choice service dialog; only ids below DIALOG_FLIGHT fill that dialog with a tourist's
	 * services.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		Log.d(TAG, "show dialog id = " + id);
		if (id == DIALOG_ERROR) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			if ((Samo_Connect.errCode < 1100) && (Samo_Connect.errCode > 1110)) {
				adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Login_AsyncTask task = new Login_AsyncTask();
						task.link(activity);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
						} else {
							task.execute();
						}

					}
				});
			}
			// The negative button only closes the alert.
			adb.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.setTitle("Error!");
			// Managed dialogs are cached, so onPrepareDialog sets the message again before each
			// showing.
			adb.setMessage(Samo_Data.error);
			dialog = adb.create();
			dialog.setCancelable(true);
		} else if (id == DIALOG_CONTRACT) {
			// These alerts have no buttons; they close by cancelling.
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Бронирование остановлено");
			adb.setMessage("Необходимо согласие с условиями договора");
			dialog = adb.create();
		} else if (id == DIALOG_RECALC) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Бронирование остановлено");
			adb.setMessage("Пожалуйста, пересчитайте заявку");
			dialog = adb.create();
		} else {
			// The custom dialog is shown before its content is set; setContentView at the end
			// fills it.
			CustomDialog customDialog;
			customDialog = new CustomDialog(this);
			dialog = customDialog;
			customDialog.show();
			final View v = getLayoutInflater().inflate(R.layout.dialog_multichoice, null);
			((Button) v.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(id);
				}
			});
			final ListView lv = ((ListView) v.findViewById(R.id.lvMultiChoice));

			customDialog.setCancelable(true);
			customDialog.setCanceledOnTouchOutside(true);

			// Here id is the tourist index, used to list that tourist's service groups.
			if (id < DIALOG_FLIGHT) {
				// диалог для выбора услуг физики
				ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
				services.addAll(Samo_Data.getSortedServiceAndGroups(String.valueOf(id), false));
				if (services.size() > 0) {
					ServiceIndAdap = new ServiceGroupsAdapter(services, this);

					// Each tap toggles a service for tourist dialogSelected, which onPrepareDialog
					// set to this dialog's id, then clears btnBronEnabled because the price is now
					// stale.
					lv.setOnItemClickListener(new ListView.OnItemClickListener() {
						@SuppressLint("NewApi")
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {
							// The holder was put on the row in ServiceGroupsAdapter.getView.
							ViewHolder holder = (ViewHolder) view.getTag();
							btnBronEnabled = false;
							setTvCostStriked();
							// The tourist's services container is found through its block tag so
							// the list can be redrawn after the move.
							LinearLayout llTourist = (LinearLayout) llTourists
									.findViewWithTag("tourist" + dialogSelected)
									.findViewById(R.id.llindServices);
							// если услуга доступна для добавления...
							if (holder.visible.equals("4")) {
								// visible is the same value passed to the check mark's
								// setVisibility, so "4" (View.INVISIBLE) means the service is not
								// chosen yet. In a one-item group, a service already chosen in
								// that group for this tourist is swapped out for the tapped one.
								if (holder.group.containsKey("oneItem") && Boolean.parseBoolean(holder.group.get("oneItem").toString())) {
									// если группа предполагает один выбор и
									// в группе уже что-то выбрано - заменить
									String uidToChange = Samo_Data.findUidInGroup(holder.group,
											Samo_Data.getTourist(dialogSelected, "key"));
									// Only when a chosen uid was found is the swap done.
									if (uidToChange != null) {
										Samo_Data.moveServiceToClaimFromVariants(holder.uid, dialogSelected);
										Samo_Data.moveServiceToVariantsFromClaim(uidToChange, dialogSelected);
									}
								} else // просто перевести в доступное из
											// недоступного
								{
									Samo_Data.moveServiceToClaimFromVariants(holder.uid, dialogSelected);
								}
								// вызвать AsyncTask для changeService-
								if (Samo_Data.checkChangeService(holder.uid)) {
									// Services that need a server change run ChangeServices with
									// the uid and an empty second argument.
									ChangeServices task = Task.changeServices = new ChangeServices();
									task.link(activity);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { holder.uid, "" });
									} else {
										task.execute(holder.uid, "");
									}
								}

							} else // услуга недоступна для выбора
							// а выбрана - убрать из выбранных
							{
								// A chosen service ("0", View.VISIBLE) is removed only when
								// serviceCanBeMooved allows it.
								if (holder.visible.equals("0"))
									if (serviceCanBeMooved(holder))
										Samo_Data.moveServiceToVariantsFromClaim(holder.uid, dialogSelected);
							}
							// Redraws the tourist's list and the dialog rows so both show the new
							// state.
							showOrderedIndServices(Samo_Data.getTourist(dialogSelected, "key"), llTourist);
							((ServiceGroupsAdapter) parent.getAdapter()).notifyDataSetChanged();
						}
					});
				}
				((TextView) v.findViewById(R.id.tvDialogTitle))
						.setText(getString(R.string.add_ind_service, id + 1));
				// Removing the dialog on dismiss makes the next showDialog build it afresh from
				// the current services instead of reusing the cached one.
				customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						removeDialog(id);
					}
				});

				lv.setAdapter(ServiceIndAdap);
			}
			customDialog.setContentView(v);
		}
		return dialog;
	}

	/**
	 * A service cannot be removed when its group is required and holds exactly one service, when
	 * its group is one-item, or when the service itself is required. Example: a required group
	 * with two services and no other flags allows removal.
	 */
	public static boolean serviceCanBeMooved(ViewHolder holder) {
		return !(holder.group.containsKey("required") && Boolean.parseBoolean(holder.group.get("required").toString())
				&& Samo_Data.countServicesInGroup(holder.group) == 1)
				&& !(holder.group.containsKey("oneItem") && Boolean.parseBoolean(holder.group.get("oneItem").toString()))
				&& !(holder.service.containsKey("required") && Boolean.parseBoolean(holder.service.get("required").toString()));
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Recorded for every dialog, error alerts included; the service dialog's handler and
		// adapter read it.
		dialogSelected = id;
		if (id == DIALOG_ERROR) {
			((AlertDialog) dialog).setMessage(Samo_Data.error);
		}
	}

	/**
	 * Saves the form to the claim and the database, asks for a price recalculation in the
	 * background, then rebuilds the screen and sets the booking flags from the result.
	 */
	static class reCalc extends AsyncTask<Void, Void, Void> {
		Activity_BronInfo activity;

		void link(Activity_BronInfo act) {
			activity = act;
		}

		void unLink() {
			activity = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// saveInfo(true) runs on the main thread before the request so the request sees the
			// latest fields.
			activity.saveInfo(true);
			activity.setProgressBarIndeterminateVisibility(true);
			activity.showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A thrown exception is reported through publishProgress, which shows the error at
			// once if errCode is not negative.
			try {
				Samo_Request.calc();
			} catch (Exception e) {
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (Samo_Connect.errCode >= 0) {
				btnBronEnabled = false;
				activity.showInfo();
				activity.showDialog(activity.DIALOG_ERROR);
			}
			super.onProgressUpdate(values);
		}

		/**
		 * Sets allTouristsFilled and btnBronEnabled before showInfo, because showInfo calls
		 * setTvCostStriked, which reads both.
		 */
		@Override
		protected void onPostExecute(Void result) {
			activity.dialogProgress.dismiss();

			// All required fields are filled when every counted field was also non-empty.
			allTouristsFilled = countAll == countFilled;

			// A negative errCode means success: booking is allowed and the contract box is ticked
			// again if it was before.
			if (Samo_Connect.errCode < 0) {
				btnBronEnabled = true;
				activity.showInfo();
				activity.cbContract.setChecked(contractChecked);
			} else {
				btnBronEnabled = false;
				activity.showInfo();
				activity.showDialog(activity.DIALOG_ERROR);
			}
			// The counters restart so the next save counts from zero.
			countAll = 0;
			countFilled = 0;
			activity.setProgressBarIndeterminateVisibility(false);
			super.onPostExecute(result);
		}
	}

	/**
	 * A new dialog is made only when none is showing, so repeated calls do not stack dialogs.
	 */
	void showProgressDialog() {
		if (dialogProgress == null || !dialogProgress.isShowing()) {
			dialogProgress = new ProgressDialog(this);
			dialogProgress.setMessage(getString(R.string.wait));
			dialogProgress.setIndeterminate(true);
			dialogProgress.setCancelable(false);
			dialogProgress.show();
		}
	}

	/**
	 * Sends the booking request; on success it stores the claim in the local claims table, opens
	 * the result screen and closes this one.
	 */
	static class Bron extends AsyncTask<Void, Void, Void> {
		Activity_BronInfo activity;

		void link(Activity_BronInfo act) {
			activity = act;
		}

		void unLink() {
			activity = null;
		}

		/**
		 * No save happens here because the booking button handler has already run saveInfo(true).
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.setProgressBarIndeterminateVisibility(true);
			activity.setProgressBarIndeterminateVisibility(true);
			activity.showProgressDialog();
		}

		/**
		 * An exception is reported through publishProgress as in reCalc.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Samo_Request.bron();
			} catch (Exception e) {
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (Samo_Connect.errCode >= 0) {
				activity.showInfo();
				activity.showDialog(activity.DIALOG_ERROR);
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.dialogProgress.dismiss();
			// A negative errCode means the booking succeeded.
			if (Samo_Connect.errCode < 0) {
				// показать экран результата
				
				activity.isBron = true;
				// The claims row holds the guid, the whole claim as JSON, the number if present,
				// the agent for isSamoTravel, and the condition and both status values.
				SQLiteDatabase db = new Samo_DB(activity).getReadableDatabase();
				ContentValues cvClaim = new ContentValues();
				Gson gson = new Gson();
				cvClaim.put("guid", Samo_Data.claimDocument.get("guid").toString());
				cvClaim.put("jsonClaim", gson.toJson(Samo_Data.claimDocument));
				if (Samo_Data.claimDocument.containsKey("number"))
					cvClaim.put("number", Samo_Data.claimDocument.get("number").toString());
				// The selected agent is stored as JSON after Samo_Data.deleteNullArrays has
				// processed it.
				if (Samo_Data.isSamoTravel) {
					cvClaim.put("agent", gson.toJson(Samo_Data.deleteNullArrays(Samo_Data.agents.getSelectedItem()))
							.toString());
					Log.i("agent", cvClaim.get("agent").toString());
				}
				cvClaim.put("condition", Samo_Data.claimDocument.get("condition").toString());
				cvClaim.put("status", Samo_Data.claimDocument.get("status").toString());
				cvClaim.put("payStatus", Samo_Data.claimDocument.get("payStatus").toString());
				db.insert("claims", null, cvClaim);
				db.close();
				// finish() removes this screen so going back does not return to a booked claim.
				Intent intent = new Intent(activity.getApplicationContext(), Activity_BronResult.class);
				activity.startActivity(intent);
				activity.finish();
			} else {
				// On failure the error alert is shown and the screen rebuilt from the claim.
				activity.showDialog(activity.DIALOG_ERROR);
				activity.showInfo();
			}
			activity.setProgressBarIndeterminateVisibility(false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends a service change for the uid in params[0] and keeps the params so onPostExecute can
	 * use them after a failure.
	 */
	static class ChangeServices extends AsyncTask<String, Void, Void> {
		Activity_BronInfo activity;
		String[] params;

		void link(Activity_BronInfo act) {
			activity = act;
		}

		void unLink() {
			activity = null;
		}

		/**
		 * saveInfo(false) keeps the typed values when showInfo rebuilds the screen afterwards.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.saveInfo(false);
			activity.setProgressBarIndeterminateVisibility(true);
			activity.showProgressDialog();
		}

		@Override
		protected Void doInBackground(String... params) {
			this.params = params;
			try {
				// On an exception Samo_Data.changeTransports is called with the second parameter
				// then the first, and the error is reported.
				Samo_Request.changeservice(params[0], params[1]);
			} catch (Exception e) {
				Samo_Data.changeTransports(params[1], params[0]);
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (Samo_Connect.errCode >= 0) {
				activity.showInfo();
				activity.showDialog(activity.DIALOG_ERROR);
			}
			super.onProgressUpdate(values);
		}

		/**
		 * On success the screen is rebuilt to show the changed services; otherwise
		 * changeTransports is called with the same arguments and the error alert shown.
		 */
		@Override
		protected void onPostExecute(Void result) {
			activity.dialogProgress.dismiss();
			if (Samo_Connect.errCode < 0) {
				activity.showInfo();
			} else {
				Samo_Data.changeTransports(params[1], params[0]);
				activity.showDialog(activity.DIALOG_ERROR);
			}
			activity.setProgressBarIndeterminateVisibility(false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads everything the screen needs before showing it: the claim init, the country list, and
	 * for isSamoTravel the agent towns and agents. On success it shows the screen and starts
	 * reCalc.
	 */
	static class LoadCountry extends AsyncTask<Void, Void, Void> {
		Activity_BronInfo activity;
		boolean save = true;

		void link(Activity_BronInfo act) {
			activity = act;
		}

		void unLink() {
			activity = null;
		}

		/**
		 * Shows the progress layout while loading; the views showInfo needs do not exist until
		 * loading ends.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Price ends up referring to the hotel screen's map.
			Price = new HashMap<String, Object>();
			Price = Samo_HotelActivity.Price;
			activity.setContentView(R.layout.progress);
			activity.setProgressBarIndeterminateVisibility(false);
		}

		/**
		 * Each request runs only if the one before it left errCode negative; the agent list uses
		 * the town currently selected in agentTownList.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The init request fills the claim document that showInfo reads.
				Samo_Request.broninit(priceId);		
				if (Samo_Connect.errCode < 0) {
					// The country list is requested for the price's operatorKey.
					Samo_Request.country(Price.get("operatorKey").toString());
					if (Samo_Data.isSamoTravel) {
						Samo_Request.agentTownList(priceId);
						Samo_Request.agentInTownList(Samo_Data.agentTownList.getSelectedId());
					}
					// This branch only logs.
					if (!Samo_Data.isIncoming) {
						try {
							Log.d("broninit", "calc");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else
					publishProgress();
			} catch (Exception e) {
				publishProgress();
			}
			return null;
		}

		/**
		 * Runs when a request failed or threw; creates a progress dialog for this instance and
		 * either builds the screen with booking disabled (errCode still negative) or shows the
		 * error alert.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			Log.d(TAG, "errCode=" + Samo_Connect.errCode);
			if (activity != null) {
				// Built on the static ctx, the newest instance.
				activity.dialogProgress = new ProgressDialog(ctx);

				// A negative errCode here means an exception after the init succeeded, so the
				// screen can still be shown.
				if (Samo_Connect.errCode < 0) {
					activity.showInfo();
					Log.d("broninit", "saveinfo");
					activity.dialogProgress.setMessage(activity.getString(R.string.wait));
					activity.dialogProgress.setIndeterminate(true);
					activity.dialogProgress.setCancelable(false);
					if (activity != null) {
						activity.dialogProgress.show();
						btnBronEnabled = false;
					}
				} else {
					// Shows the server error text held in Samo_Data.error.
					activity.showDialog(activity.DIALOG_ERROR);
				}
			}
		}

		/**
		 * Skipped when the activity is detached; a reattached instance shows the screen through
		 * onRestoreInstanceState.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activity != null) {
				activity.setProgressBarIndeterminateVisibility(false);
				// On success the screen is built, the prefilled fields copied back into the claim
				// and counters, and a recalculation started to get the price and the booking
				// state.
				if (Samo_Connect.errCode < 0) {
					btnBronEnabled = true;
					activity.showInfo();
					// This fills the counters that the following reCalc compares.
					activity.saveInfo(false);
					activity.Task.reCalc = new reCalc();
					activity.Task.reCalc.link(activity);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						activity.Task.reCalc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						activity.Task.reCalc.execute();
					}
				} else {
					activity.showDialog(activity.DIALOG_ERROR);
				}
			}
		}
	}

	/**
	 * Row data for a service in a list: the service map, its group, its uid and the visible value
	 * copied into the check mark.
	 */
	static class ViewHolder {
		Map<String, Object> service;
		Map<String, Object> group;
		String uid;
		String visible;
	}

	/**
	 * List adapter over a mix of group header entries (a groupId holding the group map) and
	 * service entries (a uid). Services are clickable rows with a check mark; headers are disabled
	 * dividers.
	 */
	static class ServiceGroupsAdapter extends BaseAdapter {
		ArrayList<Map<String, Object>> items;
		Context context;
		boolean showServiceDates;

		/**
		 * If every service has the same datebeg as the first service, rows are single-line without
		 * dates; otherwise rows show each service's date range. Example: three services all
		 * starting on one day give showServiceDates false.
		 */
		public ServiceGroupsAdapter(ArrayList<Map<String, Object>> items, Context context) {
			this.items = items;
			this.context = context;
			int serviceDatesCount = 0, servicesCount = 0;
			Map<String, Object> item = new HashMap<String, Object>();
			// Header entries lack a uid and are not counted.
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).get("uid") != null) {
					servicesCount++;
					if (servicesCount == 1)
						item.putAll(Samo_Data.getServiceByUid(items.get(i).get("uid").toString()));
					if (Samo_Data.getServiceByUid(items.get(i).get("uid").toString()).get("datebeg").toString()
							.equals(item.get("datebeg").toString()))
						serviceDatesCount++;
				}
			}
			if (serviceDatesCount == servicesCount)
				showServiceDates = false;
			else
				showServiceDates = true;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Returns the group map for a header, the uid for a service, or null for any other entry.
		 */
		@Override
		public Object getItem(int position) {
			if (items.get(position).get("groupId") != null)
				return items.get(position).get("groupId");
			else if (items.get(position).get("uid") != null)
				return items.get(position).get("uid");
			else
				return null;

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setItems(ArrayList<Map<String, Object>> items) {
			this.items = items;
		}

		/**
		 * Only service entries can be tapped; headers and other entries are disabled, and getView
		 * uses this to tell services from neighbours that are not services.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (items.get(position).get("groupId") != null)
				return false;
			else
				return items.get(position).get("uid") != null;
		}

		/**
		 * Inflates a new view on every call and does not reuse convertView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Map<String, Object> item = items.get(position);
			Map<String, Object> service = new HashMap<String, Object>();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Service rows use the dated or plain layout according to showServiceDates.
			if (item.get("uid") != null) {
				if (showServiceDates)
					view = inflater.inflate(R.layout.item_service, parent, false);
				else
					view = inflater.inflate(R.layout.item_multichoice, parent, false);
				// The add-service dialog looks services up claim-wide; every other dialog id is
				// passed as the tourist index.
				if (dialogSelected == DIALOG_ADD_SERVICE)
					service = Samo_Data.getServiceByUid(item.get("uid").toString());
				else
					service = Samo_Data.getServiceByUid(item.get("uid").toString(), dialogSelected);
				if (service != null) {

					ViewHolder holder = new ViewHolder();

					holder.group = Samo_Data.getGroupById(service.get("groupId").toString());
					holder.service = service;
					holder.uid = item.get("uid").toString();
					// The visible value goes straight to setVisibility, so the stored string must
					// be a valid View visibility number.
					if (service.get("visible") != null) {
						holder.visible = service.get("visible").toString();
						((ImageView) view.findViewById(R.id.ivChecked))
								.setVisibility(Integer.valueOf(service.get("visible").toString()));
					}
					String required = "";
					// Services that cannot be removed get the "* " prefix, as in the
					// ordered-service lists.
					if (!serviceCanBeMooved(holder)) {
						required = "* ";
					}
					String serviceType = getServiceType(service.get("type").toString()) + " ";
					if (showServiceDates) {
						((TextView) view.findViewById(R.id.tvItemServiceName))
								.setText(required + serviceType + service.get("title").toString());
						((TextView) view.findViewById(R.id.tvItemServiceDates))
								.setText(Samo_Encoding.dMy(service.get("datebeg").toString()) + " - "
										+ Samo_Encoding.dMy(service.get("dateend").toString()));
					}

					else {
						((TextView) view.findViewById(R.id.tvMulti_text)).setText(required + serviceType
								+ service.get("title").toString());
					}
					// The background shapes runs of services between headers by checking whether
					// the neighbours are services. Example: header, service, service, header,
					// service gives top, bottom, then both for the last row.
					if (position != getCount() - 1) {
						if (!isEnabled(position - 1) && !isEnabled(position + 1))
							view.setBackgroundResource(R.drawable.both_selector);
						else if (!isEnabled(position - 1) && isEnabled(position + 1))
							view.setBackgroundResource(R.drawable.top_selector);
						else if (isEnabled(position - 1) && !isEnabled(position + 1))
							view.setBackgroundResource(R.drawable.bottom_selector);
						else
							view.setBackgroundResource(R.drawable.center_selector);
					} else {
						// The last row only checks the row above.
						if (!isEnabled(position - 1))
							view.setBackgroundResource(R.drawable.both_selector);
						else
							view.setBackgroundResource(R.drawable.bottom_selector);
					}
					view.setTag(holder);

				}
			} else if (item.get("groupId") != null) {
				// Headers show the group description plus a one-item label, or failing that a
				// required label.
				view = inflater.inflate(R.layout.item_service_divider, parent, false);
				service = (Map<String, Object>) item.get("groupId");
				((TextView) view.findViewById(R.id.tvItemServiceGroupName))
						.setText(service.get("description").toString());
				// Only one of the two labels is set; one-item takes priority over required.
				if ((service.get("oneItem") != null) && Boolean.parseBoolean(service.get("oneItem").toString()))
					((TextView) view.findViewById(R.id.tvItemServiceGroupOneItem)).setText(activity.getResources()
							.getString(R.string.one_item));
				else if ((service.get("required") != null) && Boolean.parseBoolean(service.get("required").toString()))
					((TextView) view.findViewById(R.id.tvItemServiceGroupRequired)).setText(activity.getResources()
							.getString(R.string.required));
			}
			return view;
		}
	}
}
