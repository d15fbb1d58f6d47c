/* Stand-in for the host platform: texts kept for one opened form while it stays open. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
