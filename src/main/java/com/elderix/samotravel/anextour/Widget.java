/*
 * Fills home-screen widgets with the cheapest tour found for a saved departure town and country.
 * onUpdate and the refresh broadcast both lead to updateWidget, which wires the refresh and
 * settings buttons and starts one LoadTour task for the widget. LoadTour shows a loading state and
 * reads dates and nights from "widget_pref" on the UI thread. In the background it logs in if
 * needed, loads towns, countries and prices, and sorts prices by discoCost. It then writes the
 * first price and a tap intent that opens the main activity with the same search; every setting
 * key ends with the widget ID, so widgets keep separate settings.
 */
package com.elderix.samotravel.anextour;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class Widget extends AppWidgetProvider {

    private final String TAG = "Widget";
    /**
     * Action of the refresh button's broadcast; onReceive matches it to reload the one widget
     * named in the "id" extra.
     */
    public static final String ACTION_REFRESH = "com.elderix.samotravel.action_refresh";
    /**
     * Action put on the intent that the settings button uses to open WidgetConfig.
     */
    public static final String ACTION_CONFIG = "com.elderix.samotravel.action_config";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(TAG, "onUpdate " + Arrays.toString(appWidgetIds));

        // Settings live in the private file "widget_pref", where each key is suffixed with a
        // widget ID.
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        // Each widget gets its own RemoteViews and its own loading task.
        for (int appWidgetID : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp, appWidgetID);
        }
    }

    /**
     * Builds fresh views, attaches both button intents and starts loading; the views are pushed to
     * the widget by LoadTour, not here.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);

        Intent refreshIntent = new Intent(context, Widget.class);
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra("id", widgetID);
        // The widget ID is the request code, so each widget gets its own PendingIntent; intents
        // that differ only in extras would otherwise match, and every widget's button would carry
        // one ID.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, refreshIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.ivRefresh, pIntent);

        Intent configIntent = new Intent(context, WidgetConfig.class);
        configIntent.setAction(ACTION_CONFIG);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        pIntent = PendingIntent.getActivity(context, widgetID, configIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.ivSettings, pIntent);

        LoadTour loadTour = new LoadTour(widgetView, widgetID, appWidgetManager, sp, context);
        // выполняем параллельно много Task
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and later, plain execute runs tasks one after another, so the thread pool
            // is named to let several widgets load at once.
            loadTour.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            loadTour.execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other actions, including the standard update broadcast, are handled only by
        // super.onReceive, which dispatches updates to onUpdate.
        if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH)) {
            SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            // The ID comes from the extra set in updateWidget; 1 is used only when that extra is
            // missing.
            updateWidget(context, AppWidgetManager.getInstance(context), sp, intent.getIntExtra("id", 1));
        }
    }

    /**
     * Loads and shows one widget's tour; each instance holds its own views, ID and lists, so tasks
     * for different widgets share no lists.
     */
    static class LoadTour extends AsyncTask<Void, Void, Void> {
        RemoteViews views;
        int appWidgetID;
        SharedPreferences sp;
        AppWidgetManager appWidgetManager;
        Context context;

        /**
         * Lists of departure towns, countries and price rows; each keeps a selected item whose id
         * and name go into requests and into the widget text.
         */
        public Samo_ArrayList townfrom;
        public Samo_ArrayList state;
        public Samo_ArrayList prices;
        Random random;

        /**
         * Check-in range formatted by Samo_Encoding.yMd, set in onPreExecute and read by getParams
         * and by the tap intent.
         */
        String date_beg, date_end;
        int nights_from;
        int nights_till;

        public LoadTour(RemoteViews views, int appWidgetID, AppWidgetManager appWidgetManager, SharedPreferences sp, Context context) {
            this.views = views;
            this.appWidgetID = appWidgetID;
            this.appWidgetManager = appWidgetManager;
            this.sp = sp;
            this.context = context;

            random = new Random();
            townfrom = new Samo_ArrayList();
            state = new Samo_ArrayList();
            prices = new Samo_ArrayList();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides refresh and shows the progress bar before any network work, pushing the views
            // at once so the user sees the loading state.
            views.setViewVisibility(R.id.ivRefresh, View.GONE);
            views.setViewVisibility(R.id.progress_bar, View.VISIBLE);
            views.setTextViewText(R.id.tvTownName, "Обновление");
            appWidgetManager.updateAppWidget(appWidgetID, views);

            Calendar cal = Calendar.getInstance();

            // Nights default to 3 through 14 when the widget has no saved values.
            nights_from = sp.getInt("pref_nights_from" + appWidgetID, 3);
            nights_till = sp.getInt("pref_nights_to" + appWidgetID, 14);

            // The range setting defaults to next week; a value matching no case leaves both dates
            // null.
            switch (sp.getInt("pref_days_range" + appWidgetID, WidgetConfig.pref_next_week)) {
                // week
                case WidgetConfig.pref_next_week:
                    // For today D, begin is D+1 and end D+8, since the second add moves the same
                    // calendar 7 more days.
                    cal.add(Calendar.DATE, 1);
                    date_beg = Samo_Encoding.yMd(cal);

                    cal.add(Calendar.DATE, 7);
                    date_end = Samo_Encoding.yMd(cal);
                    break;
                //month
                case WidgetConfig.pref_next_month:
                    // For today D, begin is D+1 and end D+32.
                    cal.add(Calendar.DATE, 1);
                    date_beg = Samo_Encoding.yMd(cal);

                    cal.add(Calendar.DATE, 31);
                    date_end = Samo_Encoding.yMd(cal);
                    break;
                // date
                case WidgetConfig.pref_select_days:
                    // When no dates are stored, the defaults are tomorrow and a week later, the
                    // dates WidgetConfig_Select_Days shows.
                    cal.add(Calendar.DATE, 1);
                    date_beg = Samo_Encoding.yMd(sp.getString("pref_date_beg" + appWidgetID, Samo_Encoding.yMd(cal)));

                    // The default end counts from the calendar already moved by one day, so it
                    // falls 8 days from today.
                    cal.add(Calendar.DATE, 7);
                    date_end = Samo_Encoding.yMd(sp.getString("pref_date_end" + appWidgetID, Samo_Encoding.yMd(cal)));
                    break;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Logs in only while the shared static session ID is empty. Later loads reuse that
                // ID; widgets loading at once wait here so only the first logs in.
                synchronized (Widget.class) {
                    if (Samo_Data.SID.isEmpty())
                        Samo_Data.SID = Samo_Connect.login(Samo_Data.login, Samo_Data.pass);
                }

                if (townfrom == null)
                    townfrom = new Samo_ArrayList();

                if (state == null)
                    state = new Samo_ArrayList();

                if (prices == null)
                    prices = new Samo_ArrayList();

                // Starts from an empty list so the random loop below stops as soon as one country
                // returns prices.
                prices.clear();

                townfrom.setItems(Samo_Request.getTownFrom());

                // The saved town ID defaults to "1"; countries are then requested for whichever
                // town ended up selected.
                townfrom.setSelection(sp.getString("pref_town_id" + appWidgetID, "1"));

                state.setItems(Samo_Request.getState(townfrom.getSelectedId()));
                JSONObject jsonRoot;

                // если сохранена конкретная Страна - получим ее цены
                if (Integer.valueOf(sp.getString("pref_state_id" + appWidgetID, "-1")) > 0) {
                    state.setSelection(sp.getString("pref_state_id" + appWidgetID, "-1"));
                    jsonRoot = Samo_Request.getPrices(getParams());
                    prices.setItems(Samo_JSONConverter.convert(jsonRoot.optJSONArray("PRICES")));
                }
                // если страна = "любая", то попробуем получить цены из 5-и рандомных стран
                else {
                    // Makes up to five tries and stops early once a try yields a price; if the
                    // second random country has prices, three tries go unused. Each country is
                    // drawn independently, so one may repeat.
                    for (int i = 5; prices.size() == 0 && i > 0; i--) {
                        state.setSelection(random.nextInt(state.size()));
                        jsonRoot = Samo_Request.getPrices(getParams());
                        prices.setItems(Samo_JSONConverter.convert(jsonRoot.optJSONArray("PRICES")));
                    }
                }

                // Sorts ascending by discoCost parsed as a float, so index 0 is the cheapest; a
                // row with no discoCost or a non-numeric one throws into the catch.
                Collections.sort(prices, new Comparator<Map<String, Object>>() {
                    public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
                        return Float.compare(Float.parseFloat(obj1.get("discoCost").toString()), Float.parseFloat(obj2.get("discoCost").toString()));
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // An unsorted list would show a wrong cheapest tour, so onPostExecute gets none and
                // shows its failure text.
                prices.clear();
                // Runs onProgressUpdate on the UI thread to show the no-connection text;
                // onPostExecute still runs after the return and is what pushes those views.
                this.publishProgress(null);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            views.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
            views.setViewVisibility(R.id.progress_bar, View.GONE);
            views.setTextViewText(R.id.tvTownName, "Нет соединения");
        }

        /**
         * Request for two adults from the selected town to the selected country, with the check-in
         * range and nights from onPreExecute; "FREIGHT" is "1" on every request.
         */
        private Map<String, String> getParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ADULT", "2");
            params.put("TOWNFROMINC", townfrom.getSelectedId());
            params.put("STATEINC", state.getSelectedId());
            params.put("CHECKIN_BEG", date_beg);
            params.put("CHECKIN_END", date_end);
            params.put("NIGHTS_FROM", String.valueOf(nights_from));
            params.put("NIGHTS_TILL", String.valueOf(nights_till));
            params.put("FREIGHT", "1");

            return params;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            views.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
            views.setViewVisibility(R.id.progress_bar, View.GONE);

            try {
                // Shows town-country, then the cheapest row's check-in and nights, with a nights
                // word from getNightsText. With no rows, get(0) throws and the catch writes the
                // failure text over any text from onProgressUpdate.
                views.setTextViewText(R.id.tvTownName, townfrom.getSelectedName() + "-" + state.getSelectedName() + " " + prices.get(0).get("checkIn") + " на " + prices.get(0).get("nights") + " " + Samo_Data.getNightsText(context, Integer.valueOf(prices.get(0).get("nights").toString())));
                if (prices.size() > 0)
                    views.setTextViewText(R.id.tvSumma, "от " + prices.get(0).get("price") + " " + prices.get(0).get("currency"));
                else
                    views.setTextViewText(R.id.tvSumma, "no prices");

                Intent openSamoTravel = new Intent(context, Samo_MainActivity.class);
                openSamoTravel.putExtra("attribute_town_id", townfrom.getSelectedId());
                openSamoTravel.putExtra("attribute_state_id", state.getSelectedId());
                openSamoTravel.putExtra("attribute_date_beg", date_beg);
                openSamoTravel.putExtra("attribute_date_end", date_end);
                openSamoTravel.putExtra("attribute_nights_from", nights_from);
                openSamoTravel.putExtra("attribute_nights_till", nights_till);
                // FLAG_CANCEL_CURRENT replaces this widget's earlier intent, so a tap opens the
                // main activity with the newest extras; the widget ID as request code keeps
                // widgets apart.
                PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetID, openSamoTravel, PendingIntent.FLAG_CANCEL_CURRENT);
                views.setOnClickPendingIntent(R.id.tvSumma, pIntent);
                views.setOnClickPendingIntent(R.id.tvTownName, pIntent);
            }
            catch (Exception e) {
                views.setTextViewText(R.id.tvTownName, "Не удалось загрузить данные");
            }
            // Pushes the views on both the success and the failure path.
            appWidgetManager.updateAppWidget(appWidgetID, views);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            views.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
            views.setViewVisibility(R.id.progress_bar, View.GONE);
            appWidgetManager.updateAppWidget(appWidgetID, views);
        }
    }
}
