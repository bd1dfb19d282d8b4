package utils;

public class Base64Utils {

    //Returns the bytes as a hex string, two digits a byte
    public static String toHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();

        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }

        return result.toString();
    }
}
