// Stand-in for the platform: listens to Enter in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent evt) {
    }
}
