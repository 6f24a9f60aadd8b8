// Stand-in for the platform: listens to the item clicks of a list box.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    default void listboxClick(ListboxEvent evt) {
    }
}
