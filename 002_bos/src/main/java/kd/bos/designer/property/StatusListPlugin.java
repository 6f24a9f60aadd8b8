/*
 * Edits a list of status items whose rows hold a key, a name, an image, an operator field, a date
 * field and a clear flag. afterCreateNewData first runs init, which reads the "context" field
 * descriptors into label maps for entities, user fields and date fields. It then loads rows from
 * the "value" parameter, or from four default statuses, fills the option lists of the operator and
 * date combos, and selects the first row. Clicking the status image opens a modal picture
 * selector, and closedCallBack writes the chosen image into the focused row. The OK button reads
 * every row back, checks it, and returns the list to the parent as a JSON string, a raw list and
 * alias text.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.alias.StatusListPropertyConverter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;

/**
 * @desc: status list property editor <br>
 */
public class StatusListPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String STATUS_IMAGE = "statusimage";
    private static final String VALUE = "value";
    private static final String STATUS_KEY = "statuskey";
    private static final String STATUS_NAME = "statusname";
    private static final String OPERATIONER_KEY = "operationerkey";
    private static final String OPERATION_DATE_KEY = "operationdatekey";
    private static final String CLEAR_OPERATION_KEY = "clearoperationkey";
    private static final String TYPE = "_Type_";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Holds the "context" custom parameter; only its first element is read, as a list of field
     * descriptors with _Type_, Name, Id, Key and ParentId entries.
     */
    private List<List<Map<String, Object>>> context;

    /**
     * Stores billhead and entity
     */
    private Map<String, Object> entryNames = new HashMap<>();

    /**
     * Stores operator information
     */
    private Map<String, Object> operationer = new HashMap<>();

    /**
     * Stores operation date information
     */
    private Map<String, Object> operationDate = new HashMap<>();

    public final static String entryStatusControlKey = "entrystatuscontrol";

    public final static String BOS_PICTURE = "bos-picture";

    @Override
    public void initialize() {
        // The status image is registered as a click source as well, so clicking it reaches click()
        // and opens the picture selector.
        addClickListeners("btnnew", "btnok", "btncancel", "btnselect", "btnselectall", "btnselectnone", STATUS_IMAGE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // init must run before initCombo, because it fills the operator and date maps that the
        // combos are built from.
        init();
        // Read old list data
        Object value = getView().getFormShowParameter().getCustomParam(VALUE);
        List<Map<String, Object>> statusList;
        // A list passed as "value" is used as it is; any other value, including null, falls back
        // to the four default statuses.
        if (value instanceof List) {
            statusList = (List<Map<String, Object>>) value;
        } else {
        // Get billstatuscontrol data
            statusList = getBillStatusControlInfo();
        }
        if (!statusList.isEmpty()) {
            // batchCreateNewEntryRow returns one row index per new row, so rowKey[i] is the row
            // for the i-th map.
            int[] rowKey = getModel().batchCreateNewEntryRow(entryStatusControlKey, statusList.size());
            int i = 0;
            String rootUrl = UrlService.getDomainContextUrl();
            for (Map<String, Object> mapItem : statusList) {
                int index = rowKey[i];

                // Stored image paths are relative; the domain context URL is put in front for
                // display, and close() strips it off again.
                if (StringUtils.isNotBlank(mapItem.get(STATUS_IMAGE))) {
                    getModel().setValue(STATUS_IMAGE, rootUrl + mapItem.get(STATUS_IMAGE), index);
                }
                getModel().setValue(STATUS_KEY, mapItem.get(STATUS_KEY), index);
                getModel().setValue(STATUS_NAME, mapItem.get(STATUS_NAME), index);
                getModel().setValue(OPERATIONER_KEY, mapItem.get(OPERATIONER_KEY), index);
                getModel().setValue(OPERATION_DATE_KEY, mapItem.get(OPERATION_DATE_KEY), index);
                getModel().setValue(CLEAR_OPERATION_KEY, mapItem.get(CLEAR_OPERATION_KEY), index);
                i++;
            }
            // The combos are filled only here, after rows exist, so an empty status list leaves
            // them unfilled.
            initCombo();
            IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
            // The first row is selected on the client and in the server-side entry state, so that
            // getFocusRow in closedCallBack starts at row 0.
            viewProxy.invokeControlMethod(entryStatusControlKey, "selectRows", 0);
            viewProxy.getEntryState(entryStatusControlKey).selectRow(0);
        }
    }

    @Override
    public void click(EventObject evt) {
        final Object src = evt.getSource();
        if (src instanceof Button) {
            final Button btn = (Button) src;
            // Keys are lower-cased before matching; other registered buttons such as btnnew or
            // btnselect reach the default branch and do nothing here.
            switch (btn.getKey().toLowerCase()) {
                case "btnok":
                    close();
                    break;

                case "btncancel":
                    cancel();
                    break;
                default:
                    break;
            }
        } else if (STATUS_IMAGE.equalsIgnoreCase(((Control) src).getKey())) {
            showImageSelector(evt);
        }
    }

    private void init() {
        // With no context, all three label maps stay empty, and the combos then offer only the
        // blank item.
        context = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get("context");
        if(context == null){
            return;
        }
        //Collect bill header and entry names
        for (Map<String, Object> field : context.get(0)) {
            String type = (String) field.get(TYPE);
            String name = (String) field.get("Name");
            String id = (String) field.get("Id");

            if (type.equalsIgnoreCase("EntryEntity") || type
                    .equalsIgnoreCase("SubEntryEntity") || type
                    .equalsIgnoreCase("BillEntity") || type
                    .equalsIgnoreCase("BaseEntity")) {
                if (type.equalsIgnoreCase("BillEntity") || type
                        .equalsIgnoreCase("BaseEntity")) {
                    entryNames.put(id, ResManager.loadKDString("单据头", "StatusListPlugin_0",
                            BOS_DESIGNER_PLUGIN));
                    continue;
                }
                entryNames.put(id, name);
            }
        }

        //Collect user and date fields
        for (Map<String, Object> field : context.get(0)) {
            String type = (String) field.get(TYPE);
            String key = (String) field.get("Key");
            String name = (String) field.get("Name");
            String parentId = (String) field.get("ParentId");
            String id = (String) field.get("Id");
            // Only descriptors whose type contains "Field" are considered for the operator and
            // date maps.
            if (!type.contains("Field")) {
                continue;
            }
            // user
            if (type.equalsIgnoreCase("UserField")) {
                // A field with no parent belongs to the header and is labelled by formatting the
                // header pattern with its name. For example, a user field named Creator becomes
                // the header label, a dot, then Creator. A field under an entry is labelled with
                // the entry label, a dot, then the field name.
                if (StringUtils.isBlank(parentId)) {
                    operationer.put(key, String.format(ResManager
                            .loadKDString("单据头.%s", "StatusListPlugin_1", BOS_PICTURE), name));
                } else {
                    operationer.put(key, entryNames.get(parentId) + "." + name);
                }
            }
            // time
            if (type.equalsIgnoreCase("DateField") || type
                    .equalsIgnoreCase("DateTimeField")) {
                if (StringUtils.isBlank(parentId)) {
                    operationDate.put(key, String.format(ResManager
                            .loadKDString("单据头.%s", "StatusListPlugin_1", BOS_PICTURE), name));
                } else {
                    operationDate.put(key, entryNames.get(parentId) + "." + name);
                }
            }
        }
    }

    /**
     * Builds the four default statuses with keys A, B, C and D and a blank operator and date; only
     * D has the clear flag set to true.
     */
    private List<Map<String, Object>> getBillStatusControlInfo() {
        List<Map<String, Object>> statusList = new ArrayList<Map<String, Object>>();
        //create
        Map<String, Object> mapCJ = new HashMap<String, Object>();
        mapCJ.put(STATUS_KEY, "A");
        mapCJ.put(STATUS_NAME, ResManager.loadKDString("创建", "StatusListPlugin_2", BOS_DESIGNER_PLUGIN));
        mapCJ.put(OPERATIONER_KEY, "");
        mapCJ.put(OPERATION_DATE_KEY, "");
        mapCJ.put(CLEAR_OPERATION_KEY, false);
        statusList.add(mapCJ);
        //Under Review
        Map<String, Object> mapSHZ = new HashMap<String, Object>();
        mapSHZ.put(STATUS_KEY, "B");
        mapSHZ.put(STATUS_NAME, ResManager.loadKDString("审核中", "StatusListPlugin_3", BOS_DESIGNER_PLUGIN));
        mapSHZ.put(OPERATIONER_KEY, "");
        mapSHZ.put(OPERATION_DATE_KEY, "");
        mapSHZ.put(CLEAR_OPERATION_KEY, false);
        statusList.add(mapSHZ);
        //Approved
        Map<String, Object> mapYSH = new HashMap<String, Object>();
        mapYSH.put(STATUS_KEY, "C");
        mapYSH.put(STATUS_NAME, ResManager.loadKDString("已审核", "StatusListPlugin_4", BOS_DESIGNER_PLUGIN));
        mapYSH.put(OPERATIONER_KEY, "");
        mapYSH.put(OPERATION_DATE_KEY, "");
        mapYSH.put(CLEAR_OPERATION_KEY, false);
        statusList.add(mapYSH);
        //Re audit
        Map<String, Object> mapCXSH = new HashMap<String, Object>();
        mapCXSH.put(STATUS_KEY, "D");
        mapCXSH.put(STATUS_NAME, ResManager.loadKDString("重新审核", "StatusListPlugin_5", BOS_DESIGNER_PLUGIN));
        mapCXSH.put(OPERATIONER_KEY, "");
        mapCXSH.put(OPERATION_DATE_KEY, "");
        mapCXSH.put(CLEAR_OPERATION_KEY, true);
        statusList.add(mapCXSH);
        return statusList;
    }

    private void cancel() {
        getView().close();
    }

    private void close() {
        //Get the data source in the view
        DynamicObjectCollection dyc = getModel().getEntryEntity(entryStatusControlKey);
        //Number of Columns
        int size = dyc.getDynamicObjectType().getProperties().size();
        //Store back column collection.
        List<Map<String, Object>> statusList = new ArrayList<>(16);

        for (DynamicObject dyItem : dyc) {
            //Store row data
            Map<String, Object> map = new HashMap<>(16);
            for (int i = 0; i < size; i++) {
                //Traverse column data.
                String propName = dyc.getDynamicObjectType().getProperties().get(i).getName();
                Object obj = dyItem.get(propName);
                // A non-null image value is stored without its first rootUrl.length() characters,
                // and is left out of the map if it does not contain the root URL. A null image
                // falls through to the else branch and is stored as null.
                if (STATUS_IMAGE.equals(propName) && null != obj) {
                    String temp = (String) obj;
                    String rootUrl = UrlService.getDomainContextUrl();
                    if (null != temp && temp.contains(rootUrl)) {
                        map.put(propName, temp.substring(rootUrl.length()));
                    }
                } else {
                    map.put(propName, obj);
                }
            }
            statusList.add(map);
        }
        //Verification data
        if (!checkData(statusList)) {
            return;
        }
        // The type tag and the Id, taken from the row's copied "seq" value, are added only after
        // the check passes.
        for (Map<String, Object> map : statusList) {
            map.put(TYPE, "StatusItem");
            map.put("Id", map.get("seq"));
        }
        //Store the merged data
        Map<String, Object> para = new HashMap<>();
        // The same list is sent three ways: as a JSON string under StatusItems, as the raw list
        // under "value", and as display text under "alias" built by StatusListPropertyConverter.
        para.put("StatusItems", SerializationUtils.toJsonString(statusList));
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put(VALUE, statusList);
        para.put("alias", new StatusListPropertyConverter().convert(statusList));

        List<Map<String, Object>> paras = new ArrayList<>();
        paras.add(para);
        getView().returnDataToParent(paras);
        getView().close();
    }

    /**
     *Initialize operation information operator and date combo information
     */
    private void initCombo() {
        List<ComboItem> operationerList = new ArrayList<>(16);
        List<ComboItem> operationDateList = new ArrayList<>(16);
        ComboEdit comboOperationer = getView().getControl(OPERATIONER_KEY);
        ComboEdit comboOperationDate = getView().getControl(OPERATION_DATE_KEY);
        // One blank item with an empty value opens both lists so that "no field" can be chosen;
        // the same instance is shared by both lists.
        ComboItem comboItemNone = new ComboItem(new LocaleString(""), "");
        operationerList.add(comboItemNone);
        operationDateList.add(comboItemNone);
        //user type
        for (Map.Entry<String, Object> entry : operationer.entrySet()) {
            ComboItem comboItem = new ComboItem(new LocaleString((String) entry.getValue()), entry.getKey());
            operationerList.add(comboItem);
        }
        //time type
        for (Map.Entry<String, Object> entry : operationDate.entrySet()) {
            ComboItem comboItem = new ComboItem(new LocaleString((String) entry.getValue()), entry.getKey());
            operationDateList.add(comboItem);
        }
        comboOperationer.setComboItems(operationerList);
        comboOperationDate.setComboItems(operationDateList);
    }

    /**
     *Verification data validity
     * 1. Status value and name cannot be empty
     * 2. Status value and name cannot be duplicated
     */
    private boolean checkData(List<Map<String, Object>> statusList) {
        //Self check
        if (statusList != null && statusList.size() > 0) {
            // Keys and names are compared lower-cased and trimmed, so "A" and " a" count as
            // duplicates. The blank checks run first, so the String casts below never see a blank
            // value. The check stops at the first problem, and a null or empty list passes.
            HashSet<String> keySet = new HashSet<>();
            HashSet<String> nameSet = new HashSet<>();
            for (Map<String, Object> map : statusList) {
                if (StringUtils.isBlank(map.get(STATUS_KEY))) {
                    getView().showTipNotification(ResManager.loadKDString("状态值不能为空！", "StatusListPlugin_6",
                            BOS_DESIGNER_PLUGIN));
                    return false;
                }
                if (StringUtils.isBlank(map.get(STATUS_NAME))) {
                    getView().showTipNotification(ResManager.loadKDString("状态名称不能为空！", "StatusListPlugin_7",
                            BOS_DESIGNER_PLUGIN));
                    return false;
                }
                if (!keySet.add(((String)map.get(STATUS_KEY)).toLowerCase().trim())) {
                    getView().showTipNotification(ResManager.loadKDString("状态值重复！", "StatusListPlugin_8",
                            BOS_DESIGNER_PLUGIN));
                    return false;
                }

                if (!nameSet.add(((String)map.get(STATUS_NAME)).toLowerCase().trim())) {
                    getView().showTipNotification(ResManager.loadKDString("状态名称重复！", "StatusListPlugin_9",
                            BOS_DESIGNER_PLUGIN));
                    return false;
                }
            }
        }
        return true;
    }

    private void showImageSelector(EventObject evt) {
        FormShowParameter parameter = new FormShowParameter();
        // The selector opens modally, and its result comes back to closedCallBack under the action
        // id "selectImage".
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectImage"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null result, as when the selector closes without returning data, leaves the row
        // unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        if ("selectImage".equalsIgnoreCase(actionId)) {
            Map<String, Object> imgData = (Map<String, Object>) evt.getReturnData();
            AbstractGrid grid = getView().getControl(entryStatusControlKey);
            // The image is written to the grid's focused row, which is the row whose image was
            // clicked or row 0 after loading.
            int rowKey = grid.getEntryState().getFocusRow();
            String rootUrl = UrlService.getDomainContextUrl();
            // A blank selection clears the image; any other value is stored with the domain
            // context URL in front, as in afterCreateNewData.
            if (StringUtils.isBlank(imgData.get(VALUE))) {
                getModel().setValue(STATUS_IMAGE, "", rowKey);
            } else {
                getModel().setValue(STATUS_IMAGE, rootUrl + imgData.get(VALUE), rowKey);
            }
        }
    }
}
