/*
 * Holds one immutable state value made of a key, a severity, an optional message and optional
 * data, along with a builder that collects those fields and constructs the value. Key and severity
 * are required: setKey rejects null at once, and autoBuild throws if either is still unset.
 * Message and data may stay null. equals and hashCode cover all four fields, and equals reads the
 * other object through KeyedAppState getters.
 */
package androidx.enterprise.feedback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class AutoValue_KeyedAppState extends KeyedAppState {

  private final String key;
  private final int severity;
  private final @Nullable String message;
  private final @Nullable String data;

  private AutoValue_KeyedAppState(
      String key,
      int severity,
      @Nullable String message,
      @Nullable String data) {
    this.key = key;
    this.severity = severity;
    this.message = message;
    this.data = data;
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
    return "KeyedAppState{"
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
    // Comparing through getters lets any KeyedAppState implementation with equal field values
    // match, not only this class.
    if (o instanceof KeyedAppState) {
      KeyedAppState that = (KeyedAppState) o;
      // key is dereferenced without a null check because autoBuild refuses to construct an
      // instance while key is null; message and data need explicit null handling.
      return this.key.equals(that.getKey())
          && this.severity == that.getSeverity()
          && (this.message == null ? that.getMessage() == null : this.message.equals(that.getMessage()))
          && (this.data == null ? that.getData() == null : this.data.equals(that.getData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next field's hash, so field order
    // changes the result. Null fields contribute 0, which agrees with equals treating two nulls as
    // equal.
    int h$ = 1;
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

  public static final class Builder extends KeyedAppState.KeyedAppStateBuilder {
    private String key;
    /**
     * Boxed Integer so null means "not yet set"; a primitive int would default to 0 and hide a
     * missing severity.
     */
    private Integer severity;
    private String message;
    private String data;
    @Override
    public KeyedAppState autoBuild() {
      // Collects a space-prefixed name for each unset required field. For example, with neither
      // set, the exception reads "Missing required properties: key severity".
      String missing = "";
      if (key == null) {
        missing += " key";
      }
      if (severity == null) {
        missing += " severity";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_KeyedAppState(
          this.key,
          this.severity,
          this.message,
          this.data);
    }
    @Override
    public KeyedAppState.KeyedAppStateBuilder setKey(String key) {
      if (key == null) {
        throw new NullPointerException("Null key");
      }
      this.key = key;
      return this;
    }
    @Override
    public KeyedAppState.KeyedAppStateBuilder setSeverity(int severity) {
      this.severity = severity;
      return this;
    }
    @Override
    public KeyedAppState.KeyedAppStateBuilder setMessage(@Nullable String message) {
      this.message = message;
      return this;
    }
    @Override
    public KeyedAppState.KeyedAppStateBuilder setData(@Nullable String data) {
      this.data = data;
      return this;
    }
  }

}
