/*
 * Reads the JVM default charset name once, when the class loads, and flags whether it is one of
 * four Shift_JIS or EUC-JP spellings, compared without regard to case.
 */
package app.geometry2;

import java.nio.charset.Charset;

public abstract class TextEncoding {
  public static final String DEFAULT_CHARSET = Charset.defaultCharset().name();
  public static final boolean IS_SHIFT_JIS_OR_EUC = "SJIS".equalsIgnoreCase(DEFAULT_CHARSET) || "EUC_JP".equalsIgnoreCase(DEFAULT_CHARSET)
      || "Shift_JIS".equalsIgnoreCase(DEFAULT_CHARSET) || "EUC-JP".equalsIgnoreCase(DEFAULT_CHARSET);
}
