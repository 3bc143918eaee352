package app.common.text.util;

public class StringHelper {

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }
}
