/* Stand-in for the host platform's resource manager: a text is shown as written (one language here). */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Key, project and args are ignored and the text comes back as written, whereas the platform
     * uses key and project to find the text in the user's language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
