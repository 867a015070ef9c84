// Stand-in for the Kingdee Cosmic platform: JSON (de)serialisation, as the login actions give it.
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}
