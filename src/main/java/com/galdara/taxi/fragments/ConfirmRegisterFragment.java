/*
 * Confirms phone registration with a code sent by SMS: the user types it or it is filled in
 * automatically from an incoming message, then it is sent to the server. onCreateView binds the
 * code field and buttons. onViewCreated registers an SMS receiver and starts the resend timer, and
 * onDestroyView unregisters the receiver. Button clicks lead either to a throttled resend request
 * or to the confirmation request, whose success saves the registration and replaces the back stack
 * with the orders list. The receiver and the click handlers share m_SMSCodeET, while the resend
 * logic and its error callback share m_lastRepeatRequestTime.
 */
package com.galdara.taxi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.common.utils.stubs.TextWatcherStub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfirmRegisterFragment extends BaseFragment
{
   /**
    * System broadcast action for incoming SMS; it is used for the IntentFilter and is checked
    * again in onReceive.
    */
   private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
   private static final long REPEAT_SMS_INTERVAL = 30 * 1000;// 30 seconds
   /**
    * Dividing System.nanoTime() by this turns nanoseconds into milliseconds, the unit of
    * REPEAT_SMS_INTERVAL; nanoTime is monotonic, so changing the wall clock does not shorten the
    * wait.
    */
   private static final long MILLION = 1000000;

   /**
    * Milliseconds of the last resend or of view creation; because onViewCreated sets it, a resend
    * is refused for the first 30 seconds after the screen appears.
    */
   private long m_lastRepeatRequestTime;
   /**
    * One instance lives as long as the fragment and is reused each time the view is recreated; it
    * writes into m_SMSCodeET, which exists only after onCreateView.
    */
   private SMSBroadcastReceiver m_smsBroadcastReceiver = new SMSBroadcastReceiver();
   private EditText m_SMSCodeET;

   public ConfirmRegisterFragment()
   {
      // Required empty public constructor
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Inflate the layout for this fragment
      View rootView = inflater.inflate(R.layout.fragment_confirm_register, container, false);

      m_SMSCodeET = (EditText) rootView.findViewById(R.id.sms_code);
      m_SMSCodeET.addTextChangedListener(new TextWatcherStub()
      {
         @Override
         public void afterTextChanged(Editable s)
         {
            if(s.length() == 4)
            {
            }
         }
      });

      // The sent-number text is set only when the layout contains this view.
      TextView phoneTV = (TextView) rootView.findViewById(R.id.tv_sent_number);
      if(phoneTV != null)
      {
         phoneTV.setText(String.format(getString(R.string.sms_sent_on_number), mUserInfo.getPhone()));
      }

      rootView.findViewById(R.id.button_del_sms).setOnClickListener(this);
      rootView.findViewById(R.id.button_continue).setOnClickListener(this);
      rootView.findViewById(R.id.button_again_sms).setOnClickListener(this);

      // In the SIMPLE build the register text is rebuilt as two string resources with the phone
      // number between them.
      if (Flavour.getBuildType() == Flavour.Type.SIMPLE)
      {
         ((TextView) rootView.findViewById(R.id.tv_register_text)).setText(getString(R.string.to_phone) +
            mUserInfo.getPhone() + getString(R.string.sms_code_was_sent));
      }

      return rootView;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      // Only the BLACK build shows a title; the others pass null.
      setTitle(Flavour.getBuildType().equals(Flavour.Type.BLACK) ? getString(R.string.register) : null);

      // Registered once per view creation and unregistered when the view is destroyed.
      getActivity().registerReceiver(m_smsBroadcastReceiver, new IntentFilter(SMS_RECEIVED));

      m_lastRepeatRequestTime = System.nanoTime() / MILLION;
   }


   @Override
   public void onDestroyView()
   {
      super.onDestroyView();
      getActivity().unregisterReceiver(m_smsBroadcastReceiver);
   }

   @Override
   public void onClick(View v)
   {
      super.onClick(v);
      // The three buttons wired in onCreateView are told apart by id; any other id only reaches
      // super.onClick.
      switch(v.getId())
      {
         case R.id.button_del_sms:
            m_SMSCodeET.setText("");
            break;
         case R.id.button_continue:
            confirm();
            break;
         case R.id.button_again_sms:
            repeatSMSRequest();
            break;
      }
   }

   private void repeatSMSRequest()
   {
      // Elapsed milliseconds since the last reset; for example, a reset at 100000 ms and a click
      // at 112000 ms give 12000, which is below 30000, so the toast branch runs.
      long interval = (System.nanoTime() / MILLION) - m_lastRepeatRequestTime;

      if(interval >= REPEAT_SMS_INTERVAL)
      {
         // The timestamp resets before the request is dispatched; a failed resend gives the wait
         // back, so the code can be asked for again at once.
         m_lastRepeatRequestTime = System.nanoTime() / MILLION;
         final NetworkCommands.RegisterDeviceApi command =
            new NetworkCommands.RegisterDeviceApi(new Request.ClientRegDeviceRequest(mUserInfo.getPhone(), mUserInfo.getDeviceId(), false));
         dispatchCommand(command, new CallbackStub<Response>()
         {
            @Override
            public void onSuccess(Response t)
            {
               super.onSuccess(t);
               ConfirmRegisterFragment.this.showMessage(ConfirmRegisterFragment.this.getString(R.string.code_was_sent_one_more_time) +
                  ConfirmRegisterFragment.this.mUserInfo.getPhone() + ConfirmRegisterFragment.this.getString(R.string.phone_word));
            }

            @Override
            public void onError(Throwable error, boolean isNetworkError)
            {
               Log.e("error", "error" + error.getMessage());
               m_lastRepeatRequestTime -= REPEAT_SMS_INTERVAL;
               showMessage(mUserInfo.getContext().getString(R.string.network_error));
            }
         });
      }
      else
      {
         // Remaining wait in whole seconds, truncated: 30000 - 12000 = 18000 gives 18, and 29500
         // remaining shows as 29.
         Toast.makeText(getActivity(), String.format(getString(R.string.try_request_sms_later), (REPEAT_SMS_INTERVAL - interval)/ 1000), Toast.LENGTH_SHORT).show();
      }
   }

   private void confirm()
   {
      // Only emptiness is checked here; whether the code is right is decided by the server
      // response.
      boolean correct = !(TextUtils.isEmpty(m_SMSCodeET.getText()));

      if(!correct)
      {
         Toast.makeText(getActivity(), getString(R.string.input_fields_from_sms), Toast.LENGTH_SHORT).show();
      }
      else
      {
         final Request.RegisterConfirmRequest request = new Request.RegisterConfirmRequest(mUserInfo.getPhone(), mUserInfo.getDeviceId(), m_SMSCodeET.getText().toString());
         final NetworkCommands.RegisterDeviceConfirmationApi command = new NetworkCommands.RegisterDeviceConfirmationApi(request);
         dispatchCommand(command, new CallbackStub<Response.RegisterConfirmResponse>()
         {
            @Override
            public void onSuccess(Response.RegisterConfirmResponse resp)
            {
               Log.e("ok", ""+resp.isSuccess());
               // Only this flag decides success; a false value keeps the user on this screen with
               // an error message.
               if (resp.isRegDeviceConfirmation())
               {
                  mUserInfo.saveRegisterInfo();
                  // The back stack is cleared before the push so that Back cannot return to the
                  // registration screens.
                  getMainActivity().clearBackStack();
                  getMainActivity().pushFragment(new CentralListOrdersFragment(), false);
               }
               else
               {
                  showMessage(getString(R.string.error_code));
               }
            }
         });
      }
   }

   public class SMSBroadcastReceiver extends BroadcastReceiver
   {
      private final String TAG = SMSBroadcastReceiver.class.getSimpleName();

      @Override
      public void onReceive(Context context, Intent intent)
      {
         Log.i(TAG, "Intent recieved: " + intent.getAction());

         // The action is checked again, so any other intent delivered here is ignored.
         if (SMS_RECEIVED.equals(intent.getAction()))
         {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            if (bundle != null){
               //---retrieve the SMS message received---
               Object[] pdus = (Object[]) bundle.get("pdus");
               msgs = new SmsMessage[pdus.length];
               // PDUs are walked from last to first; the scan stops at the first one whose first
               // line starts with the confirmation prefix.
               for (int i=pdus.length-1; i>=0; i--) {
                  msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

                  String messageBody = msgs[i].getMessageBody();
                  String[] smsLines = messageBody.split("\n");
                  if(smsLines[0].startsWith("Confirmation code:"))
                  {
                     // Matches four digits, each optionally followed by a hyphen, so "1234" and
                     // "12-34" both match, and "1-2-3-4-" keeps its trailing hyphen.
                     Pattern p = Pattern.compile("(\\d-?){4}");
                     Matcher m = p.matcher(messageBody);
                     // The inner break keeps only the first match, and the break after the loop
                     // skips the remaining PDUs once a confirmation message was found, even if it
                     // held no digits.
                     while(m.find())
                     {
                        m_SMSCodeET.setText(m.group());
                        break;
                     }
                     break;
                  }
               }
            }
         }
      }
   }
}
