/*
 * Main screen: it stores itself and the default preferences in static fields, places a filter
 * fragment, sets up the image loader and then shows search results. Results go either into a frame
 * in this layout or into a separate activity, depending on whether the layout has frame_search. It
 * also builds id-based managed dialogs for errors, the departure-town notice and filter items. A
 * date listener writes the check-in range into Samo_Data. Dialogs and listeners coordinate through
 * static state in Samo_Data and Fragment_Filter, mainly Fragment_Filter.itemClicked.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.yandex.metrica.Counter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

// Samo_MainActivity - главная форма
public class Samo_MainActivity extends FragmentActivity {

	private static final String TAG = "myMain"; //для сообщений о выполнении программы

	EditText etminValue, etmaxValue; // объекты EditText
	SimpleAdapter sAdapter;
	ArrayList<Map<String, Object>> dataHash; // массив объектов на основе хэш-таблиц
	ArrayList<Map<String, Object>> alFilter;
	/**
	 * Static reference to the most recently created instance of this screen.
	 */
	static Samo_MainActivity activity;
	/**
	 * Default shared preferences, assigned in onCreate; the departure-town dialog writes
	 * "show_town_again" here when it is dismissed.
	 */
	public static SharedPreferences settings;

	// используемые параметры и их название
	public static final String ATTRIBUTE_TOWNID = "attribute_town_id";						// выбранный город вылета
	public static final String ATTRIBUTE_STATEID = "attribute_state_id";
	public static final String ATTRIBUTE_DATEBEG = "attribute_date_beg";					// начальная дата вылета
	public static final String ATTRIBUTE_DATEEND = "attribute_date_end";					// конечная дата вылета
	public static final String ATTRIBUTE_NIGHTSFROM = "attribute_nights_from";				// начальное количество ночей
	public static final String ATTRIBUTE_NIGHTSTILL = "attribute_nights_till";				// конечное количество ночей

	static int rotate_count = 0;
	/**
	 * True when the current layout contains frame_search; showDetails chooses between in-place
	 * fragments and a separate activity by this flag.
	 */
	public static boolean withDetails = true;
	public static int firstVisibleItem = 0;

	/**
	 * Static, so it keeps its contents across activity recreation; onCreate replaces it only on a
	 * fresh start.
	 */
	static ArrayList<Map<String, Object>> hotels; // хранение отелей
	ArrayList<String> data;
	CustomDialog dialog;

	DatePickerDialog tpdDepFrom, tpdDepTill;


	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate, so it already refers to this instance while
		// super.onCreate restores any saved fragments.
		activity = this;
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getActionBar().setTitle(" ");

		setContentView(R.layout.activity_main);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				this.getActionBar().hide();
			}


		settings = PreferenceManager.getDefaultSharedPreferences(this);
		Samo_Data.makeStatusList(this);

		setProgressBarIndeterminateVisibility(false);

		data = new ArrayList<String>();

		// загрузчик изображений
		ImageLoader imageLoader = ImageLoader.getInstance();

		// Derived from the inflated layout, so it is true only for layout variants that include
		// the frame_search container.
		withDetails = findViewById(R.id.frame_search) != null;

		Fragment filter;
		FragmentTransaction ftFilter;

		filter = new Fragment_Filter();

		Log.d(TAG, "Intent " + getIntent().getStringExtra(ATTRIBUTE_TOWNID));
		// Extras are forwarded to the filter fragment only when the intent carries a departure
		// town id; otherwise the fragment gets no arguments.
		if (getIntent().getStringExtra(ATTRIBUTE_TOWNID) != null) {
			filter.setArguments(getIntent().getExtras());
		}

		ftFilter = getSupportFragmentManager().beginTransaction();
		// replace swaps out any fragment already in the container, including one restored from
		// saved state, so the container holds a single new filter fragment.
		ftFilter.replace(R.id.fragmentFilter, filter);
		ftFilter.commit();

		// Stub image while loading, no_image for an empty URI or a failed load, memory and disk
		// caching, exact scaling; these become the loader defaults through the configuration
		// below.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.no_image)
				.resetViewBeforeLoading()
				.cacheInMemory()
				.cacheOnDisc()
				.showImageOnFail(R.drawable.no_image)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();


		// при первом запуске сбрасываем список отелей
		if (savedInstanceState == null) {
			// Only on a fresh start are the scroll position and hotel list reset; after recreation
			// they keep their previous values.
			Samo_Data.firstVisibleItem = 0;
			hotels = new ArrayList<Map<String, Object>>(); // массив пока пустой!

		}

		Counter.sharedInstance().reportEvent("connection ok");
		// загрузка изображений
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(options)
				.build();
		// The singleton must be initialised with this configuration before it displays any image.
		imageLoader.init(config);


		showDetails();
	}

	/**
	 * Chooses what to show from Samo_Data.PAGES_COUNT. A count above zero means results, zero
	 * means the no-result view, and a negative count means nothing is shown. Without frame_search,
	 * a separate activity starts only when the screen size class is above NORMAL. For example, a
	 * LARGE screen starts FragmentActivity_Search_Result with "result" or "noresult" set to true,
	 * while NORMAL or SMALL screens get nothing.
	 */
	public void showDetails()
	{
		Fragment_Search_Result frag;
		FragmentTransaction ft;

		if (withDetails) {
			Log.d(TAG, "with details");
		 	/* результаты показываются во фрагменте на этой же форме */
			if (Samo_Data.PAGES_COUNT > 0) {
				frag = new Fragment_Search_Result();
				ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_search, frag);
				ft.commit();
			} else if (Samo_Data.PAGES_COUNT == 0) {
				Fragment_noResult frag_noResult = new Fragment_noResult();
				ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_search, frag_noResult);
				ft.commit();
			}
		} else {
			/* Режим отдельной формы для больших экранов */

			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				if (Samo_Data.PAGES_COUNT > 0)
				{
					Intent intent = new Intent();

					intent.setClass(this, FragmentActivity_Search_Result.class);
					intent.putExtra("result", true);
					startActivity(intent);
				} else if (Samo_Data.PAGES_COUNT == 0) {
					startActivity(new Intent(this, FragmentActivity_Search_Result.class).putExtra("noresult", true));
				}
			}
		}
	}

	/**
	 * True for LARGE and XLARGE size classes; since the size constants are consecutive, this
	 * matches the "> NORMAL" test in showDetails.
	 */
	boolean isLarge()
	{
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	private Samo_Data collectSamoLoadedData() {

		// собираем полученные данные
		return Samo_Data.getData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// The settings item opens preferences only when the currency list is non-empty. Any id not
		// listed, not just a help item, opens Activity_Contract with action "instruction".
		switch (item.getItemId()) {
			case R.id.myClaims:
				intent = new Intent(this, Activity_MyClaims.class);
				startActivity(intent);
				break;
			case R.id.myTourists:
				intent = new Intent(this, Activity_MyTourists.class);
				startActivity(intent);
				break;
			case R.id.settings:
				if(Samo_Data.CURRENCY.size()>0) {
					intent = new Intent(this, PrefActivity.class);
					startActivity(intent);
				}
				break;
			default:
				intent = new Intent(this, Activity_Contract.class);
				intent.putExtra("action", "instruction");
				startActivity(intent);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
	                           long id) {

	}

	@Override
	public void onBackPressed() {
		// Ends the whole process, so a back press closes the app rather than returning to an
		// earlier activity.
		System.exit(0);
		super.onBackPressed();
	}

	final String ATTRIBUTE_NAME_TEXT = "ConstText";
	final String ATTRIBUTE_NAME_VALUE = "VariableText";
	final String ATTRIBUTE_NAME_IMAGE = "image";

	/**
	 * Creates dialogs for the legacy showDialog ids. There is an error dialog, a departure-town
	 * notice, and a title-only dialog for other filter items. DIALOG_CHILD returns null because it
	 * shows a fragment dialog instead.
	 */
	@SuppressLint("NewApi")
	public Dialog onCreateDialog(int id) {

		Dialog finalDialog = null;

		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Fixed width of 450 pixels, applied to the error and generic dialogs after they are
		// created.
		lp.width = 450;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		// Whatever dialog is requested, the title-bar progress spinner is hidden.
		setProgressBarIndeterminateVisibility(false);
		View view;

		if (id == Fragment_Filter.DIALOG_ERROR) {
			adb.setTitle("Error!");
                	    /* пустая ошибка заменяется общей */
			if (Samo_Data.error == null || (Samo_Data.error.length() == 0) || Samo_Data.error.equals("null")) {
				Samo_Data.error = "Connection error";
			}

			adb.setMessage("Error: " + Samo_Data.error + "");
			adb.setPositiveButton("Try to relogin", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Fragment_Filter.relogin(null);
				}
			});
			adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling the error dialog also finishes this activity, leaving the screen.
					dismissDialog(Fragment_Filter.DIALOG_ERROR);
					finish();
				}
			});
			finalDialog = adb.create();
			finalDialog.getWindow().setLayout(lp.width, lp.height);
		} else if (id == Fragment_Filter.DIALOG_SETTINGS) {
			view = getLayoutInflater().inflate(R.layout.dialog_settings_select_townfrom, null);
			adb.setTitle("Определение города вылета");
			adb.setMessage("Ближайший к Вам город - " + Samo_Data.TOWNFROM.getSelectedName() + ". " + "Для изменения значения по умолчанию зайдите в настройки.");
			adb.setPositiveButton("Оставить", null);
			adb.setView(view);
			adb.setNegativeButton("Изменить город", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Bundle arguments = new Bundle();
					arguments.putInt("id", Fragment_Filter.DIALOG_TOWNFROM);
					DialogMain_MultiChoice dlgMultiChoice = new DialogMain_MultiChoice();
					dlgMultiChoice.setArguments(arguments);
					dlgMultiChoice.show(getSupportFragmentManager(), "dlg_townfrom");
				}
			});
			// The checkbox is captured from the inflated view; when the dialog is dismissed by
			// either button or by back, its checked state is saved as "show_town_again".
			final CheckBox checkbox = (CheckBox) view.findViewById(R.id.cbShowThisLater);
			finalDialog = adb.create();
			finalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					settings.edit().putBoolean("show_town_again", checkbox.isChecked()).commit();
				}

            });

        } else {
			// When Samo_Data.isIncoming is set, dialog ids are shifted to index the filter names.
			// Ids below 2 lose 1 and the rest lose 2. For example, id 5 reads names[3], while
			// without isIncoming it reads names[5].
			int incoming = 0;
			if (Samo_Data.isIncoming) {
				if (id < 2) {
					incoming = 1;
				} else {
					incoming = 2;
				}
			}

			adb.setTitle(Fragment_Filter.adapterFilter.names[id - incoming]);

			Log.d(TAG, "start creating dialog" + id);
			switch (id) {
				case Fragment_Filter.DIALOG_CHILD:
					DialogFragment dlg = new ChildDialog();
					dlg.setCancelable(true);
					dlg.show(getSupportFragmentManager(), "dlg Child");
					break;
				default:
					finalDialog = adb.create();
					finalDialog.getWindow().setLayout(lp.width, lp.height);
					break;
			}
		}
		return finalDialog;
	}

	/**
	 * Fragment_Filter.itemClicked decides which end of the check-in range a picked date sets.
	 * monthOfYear is zero-based, so day 5, month index 2 gives the string "5.3." plus the year
	 * before it passes through Samo_Encoding.dMy.
	 */
	DatePickerDialog.OnDateSetListener myDateSetListen = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			Calendar today = Calendar.getInstance();
			switch (Fragment_Filter.itemClicked) {
				case Fragment_Filter.DIALOG_DEP_FROM: {
					Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(dayOfMonth + "." + (monthOfYear + 1) + "." + year));

					// If the new start falls after the current end, the end is rebuilt from the
					// picked day plus one.
					if (Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_BEG.get("selected").toString()).after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_END.get("selected").toString()))) {
						Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy((dayOfMonth + 1) + "." + (monthOfYear + 1) + "." + year));
					}
					// A start in the past resets the range to today through tomorrow; today is
					// advanced only after it is stored as the start.
					if(today.after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_BEG.get("selected").toString()))) {
						Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(today));
						today.add(Calendar.DATE,1);
						Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(today));
					}
                }	break;
				case Fragment_Filter.DIALOG_DEP_TILL:
					Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(dayOfMonth + "." + (monthOfYear + 1) + "." + year));
					if (Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_BEG.get("selected").toString()).after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_END.get("selected").toString()))) {
						// If the current start is after the new end, the start is rebuilt from the
						// picked day minus one.
						Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy((dayOfMonth - 1) + "." + (monthOfYear + 1) + "." + year));
					}
					// An end in the past also resets the range to today through tomorrow.
					if(today.after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_END.get("selected").toString()))) {
						Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(today));
						today.add(Calendar.DATE,1);
						Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(today));
					}
					break;
			}
			// Runs after every date pick, whichever item was clicked, so the filter view shows the
			// updated range.
			Fragment_Filter.setFilter();
		}
	};

	View.OnClickListener onClickDismissDialog = new View.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// Dismisses the managed dialog whose id matches the filter item last clicked.
			dismissDialog(Fragment_Filter.itemClicked);
		}
	};


	DialogInterface.OnDismissListener onDisListener = new DialogInterface.OnDismissListener() {

		@SuppressLint("NewApi")
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Every dismissal refreshes the filter except for the destination-state dialog.
			if(Fragment_Filter.itemClicked!=Fragment_Filter.DIALOG_STATETO) {
				Fragment_Filter.setFilter();
			}
		}
	};


	@SuppressLint("NewApi")
    public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

}
