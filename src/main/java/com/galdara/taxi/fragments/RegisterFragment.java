/*
 * Registers the user: the phone number and region entered here are sent with a device identifier,
 * and on success the user info is updated and either the order list or a confirmation screen
 * follows. onCreateView wires the clicks, starts loading regions into the spinner and prefills the
 * number from the SIM when the phone reports one. The register button stays disabled until a
 * non-empty region list arrives. A text watcher reformats the number as it is typed and clears
 * mWithoutConfirmation, so only an untouched SIM number skips confirmation. register checks the
 * number and name before the network call and hides its button while the call runs.
 */
package com.galdara.taxi.fragments;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.CustomSpinnerAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.common.utils.Helper;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;

import java.util.ArrayList;
import java.util.List;

public class RegisterFragment extends BaseFragment {

    private Spinner spinnerTown;
    private CustomSpinnerAdapter adapter;
    /**
     * Backs the spinner adapter directly; getRegionList refills this same list and notifies the
     * adapter, so the field must keep pointing at the list the adapter was given.
     */
    private List<ApiStructures.Region> data = new ArrayList<>();
    private EditText textName;
    private EditText mNumberTV;
    /**
     * True only while the field shows the number read from the SIM; any edit sets it back to
     * false. It is sent with the registration request and decides which screen follows success.
     */
    private boolean mWithoutConfirmation;
    private View regBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        textName = (EditText) rootView.findViewById(R.id.text_name);
        mNumberTV = (EditText) rootView.findViewById(R.id.text_number);
        regBtn = rootView.findViewById(R.id.button_register);
        // All three buttons go to this fragment's onClick, which tells them apart by view id.
        regBtn.setOnClickListener(this);
        rootView.findViewById(R.id.button_del_number).setOnClickListener(this);
        rootView.findViewById(R.id.button_del_name).setOnClickListener(this);

        spinnerTown = (Spinner) rootView.findViewById(R.id.text_city);
        adapter = new CustomSpinnerAdapter(getActivity(), data);
        spinnerTown.setAdapter(adapter);
        spinnerTown.setSelection(0);

        getRegionList();
        setStartRegisterInfo();
        // Enabled only by getRegionList after a successful, non-empty reply, so the spinner holds
        // a region before register can be pressed.
        regBtn.setEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(Flavour.getBuildType().equals(Flavour.Type.BLACK) ? getString(R.string.app_name) : null);
    }

    private void setStartRegisterInfo() {
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // May come back null or empty when the SIM does not report a number; the else branch then
        // leaves the field empty with the cursor in it.
        String phoneNumber = tMgr.getLine1Number();

        if (Helper.isNotNullOrEmpty(phoneNumber)) {
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }

            // The text is set before the watcher is attached, so this prefill never reaches
            // afterTextChanged and mWithoutConfirmation stays true.
            mNumberTV.setText(FormatStringAsPhoneNumber(phoneNumber));
            mWithoutConfirmation = true;
            mNumberTV.addTextChangedListener(new CustomTextWatcher());
        } else {
            mNumberTV.requestFocus();
            mNumberTV.setSelection(mNumberTV.getText().length());
            mNumberTV.addTextChangedListener(new CustomTextWatcher());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_del_number:
                mNumberTV.setText("");
                break;
            case R.id.button_del_name:
                textName.setText("");
                break;
            case R.id.button_register:
                register();
                break;
            default:break;
        }
    }

    private void register() {
        // Removes the formatting the watcher adds: "+7(912) 345-67-89" becomes "+79123456789", 12
        // characters.
        String number = mNumberTV.getText().toString().trim();
        number = number.replace(" ", "");
        number = number.replace("(", "");
        number = number.replace(")", "");
        number = number.replace("-", "");
        // Two shapes pass: "+380" plus nine more characters (13 in all) or "+7" plus ten more (12
        // in all).
        boolean isUkrainianPhone = number.startsWith("+380") & number.length() == 13;
        boolean isRussianPhone = number.startsWith("+7") & number.length() == 12;
        boolean isValidPhone = isUkrainianPhone | isRussianPhone;
        if (!isValidPhone) {
            Toast.makeText(getActivity(), "Проверьте формат телефона", Toast.LENGTH_SHORT).show();
            requestFocus(mNumberTV);
            return;
        }
        // The name must be 1 to 20 characters, drawn from Latin and Cyrillic letters, digits,
        // whitespace and a few punctuation marks.
        boolean isValidName = textName.getText().toString()
                .matches("^[a-zA-Zа-яёА-ЯЁ0-9-_,\\s\\.]{1,20}$");
        if (!isValidName) {
            Toast.makeText(getActivity(), getString(R.string.input_fields), Toast.LENGTH_SHORT).show();
            requestFocus(textName);
            return;
        }

        String deviceToken;
        final TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony device id becomes the token; when the phone returns none, the Wi-Fi MAC
        // address is used instead.
        if (telephonyManager.getDeviceId() != null) {
            deviceToken = telephonyManager.getDeviceId();
        } else {
            WifiManager wifiMan = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            deviceToken = wifiInf.getMacAddress();
        }

        // Hiding the button stops a second press while the request runs; complete() shows it
        // again.
        getView().findViewById(R.id.button_register).setVisibility(View.GONE);

        final String finalDeviceToken = deviceToken;
        final String phoneNumber = number;
        // Read now, so the region saved on success is the one selected when the button was
        // pressed.
        final ApiStructures.Region selectedItem = (ApiStructures.Region) spinnerTown.getSelectedItem();
        dispatchCommand(new NetworkCommands.RegisterDeviceApi(new Request.ClientRegDeviceRequest(number, finalDeviceToken, mWithoutConfirmation)), new CallbackStub<Response>() {
            @Override
            public void onSuccess(final Response resp) {
                if (resp.isSuccess()) {
                    mUserInfo.update(phoneNumber, finalDeviceToken, textName.getText().toString(),
                            selectedItem);
                    mUserInfo.setProvider(selectedItem.Provider);
                    // A SIM number that was never edited is saved at once and leads straight to
                    // the order list; a typed number goes to the confirmation screen first.
                    if (mWithoutConfirmation) {
                        mUserInfo.saveRegisterInfo();
                        // The back stack is cleared before the order list is pushed, so the
                        // registration screen is not left beneath it.
                        getMainActivity().clearBackStack();
                        getMainActivity().pushFragment(new CentralListOrdersFragment(), false);
                    } else {
                        getMainActivity().pushFragment(new ConfirmRegisterFragment());
                    }
                } else {
                    showMessage(resp.getReason());
                }

            }

            @Override
            public void complete() {
                super.complete();
                // complete() can run after the view is destroyed, hence the null check before the
                // button is shown again.
                if (getView() != null) {
                    getView().findViewById(R.id.button_register).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void getRegionList() {
        dispatchCommand(new NetworkCommands.RegionsQueryApi(), new CallbackStub<Response.RegionsQueryResponse>() {
            @Override
            public void onSuccess(Response.RegionsQueryResponse resp) {
                // Regions are replaced here, only on a successful, non-empty reply, so a view
                // created again does not list them twice.
                if (resp.isSuccess() && (resp.getListRegions().size() > 0)) {
                    data.clear();
                    data.addAll(resp.getListRegions());
                    adapter.notifyDataSetChanged();
                    regBtn.setEnabled(true);
                }
            }

            @Override
            public void onError(Throwable error, boolean isNetworkError) {
                super.onError(error, isNetworkError);
                // On failure the register button stays disabled, since only onSuccess enables it.
                Toast.makeText(getActivity(), "Не удалось загрузить города", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestFocus(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Formats a partly or fully typed number with a one-digit country code. After stripping
     * spaces, parentheses and dashes and adding "+", it formats only at lengths 2, 5, 8, 10 and
     * 12; for example "+79123456789" becomes "+7(912) 345-67-89", and "+7912345" becomes "+7(912)
     * 345-".
     */
    public String FormatStringAsPhoneNumber(String PhoneNumber) {
        String s = PhoneNumber;
        s = s.replace(" ", "");
        s = s.replace("(", "");
        s = s.replace(")", "");
        s = s.replace("-", "");

        String tmp = s;
        if (!tmp.startsWith("+")) {
            tmp = "+" + tmp;
        }

        switch (tmp.length()) {
            case 2:
                s = String.format("%s ", tmp.substring(0, 2));
                break;
            case 5:
                s = String.format("%s(%s)", tmp.substring(0, 2),
                        tmp.substring(2, 5));
                break;
            case 8:
                s = String.format("%s(%s) %s-", tmp.substring(0, 2),
                        tmp.substring(2, 5), tmp.substring(5, 8));
                break;
            case 10:
                s = String.format("%s(%s) %s-%s-", tmp.substring(0, 2),
                        tmp.substring(2, 5), tmp.substring(5, 8),
                        tmp.substring(8, 10));
                break;
            case 12:
                s = String.format("%s(%s) %s-%s-%s", tmp.substring(0, 2),
                        tmp.substring(2, 5), tmp.substring(5, 8),
                        tmp.substring(8, 10), tmp.substring(10, 12));
                break;

            default:
                // Any other length, such as a 13-character "+380..." number, comes back exactly as
                // passed in, with its original spacing.
                return PhoneNumber;
        }

        return s;
    }

    private class CustomTextWatcher implements TextWatcher {
        int before;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Stored so afterTextChanged can compare the length before this edit with the length
            // of the reformatted text.
            before = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change to the field, typed or deleted, means the number must be confirmed.
            mWithoutConfirmation = false;
            // Detached while the text is replaced, since setText would otherwise call this watcher
            // again.
            mNumberTV.removeTextChangedListener(this);

            String formatted = FormatStringAsPhoneNumber(s.toString());

            // Специально для удаления знака
            if (before == formatted.length() && before > 0) {
                // Trace: "+7(912) 345-" (12 characters) with the dash deleted strips to
                // "+7912345", which formats back to the same 12 characters; cutting the last
                // character gives "+7(912) 345", so the deletion takes effect.
                mNumberTV.setText(formatted.substring(0, before - 1));
            } else {
                mNumberTV.setText(formatted);
            }

            // Puts the cursor at the end, because setText otherwise moves it to the start of the
            // new text.
            mNumberTV.setSelection(mNumberTV.getText().length());

            mNumberTV.addTextChangedListener(this);
        }
    }

}
