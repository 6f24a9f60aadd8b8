/*
 * Lets the user pick one row from a list and hands it back to the form that opened it. Clicking
 * the OK button runs returnData, which reads the focused row through getCurrentSelector. With no
 * row focused, it shows a tip and cancels the click. Otherwise it returns the row's number and
 * name as "value" and "alias" to the parent, together with the itemId, metaType and propertyName
 * custom parameters, and then closes the list.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class CarouselFigureListPlugin extends AbstractListPlugin {

    private final static String NUMBER = "number";

    public CarouselFigureListPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // This runs on every click the plugin receives, not only on btnok.
        returnData(evt);
    }

    //返回数据
    private void returnData(BeforeClickEvent evt) {
        Map<String, Object> row = getCurrentSelector();

        if (row.isEmpty()) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请选择一条数据", "CarouselFigureListPlugin_0",
                            "bos-picture", new Object[0]));
            // Cancelling the click stops any further handling, so the list stays open for another
            // try.
            evt.setCancel(true);
        } else {
            // getCurrentSelector fills both keys whenever it returns a non-empty map, so this
            // check passes for any focused row.
            if (row.containsKey(NUMBER) && row.containsKey("name")) {
                List<Map<String, Object>> paras = new ArrayList<Map<String, Object>>();

                Map<String, Object> para = new HashMap<String, Object>();
                para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
                para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
                para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
                para.put("value", row.get(NUMBER));
                para.put("alias", row.get("name"));
                paras.add(para);

                // The single parameter map is wrapped in a one-element list before it is returned
                // to the parent.
                getView().returnDataToParent(paras);
                getView().close();
            }
        }
    }

    /**
     * Returns an empty map when no row is focused, and otherwise a map with exactly the keys
     * "number" and "name".
     */
    public Map<String, Object> getCurrentSelector() {
        Map<String, Object> ret = new HashMap<String, Object>();

        // The cast requires this plugin to be attached to a ListView.
        ListSelectedRow selectedRow = ((ListView)getView()).getCurrentSelectedRowInfo();

        if (selectedRow == null) {
            return ret;
        }

        ret.put(NUMBER, selectedRow.getNumber());
        ret.put("name", selectedRow.getName());

        return ret;
    }
}
