/*
 * Shows and edits the current client's profile. Once the view exists, the fragment binds its
 * views, shows a progress indicator and requests the client record for the phone in mUserInfo. The
 * success callback keeps that record in info and copies its fields into the views. The birthday
 * picker writes the chosen Date into the birthday view's tag, and save copies the name, that tag
 * and the SMS switch back into the same record, sends it, and leaves the screen once the request
 * completes. Clearing wipes the stored user data and relaunches the app.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.ProgressIndicatorManager;
import com.galdara.taxi.common.utils.TextUtil;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ClientInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingsFragment extends BaseDownloadToDBFragment {

    @Bind(R.id.set_name)
    TextView name;
    @Bind(R.id.set_bday)
    TextView bday;
    @Bind(R.id.set_orders_count_s)
    TextView orders_s;
    @Bind(R.id.set_orders_count_r)
    TextView orders_c;
    @Bind(R.id.set_ad_sms)
    Switch sms;
    @Bind(R.id.set_last_address)
    TextView lastAddres;
    @Bind(R.id.set_ncash_num)
    TextView ncard_num;
    @Bind(R.id.set_ncash_pass)
    TextView ncard_pass;
    @Bind(R.id.set_cash_num)
    TextView card_num;
    @Bind(R.id.set_cash_pass)
    TextView card_pass;
    /**
     * Server record loaded in onViewCreated; it is null until that load succeeds, and onSaveBtn
     * reuses it as the object to send.
     */
    private ClientInfo info;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.title_action_bar;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before the request below, because its callback writes into the bound
        // views.
        ButterKnife.bind(this, view);
        initActionBar();
        // The key "user_info" pairs this indicator with the hideProgressDialog call in complete;
        // onSaveBtn uses the same key.
        ProgressIndicatorManager.getInstance().showProgressIndicator(getMainActivity(), "user_info", "Wait");
        dispatchCommand(new NetworkCommands.ClientInfoApi(mUserInfo, new Request.ClientInfoQueryRequest(mUserInfo.getPhone())), new CallbackStub<Response.ClientInfoQueryResponse>() {
            @Override
            public void onSuccess(Response.ClientInfoQueryResponse clientInfoQueryResponse) {
                super.onSuccess(clientInfoQueryResponse);
                info = clientInfoQueryResponse.Response.ClientInfo;

                // Fields that come back null are skipped by setText, so those views keep the text
                // from the layout.
                setText(name, info.Name);
                orders_s.setText("Всего- " + info.OrdersCnt);
                orders_c.setText("Закрыто-" + info.CancelledOrdersCnt);
                // The switch is checked when NoSMS is true, and onSaveBtn reads it back into
                // NoSMS.
                sms.setChecked(info.NoSMS);
                setText(ncard_num, info.NonCashCardNum);
                setText(ncard_pass, info.NonCashPartnerName);
                setText(card_num, info.LoyalCardNum);
                setText(card_pass, "Баланс " + info.LoyalBalance);
                // Missing parts are skipped, so a missing town, street or house leaves no "null" in
                // the joined text.
                lastAddres.setText(TextUtil.concat(
                        TextUtil.concat(info.StandardTownName, info.StandardStreetName), info.StandardHouse));

                // Without a birthdate the tag stays unset, so a later save sends a null birthdate
                // unless a date is picked first.
                if (info.Birthdate != null) {
                    // For 5 March 1990 this shows "1990.03.05"; the tag keeps the Date itself, so
                    // saving does not have to parse the text.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd");
                    bday.setText(fmt.format(info.Birthdate));
                    bday.setTag(info.Birthdate);
                }
            }

            @Override
            public void onError(Throwable error, boolean isNetworkError) {
                super.onError(error, isNetworkError);
            }

            @Override
            public void complete() {
                super.complete();
                ProgressIndicatorManager.getInstance().hideProgressDialog("user_info");
            }
        });
    }

    /**
     * Leaves the view as it is when t is null, instead of showing the word null.
     */
    public void setText(TextView tv, String t) {
        if (t != null) {
            tv.setText(t);
        }
    }

    @OnClick(R.id.set_bday)
    void onBdayClick() {
        // The picker opens on today's date, not on the stored birthday.
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        // monthOfYear is zero-based like Calendar.MONTH, so picking 5 March 1990
                        // passes 2 and gives back a Date in March; the current time of day is
                        // kept.
                        c.set(year, monthOfYear, dayOfMonth);
                        bday.setTag(c.getTime());
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd");
                        bday.setText(fmt.format(c.getTime()));
                    }
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    @OnClick(R.id.set_clean)
    void onClearClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setTitle("Сбросить регистрацию?");
        builder.setMessage("Вы уверены что хотите сбросить регистрацию Вашего телефона?");
        builder.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both the stored preferences and the in-memory user info are cleared before the
                // app's launch activity is started again.
                getMainActivity().getSharedHelper().clearAll();
                mUserInfo.clearAll();
                Intent intent = getMainActivity().getPackageManager()
                        .getLaunchIntentForPackage(getMainActivity().getPackageName());
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above the launch activity when
                // it is already in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @OnClick(R.id.set_save)
    void onSaveBtn() {
        // info is set only in the load success callback; until that load succeeds there is no
        // record to send back, so save does nothing.
        if (info == null) return;
        ProgressIndicatorManager.getInstance().showProgressIndicator(getMainActivity(), "user_info", "Wait");
        // Only the name, birthday and SMS flag come from the views; every other field is sent as
        // it was loaded.
        info.Name = name.getText().toString();
        // The tag only ever holds a Date set by this class, or null when no date was loaded or
        // picked.
        info.Birthdate = ((Date)bday.getTag());
        info.NoSMS = sms.isChecked();
        Request.ClientInfoSetRequest request = new Request.ClientInfoSetRequest(info);
        dispatchCommand(new NetworkCommands.ClientInfoSetApi(mUserInfo, request), new CallbackStub<Response.ClientInfoSetResponse>() {
            @Override
            public void onSuccess(Response.ClientInfoSetResponse clientInfoSetResponse) {
                super.onSuccess(clientInfoSetResponse);
            }

            @Override
            public void onError(Throwable error, boolean isNetworkError) {
                super.onError(error, isNetworkError);
            }

            @Override
            public void complete() {
                super.complete();
                ProgressIndicatorManager.getInstance().hideProgressDialog("user_info");
                // Leaves the settings screen by popping the back stack once the save request
                // completes.
                getMainActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
