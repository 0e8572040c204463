/*
 * Serializable holder for one parameter reading; all three boxed fields may be null and toString
 * prints them as null.
 */
package app.model.parameter;

import java.io.Serializable;

public final class ParameterResult implements Serializable {
   public Integer parameterId;
   public Float value;
   public Integer confidenceLevel;

   @Override
   public final String toString() {
      return "[ParameterID: " + this.parameterId + ", Value: " + this.value + ", ConfidenceLevel: " + this.confidenceLevel + "]";
   }
}
