/*
 * Holds one immutable state entry tagged with a package name and a timestamp, alongside key,
 * severity, message and data, plus a builder that assembles it. The builder enforces four required
 * fields: the packageName and key setters reject null, and build throws IllegalStateException
 * naming every required field still unset. Message and data may remain null. equals and hashCode
 * cover all six fields, and equals reads the other object through ReceivedKeyedAppState getters,
 * so any implementation with equal values matches. Because build reads the builder's current
 * fields without clearing them, one builder can produce several instances.
 */
package androidx.enterprise.feedback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class AutoValue_ReceivedKeyedAppState extends ReceivedKeyedAppState {

  private final String packageName;
  private final long timestamp;
  private final String key;
  private final int severity;
  private final @Nullable String message;
  private final @Nullable String data;

  private AutoValue_ReceivedKeyedAppState(
      String packageName,
      long timestamp,
      String key,
      int severity,
      @Nullable String message,
      @Nullable String data) {
    this.packageName = packageName;
    this.timestamp = timestamp;
    this.key = key;
    this.severity = severity;
    this.message = message;
    this.data = data;
  }

  @Override
  public @NonNull String getPackageName() {
    return packageName;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public @NonNull String getKey() {
    return key;
  }

  @Override
  public int getSeverity() {
    return severity;
  }

  @Override
  public @Nullable String getMessage() {
    return message;
  }

  @Override
  public @Nullable String getData() {
    return data;
  }

  @Override
  public String toString() {
    return "ReceivedKeyedAppState{"
        + "packageName=" + packageName + ", "
        + "timestamp=" + timestamp + ", "
        + "key=" + key + ", "
        + "severity=" + severity + ", "
        + "message=" + message + ", "
        + "data=" + data
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReceivedKeyedAppState) {
      ReceivedKeyedAppState that = (ReceivedKeyedAppState) o;
      // packageName and key are dereferenced without checks because build refuses to create an
      // instance while either is null.
      return this.packageName.equals(that.getPackageName())
          && this.timestamp == that.getTimestamp()
          && this.key.equals(that.getKey())
          && this.severity == that.getSeverity()
          && (this.message == null ? that.getMessage() == null : this.message.equals(that.getMessage()))
          && (this.data == null ? that.getData() == null : this.data.equals(that.getData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= packageName.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit timestamp into an int by XORing its high and low halves. For example,
    // timestamp 0x100000001 gives 1 ^ 0x100000001 = 0x100000000, which truncates to 0.
    h$ ^= (int) ((timestamp >>> 32) ^ timestamp);
    h$ *= 1000003;
    h$ ^= key.hashCode();
    h$ *= 1000003;
    h$ ^= severity;
    h$ *= 1000003;
    h$ ^= (message == null) ? 0 : message.hashCode();
    h$ *= 1000003;
    h$ ^= (data == null) ? 0 : data.hashCode();
    return h$;
  }

  public static final class Builder extends ReceivedKeyedAppState.ReceivedKeyedAppStateBuilder {
    private String packageName;
    /**
     * Boxed Long and Integer let null mark an unset field, so build can tell a missing timestamp
     * or severity from an explicit 0.
     */
    private Long timestamp;
    private String key;
    private Integer severity;
    private String message;
    private String data;
    @Override
    public ReceivedKeyedAppState build() {
      // Appends a space-prefixed name per missing field in declaration order. For example, setting
      // only key and timestamp yields "Missing required properties: packageName severity".
      String missing = "";
      if (packageName == null) {
        missing += " packageName";
      }
      if (timestamp == null) {
        missing += " timestamp";
      }
      if (key == null) {
        missing += " key";
      }
      if (severity == null) {
        missing += " severity";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing timestamp and severity into the constructor's primitives happens only after the
      // checks above proved both non-null, so it cannot throw here.
      return new AutoValue_ReceivedKeyedAppState(
          this.packageName,
          this.timestamp,
          this.key,
          this.severity,
          this.message,
          this.data);
    }
    @Override
    public ReceivedKeyedAppState.ReceivedKeyedAppStateBuilder setPackageName(String packageName) {
      if (packageName == null) {
        throw new NullPointerException("Null packageName");
      }
      this.packageName = packageName;
      return this;
    }
    @Override
    public ReceivedKeyedAppState.ReceivedKeyedAppStateBuilder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }
    @Override
    public ReceivedKeyedAppState.ReceivedKeyedAppStateBuilder setKey(String key) {
      if (key == null) {
        throw new NullPointerException("Null key");
      }
      this.key = key;
      return this;
    }
    @Override
    public ReceivedKeyedAppState.ReceivedKeyedAppStateBuilder setSeverity(int severity) {
      this.severity = severity;
      return this;
    }
    @Override
    public ReceivedKeyedAppState.ReceivedKeyedAppStateBuilder setMessage(@Nullable String message) {
      this.message = message;
      return this;
    }
    @Override
    public ReceivedKeyedAppState.ReceivedKeyedAppStateBuilder setData(@Nullable String data) {
      this.data = data;
      return this;
    }
  }

}
