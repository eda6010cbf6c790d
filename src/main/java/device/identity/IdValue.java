/*
 * Pairs an IdType with its string value; both fields are public and can be changed.
 */
package device.identity;

public class IdValue {
    public IdValue(IdType idType, String value) {
        this.type = idType;
        this.value = value;
    }

    public IdType type;
    public String value;
}
