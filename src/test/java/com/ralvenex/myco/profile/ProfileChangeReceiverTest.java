package com.ralvenex.myco.profile;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileChangeReceiverTest {

    @Test
    public void activatedProfileBroadcastRunsItsActionsThenAppliesItsSettings() {
        Profile profile = new Profile.Builder("night")
                .addActivateAction(ProfileAction.Action.SET_VOLUME, 3)
                .addSetting(ProfileSetting.Key.VOLUME, 5)
                .build();
        Intent sent = ProfileSubscriptionManager.getProfileActivatedIntent(profile);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        final List<String> calls = new ArrayList<>();
        ProfileChangeReceiver receiver = new ProfileChangeReceiver() {
            @Override
            public void onApplySetting(ProfileSetting point) {
                calls.add("apply " + point.getKey() + " in " + getProfile().getName());
            }

            @Override
            public void onClearSetting(ProfileSetting point) {
                calls.add("clear " + point.getKey());
            }

            @Override
            public void onPerformAction(ProfileAction action) {
                calls.add("action " + action.getAction());
            }
        };
        receiver.onReceive(RuntimeEnvironment.getApplication(), received);

        List<String> expected = new ArrayList<>();
        expected.add("action " + ProfileAction.Action.SET_VOLUME);
        expected.add("apply volume in night");
        assertEquals(expected, calls);
    }
}
