/*
 * Lists the agents whose formatted strings arrive in the "agents" argument, looking each one up in
 * Samo_Data.agents. Clicking a row rebuilds that agent's string and passes it to the attached
 * activity, which must implement onItemClickListener.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Map;

public class Fragment_AgentList extends ListFragment {
	public SimpleAdapter adapter;
	ArrayList<String> agents;
	ArrayList<Map<String, Object>> agentList;
	View contentView;
	/**
	 * Static and set on every attach, so it points to the activity that attached last.
	 */
	static onItemClickListener listener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getAgents();
		setListAdapter(adapter);
	}

	public void getAgents() {
		if (agentList == null)
			agentList = new ArrayList<Map<String, Object>>();
		if (agents == null)
			agents = new ArrayList<String>();
		// Cleared first, so calling getAgents again does not duplicate rows.
		agentList.clear();
		agents.clear();
		agents.addAll(getArguments().getStringArrayList("agents"));
		// Match each given agent string against the known agents' info
		for (int i = 0; i < agents.size(); i++) {
			for (int j = 0; j < Samo_Data.agents.size(); j++) {
				// The match key is name + " " + address + " \n" + phone + " \n" + email. Only the
				// first matching agent is added; strings that match no agent are dropped, so list
				// positions follow agentList, not the argument order.
				if (agents
						.get(i)
						.equals(Samo_Data.agents.get(j).get("name")
								+ " "
								+ Samo_Data.agents.get(j).get("address")
								+ " \n"
								+ Samo_Data.agents.get(j).get("phone")
								+ " \n"
								+ Samo_Data.agents.get(j).get("email"))) {
					agentList.add(Samo_Data.agents.get(j));
					break;
				}
			}
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rebuilds the same string that was used for matching, so the listener receives the
		// original argument text.
		String info = agentList.get(position).get("name") + " "
				+ agentList.get(position).get("address") + " \n"
				+ agentList.get(position).get("phone") + " \n"
				+ agentList.get(position).get("email");
		listener.itemClick(info);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (onItemClickListener) activity;
	}

	public interface onItemClickListener {
		public void itemClick(String message);
	}
}
