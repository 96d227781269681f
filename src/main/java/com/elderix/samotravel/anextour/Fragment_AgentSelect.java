/*
 * Lets the user choose a travel agent by town, then optional metro station, then agent, and shows
 * the chosen agent's address, phone and email. Picking a town runs AgencyTownSelected, which loads
 * that town's agents through Samo_Request in the background and then rebuilds the metro and agent
 * spinners. The local lists metrostations, agents and agentNames back the spinner adapters and are
 * refilled from the shared static Samo_Data, which also keeps the chosen town, metro position and
 * agent across screens. onResume and onActivityResult (after the map screen) restore the spinners
 * from that shared selection, and setAgent writes the pick back to Samo_Data.agents.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Fragment_AgentSelect extends Fragment {

    final String TAG = "Fragment_AgentSelect";
    boolean firstVisible = true;
    int selectedMetro    = 0;

    ArrayList<String> metrostations;
    ArrayList<Map<String, Object>> agents;
    ArrayList<String> agentNames;
    ArrayAdapter<String> adapAgentMetro;
    AgentAdapter agentAdap;
    Spinner spTowns, spMetro, spAgent;

    /**
     * Holds this instance so the anonymous town listener can hand it to the background task.
     */
    Fragment_AgentSelect fragment;
    Bundle savedInstanceState;

    public Fragment_AgentSelect() {
        // Required empty public constructor
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.agency, null);
        this.savedInstanceState = savedInstanceState;
        metrostations = new ArrayList<>();
        // Bound to metrostations, so refilling that list and calling notifyDataSetChanged updates
        // the spinner without a new adapter.
        adapAgentMetro = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner, android.R.id.text1, metrostations);
        agents = new ArrayList<>();
        agentNames = new ArrayList<>();
        // agentNames gives the spinner its item count while agents gives the row contents, so the
        // two lists are always cleared and refilled together in the same order.
        agentAdap = new AgentAdapter(getActivity(), R.layout.item_simple_spinner, agentNames, agents);
        fragment = this;
        return init(v, savedInstanceState);
    }

    /**
     * Wires the three spinners and the map button and fills the metro and agent lists from
     * whatever Samo_Data.agents already holds.
     */
    private View init(View v, Bundle savedInstanceState) {

        ArrayAdapter<String> adapAgentTowns = new ArrayAdapter<>(getActivity()
                , R.layout.item_simple_spinner, android.R.id.text1, Samo_Data.agentTownList
                .getArrayListByKey("name").toArray(new String[0]));

        spTowns = (Spinner) v.findViewById(R.id.spAgentTown);
        spTowns.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Reloads only when the position differs from the stored town, so the initial
                // setSelection below, which restores the stored town, does not trigger a new
                // request.
                if (Samo_Data.agentTownList.getSelectedPosition() != pos) {
                    Samo_Data.agentTownList.setSelection(pos);
                    Fragment_AgentSelect.AgencyTownSelected task = new Fragment_AgentSelect.AgencyTownSelected();
                    task.link((Activity_BronInfo) getActivity(), fragment);
                    // From Honeycomb on, plain execute runs tasks one at a time, so the thread
                    // pool is requested explicitly; older versions already ran tasks in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                , Samo_Data.agentTownList.getSelectedId());
                    } else {
                        task.execute(Samo_Data.agentTownList.getSelectedId());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spTowns.setAdapter(adapAgentTowns);
        spTowns.setSelection(Samo_Data.agentTownList.getSelectedPosition());

        spMetro = (Spinner) v.findViewById(R.id.spAgentMetro);
        spMetro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId) {
                // Replaces the agent list with the agents of the picked station, matched by its
                // display text, and then shows the first one.
                agents.clear();
                agents.addAll(Samo_Data.getAgentsByMetro(parent.getItemAtPosition(selectedItemPosition)
                        .toString()));
                agentNames.clear();
                if (agents != null) {
                    agentNames.addAll(Samo_Data.getArrayList(agents, "name"));
                }
                Samo_Data.selectedMetro = selectedItemPosition;
                agentAdap.notifyDataSetChanged();
                setAgent(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if ((Samo_Data.agents.getArrayListByKey("metrostation") != null) &&
                (Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation") != null)) {
            v.findViewById(R.id.trAgentMetro).setVisibility(View.VISIBLE);
            metrostations.clear();
            metrostations.addAll(Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation"));
            // The metro row stays only with more than two stations; with one or two the row is
            // hidden, no adapter is set on the metro spinner, and agents are loaded with a null
            // station.
            if (metrostations.size() > 2) {
                spMetro.setAdapter(adapAgentMetro);
                agents.addAll(Samo_Data.getAgentsByMetro(adapAgentMetro.getItem(0)));
            } else {
                v.findViewById(R.id.trAgentMetro).setVisibility(View.GONE);
                agents.addAll(Samo_Data.getAgentsByMetro(null));
            }
        } else {
            v.findViewById(R.id.trAgentMetro).setVisibility(View.GONE);
            agents.addAll(Samo_Data.getAgentsByMetro(null));
        }

        agentNames.clear();
        agentNames.addAll(Samo_Data.getArrayList(agents, "name"));
        agentAdap.notifyDataSetChanged();

        spAgent = (Spinner) v.findViewById(R.id.spAgent);
        spAgent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId) {
                setAgent(selectedItemPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spAgent.setAdapter(agentAdap);

        Button btnMap = (Button) v.findViewById(R.id.btnMap);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapActivity = new Intent(getActivity(), Activity_AgentMap.class);
                // Started from the activity, so the result is delivered to the activity's
                // onActivityResult with request code 15, not straight to this fragment.
                getActivity().startActivityForResult(mapActivity, 15);
            }
        });

        return v;
    }

    @Override
    public void onResume() {

        // The size check comes first so get cannot go past the end; the branch is taken when the
        // spinner still shows the agent at the stored index, meaning only the metro and agent
        // positions need restoring.
        if ((Samo_Data.agents.size() > Samo_Data.selectedAgent) &&
                (spAgent.getSelectedItem().toString().equals(Samo_Data.agents.get(Samo_Data
                        .selectedAgent).get("name").toString()))) {
            spMetro.setSelection(Samo_Data.selectedMetro);
            adapAgentMetro.notifyDataSetChanged();
            // The stored index may point into a different list, so the agent is looked up again in
            // the local list by its id.
            String selectedId = Samo_Data.agents.getSelectedId();

            for (int i = 0; i < agents.size(); i++) {
                if (agents.get(i).get("id").toString().equals(selectedId)) {
                    Samo_Data.selectedAgent = i;
                    setAgent(i);
                    break;
                }
            }

            spAgent.setSelection(Samo_Data.selectedAgent);
            setAgent(Samo_Data.selectedAgent);
        } else {
            spTowns.setSelection(Samo_Data.agentTownList.getSelectedPosition());
            agents.clear();
            if ((Samo_Data.agents.getArrayListByKey("metrostation") != null) &&
                    (Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation") != null)) {
                getView().findViewById(R.id.trAgentMetro).setVisibility(View.VISIBLE);
                metrostations.clear();
                metrostations.addAll(Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation"));
                adapAgentMetro.notifyDataSetChanged();
                spMetro.setSelection(Samo_Data.selectedMetro);
                agents.addAll(Samo_Data.getAgentsByMetro(adapAgentMetro.getItem(0)));
            } else {
                getView().findViewById(R.id.trAgentMetro).setVisibility(View.GONE);
                agents.addAll(Samo_Data.getAgentsByMetro(null));
            }

            agentNames.clear();
            agentNames.addAll(Samo_Data.getArrayList(agents, "name"));
            agentAdap.notifyDataSetChanged();
            // Matching by name picks the first agent whose name equals the selected one; if none
            // matches, the spinner keeps its current position.
            Map<String, Object> agent = Samo_Data.agents.getSelectedItem();

            for (int i = 0; i < spAgent.getCount(); i++) {
                if (spAgent.getItemAtPosition(i).toString().equals(agent.get("name").toString())) {
                    spAgent.setSelection(i);
                    setAgent(i);
                    break;
                }
            }
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "resultCode = " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            View v = getView();
            spTowns.setSelection(Samo_Data.agentTownList.getSelectedPosition());
            // Copies the selected agent before the lists are rebuilt so its metro station can be
            // read afterward.
            Map<String, Object> agent = new HashMap<>();
            agent.putAll(Samo_Data.agents.getSelectedItem());
            Log.d("agent", agent.toString());
            agents.clear();
            if ((Samo_Data.agents.getArrayListByKey("metrostation") != null) &&
                    (Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation") != null)) {
                metrostations.clear();
                metrostations.addAll(Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation"));
                v.findViewById(R.id.trAgentMetro).setVisibility(View.VISIBLE);
                agents.addAll(Samo_Data.getAgentsByMetro(adapAgentMetro.getItem(0)));
                adapAgentMetro.notifyDataSetChanged();
                spMetro.setSelection(0);
                // Falls back to the first station when none equals the agent's station.
                for (int i = 0; i < metrostations.size(); i++) {
                    if (agent.get("metrostation").toString().equals(metrostations.get(i))) {
                        spMetro.setSelection(i);
                        break;
                    }
                }
            } else {
                v.findViewById(R.id.trAgentMetro).setVisibility(View.GONE);
                agents.addAll(Samo_Data.getAgentsByMetro(null));
            }

            agentNames.clear();
            agentNames.addAll(Samo_Data.getArrayList(agents, "name"));
            agentAdap.notifyDataSetChanged();
            // The spinner shows the local list, so the picked agent is found there.
            int pos = agents.indexOf(Samo_Data.agents.getSelectedItem());
            spAgent.setSelection(pos);
            setAgent(pos);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Positions are kept in the static Samo_Data rather than in outState, so onResume can
        // restore them.
        Samo_Data.selectedMetro = spMetro.getSelectedItemPosition();
        Samo_Data.selectedAgent = spAgent.getSelectedItemPosition();
    }

    /**
     * Records the agent's id as the shared selection and builds its description; it needs the
     * fragment's view to exist and a valid position in the local agents list.
     */
    public void setAgent(int selectedItemPosition) {
        Samo_Data.agents.setSelection(agents.get(selectedItemPosition).get("id").toString());
        String descr = "";

        // Each field is added only when non-empty and not the text "null"; for example address
        // "Main St 1", phone "" and email "null" give just the address label, a space, "Main St 1"
        // and a newline.
        if ((agents.get(selectedItemPosition).get("address").toString().length() > 0)
                && (!agents.get(selectedItemPosition).get("address").equals("null"))) {
            descr = descr + getString(R.string.address) + " " + agents.get(selectedItemPosition).get("address").toString() + "\n";
        }
        if ((agents.get(selectedItemPosition).get("phone").toString().length() > 0)
                && (!agents.get(selectedItemPosition).get("phone").equals("null"))) {
            descr = descr + getString(R.string.tel) + " " + agents.get(selectedItemPosition).get("phone").toString() + "\n";
        }
        if ((agents.get(selectedItemPosition).get("email").toString().length() > 0)
                && (!agents.get(selectedItemPosition).get("email").equals("null"))) {
            descr = descr + getString(R.string.email) + " " + agents.get(selectedItemPosition).get("email").toString() + "\n";
        }
        ((TextView) getView().findViewById(R.id.tvAgencyDescription)).setText(descr);
    }

    /**
     * link must be called before execution, since onPreExecute and onPostExecute use both the
     * activity and the fragment.
     */
    class AgencyTownSelected extends AsyncTask<String, Void, Void> {

        Activity_BronInfo activity;
        Fragment_AgentSelect fragment;

        void link(Activity_BronInfo activity, Fragment_AgentSelect fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        /**
         * Shows a non-cancelable progress dialog held in the activity so the user cannot change
         * the choice while the town loads.
         */
        protected void onPreExecute() {
            activity.dialogProgress = new ProgressDialog(activity);
            activity.dialogProgress.setMessage(activity.getString(R.string.wait));
            activity.dialogProgress.setIndeterminate(true);
            activity.dialogProgress.setCancelable(false);
            activity.dialogProgress.show();
            super.onPreExecute();
        }

        /**
         * Any failure is ignored, so onPostExecute still runs and rebuilds from whatever
         * Samo_Data.agents then holds.
         */
        protected Void doInBackground(String... params) {
            try {
                Samo_Request.agentInTownList(params[0]);
            } catch (Exception e) {
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            activity.dialogProgress.dismiss();
            fragment.metrostations.clear();

            if ((Samo_Data.agents.getArrayListByKey("metrostation") != null) &&
                    (Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation") != null)) {
                fragment.metrostations.addAll(Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation"));
                fragment.getView().findViewById(R.id.trAgentMetro).setVisibility(View.VISIBLE);

                // The metro spinner has no adapter when init hid the row for two or fewer
                // stations, so one is created and attached here.
                if (fragment.spMetro.getAdapter() == null) {
                    fragment.adapAgentMetro = new ArrayAdapter<>(activity, R.layout.item_simple_spinner
                            , android.R.id.text1, fragment.metrostations);
                    fragment.adapAgentMetro.setDropDownViewResource(R.layout.item_simple_spinner);
                    ((Spinner) fragment.getView().findViewById(R.id.spAgentMetro)).setAdapter(fragment.adapAgentMetro);
                }
                // A new town starts at the first station.
                Samo_Data.selectedMetro = 0;
                fragment.adapAgentMetro.notifyDataSetChanged();
                fragment.spMetro.setSelection(0);
            } else {
                fragment.getView().findViewById(R.id.trAgentMetro).setVisibility(View.GONE);
            }

            fragment.agents.clear();
            // Loads agents with a null station, whatever station is shown.
            fragment.agents.addAll(Samo_Data.getAgentsByMetro(null));
            fragment.agentNames.clear();

            if (agents != null) {
                fragment.agentNames.addAll(Samo_Data.getArrayList(agents, "name"));
            }
            fragment.agentAdap.notifyDataSetChanged();
            fragment.setAgent(0);
            super.onPostExecute(result);
        }
    }

    /**
     * Draws agent rows from the maps in items while the base ArrayAdapter counts positions from
     * the names list, so the two must stay the same length.
     */
    class AgentAdapter extends ArrayAdapter<String> {

        ArrayList<Map<String, Object>> items;
        private LayoutInflater lInflater;

        public AgentAdapter(Context context, int resource, ArrayList<String> names,
                            ArrayList<Map<String, Object>> objects) {
            super(context, resource, names);
            items = objects;
            lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = lInflater.inflate(R.layout.item_spinner_dropdown, null);
            }

            ((TextView) row.findViewById(android.R.id.text1)).setText(items.get(position).get("name").toString());
            ((TextView) row.findViewById(android.R.id.text2)).setText(items.get(position).get("address").toString());

            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = lInflater.inflate(R.layout.item_simple_spinner, null);
            }

            ((TextView) row.findViewById(android.R.id.text1)).setText(items.get(position).get("name").toString());

            return row;
        }
    }
}
