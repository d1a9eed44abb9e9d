/*
 * Dialog for editing one SIM's display name and color. onCreateView reads the key, name and color
 * resource from its arguments, connects the OK and Cancel buttons and eight color swatches to the
 * shared onClick, and marks the swatch whose background matches the current color. Tapping a color
 * updates simColor and moves the check mark. OK stores "name:colorResId" under the SIM key in the
 * default shared preferences, and Cancel closes without saving.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import dualsimselector.android.era19.com.dualsimselector.R;

import java.util.ArrayList;

public final class SimInfoDialogFragment extends android.app.DialogFragment implements View.OnClickListener
{
	private String simNumber;
	private String simName;
	/**
	 * Holds a color resource id, not a color value; selectCurrentColor resolves it before
	 * comparing.
	 */
	private int simColor;

	private EditText nameEdit;
	/**
	 * Order matters because onClick picks swatches by index: positions 0-7 must stay blue, red,
	 * green, vilate, black, deep blue, deep green and deep purple.
	 */
	private ArrayList<ImageView> colorViews;

	private SharedPreferences prefs;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		// Key passed in by SimInfoClickListener; OK writes the result under this key.
		simNumber = bundle.getString("SIM_NUMBER_BUNDLE_ARG_KEY");
		simName = bundle.getString("SIM_NAME_BUNDLE_ARG_KEY");
		simColor = bundle.getInt("SIM_COLOR_BUNDLE_ARG_KEY");
		Log.d("era19.com.dual", String.valueOf(simColor));

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		getDialog().setTitle(getString(R.string.pref_sim_name_setting_category));

		View view = inflater.inflate(R.layout.sim_info_dialog_settings_layout, null);

		nameEdit = (EditText)view.findViewById(R.id.simInfoDialogNameEdit);
		nameEdit.setText(simName);

		colorViews = new ArrayList<>();

		view.findViewById(R.id.simInfoDialogOkBtn).setOnClickListener(this);
		view.findViewById(R.id.simInfoDialogCancelBtn).setOnClickListener(this);
		ImageView blue = (ImageView)view.findViewById(R.id.simInfoDialogBlueBtn);
		ImageView red = (ImageView)view.findViewById(R.id.simInfoDialogRedBtn);
		ImageView green = (ImageView)view.findViewById(R.id.simInfoDialogGreenBtn);
		ImageView vilate = (ImageView)view.findViewById(R.id.simInfoDialogVilateBtn);
		ImageView black = (ImageView)view.findViewById(R.id.simInfoDialogBlackBtn);
		ImageView deepBlue = (ImageView)view.findViewById(R.id.simInfoDialogDeepBlueBtn);
		ImageView deepGreen = (ImageView)view.findViewById(R.id.simInfoDialogDeepGreenBtn);
		ImageView deepPurple = (ImageView)view.findViewById(R.id.simInfoDialogDeepPurpleBtn);

		colorViews.add(blue);
		colorViews.add(red);
		colorViews.add(green);
		colorViews.add(vilate);
		colorViews.add(black);
		colorViews.add(deepBlue);
		colorViews.add(deepGreen);
		colorViews.add(deepPurple);

		// Every swatch, like both buttons, goes to this fragment's onClick.
		for (ImageView iv : colorViews) {
			iv.setOnClickListener(this);
		}

		selectCurrentColor();
		return view;
	}


	@Override
	public final void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.simInfoDialogBlueBtn:
				simColor = R.color.sim_color_blue;
				highlightColorView(colorViews.get(0));
				break;
			case R.id.simInfoDialogRedBtn:
				simColor = R.color.sim_color_red;
				highlightColorView(colorViews.get(1));
				break;
			case R.id.simInfoDialogGreenBtn:
				simColor = R.color.sim_color_green;
				highlightColorView(colorViews.get(2));
				break;
			case R.id.simInfoDialogVilateBtn:
				simColor = R.color.sim_color_vilate;
				highlightColorView(colorViews.get(3));
				break;
			case R.id.simInfoDialogBlackBtn:
				simColor = R.color.sim_color_black;
				highlightColorView(colorViews.get(4));
				break;
			case R.id.simInfoDialogDeepGreenBtn:
				simColor = R.color.sim_color_deep_green;
				highlightColorView(colorViews.get(6));
				break;
			case R.id.simInfoDialogDeepPurpleBtn:
				simColor = R.color.sim_color_deep_purple;
				highlightColorView(colorViews.get(7));
				break;

			case R.id.simInfoDialogDeepBlueBtn:
				simColor = R.color.sim_color_deep_blue;
				highlightColorView(colorViews.get(5));
				break;



			case R.id.simInfoDialogCancelBtn:
				dismiss();
				break;
			case R.id.simInfoDialogOkBtn:
				SharedPreferences.Editor editor = prefs.edit();
				// Colons are removed because the stored value uses ":" to separate the name from
				// the color; for example, a typed "Home:Work" is saved as "HomeWork:" followed by
				// the color id.
				simName = nameEdit.getText().toString().replace(":","");
				String resultData = simName + ":" + String.valueOf(simColor);
				Log.d("era19.com.dual", resultData);
				editor.putString(simNumber, resultData);
				// commit writes synchronously before the dialog is dismissed.
				editor.commit();
				dismiss();
				break;
		}


		// Logged after every click, including after dismiss.
		Log.d("era19.com.dual", String.valueOf(simColor));
	}


	private void highlightColorView(ImageView v)
	{
		// All swatches are cleared first, so at most one shows the check mark.
		for (ImageView iv : colorViews) {
			iv.setImageResource(android.R.color.transparent);
		}

		v.setImageResource(R.drawable.color_checked);
	}


	private void selectCurrentColor()
	{
		// Both the resource and each swatch background must be ColorDrawables, or the casts throw;
		// the first swatch whose color matches gets the check mark, and none is marked if nothing
		// matches.
		int selectedColor = ((ColorDrawable)ContextCompat.getDrawable(getActivity(), simColor)).getColor();
		for (ImageView iv : colorViews) {
			ColorDrawable color = (ColorDrawable)iv.getBackground();
			int ivColor = color.getColor();
			if (ivColor == selectedColor) {
				iv.setImageResource(R.drawable.color_checked);
				break;
			}
		}
	}
}
