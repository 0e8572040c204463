package app.util.url;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlCodecTest {
    @Test
    public void queryValueIsPercentEncodedAndDecodedBack() {
        String encoded = UrlCodec.INSTANCE.percentEncode("bed 12&ward=3", 0, " &=", 13, false, false, false, false);

        assertEquals("bed%2012%26ward%3D3", encoded);
        assertEquals("bed 12&ward=3", UrlCodec.INSTANCE.percentDecode(encoded, 0, encoded.length(), false));
    }

    @Test
    public void aLiteralPlusIsEscapedWhenAPlusMeansASpace() {
        assertEquals("a%2Bb", UrlCodec.INSTANCE.percentEncode("a+b", 0, "", 3, false, false, true, false));
        assertEquals("a+b", UrlCodec.INSTANCE.percentEncode("a+b", 0, "", 3, true, false, true, false));
    }
}
