/*
 * Receives NFC intents, both at creation and when a new intent arrives, and routes each NDEF
 * message to a login, configuration or silence screen, chosen by the MIME type of the message's
 * first record. The record payload is decoded as UTF-8 and passed to the target activity as an
 * extra, and this activity then finishes. A null intent, a different action, no messages, an
 * unknown type or any failure while reading a record shows an invalid-tag toast and finishes.
 * onCreate first lets the window show over the lock screen and turn the screen on.
 */
package com.dorsaza.app.digistatmobile;

import app.archive.Logger2;
import app.backpress.AndroidCompatHelper;
import app.backpress.NfcShowOverLockScreen;
import app.util.ToastUtils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC;

public class NFCDispatchActivity extends AppCompatActivity
{
    public final void handleIntent(Intent intent)
    {
        if (intent == null)
        {
            ToastUtils.showToast(this, getString(R.string.invalid_nfc));
            finish();
        }
        else
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
        {
            NdefMessage[] messages = null;
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Messages arrive as a Parcelable array and are cast one by one; a missing extra ends
            // the activity immediately.
            if (rawMessages != null)
            {
                messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++)
                {
                    messages[i] = (NdefMessage) rawMessages[i];
                }
            }
            else
            {
                ToastUtils.showToast(this, getString(R.string.invalid_nfc));
                finish();
                return;
            }

            for (NdefMessage message : messages)
            {
                try
                {
                    // Only the first record of each message is read. An empty record array, or a
                    // record with no MIME type (toMimeType then returns null), throws here and is
                    // handled by the catch below.
                    String mimeType = message.getRecords()[0].toMimeType();
                    String payload = new String(message.getRecords()[0].getPayload(), "UTF-8");

                    // The types are compared case-insensitively, so "UMS/Login" also selects the
                    // login screen.
                    if (mimeType.equalsIgnoreCase("ums/login"))
                    {
                        Intent i = new Intent();
                        i.setClass(getApplicationContext(), LoginActivityNFC.class);
                        i.putExtra("nfc_login_extra", payload);
                        startActivity(i);
                        finish();
                    }

                    else
                    if (mimeType.equalsIgnoreCase("ums/config"))
                    {
                        Intent i = new Intent();
                        i.setClass(getApplicationContext(), ConfigActivityNFC.class);
                        i.putExtra("nfc_config_extra", payload);
                        startActivity(i);
                        finish();
                    }

                    else
                    if (mimeType.equalsIgnoreCase("ums/silence"))
                    {
                        Intent i = new Intent();
                        i.setClass(getApplicationContext(), SilenceActivityNFC.class);
                        i.putExtra("nfc_silence_extra", payload);
                        startActivity(i);
                        finish();
                    }

                    else
                    {
                        ToastUtils.showToast(this, getString(R.string.invalid_nfc));
                        finish();
                    }
                } catch (Exception e)
                {
                    ToastUtils.showToast(this, getString(R.string.invalid_nfc));
                    finish();
                    // After a failure the loop stops, so later messages are not processed.
                    break;
                }
            }
        }

        else
        {
            ToastUtils.showToast(this, getString(R.string.invalid_nfc));
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger2.verbose("NFCDispatchActivity", "onCreate");

        setContentView(R.layout.activity_nfc_dispatcher);

        // Show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
        {
            NfcShowOverLockScreen.showWhenLocked(this);
            NfcShowOverLockScreen.turnScreenOn(this);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (null != keyguardManager)
            {
                AndroidCompatHelper.dismissKeyguard(keyguardManager, this);
            }
        }

        // Window compat.
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Logger2.verbose("NFCDispatchActivity", "onNewIntent");
        // A tag scanned while this activity is already running arrives here and goes through the
        // same dispatch as the launch intent.
        handleIntent(intent);
    }
}
