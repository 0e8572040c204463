package app.quareria.service;

/**
 * Holds an empty string until SerialNumberCallback finds a serial number.
 */
public abstract class SerialHolder {

    //Myco3 serial number
    public static String serialNumber = "";
}
