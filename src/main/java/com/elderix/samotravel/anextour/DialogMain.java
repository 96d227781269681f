/*
 * Shows the search filter dialog for nights or price, chosen by the "id" argument. For nights,
 * incoming search gets a single NumberPicker from 1 to 29. Otherwise a RangeSeekBar from 1 to 29
 * is used, paired with two EditTexts that stay in sync both ways. For price, a RangeSeekBar counts
 * in units of Samo_Data.price_step, and the text fields show amounts converted by the exchange
 * rate. Nothing is written to Samo_Data until onDismiss, which stores the choice and then calls
 * Fragment_Filter.setFilter unless id is DIALOG_STATETO.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class DialogMain extends DialogFragment {

	private static final String TAG = "DialogMain";
	private int id;

	NumberPicker npAdult, npChild, npNightFrom, npNightTo;
	EditText etminValue, etmaxValue;
	RangeSeekBar<Integer> seekBarNights;
	RangeSeekBar<Integer> seekBarPrice;
	RelativeLayout llFreightFilter;
	RelativeLayout llNonStopSale;

	/**
	 * Shared by the OK buttons. Dismissing runs onDismiss, which is where the values are saved.
	 */
	View.OnClickListener onClickDismissDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		id = getArguments().getInt("id");
		View view = null;
		
		switch (id) {
		
		case Fragment_Filter.DIALOG_NIGHTS : // количество ночей
			
			if (Samo_Data.isIncoming) {
				// из вне страны количество ночей - простой numberPicker
				view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.numberpicker, null);
				npNightFrom = (NumberPicker) view.findViewById(R.id.numberPicker);
				npNightFrom.setMinValue(1);
				npNightFrom.setMaxValue(29);
				npNightFrom.setValue(Samo_Data.nights_from);
				// Blocking descendant focus keeps the picker's inner text field from taking focus,
				// so the value changes only by scrolling.
				npNightFrom.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

				
				
			} else {
	
				// количество ночей бегунок в пределах 1-29
				view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.rangeseekbar, null);
	
				// создание сибара
				seekBarNights = new RangeSeekBar<Integer>(1, 29, getActivity());
				seekBarNights.setId(321);
				
				seekBarNights.setSelectedMinValue(Samo_Data.nights_from);
				seekBarNights.setSelectedMaxValue(Samo_Data.nights_to);
	
				// дополнительные EditText
				etminValue = (EditText) view.findViewById(R.id.etSBMinValue);
				etmaxValue = (EditText) view.findViewById(R.id.etSBMaxValue);
				// The fields start from the bar's selection, which was just set from nights_from
				// and nights_to.
				etminValue.setText(String.valueOf(seekBarNights.getSelectedMinValue()));
				etmaxValue.setText(String.valueOf(seekBarNights.getSelectedMaxValue()));
				
				// нажатие на ОК
				Button btnOk = (Button) view.findViewById(R.id.btnDialogOk);
				btnOk.setOnClickListener(onClickDismissDialog);
				
				// события на введенные данные
				View.OnKeyListener onKeyListen = new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						Log.d("DialogMain", "key " + keyCode);
						// Only the Enter key-down event is consumed, by returning true. Every
						// other key returns false, so typing works as usual.
						if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER)) {
							switch (v.getId()) {
							// изменение объекта по нажатию Enter
							// A cleared field or a non-number leaves the bar as it was.
							case R.id.etSBMinValue:
								try { seekBarNights.setSelectedMinValue(Integer.parseInt(etminValue.getText().toString())); } catch (NumberFormatException e) {}
								break;
							case R.id.etSBMaxValue:
								try { seekBarNights.setSelectedMaxValue(Integer.parseInt(etmaxValue.getText().toString())); } catch (NumberFormatException e) {}
								break;
							default: break;
							};
							return true;
						}
						return false;
					}
				};
				
				etminValue.setOnKeyListener(onKeyListen);
				etmaxValue.setOnKeyListener(onKeyListen);
				
				// установка параметров для сибара
				seekBarNights.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
					
					@Override
					public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
						// Keeps the fields in step with the bar while it is dragged. The opposite
						// direction, from field to bar, happens only on Enter.
						etminValue.setText(String.valueOf(minValue));
						etmaxValue.setText(String.valueOf(maxValue));
					}
					
				});
	
				
				// The bar is built in code, so it is added to the llPrice container of the
				// inflated layout.
				LinearLayout parentSeekBar = (LinearLayout) view.findViewById(R.id.llPrice);
				parentSeekBar.addView(seekBarNights);
	
			}

			break;
			
		case Fragment_Filter.DIALOG_PRICE : // цена
			
			view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.rangeseekbar, null);
			
			int step = Samo_Data.price_step; 
			float exchange_step = Samo_Data.getExchange_rates();
			// The bar counts steps, not amounts, with integer division. With a step of 100, bounds
			// of 0 and 50000 give a bar from 0 to 500, and a price_min of 12345 selects 123.
			seekBarPrice = new RangeSeekBar<Integer>(Samo_Data.price_abs_min/step, Samo_Data.price_abs_max/step, getActivity());
			seekBarPrice.setId(123);
			
			seekBarPrice.setSelectedMinValue(Samo_Data.price_min/step);
			seekBarPrice.setSelectedMaxValue(Samo_Data.price_max/step);
			
			etminValue = (EditText) view.findViewById(R.id.etSBMinValue);
			etmaxValue = (EditText) view.findViewById(R.id.etSBMaxValue);
			
			// Shown text is steps times step divided by the rate, truncated. For example, 120
			// steps with a step of 100 and a rate of 2.0 shows 6000.
			etminValue.setText(String.valueOf((int)(seekBarPrice.getSelectedMinValue()*step/exchange_step)));
			etmaxValue.setText(String.valueOf((int)(seekBarPrice.getSelectedMaxValue()*step/exchange_step)));
			
			Button btnOk = (Button) view.findViewById(R.id.btnDialogOk);
			btnOk.setOnClickListener(onClickDismissDialog);
			
			View.OnKeyListener onKeyListen = new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.d("DialogMain", "key " + keyCode);
					if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER)) {
						switch (v.getId()) {
						// изменение объекта по нажатию Enter
						case R.id.etSBMinValue:
							// The typed amount is converted back to bar steps, the inverse of the
							// shown text; a cleared field or a non-number leaves the bar as it was.
							try { seekBarPrice.setSelectedMinValue((int) (Integer.parseInt(etminValue.getText().toString())*exchange_step/step)); } catch (NumberFormatException e) {}
							break;
						case R.id.etSBMaxValue:
							// Typing 6000 with a rate of 2.0 and a step of 100 gives 6000*2.0/100,
							// which is 120 steps.
							try { seekBarPrice.setSelectedMaxValue((int) (Integer.parseInt(etmaxValue.getText().toString())*exchange_step/step)); } catch (NumberFormatException e) {}
							break;
						default: break;
						};
						return true;
					}
					return false;
				}
			};
			
			etminValue.setOnKeyListener(onKeyListen);
			etmaxValue.setOnKeyListener(onKeyListen);
			
			seekBarPrice.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
				
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
					// Unlike the initial text and the Enter handler, which use the rate captured
					// when the dialog was built, this listener rereads the rate on each change.
					float exchange_step = Samo_Data.getExchange_rates();
					etminValue.setText(String.valueOf((int)(minValue*step/exchange_step)));
					etmaxValue.setText(String.valueOf((int)(maxValue*step/exchange_step)));
				}
				
			});
			
			LinearLayout parent = (LinearLayout) view.findViewById(R.id.llPrice);
			parent.addView(seekBarPrice);

			

			break;
			
		default :
			break;
			
		}
		
		// In incoming mode the title is indexed by Fragment_Filter.clickPosition. Otherwise it is
		// indexed by the dialog id.
		if (Samo_Data.isIncoming) 
			((TextView) view.findViewById(R.id.tvDialogTitle)).setText(Fragment_Filter.adapterFilter.names[Fragment_Filter.clickPosition]);
		else
			((TextView) view.findViewById(R.id.tvDialogTitle)).setText(Fragment_Filter.adapterFilter.names[id]);
		
		((Button) view.findViewById(R.id.btnDialogOk)).setOnClickListener(onClickDismissDialog);

			
		CustomDialog dlg = new CustomDialog(getActivity());
		dlg.show();
		dlg.setContentView(view);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);

		return dlg;
	}

	/**
	 * Saves the selection when the dialog closes, whether through OK, Back or a tap outside.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		switch (id) {
		
		case Fragment_Filter.DIALOG_NIGHTS : // количество ночей

			if (Samo_Data.isIncoming) {
				// In incoming mode only nights_from is stored, and nights_to keeps its previous
				// value.
				Samo_Data.nights_from = npNightFrom.getValue();
			} else {
		    	try {
		    		Samo_Data.nights_from = seekBarNights.getSelectedMinValue();
					Samo_Data.nights_to = seekBarNights.getSelectedMaxValue();
		    	}
		    	catch (Exception e){
		    		Samo_Data.nights_to = npNightTo.getValue();
		    		Samo_Data.nights_from = npNightFrom.getValue();
		    	}
			}
			
			break;
			
		case Fragment_Filter.DIALOG_PRICE : // цена
			
			// Multiplying back by the step rounds stored prices down to whole steps. An unchanged
			// price_min of 12345 with a step of 100 is saved as 12300.
			Samo_Data.price_min = seekBarPrice.getSelectedMinValue()*Samo_Data.price_step; 
			Samo_Data.price_max = seekBarPrice.getSelectedMaxValue()*Samo_Data.price_step; 

			break;
			
		default :
			break;
		}

		// The filter is reapplied after every dismissal except for DIALOG_STATETO.
		if (id != Fragment_Filter.DIALOG_STATETO) Fragment_Filter.setFilter();
	}
		
}
