/*
 * Mutable patient holder whose toString shows only patientId, leaving names, birth date and other
 * fields out.
 */
package app.diary.model;

public final class PatientRecord {
	public String firstName;
	public int patientId;
	public String birthDate;
	public String lastName;
	public String gender;
	public String roomName;
	public int unitId;

	@Override
	public final String toString() {
		return String.format("patientId: %d", patientId);
	}
}
