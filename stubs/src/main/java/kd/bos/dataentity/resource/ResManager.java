// Stand-in for the platform's resource manager: returns the given default text with {0}, {1}... (or %s) filled in.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /**
     * Unlike the platform, which finds the text by key and project, this ignores both.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    private static String format(String text, Object... args) {
        String result = text;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String arg = String.valueOf(args[i]);
                result = result.contains("{" + i + "}") ? result.replace("{" + i + "}", arg)
                        : result.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(arg));
            }
        }
        return result;
    }
}
