package com.alnorex.ezmeetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The keypad tab: digits, * and # type the call target, the delete button takes back one
 * character, and the call button asks the service to call the target.
 */
public class AVerKeypadActivity extends Fragment {

	private static AVerKeypadActivity keypad = null;
	private static final int[] KEYS = { R.id.Dialpad0, R.id.Dialpad1, R.id.Dialpad2, R.id.Dialpad3,
			R.id.Dialpad4, R.id.Dialpad5, R.id.Dialpad6, R.id.Dialpad7, R.id.Dialpad8, R.id.Dialpad9,
			R.id.Dialpads, R.id.Dialpadp };
	private static final String SYMBOLS = "0123456789*#";
	private static String shownAccount = "";
	private static String shownTarget = "";

	private EditText target;
	private TextView account;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.aver_keypad_layout, container, false);
		target = (EditText) root.findViewById(R.id.EditText_target);
		account = (TextView) root.findViewById(R.id.TextView_SipAccount);
		for (int i = 0; i < KEYS.length; i++) {
			final char symbol = SYMBOLS.charAt(i);
			root.findViewById(KEYS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					target.append(String.valueOf(symbol));
				}
			});
		}
		root.findViewById(R.id.Button_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int length = target.getText().length();
				if (length > 0) {
					target.getText().delete(length - 1, length);
				}
			}
		});
		root.findViewById(R.id.Button_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String to = target.getText().toString().trim();
				IAmsipService service = AmsipService.getService();
				if (to.length() > 0 && service != null) {
					service.initiateOutgoingCall(to);
				}
			}
		});
		keypad = this;
		show();
		return root;
	}

	@Override
	public void onDestroyView() {
		if (keypad == this) {
			keypad = null;
		}
		super.onDestroyView();
	}

	/**
	 * Keeps the signed-in account's name and the call target, and shows them on the keypad that
	 * is shown, or on the next one that opens; the account line is empty while nobody is signed in.
	 */
	public static void setEditText(String accountName, String callTarget, boolean signedIn) {
		if (signedIn) {
			shownAccount = accountName;
		}
		shownTarget = callTarget;
		if (keypad != null) {
			keypad.show();
		}
	}

	private void show() {
		account.setText("-1".equals(AVerAccountList.SiginAccountRowID) ? "" : shownAccount);
		target.setText(shownTarget);
	}
}
