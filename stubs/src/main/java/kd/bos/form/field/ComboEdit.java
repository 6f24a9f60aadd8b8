// Stand-in for the platform: the editor of a combo field, whose items the server may set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    /**
     * Only prints the items here, while the platform's editor sets the options its dropdown
     * offers.
     */
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getValue() + "=" + (item.getCaption() == null ? "" : item.getCaption().getLocaleValue()));
        }
        print("items " + String.join(", ", shown));
    }
}
