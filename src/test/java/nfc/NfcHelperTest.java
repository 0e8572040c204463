package nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NfcHelperTest {
    private static final int NFC_A = 1;

    @Test
    public void badgeIdIsTheTagIdInUpperHexUnlessTheTagLacksTheFilteredTechnology() {
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x0F, 0x7E}, new int[]{NFC_A}, new Bundle[]{new Bundle()}, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);

        assertEquals("04A10F7E", NfcHelper.parseBadgeId(intent, ""));
        assertEquals("04A10F7E", NfcHelper.parseBadgeId(intent, "NfcA"));
        assertEquals("04A10F7E", NfcHelper.parseBadgeId(intent, "android.nfc.tech.NfcA"));
        assertNull(NfcHelper.parseBadgeId(intent, "MifareClassic"));
        assertNull(NfcHelper.parseBadgeId(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED), ""));
    }
}
